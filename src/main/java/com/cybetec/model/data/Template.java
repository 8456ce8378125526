package com.cybetec.model.data;

import android.text.TextUtils;
import android.util.Pair;

import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.field.type.FieldBase;
import com.cybetec.services.beacon.BeaconRegionData;
import com.cybetec.services.data.BaseDataManager;
import com.cybetec.services.data.ExternalCollectionsManager;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.FetchListener;
import com.cybetec.services.data.FetchResult;
import com.cybetec.services.data.fetch.FetchRequest;
import com.cybetec.util.CompleteListener;
import com.cybetec.util.LogSystem;
import com.cybetec.util.TaskRunMode;
import com.cybetec.util.parser.ParseUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The template model: its settings (m), tags, styles, ads, currencies, records and their
 * collections, and its pages. NewManager fills it in steps from one pull parser over the template
 * file: updateTemplateAttrs (the root element), updateTemplateData (everything before the pages),
 * addInitData (the records of control.xml) and updateTemplatePages.
 */
public class Template {

    static final String TAG_TEMPLATE = "Template";
    static final String TAG_PAGE = "Page";
    static final String TAG_PAGES = "Pages";
    static final String TAG_COLLECTION = "Collection";

    /** Orders records by the index they name; those without one (-1) come last. */
    private static final Comparator<Pair<Integer, Data>> BY_INDEX = new Comparator<Pair<Integer, Data>>() {
        @Override
        public int compare(Pair<Integer, Data> a, Pair<Integer, Data> b) {
            int ia = a.first < 0 ? Integer.MAX_VALUE : a.first;
            int ib = b.first < 0 ? Integer.MAX_VALUE : b.first;
            return ia < ib ? -1 : (ia == ib ? 0 : 1);
        }
    };

    public TemplateModel m = new TemplateModel();
    public HiddenPanels hiddenPanels = new HiddenPanels();
    public boolean isErrorTemplate;
    public FontStyle defaultFontStyle;

    private final Map<Integer, Tag> mTags = new HashMap<Integer, Tag>();
    private final Set<Integer> mListTagIds = new HashSet<Integer>();
    private final Map<Integer, FontStyle> mStyles = new HashMap<Integer, FontStyle>();
    private final List<AdStyle> mAdStyles = new ArrayList<AdStyle>();
    private final Map<String, Currency> mCurrencies = new HashMap<String, Currency>();
    private final Interstitials mInterstitials = new Interstitials();
    private final Favorites mFavorites = new Favorites();
    private final ArrayList<BeaconRegionData> mBeaconRegions = new ArrayList<BeaconRegionData>();

    // records by id, ids by base id, and the collections by lower-case name
    private final Map<String, Data> mData = new HashMap<String, Data>();
    private final Map<String, String> mBaseIds = new HashMap<String, String>();
    private final Map<String, TemplateDataCollection> mCollections = new HashMap<String, TemplateDataCollection>();
    private final Map<String, String> mCollectionNames = new HashMap<String, String>();
    // the records in the order they were read, and those of control.xml
    private final List<Data> mAllData = new ArrayList<Data>();
    private final List<Data> mInitData = new ArrayList<Data>();

    // pages by id, each holding its groups and orientations
    private final Map<Integer, SinglePage> mPages = new LinkedHashMap<Integer, SinglePage>();
    /** The records that the pages' SoundTap attributes name (their tag 7 is the sound's address). */
    public final Set<String> soundTaps = new LinkedHashSet<String>();

    private final Set<String> mSearch = new LinkedHashSet<String>();
    private final Set<String> mSelected = new HashSet<String>();
    private final Map<String, PageComboBox> mComboBoxes = new HashMap<String, PageComboBox>();
    private String mComboFilter;

    /**
     * The choices of one chain of page combo boxes: the article chosen at each level, level 1
     * first; each level's choices are the children of the article chosen above it.
     */
    public static class PageComboBox {
        private final List<String> mValues = new ArrayList<String>();

        /** The number of levels chosen so far. */
        public int getCurrentLevel() {
            return mValues.size();
        }

        String getValue(int level) {
            return (level >= 1 && level <= mValues.size()) ? mValues.get(level - 1) : null;
        }

        /** Chooses the article at the level and drops the choices below it; false if unchanged. */
        boolean setValue(int level, String id) {
            if (level < 1 || level > mValues.size() + 1 || TextUtils.equals(getValue(level), id)
                    && mValues.size() == level) {
                return false;
            }
            while (mValues.size() >= level) {
                mValues.remove(mValues.size() - 1);
            }
            mValues.add(id);
            return true;
        }
    }

