package com.cybetec.field;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.cybetec.NewManager;
import com.cybetec.field.cart.Country;
import com.cybetec.field.type.FieldBase;
import com.cybetec.field.type.FieldCheckBox;
import com.cybetec.field.type.FieldCommon;
import com.cybetec.field.type.FieldCommonMulti;
import com.cybetec.field.type.FieldPicker;
import com.cybetec.field.type.FieldProduct;
import com.cybetec.field.type.FieldRadioButton;
import com.cybetec.field.type.FieldTag;
import com.cybetec.field.type.FieldTagComplex;
import com.cybetec.field.type.FieldTyped;
import com.cybetec.field.type.combo.FieldCombo;
import com.cybetec.field.type.combo.FieldComboItem;
import com.cybetec.model.data.Tag;
import com.cybetec.model.data.Template;
import com.cybetec.module.application.GaiaApp;
import com.cybetec.util.LogSystem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps the fields by key, making each on first use: the named ones (FieldName) by their kind,
 * others from their key ("!Name"): a key naming template tags a tag field (see createTagField),
 * "!Checkbox..." a check box, "!Radio..." a radio group, a key ending in a number one of a
 * numbered set, anything else a text field. Fields other than
 * FieldName's keep their values; the template names those to clear on opening.
 */
public class FieldManager {

    public interface FieldChangeListener {
        void onFieldChanged();
    }

    private static final String PREFS_NAME = "fields";

    /** Fields reset whenever a page opens. */
    private static final FieldName[] CLEAR_ON_PAGE_OPEN = {
            FieldName.ADD_QUANTITY
    };

    private static final Pattern NUMBERED_KEY = Pattern.compile("^(.*\\D)(\\d+)$");
    private static final Pattern TAG_TERM = Pattern.compile("([+-]?)([^+-]+)");

    private static FieldManager sInstance;

    /** Fields by lower-case key. */
    private final Map<String, FieldBase> mFields = new LinkedHashMap<>();
    private final Map<String, FieldCommon> mSelectionFields = new LinkedHashMap<>();
    private final List<FieldChangeListener> mListeners = Collections.synchronizedList(new ArrayList<FieldChangeListener>());
    private SharedPreferences mPrefs;

    public static FieldManager getInstance() {
        if (sInstance == null) {
            sInstance = new FieldManager();
        }
        return sInstance;
    }

    FieldManager() {
    }

    /** The preferences that saved fields keep their values in. */
    public SharedPreferences getPrefs() {
        if (mPrefs == null) {
            Context context = GaiaApp.getInstance() != null ? GaiaApp.getInstance() : NewManager.getInstance().getContext();
            mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        }
        return mPrefs;
    }

    // ======================  fields  ======================

    public FieldBase getField(FieldName fieldName) {
        String key = fieldName.key.toLowerCase(Locale.US);
        FieldBase field = mFields.get(key);
        if (field == null) {
            field = createField(fieldName);
            mFields.put(key, field);
        }
        return field;
    }

    /**
     * The field of a key ("!Name"), made when first asked for; null for a text that is no key.
     */
    public FieldBase getField(String key) {
        if (key == null || key.length() <= FieldName.KEY_PREFIX.length() || !key.startsWith(FieldName.KEY_PREFIX)) {
            return null;
        }
        FieldBase field = mFields.get(key.toLowerCase(Locale.US));
        if (field != null) {
            return field;
        }
        FieldName fieldName = FieldName.fromKey(key);
        if (fieldName != null) {
            return getField(fieldName);
        }

        String lower = key.toLowerCase(Locale.US);
        Matcher matcher = NUMBERED_KEY.matcher(key);
        field = createTagField(key);
        if (field != null) {
            // a tag field
        } else if (lower.startsWith(FieldName.KEY_PREFIX + "checkbox")) {
            field = new FieldCheckBox(key, true);
        } else if (lower.startsWith(FieldName.KEY_PREFIX + "radio")) {
            field = new FieldRadioButton(key, true);
        } else if (matcher.matches()) {
            return getCommonMultiField(matcher.group(1), Integer.parseInt(matcher.group(2)));
        } else {
            field = new FieldCommon(key, true, FieldDataType.STRING, true);
        }
        mFields.put(lower, field);
        return field;
    }

    public FieldCommon getCommonField(FieldName fieldName) {
        return (FieldCommon) getField(fieldName);
    }

    public FieldCommon getCommonField(String key) {
        return (FieldCommon) getField(key);
    }

    public FieldCommonMulti getCommonMultiField(FieldName fieldName, int number) {
        return getCommonMultiField(fieldName.key, number);
    }

    /** Field number "number" of the set with base key baseKey: "!Photo", 2 gives "!Photo2". */
    public FieldCommonMulti getCommonMultiField(String baseKey, int number) {
        String key = (baseKey + number).toLowerCase(Locale.US);
        FieldBase field = mFields.get(key);
        if (!(field instanceof FieldCommonMulti)) {
            FieldName baseName = FieldName.fromKey(baseKey);
            FieldCommonMulti multi = new FieldCommonMulti(baseKey, number, baseName == null || baseName.save);
            if (field instanceof FieldCommon && multi.getValue() == null) {
                multi.setValue(((FieldCommon) field).getValue());
            }
            field = multi;
            mFields.put(key, field);
        }
        return (FieldCommonMulti) field;
    }

