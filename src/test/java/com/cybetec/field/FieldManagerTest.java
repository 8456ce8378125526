/*
 * Checks FieldManager, the app-wide field store. The tests cover which values persist so that a
 * separately built manager reads them back, clearing by template and on page open, default values,
 * radio groups, change listeners and numbered fields. Most tests use getInstance(), one manager
 * for the whole run. new FieldManager() stands for a later start that reads the saved state. Field
 * names are looked up regardless of case, as the mixed-case and lower-case names show.
 */
package com.cybetec.field;

import static org.junit.Assert.*;

import com.cybetec.field.type.FieldRadioButton;
import com.cybetec.field.type.combo.FieldCombo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FieldManagerTest {

    @Test
    public void savedValueIsReadBackByANewManagerAndOthersAreNot() {
        FieldManager manager = FieldManager.getInstance();
        // EMAIL and !Promo are expected to be saved; SEARCH is not, since a new manager reads null
        // for it.
        manager.setFieldValue(FieldName.EMAIL, "a@b.org");
        manager.setFieldValue(FieldName.SEARCH, "shoes");
        manager.getCommonField("!Promo").setValue("X1");

        // A second manager sees only what was saved.
        FieldManager again = new FieldManager();
        assertEquals("a@b.org", again.getCommonField(FieldName.EMAIL).getString());
        // !Promo was set and !promo is read: lookup ignores case.
        assertEquals("X1", again.getCommonField("!promo").getString());
        assertNull(again.getCommonField(FieldName.SEARCH).getString());
    }

    @Test
    public void templateClearsItsNonPersistentFields() {
        FieldManager manager = FieldManager.getInstance();
        manager.getCommonField("!Promo").setValue("X1");
        manager.setFieldValue(FieldName.CITY, "Rome");

        // Names are given without the leading !; the empty entry has to be passed over without
        // harm.
        manager.clearFields(new String[]{"Promo", ""});

        assertTrue(manager.getCommonField("!Promo").isEmpty());
        assertEquals("Rome", manager.getCommonField(FieldName.CITY).getString());
        // Clearing also dropped the saved value, so a new manager reads null.
        assertNull(new FieldManager().getCommonField("!Promo").getString());
    }

    @Test
    public void defaultValuesApplyWhileAFieldHasNone() {
        FieldManager manager = FieldManager.getInstance();
        // the manager is one for the whole run: another test may have set the city
        manager.getField(FieldName.CITY).clear();
        // Entries are name~value separated by semicolons; bad entry has no ~ and sets nothing.
        // Country is a combo whose chosen item gets code FR.
        manager.setFieldDefaultValues("City~Paris;Country~FR;bad entry");

        assertEquals("Paris", manager.getCommonField(FieldName.CITY).getString());
        assertEquals("FR", ((FieldCombo) manager.getField(FieldName.COUNTRY)).getValue().code);
        manager.setFieldValue(FieldName.CITY, "Lyon");
        assertEquals("Lyon", manager.getCommonField(FieldName.CITY).getString());
        manager.getField(FieldName.CITY).clear();
        // Once cleared, the field falls back to its default Paris.
        assertEquals("Paris", manager.getCommonField(FieldName.CITY).getString());
    }

    @Test
    public void quantityToAddIsANumberResetWhenAPageOpens() {
        FieldManager manager = FieldManager.getInstance();
        // The quantity starts at 1, and the text 5 is read back as the number 5.
        assertEquals(1, manager.getCommonField(FieldName.ADD_QUANTITY).getValue());
        manager.setFieldValue(FieldName.ADD_QUANTITY, "5");
        assertEquals(5, manager.getCommonField(FieldName.ADD_QUANTITY).getValue());

        // Opening a page puts it back to 1.
        manager.clearOnPageOpen();

        assertEquals(1, manager.getCommonField(FieldName.ADD_QUANTITY).getValue());
    }

    @Test
    public void radioGroupKeepsOneChoice() {
        FieldRadioButton radio = (FieldRadioButton) FieldManager.getInstance().getField("!RadioSort");
        assertFalse(radio.isSelected());
        // -1 while nothing in the group is chosen.
        assertEquals(-1, radio.getSelectedValue());

        radio.select(1);
        // Selecting 2 drops 1: one choice at a time.
        radio.select(2);

        assertTrue(radio.isSelected(2));
        assertFalse(radio.isSelected(1));
        assertEquals(2, radio.getSelectedValue());
    }

    @Test
    public void listenersHearOfChangesUntilRemoved() {
        final int[] calls = {0};
        FieldManager.FieldChangeListener listener = new FieldManager.FieldChangeListener() {
            @Override
            public void onFieldChanged() {
                calls[0]++;
            }
        };
        FieldManager manager = FieldManager.getInstance();
        manager.addFieldChangeListener(listener);
        manager.setFieldValue(FieldName.NOTES, "n");
        manager.removeFieldChangeListener(listener);
        manager.setFieldValue(FieldName.NOTES, "m");

        // Only the change made while registered was heard.
        assertEquals(1, calls[0]);
    }

    @Test
    public void numberedFieldsAnswerForTheirSetAndTextsNamingNoFieldGiveNone() {
        FieldManager manager = FieldManager.getInstance();
        // Number 2 of the ADDRESS_MULTI set is reached as !AddressMulti2.
        manager.getCommonMultiField(FieldName.ADDRESS_MULTI, 2).setValue("Main St");

        assertTrue(manager.getField("!AddressMulti2").is(FieldName.ADDRESS_MULTI));
        assertEquals(2, manager.getCommonMultiField("!AddressMulti", 2).getNumber());
        assertEquals("Main St", manager.getCommonField("!addressmulti2").getString());
        // A text that names no field gives null, not a new field.
        assertNull(manager.getField("32.08,34.78"));
    }
}