    // -------------------------------------------------------------------------------------------
    // parsing
    // -------------------------------------------------------------------------------------------

    /** Moves to the root element and reads the template settings from its attributes. */
    public void updateTemplateAttrs(XmlPullParser parser) throws XmlPullParserException, IOException {
        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT
                && !(event == XmlPullParser.START_TAG && TAG_TEMPLATE.equals(parser.getName()))) {
            event = parser.next();
        }
        if (event == XmlPullParser.START_TAG) {
            m = new TemplateModel(parser);
        }
    }

    /**
     * Reads tags, styles, ads, interstitials, currencies and records up to the first page, where
     * the parser stays for updateTemplatePages.
     */
    public void updateTemplateData(XmlPullParser parser) throws XmlPullParserException, IOException {
        List<Data> read = new ArrayList<Data>();
        int event = parser.next();
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (TAG_PAGE.equals(name) || TAG_PAGES.equals(name)) {
                    break;
                }
                readDataElement(parser, name, read);
            }
            event = parser.next();
        }
        addRecords(read);
    }

    private void readDataElement(XmlPullParser parser, String name, List<Data> read)
            throws XmlPullParserException, IOException {
        if ("Tag".equals(name)) {
            // list tags are told apart before Tag turns their type into text
            if (ParseUtils.parseInteger(parser, "Type", 0) == Tag.TYPE_LIST) {
                mListTagIds.add(ParseUtils.parseInteger(parser, "TagID", 0));
            }
            Tag tag = Tag.createFromXml(parser);
            mTags.put(tag.id, tag);
        } else if ("Style".equals(name)) {
            FontStyle style = FontStyle.createFromXml(parser);
            mStyles.put(style.id, style);
            if (defaultFontStyle == null) {
                defaultFontStyle = style;
            }
        } else if (AdStyle.TAG_AD.equals(name)) {
            mAdStyles.add(new AdStyle(parser));
        } else if (Currency.TAG_CURRENCY.equals(name)) {
            Currency currency = new Currency(parser);
            mCurrencies.put(currency.code, currency);
        } else if (Interstitials.TAG.equals(name)) {
            mInterstitials.update(parser, this);
        } else if ("Beacon".equals(name)) {
            mBeaconRegions.add(new BeaconRegionData(ParseUtils.parseString(parser, "ArticleID", null),
                    ParseUtils.parseString(parser, "UUID", null), ParseUtils.parseString(parser, "Major", null),
                    ParseUtils.parseString(parser, "Minor", null), ParseUtils.parseString(parser, "Title", null),
                    ParseUtils.parseString(parser, "Command", null)));
        } else if (name.startsWith("_")) {
            read.add(new TemplateData(parser, this));
        }
    }

    /** The beacon regions of the template's Beacon elements: ArticleID, UUID, Major, Minor, Title, Command. */
    public ArrayList<BeaconRegionData> getBeaconRegions() {
        return mBeaconRegions;
    }

    /** Reads the records of control.xml; they stay until resetAllData. */
    public void addInitData(XmlPullParser parser) throws XmlPullParserException, IOException {
        List<Data> read = new ArrayList<Data>();
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                readDataElement(parser, parser.getName(), read);
            }
        }
        mInitData.addAll(read);
        addRecords(read);
    }

    /** Reads the pages, from the one the parser is on (after updateTemplateData) to the end. */
    public void updateTemplatePages(XmlPullParser parser) throws XmlPullParserException, IOException {
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG && TAG_PAGE.equals(parser.getName())) {
                addPage(new Page(parser, this));
            }
        }
        // The external managers and plug-ins move to this template; their records join it.
        for (Data data : ExternalManagers.updateEditionModel(this)) {
            addExternalData(data);
        }
    }

    private void addPage(Page page) {
        SinglePage single = mPages.get(page.m.id);
        if (single == null) {
            single = new SinglePage();
            single.id = page.m.id;
            mPages.put(page.m.id, single);
        }
        single.addPage(page);
    }

    /**
     * Reads one part of a collection file. The root "Collection" element may give the number of
     * parts ("Parts") and of articles ("Articles"). Part Integer.MAX_VALUE is the whole
     * collection. Returns the number of records read.
     */
    public int addCollectionsData(XmlPullParser parser, String collection, int part)
            throws XmlPullParserException, IOException {
        List<Data> read = new ArrayList<Data>();
        int partsCount = -1;
        int articlesCount = -1;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (TAG_COLLECTION.equals(name)) {
                    partsCount = ParseUtils.parseInteger(parser, "Parts", -1);
                    articlesCount = ParseUtils.parseInteger(parser, "Articles", -1);
                } else if (name.startsWith("_")) {
                    read.add(new TemplateData(parser, this));
                }
            }
        }
        String lc = collection.toLowerCase(Locale.US);
        synchronized (this) {
            List<Data> partData = new ArrayList<Data>();
            Map<String, List<Pair<Integer, Data>>> ordered = new LinkedHashMap<String, List<Pair<Integer, Data>>>();
            for (Data d : read) {
                putRecord(d);
                if (d.belongsToCollection(lc)) {
                    partData.add(d);
                }
                if (d instanceof TemplateData) {
                    // the other collections that a record names get it too
                    ((TemplateData) d).orderData(ordered);
                }
            }
            getCollection(lc).addPartData(partData, part, partsCount, articlesCount);
            for (Map.Entry<String, List<Pair<Integer, Data>>> e : ordered.entrySet()) {
                if (!lc.equals(e.getKey())) {
                    Collections.sort(e.getValue(), BY_INDEX);
                    List<Data> data = new ArrayList<Data>();
                    for (Pair<Integer, Data> p : e.getValue()) {
                        data.add(p.second);
                    }
                    getCollection(e.getKey()).addData(data);
                }
            }
        }
        return read.size();
    }

    /**
     * Reads the records of a search answer; returns the ids of the records found, in order.
     */
    public Set<String> addSearchData(XmlPullParser parser) throws XmlPullParserException, IOException {
        List<Data> read = new ArrayList<Data>();
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG && parser.getName().startsWith("_")) {
                read.add(new TemplateData(parser, this));
            }
        }
        Set<String> ids = new LinkedHashSet<String>();
        synchronized (this) {
            for (Data d : read) {
                if (d.id != null && !mData.containsKey(d.id)) {
                    putRecord(d);
                }
                if (d.id != null && d.parentId == null) {
                    ids.add(d.id);
                }
            }
        }
        return ids;
    }

    /**
     * Puts the records into the maps and appends them to their collections, each ordered by the
     * index it names ("name~index"); records without an index follow in reading order.
     */
    private synchronized void addRecords(List<Data> read) {
        Map<String, List<Pair<Integer, Data>>> ordered = new LinkedHashMap<String, List<Pair<Integer, Data>>>();
        for (Data d : read) {
            putRecord(d);
            if (d instanceof TemplateData) {
                ((TemplateData) d).orderData(ordered);
            }
        }
        for (Map.Entry<String, List<Pair<Integer, Data>>> e : ordered.entrySet()) {
            List<Pair<Integer, Data>> list = e.getValue();
            Collections.sort(list, BY_INDEX);
            List<Data> data = new ArrayList<Data>();
            for (Pair<Integer, Data> p : list) {
                data.add(p.second);
            }
            getCollection(e.getKey()).addData(data);
        }
        // the favourites restored from the preferences find their records
        mFavorites.checkDatas(this, null);
    }

    private void putRecord(Data d) {
        if (d.id == null) {
            return;
        }
        Data old = mData.put(d.id, d);
        if (old != null) {
            mAllData.remove(old);
        }
        mAllData.add(d);
        if (d.baseId != null) {
            mBaseIds.put(d.baseId, d.id);
        }
    }

    private TemplateDataCollection getCollection(String lc) {
        TemplateDataCollection c = mCollections.get(lc);
        if (c == null) {
            c = new TemplateDataCollection(this);
            mCollections.put(lc, c);
        }
        return c;
    }

    /** Drops the records of control.xml, so that addInitData can read them again. */
    public synchronized void resetAllData() {
        for (Data d : mInitData) {
            removeDataFromMap(d);
        }
        mInitData.clear();
        mSearch.clear();
    }

    /** Drops everything the template holds. */
    public synchronized void destroy() {
        mData.clear();
        mAllData.clear();
        mInitData.clear();
        mBaseIds.clear();
        mCollections.clear();
        mPages.clear();
        mSearch.clear();
    }

    void addCollectionName(String key, String name) {
        if (!mCollectionNames.containsKey(key)) {
            mCollectionNames.put(key, name);
        }
    }

    boolean isListTagId(int tagId) {
        return mListTagIds.contains(tagId);
    }

    /** Takes the record out of the maps and out of every collection's ready list. */
    synchronized void removeDataFromMap(Data data) {
        if (data.id != null && mData.get(data.id) == data) {
            mData.remove(data.id);
            if (data.baseId != null && data.id.equals(mBaseIds.get(data.baseId))) {
                mBaseIds.remove(data.baseId);
            }
        }
        mAllData.remove(data);
        for (TemplateDataCollection c : mCollections.values()) {
            c.getReadyData().remove(data);
        }
    }

    // -------------------------------------------------------------------------------------------
    // look-ups
    // -------------------------------------------------------------------------------------------

    public Tag findTagById(int id) {
        return mTags.get(id);
    }

    /** The tag of that name (any case), or null. */
    public Tag findTagByName(String name) {
        for (Tag tag : mTags.values()) {
            if (tag.name != null && tag.name.equalsIgnoreCase(name)) {
                return tag;
            }
        }
        return null;
    }

    public FontStyle findFontStyleById(int id) {
        return mStyles.get(id);
    }

    public AdStyle findAdStyleById(int id) {
        for (AdStyle a : mAdStyles) {
            if (a.id == id) {
                return a;
            }
        }
        return null;
    }

    /** The page with this id for the group and orientation, or the default group's; or null. */
    public Page findPageById(int id, int group, int orientation) {
        SinglePage single = mPages.get(id);
        return single == null ? null : single.findPage(group, orientation, m.group);
    }

    /** The id of the page whose number is given, in the group and orientation; -1 if none. */
    public int findPageByPageNumber(int number, int group, int orientation) {
        for (SinglePage single : mPages.values()) {
            Page page = single.findPage(group, orientation, m.group);
            if (page != null && page.m.number == number) {
                return page.m.id;
            }
        }
        return -1;
    }

    /** As findPageByPageNumber, for the plain pages only (not dialogs or pop-ups). */
    public int findMagazinePageByNumber(int number, int group, int orientation) {
        for (SinglePage single : mPages.values()) {
            Page page = single.findPage(group, orientation, m.group);
            if (page != null && page.m.type == 0 && page.m.number == number) {
                return page.m.id;
            }
        }
        return -1;
    }

    /** The plain pages (type 0) of the group and orientation in the order of their numbers. */
    private List<Page> getMagazinePages(int group, int orientation, String collection) {
        List<Page> pages = new ArrayList<Page>();
        for (SinglePage single : mPages.values()) {
            Page page = single.findPage(group, orientation, m.group);
            if (page != null && page.m.type == 0
                    && (collection == null || collection.equalsIgnoreCase(page.m.collection))) {
                pages.add(page);
            }
        }
        Collections.sort(pages, new Comparator<Page>() {
            @Override
            public int compare(Page a, Page b) {
                return a.m.number - b.m.number;
            }
        });
        return pages;
    }

    public int getMagazinePagesCount(int group, int orientation) {
        return getMagazinePages(group, orientation, null).size();
    }

    /** The count of plain pages of the collection (all when it is null). */
    public int getMagazinePagesCount(int group, int orientation, String collection) {
        return getMagazinePages(group, orientation, collection).size();
    }

    public int getMagazinePageNumber(int pageId, int group, int orientation) {
        return getMagazinePageNumber(pageId, group, orientation, null);
    }

    /** The 1-based place of the page among the plain pages of the collection; 0 if not there. */
    public int getMagazinePageNumber(int pageId, int group, int orientation, String collection) {
        List<Page> pages = getMagazinePages(group, orientation, collection);
        for (int i = 0; i < pages.size(); i++) {
            if (pages.get(i).m.id == pageId) {
                return i + 1;
            }
        }
        return 0;
    }

    /** The group after the given one among the groups of the page, wrapping round. */
    public int getNextPageGroup(int pageId, int group) {
        SinglePage single = mPages.get(pageId);
        return single == null ? group : single.findNextGroup(group);
    }

    public synchronized Data getData(String id) {
        return id == null ? null : mData.get(id);
    }

    public synchronized Data getDataByBaseId(String baseId) {
        return getData(getArticleIdByBaseId(baseId));
    }

    public synchronized String getArticleIdByBaseId(String baseId) {
        return baseId == null ? null : mBaseIds.get(baseId);
    }

    public String getArticleBaseId(String id) {
        Data d = getData(id);
        return d == null ? null : d.baseId;
    }

    /** The id of the record's parent, or the id itself for a top record; null if unknown. */
    public String getParentArticleId(String id) {
        Data d = getData(id);
        if (d == null) {
            return null;
        }
        return d.parentId != null ? d.parentId : d.id;
    }

    public String getFirstCollection(String id) {
        Data d = getData(id);
        return d == null ? null : d.firstCollection;
    }

    public synchronized void addExternalData(Data data) {
        putRecord(data);
        for (String c : data.collections) {
            getCollection(c).getReadyData().add(data);
        }
    }

    public void removeExternalData(Data data) {
        removeDataFromMap(data);
    }

    /** The records whose parent is the given one, in reading order. */
    public synchronized List<Data> getChildArticles(String parentId) {
        List<Data> result = new ArrayList<Data>();
        for (Data d : mAllData) {
            if (parentId != null && parentId.equals(d.parentId)) {
                result.add(d);
            }
        }
        return result;
    }

    /** The children of the parent that belong to the collection (any case of its name). */
    public List<Data> getChildArticles(String collection, String parentId) {
        return getChildArticles(collection == null ? null
                : Collections.singletonList(collection.toLowerCase(Locale.US)), parentId);
    }

    public List<Data> getChildArticles(List<String> collections, String parentId) {
        List<Data> result = new ArrayList<Data>();
        for (Data d : getChildArticles(parentId)) {
            if (d.belongsToCollection(collections)) {
                result.add(d);
            }
        }
        return result;
    }

    /**
     * The records of the collection in order: the top ones only, or with all their children.
     */
    public List<Data> getArticlesByCollection(String collection, boolean all) {
        return getArticlesByCollection(collection, all, false);
    }

    /**
     * As above; withChildren adds the children of each record after it, whatever their
     * collections.
     */
    public synchronized List<Data> getArticlesByCollection(String collection, boolean all, boolean withChildren) {
        List<Data> result = new ArrayList<Data>();
        TemplateDataCollection c = collection == null ? null : mCollections.get(collection.toLowerCase(Locale.US));
        if (c == null) {
            return result;
        }
        for (Data d : c.getReadyData()) {
            if (all || d.parentId == null) {
                result.add(d);
                if (withChildren) {
                    result.addAll(getChildArticles(d.id));
                }
            }
        }
        return result;
    }

    public List<Data> getArticlesByCollection(List<String> collections, boolean all, boolean withChildren) {
        List<Data> result = new ArrayList<Data>();
        for (String c : collections) {
            for (Data d : getArticlesByCollection(c, all, withChildren)) {
                if (!result.contains(d)) {
                    result.add(d);
                }
            }
        }
        return result;
    }

    public String getFirstArticleOfCollection(String collection) {
        List<Data> list = getArticlesByCollection(collection, false);
        return list.isEmpty() ? null : list.get(0).id;
    }

    /** The first record of the first of the collections that has one. */
    public String getReplaceCollectionArtId(List<String> collections) {
        for (String c : collections) {
            String id = getFirstArticleOfCollection(c);
            if (id != null) {
                return id;
            }
        }
        return null;
    }

    /**
     * The top records of the collection that also belong to the collection named by the filter
     * record's key (its base id), in order of their tag sortTag (none for 0); all of them when
     * onlyOne is false, else at most one.
     */
    public List<Data> getFilteredArticles(String collection, final int sortTag, String filterId, boolean onlyOne) {
        List<Data> result = new ArrayList<Data>();
        Data filter = getData(filterId);
        String key = filter == null || filter.baseId == null ? null : filter.baseId.toLowerCase(Locale.US);
        List<Data> records = getArticlesByCollection(collection, false);
        if (sortTag > 0) {
            Collections.sort(records, new Comparator<Data>() {
                @Override
                public int compare(Data d1, Data d2) {
                    String a = d1.getTagValue(sortTag);
                    String b = d2.getTagValue(sortTag);
                    return a == null ? (b == null ? 0 : -1) : (b == null ? 1 : a.compareTo(b));
                }
            });
        }
        for (Data d : records) {
            if (key != null && d.belongsToCollection(key)) {
                result.add(d);
                if (onlyOne) {
                    break;
                }
            }
        }
        return result;
    }

    private DataCollection collectionOf(String id, String collection) {
        String name = collection;
        if (name == null) {
            name = getFirstCollection(id);
        }
        return name == null ? null : mCollections.get(name.toLowerCase(Locale.US));
    }

    public synchronized String findNextArticle(String id, String collection, boolean cyclic) {
        DataCollection c = collectionOf(id, collection);
        return c == null ? null : c.findNextArticle(id, cyclic);
    }

    public synchronized String findPrevArticle(String id, String collection, boolean cyclic) {
        DataCollection c = collectionOf(id, collection);
        return c == null ? null : c.findPrevArticle(id, cyclic);
    }

    public String findNextReadyArticle(String id, boolean cyclic) {
        return findNextReadyArticleInCollection(id, null, cyclic);
    }

    public String findPrevReadyArticle(String id, boolean cyclic) {
        return findPrevReadyArticleInCollection(id, null, cyclic);
    }

    public synchronized String findNextReadyArticleInCollection(String id, String collection, boolean cyclic) {
        DataCollection c = collectionOf(id, collection);
        return c == null ? null : c.findNextReadyArticle(id, cyclic);
    }

    public synchronized String findPrevReadyArticleInCollection(String id, String collection, boolean cyclic) {
        DataCollection c = collectionOf(id, collection);
        return c == null ? null : c.findPrevReadyArticle(id, cyclic);
    }

    /**
     * The record's position (from 0) among its siblings in its first collection, and their
     * count; with total the count is the collection's whole article count. (0, 0) if unknown.
     */
    public synchronized Pair<Integer, Integer> getArticlePosition(String id, boolean total) {
        Data d = getData(id);
        DataCollection c = d == null ? null : collectionOf(id, null);
        if (c == null) {
            return new Pair<Integer, Integer>(0, 0);
        }
        int pos = 0;
        int count = 0;
        for (Data s : c.getReadyData()) {
            if (TextUtils.equals(s.parentId, d.parentId)) {
                if (s == d) {
                    pos = count;
                }
                count++;
            }
        }
        return new Pair<Integer, Integer>(pos, total ? Math.max(count, c.getArticlesCount()) : count);
    }

    /** True when newId comes after id in the collection (so the new page slides in from the right). */
    public synchronized boolean getArticleOrder(String id, String newId, String collection) {
        DataCollection c = collectionOf(id, collection);
        if (c == null) {
            return true;
        }
        List<Data> ready = c.getReadyData();
        int from = ready.indexOf(getData(id));
        int to = ready.indexOf(getData(newId));
        return to >= from;
    }

    public synchronized int getNextCollectionPart(String collection) {
        TemplateDataCollection c = mCollections.get(collection.toLowerCase(Locale.US));
        return c == null ? 0 : c.getNextPartToLoad();
    }

    public synchronized int getPrevCollectionPart(String collection) {
        TemplateDataCollection c = mCollections.get(collection.toLowerCase(Locale.US));
        return c == null ? 0 : c.getPrevPartToLoad();
    }

    /**
     * For an article known by base id and not read yet: loads the rest of every collection that
     * has only some of its parts, then calls the listener.
     */
    public void downloadArticle(String id, final CompleteListener listener) {
        Map<String, Boolean> rest = new HashMap<String, Boolean>();
        synchronized (this) {
            for (Map.Entry<String, TemplateDataCollection> c : mCollections.entrySet()) {
                if (c.getValue().getNextPartToLoad() > 0) {
                    rest.put(c.getKey(), true);
                }
            }
        }
        if (getArticleIdByBaseId(id) != null || rest.isEmpty()) {
            listener.complete();
            return;
        }
        BaseDataManager collections = ExternalManagers.get(ExternalManagers.EXTERNAL_COLLECTIONS);
        collections.fetchData(new FetchRequest(ExternalManagers.EXTERNAL_COLLECTIONS,
                ExternalCollectionsManager.FETCH_COLLECTIONS, TaskRunMode.BG, rest), new FetchListener() {
            @Override
            public void onFetchFinished(FetchResult result) {
                listener.complete();
            }
        });
    }

    /** The picture hashes of the record's picture tags and of its children's, in order. */
    public List<String> findImagesForArticle(String id) {
        List<String> result = new ArrayList<String>();
        List<Data> records = new ArrayList<Data>();
        Data d = getData(id);
        if (d != null) {
            records.add(d);
        }
        records.addAll(getChildArticles(id));
        for (Data r : records) {
            for (Tag tag : mTags.values()) {
                if (tag.type == Tag.TYPE_PICTURE) {
                    Picture picture = Picture.create(r.getTagValue(tag.id));
                    if (picture != null) {
                        result.add(picture.hash);
                    }
                }
            }
        }
        return result;
    }

    /** The record's VAST address, or the template's. */
    public String getArticleVast(String id) {
        Data d = getData(id);
        String vast = d == null ? null : d.getTagValue(Tag.VAST_ID);
        return vast != null ? vast : m.vast;
    }

    /**
     * True when the record (or the template) names countries and the device's country is not
     * one of them.
     */
    public boolean isArticleGeoLocked(String id) {
        Data d = getData(id);
        String lock = d == null ? null : d.getTagValue(Tag.GEO_LOCK_ID);
        if (lock == null) {
            lock = m.geoLock;
        }
        if (TextUtils.isEmpty(lock)) {
            return false;
        }
        String country = Locale.getDefault().getCountry();
        for (String c : lock.split(";")) {
            if (c.trim().equalsIgnoreCase(country)) {
                return false;
            }
        }
        return true;
    }

    public synchronized boolean isArticleSelected(String id) {
        return mSelected.contains(id);
    }

    /**
     * Makes the record the chosen one of its first collection, in place of the one chosen before;
     * the selection field "!<collection>" then holds its base id. Returns whether the choice
     * changed.
     */
    public synchronized boolean selectArticle(String id) {
        Data d = getData(id);
        if (d == null || !mSelected.add(id)) {
            return false;
        }
        for (String other : new ArrayList<String>(mSelected)) {
            Data o = getData(other);
            if (!other.equals(id) && o != null && TextUtils.equals(o.firstCollection, d.firstCollection)) {
                mSelected.remove(other);
            }
        }
        if (d.firstCollection != null) {
            String name = mCollectionNames.get(d.firstCollection);
            FieldManager.getInstance().setSelectedArticle(FieldName.KEY_PREFIX + (name != null ? name : d.firstCollection),
                    d.baseId != null ? d.baseId : d.id);
        }
        return true;
    }

    /** The record's address (tag ARTICLE_URL), or the publisher's address. */
    public String publishGetURL(String id) {
        Data d = getData(id);
        String url = d == null ? null : d.getUrl();
        return url != null ? url : m.publisherUrl;
    }

    // -------------------------------------------------------------------------------------------
    // search
    // -------------------------------------------------------------------------------------------

    public synchronized Set<String> getSearch() {
        return mSearch;
    }

    /** The words of the search field, or null when it holds none. */
    public String[] getSearchEntries() {
        String text = FieldManager.getInstance().getCommonField(FieldName.SEARCH).getString();
        return text == null || text.trim().length() == 0 ? null : text.trim().split("\\s+");
    }

    public synchronized void addToSearch(Set<String> ids) {
        mSearch.addAll(ids);
    }

    public synchronized void clearSearch() {
        mSearch.clear();
    }

    /**
     * The ids of the top records of the collection (all records when it is null) whose text tags
     * hold every entry: as a word start, or anywhere with subString.
     */
    public Set<String> searchFor(String[] entries, String collection, boolean subString) {
        List<java.util.regex.Pattern> patterns = new ArrayList<java.util.regex.Pattern>();
        for (String e : entries) {
            String q = java.util.regex.Pattern.quote(e.trim());
            patterns.add(java.util.regex.Pattern.compile(subString ? q : "(^|\\W)" + q,
                    java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.UNICODE_CASE));
        }
        List<Data> source;
        synchronized (this) {
            source = collection == null ? new ArrayList<Data>(mAllData) : getArticlesByCollection(collection, false);
        }
        Set<String> result = new LinkedHashSet<String>();
        for (Data d : source) {
            if (d.parentId == null && !patterns.isEmpty() && d.isPatternMatched(patterns)) {
                result.add(d.id);
            }
        }
        return result;
    }

    public Interstitials getInterstitials() {
        return mInterstitials;
    }

    public Favorites getFavorites() {
        return mFavorites;
    }

    // -------------------------------------------------------------------------------------------
    // page combo boxes: a chain of choices, level 1 first, each level's articles being the
    // children of the article chosen at the level above
    // -------------------------------------------------------------------------------------------

    /** The combo box chain of the record: the one of its top record, made when first asked for. */
    public synchronized PageComboBox getPageComboBox(String id) {
        String root = getTopArticleId(id);
        PageComboBox combo = mComboBoxes.get(root);
        if (combo == null) {
            combo = new PageComboBox();
            mComboBoxes.put(root, combo);
        }
        return combo;
    }

    private String getTopArticleId(String id) {
        String top = id;
        Data d = getData(id);
        while (d != null && d.parentId != null) {
            top = d.parentId;
            d = getData(d.parentId);
        }
        return top == null ? "" : top;
    }

    /** The article chosen at the level of the record's chain, or null. */
    public synchronized String getPageComboBoxValue(String id, int level) {
        return getPageComboBox(id).getValue(level);
    }

    /** Chooses the article at the level of its chain; false if the choice is unchanged. */
    public synchronized boolean setPageComboBoxValue(int level, String id) {
        return getPageComboBox(id).setValue(level, id);
    }

    public synchronized boolean isPageComboBoxCurrentValue(int level, String id) {
        return id != null && id.equals(getPageComboBoxValue(id, level));
    }

    /** Sets the filter record of the combo box pages (null for none); false if unchanged. */
    public synchronized boolean applyComboBoxFilter(String filter) {
        if (TextUtils.equals(mComboFilter, filter)) {
            return false;
        }
        mComboFilter = filter;
        return true;
    }

    /**
     * The choices of a combo box page: the parent's children; while a filter is set, only those
     * in the collection named by the filter record's key (its base id).
     */
    public synchronized List<Data> getComboBoxItems(String parentId) {
        Data filter = getData(mComboFilter);
        if (filter == null || filter.baseId == null) {
            return getChildArticles(parentId);
        }
        return getChildArticles(filter.baseId, parentId);
    }

    /** The page that lists the choices of the article's combo box: its link, else the template's. */
    public static int getComboBoxPageId(Article article) {
        if (article.link > 0) {
            return article.link;
        }
        return article.page != null ? article.page.model.m.comboPage : 0;
    }

    // -------------------------------------------------------------------------------------------
    // money
    // -------------------------------------------------------------------------------------------

    /** The record's price (sale price, else retail price), 0 if none. */
    public float findPrice(String id) {
        Data d = getData(id);
        return d == null ? 0 : d.getPrice();
    }

    public Currency getCurrency(String code) {
        if (code == null) {
            return getDisplayCurrency();
        }
        Currency c = mCurrencies.get(code.toUpperCase(Locale.US));
        return c != null ? c : new Currency(code.toUpperCase(Locale.US), null, 1f);
    }

    /** The app's currency, the template's default. */
    public Currency getDisplayCurrency() {
        return getCurrency(m.defaultCurrencyCode != null ? m.defaultCurrencyCode : "USD");
    }

    public boolean isMatchAppCurrency(String currency) {
        return currency == null || currency.equalsIgnoreCase(getDisplayCurrency().code);
    }

    public String formatMoney(float value) {
        return getDisplayCurrency().format(value);
    }

    /**
     * An amount given in the currency: in the app's currency when useGlobal (converted), else
     * in the currency itself.
     */
    public String formatMoneyWithCurrency(float value, String currency, boolean useGlobal) {
        Currency from = getCurrency(currency);
        if (useGlobal) {
            Currency to = getDisplayCurrency();
            return to.format(new Price(from, String.valueOf(value)).convertTo(to));
        }
        return from.format(value);
    }

    /**
     * Replaces in the text "{tagId}" by the record's tag value (the article's, or the record
     * with that base id for "{baseId:tagId}"), "{!name}" by a field's value, "{article}" by
     * the article id and "{page}" by the page/collection given. With urlEncode the values are
     * URL-encoded. A null text gives null.
     */
    public String formatStringWithFields(String text, String articleId, String page, boolean urlEncode) {
        if (text == null || text.indexOf('{') == -1) {
            return text;
        }
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < text.length()) {
            int open = text.indexOf('{', i);
            int close = open == -1 ? -1 : text.indexOf('}', open);
            if (open == -1 || close == -1) {
                out.append(text.substring(i));
                break;
            }
            out.append(text, i, open);
            String key = text.substring(open + 1, close);
            String value = resolveField(key, articleId, page);
            if (value == null) {
                value = "";
            }
            if (urlEncode) {
                try {
                    value = java.net.URLEncoder.encode(value, "UTF-8");
                } catch (java.io.UnsupportedEncodingException e) {
                    LogSystem.e("formatStringWithFields: " + e.getMessage());
                }
            }
            out.append(value);
            i = close + 1;
        }
        return out.toString();
    }

    private String resolveField(String key, String articleId, String page) {
        if ("article".equals(key)) {
            return articleId;
        }
        if ("page".equals(key)) {
            return page;
        }
        if (key.startsWith(FieldName.KEY_PREFIX)) {
            FieldBase field = FieldManager.getInstance().getField(key);
            return field == null ? null : field.getValueString(null);
        }
        Data d = getData(articleId);
        String tag = key;
        int colon = key.indexOf(':');
        if (colon != -1) {
            d = getDataByBaseId(key.substring(0, colon));
            tag = key.substring(colon + 1);
        }
        int tagId = ParseUtils.parseInteger(tag, -1);
        return (d == null || tagId == -1) ? null : d.getTagValue(tagId);
    }
}