    /** Sets a field from a value; a combo takes the code of an item. */
    public void setFieldValue(FieldName fieldName, Object value) {
        FieldBase field = getField(fieldName);
        if (field instanceof FieldTyped) {
            ((FieldTyped) field).setValue(value, null);
        } else if (field instanceof FieldCombo) {
            if (value == null) {
                ((FieldCombo) field).setValue(null);
            } else {
                ((FieldCombo) field).setValueByCode(value.toString());
            }
        }
    }

    /**
     * Applies the template's default values, "Name~value" entries split by ';'. A text field reads
     * its default while it has no value; a combo without a choice takes the item of that code.
     */
    public void setFieldDefaultValues(String values) {
        for (String entry : values.split(";")) {
            int delim = entry.indexOf('~');
            if (delim <= 0) {
                continue;
            }
            FieldBase field = getField(toKey(entry.substring(0, delim).trim()));
            String value = entry.substring(delim + 1);
            if (field instanceof FieldCommon) {
                ((FieldCommon) field).setDefaultValue(value);
            } else if (field instanceof FieldCombo && ((FieldCombo) field).getValue() == null) {
                ((FieldCombo) field).setValueByCode(value);
            }
        }
    }

    /** Clears the named fields (the template's non-persistent ones). */
    public void clearFields(String[] names) {
        for (String name : names) {
            if (name == null || name.trim().length() == 0) {
                continue;
            }
            FieldBase field = getField(toKey(name.trim()));
            if (field != null) {
                field.clear();
            }
        }
    }

    public void clearOnPageOpen() {
        for (FieldName fieldName : CLEAR_ON_PAGE_OPEN) {
            getField(fieldName).clear();
        }
    }

    private static String toKey(String name) {
        return name.startsWith(FieldName.KEY_PREFIX) ? name : FieldName.KEY_PREFIX + name;
    }

    // ======================  selections  ======================

    /** Records the article chosen in the selection of the given key. */
    public void setSelectedArticle(String key, String articleId) {
        FieldCommon field = mSelectionFields.get(key.toLowerCase(Locale.US));
        if (field == null) {
            field = getCommonField(key);
            mSelectionFields.put(key.toLowerCase(Locale.US), field);
        }
        field.setValue(articleId);
    }

    /** The article chosen in the selection of the given key, or null. */
    public String getSelectedArticle(String key) {
        FieldCommon field = mSelectionFields.get(key.toLowerCase(Locale.US));
        return field != null && !field.isEmpty() ? field.getString() : null;
    }

    public List<FieldBase> getSelectionFields() {
        return new ArrayList<FieldBase>(mSelectionFields.values());
    }

    // ======================  picked media  ======================

    /** The file of a picked photo or video field, or null when it holds none. */
    public MediaPickData getPickedMedia(FieldCommon field) {
        String value = field.getString();
        if (value == null || value.length() == 0) {
            return null;
        }
        String path = null;
        Uri uri = Uri.parse(value);
        if (uri.getScheme() == null) {
            path = value;
        } else if ("file".equals(uri.getScheme())) {
            path = uri.getPath();
        } else if ("content".equals(uri.getScheme())) {
            path = queryPath(uri);
        }
        return path != null ? new MediaPickData(path, field.displayName) : null;
    }

    private String queryPath(Uri uri) {
        Cursor cursor = null;
        try {
            cursor = getContext().getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (RuntimeException e) {
            LogSystem.e("No path for " + uri + ": " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    private Context getContext() {
        return GaiaApp.getInstance() != null ? GaiaApp.getInstance() : NewManager.getInstance().getContext();
    }

    /** The picked media of every field of the name, numbered ones included. */
    public List<MediaPickData> getAllPickedMedia(FieldName fieldName) {
        List<MediaPickData> result = new ArrayList<>();
        for (FieldBase field : new ArrayList<>(mFields.values())) {
            if (field instanceof FieldCommon && field.is(fieldName)) {
                MediaPickData data = getPickedMedia((FieldCommon) field);
                if (data != null) {
                    result.add(data);
                }
            }
        }
        return result;
    }

    // ======================  listeners  ======================

    public void addFieldChangeListener(FieldChangeListener listener) {
        mListeners.add(listener);
    }

    public void removeFieldChangeListener(FieldChangeListener listener) {
        mListeners.remove(listener);
    }

    public void notifyFieldChanged() {
        for (FieldChangeListener listener : new ArrayList<>(mListeners)) {
            listener.onFieldChanged();
        }
    }

    // ======================  creation  ======================

    private FieldBase createField(FieldName fieldName) {
        switch (fieldName) {
            case COUNTRY:
                return initCombo(new CountryCombo(fieldName));
            case STATE:
                return initCombo(new StateCombo(fieldName));
            case SHIPMENT_METHOD:
                return initCombo(new ShipmentCombo(fieldName));
            case DONATIONS:
                return initCombo(new ListCombo(fieldName));
            case GENDER:
                return new FieldRadioButton(fieldName);
            case MARKETING_MATERIAL:
            case CHECKBOX_1:
            case CHECKBOX_2:
            case CHECKBOX_3:
                return new FieldCheckBox(fieldName);
            case BIRTHDAY:
                return new FieldPicker(fieldName, FieldPickerType.DATE);
            case EXPIRATION:
                return new FieldPicker(fieldName, FieldPickerType.EXPIRATION);
            case QUANTITY:
                return new FieldProduct(fieldName);
            case FINAL_PRICE:
                return createFinalPrice(fieldName);
            case ADD_QUANTITY:
                return withDefault(new FieldCommon(fieldName), 1);
            case SLIDER_VALUE:
                return withDefault(new FieldCommon(fieldName), 0);
            default:
                return new FieldCommon(fieldName);
        }
    }

    /**
     * A field naming template tags: "!Price" shows the record's tag; tag names joined by + and -
     * ("!Price-Discount", "+" or "-" before a single one: "!+Price") sum those tags, for a cart
     * product times its quantity. Null when a part names no tag of the template.
     */
    private static FieldBase createTagField(String key) {
        Template template = NewManager.getInstance().getTemplateModel();
        String name = key.substring(FieldName.KEY_PREFIX.length());
        if (template == null) {
            return null;
        }
        if (name.indexOf('+') == -1 && name.indexOf('-') == -1) {
            Tag tag = template.findTagByName(name);
            return tag == null ? null : new FieldTag(key, tag);
        }
        FieldTagComplex complex = new FieldTagComplex(key, FieldTagComplex.TYPE_PRODUCTS);
        Matcher term = TAG_TERM.matcher(name);
        int end = 0;
        while (term.find() && term.start() == end) {
            Tag tag = template.findTagByName(term.group(2).trim());
            if (tag == null) {
                return null;
            }
            complex.addItem(new FieldTag(key, tag), "-".equals(term.group(1)));
            end = term.end();
        }
        return end == name.length() ? complex : null;
    }

    /** The cart's total: the price tag of each product times its quantity, with the currency. */
    private static FieldBase createFinalPrice(FieldName fieldName) {
        FieldTagComplex total = new FieldTagComplex(fieldName.key, FieldTagComplex.TYPE_ALL_PRODUCTS);
        Template template = NewManager.getInstance().getTemplateModel();
        Tag price = template == null ? null : template.findTagById(Tag.PRICE_ID);
        if (price != null) {
            total.addItem(new FieldTag(fieldName.key, price), false);
        }
        return total;
    }

    private static FieldCommon withDefault(FieldCommon field, Object value) {
        field.setDefaultValue(value);
        return field;
    }

    /** Restores the saved choice once the combo has its items. */
    private static FieldCombo initCombo(FieldCombo combo) {
        if (combo.getValuesSet() != null) {
            combo.onValuesSetAppears();
        }
        return combo;
    }

    private Country getSelectedCountry() {
        FieldComboItem item = ((FieldCombo) getField(FieldName.COUNTRY)).getValue();
        return item instanceof Country ? (Country) item : null;
    }

    /** The countries of the device's locale data, by ISO code. */
    private static class CountryCombo extends FieldCombo {
        private final Set<FieldComboItem> mCountries = new LinkedHashSet<>();

        CountryCombo(FieldName fieldName) {
            super(fieldName);
            for (String code : Locale.getISOCountries()) {
                Country country = new Country(code, new Locale("", code).getDisplayCountry());
                country.createShippings();
                mCountries.add(country);
            }
        }

        @Override
        public Set<FieldComboItem> getValuesSet() {
            return mCountries;
        }
    }

    /** The states of the chosen country; none while no country is chosen. */
    private class StateCombo extends FieldCombo {
        StateCombo(FieldName fieldName) {
            super(fieldName);
        }

        @Override
        public Set<FieldComboItem> getValuesSet() {
            Country country = getSelectedCountry();
            return country != null ? country.getStates() : null;
        }
    }

    /** The shipment methods of the chosen country; none while no country is chosen. */
    private class ShipmentCombo extends FieldCombo {
        ShipmentCombo(FieldName fieldName) {
            super(fieldName);
        }

        @Override
        public Set<FieldComboItem> getValuesSet() {
            Country country = getSelectedCountry();
            return country != null ? country.getShippings().keySet() : null;
        }
    }

    /** A combo over its own list of items. */
    private static class ListCombo extends FieldCombo {
        private final Set<FieldComboItem> mItems = new LinkedHashSet<>();

        ListCombo(FieldName fieldName) {
            super(fieldName);
        }

        @Override
        public Set<FieldComboItem> getValuesSet() {
            return mItems;
        }
    }
}
