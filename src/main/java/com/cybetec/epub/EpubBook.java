package com.cybetec.epub;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;

import com.cybetec.Constants;
import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.model.data.ExternalData;
import com.cybetec.model.data.Template;
import com.cybetec.module.application.Preferences;
import com.cybetec.ui.MagPageViewContainer;
import com.cybetec.util.CompleteListener;
import com.cybetec.util.LogSystem;
import com.cybetec.util.thread.BackgroundThread;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * An EPUB book: a zip (or its unpacked folder) with META-INF/container.xml naming the OPF
 * package, whose spine orders the book files and whose table of contents (NCX or nav) names the
 * chapters. Each file is laid out in a web view and split into screen pages; pages are numbered
 * through the whole book and shown as the articles "epub:N" of the template's epub page, the
 * template's records of the collection COLLECTION_PAGE (their tag 1 is the page number). The
 * reader's place, bookmarks, notes and text size are kept in the book's own preferences.
 */
public class EpubBook {

    public static final String COLLECTION_PAGE = "epub_pages";

    private static final String PAGE_ID_PREFIX = "epub:";
    private static final String PREF_CURRENT = "current_page";
    private static final String PREF_BOOKMARKS = "bookmarks";
    private static final String PREF_NOTE = "note_";
    private static final String PREF_ZOOM = "text_zoom";

    /**
     * Told when the first page can be shown, when pages are counted again, or when the book
     * cannot be opened.
     */
    public interface LoadListener {
        void onFirstPageLoaded();

        void onError(String message);

        void onUpdated();
    }

    private final File mFile;
    private final MagPageViewContainer mContainer;
    private final Template mModel;
    private final SharedPreferences mPrefs;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private String mTitle;
    private final List<PageFile> mFiles = new ArrayList<>();
    private final List<Chapter> mChapters = new ArrayList<>();
    private final List<ExternalData> mPageRecords = new ArrayList<>();
    private int mPageCount;
    private int mTemplatePageId;
    private boolean mOpened;
    private boolean mDestroyed;
    private boolean mFirstPageLoaded;
    private Rect mRect;
    private LoadListener mListener;

    /** The template takes the book's pages as its records; the storage id is not needed by the book. */
    public EpubBook(File file, MagPageViewContainer container, Template model, String appInternalStorageId) {
        mFile = file;
        mContainer = container;
        mModel = model;
        mPrefs = container != null ? container.getContext().getSharedPreferences(
                getPrefsName(file.getName()), Context.MODE_PRIVATE) : null;
    }

    public static String getPrefsName(String name) {
        return "epub_" + name;
    }

    public String getName() {
        return mFile.getName();
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTemplatePageId(int pageId) {
        mTemplatePageId = pageId;
    }

    public int getTemplatePageId() {
        return mTemplatePageId;
    }

    // ------------------------------------------------------------------------------------------
    // opening

    /**
     * Reads the package and the table of contents; false when the book is not a readable EPUB.
     */
    boolean open() {
        if (mOpened) {
            return true;
        }
        try {
            File root = mFile.isDirectory() ? mFile : unzip(mFile, new File(mFile.getPath() + ".book"));
            String opfPath = readRootFile(new File(root, "META-INF/container.xml"));
            if (opfPath == null) {
                return false;
            }
            File opf = new File(root, opfPath);
            readPackage(opf);
            mOpened = !mFiles.isEmpty();
            paginate();
            return mOpened;
        } catch (Exception e) {
            LogSystem.e("epub open failed: " + e);
            return false;
        }
    }

    private static File unzip(File zip, File dir) throws IOException {
        if (dir.isDirectory() && dir.lastModified() >= zip.lastModified()) {
            return dir;
        }
        ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
        try {
            String base = dir.getCanonicalPath() + File.separator;
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File out = new File(dir, entry.getName());
                // Entries that would land outside the folder are skipped.
                if (!out.getCanonicalPath().startsWith(base)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                OutputStream os = new FileOutputStream(out);
                try {
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        os.write(buffer, 0, n);
                    }
                } finally {
                    os.close();
                }
            }
        } finally {
            in.close();
        }
        return dir;
    }

    /** A parser over the file's bytes, read at once so the file is closed. */
    private static XmlPullParser parser(File file) throws Exception {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(false);
        XmlPullParser parser = factory.newPullParser();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        parser.setInput(new ByteArrayInputStream(bytes.toByteArray()), null);
        return parser;
    }

    private static String readRootFile(File containerXml) throws Exception {
        XmlPullParser p = parser(containerXml);
        for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
            if (e == XmlPullParser.START_TAG && "rootfile".equals(p.getName())) {
                return p.getAttributeValue(null, "full-path");
            }
        }
        return null;
    }

    /**
     * Reads the OPF: its manifest, its spine (the book files in reading order) and the table of
     * contents it names.
     */
    private void readPackage(File opf) throws Exception {
        Map<String, String> hrefs = new HashMap<>();
        String navId = null;
        String ncxId = null;
        List<String> spine = new ArrayList<>();
        XmlPullParser p = parser(opf);
        for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
            if (e != XmlPullParser.START_TAG) {
                continue;
            }
            String tag = p.getName();
            if (("dc:title".equals(tag) || "title".equals(tag)) && mTitle == null) {
                mTitle = p.nextText().trim();
            } else if ("item".equals(tag)) {
                String id = p.getAttributeValue(null, "id");
                hrefs.put(id, p.getAttributeValue(null, "href"));
                String properties = p.getAttributeValue(null, "properties");
                if (properties != null && properties.contains("nav")) {
                    navId = id;
                }
            } else if ("spine".equals(tag)) {
                ncxId = p.getAttributeValue(null, "toc");
            } else if ("itemref".equals(tag)) {
                spine.add(p.getAttributeValue(null, "idref"));
            }
        }
        File dir = opf.getParentFile();
        for (String id : spine) {
            String href = hrefs.get(id);
            if (href != null) {
                mFiles.add(new PageFile(mFiles.size(), new File(dir, decode(href))));
            }
        }
        if (ncxId != null && hrefs.get(ncxId) != null) {
            File ncx = new File(dir, decode(hrefs.get(ncxId)));
            readToc(ncx, "navPoint", "content", "src");
        } else if (navId != null && hrefs.get(navId) != null) {
            File nav = new File(dir, decode(hrefs.get(navId)));
            readToc(nav, null, "a", "href");
        }
        // Chapters follow the spine, whatever order the table lists them in.
        java.util.Collections.sort(mChapters, new java.util.Comparator<Chapter>() {
            @Override
            public int compare(Chapter a, Chapter b) {
                return a.file.index - b.file.index;
            }
        });
        // A file that no entry names starts a chapter titled by the book.
        for (PageFile file : mFiles) {
            if (file.chapters.isEmpty() && (file.index == 0 || findChapter(file.index) == null)) {
                addChapter(mTitle != null ? mTitle : "", file, null);
            }
        }
    }

    /**
     * Reads table-of-contents entries in document order: the text before a link element is its
     * title (NCX: navLabel/text then content@src; nav: the a element's text and href).
     */
    private void readToc(File toc, String entryTag, String linkTag, String linkAttr) throws Exception {
        File dir = toc.getParentFile();
        XmlPullParser p = parser(toc);
        String title = null;
        boolean inToc = entryTag != null;
        for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
            if (e == XmlPullParser.END_TAG && entryTag == null && "nav".equals(p.getName())) {
                inToc = false;
            }
            if (e != XmlPullParser.START_TAG) {
                continue;
            }
            String tag = p.getName();
            if (!inToc && "nav".equals(tag)) {
                String type = p.getAttributeValue(null, "epub:type");
                inToc = type == null || "toc".equals(type);
            } else if ("text".equals(tag) && entryTag != null) {
                title = p.nextText().trim();
            } else if (inToc && linkTag.equals(tag)) {
                String link = p.getAttributeValue(null, linkAttr);
                if (entryTag == null) {
                    title = readText(p).trim();
                }
                if (link != null) {
                    int hash = link.indexOf('#');
                    String path = decode(hash >= 0 ? link.substring(0, hash) : link);
                    String anchor = hash >= 0 ? link.substring(hash + 1) : null;
                    PageFile file = findFile(new File(dir, path));
                    if (file != null) {
                        addChapter(title != null ? title : "", file, anchor);
                    }
                }
                title = null;
            }
        }
    }

    /** The text of the current element and the elements inside it; ends on its end tag. */
    private static String readText(XmlPullParser p) throws Exception {
        StringBuilder text = new StringBuilder();
        int depth = 1;
        while (depth > 0) {
            int e = p.next();
            if (e == XmlPullParser.START_TAG) {
                depth++;
            } else if (e == XmlPullParser.END_TAG) {
                depth--;
            } else if (e == XmlPullParser.TEXT) {
                text.append(p.getText());
            } else if (e == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }
        return text.toString();
    }

    private void addChapter(String title, PageFile file, String anchor) {
        Chapter chapter = new Chapter(title, file, anchor);
        file.addChapter(chapter);
        mChapters.add(chapter);
    }

    private PageFile findFile(File file) throws IOException {
        String path = file.getCanonicalPath();
        for (PageFile pageFile : mFiles) {
            if (pageFile.file.getCanonicalPath().equals(path)) {
                return pageFile;
            }
        }
        return null;
    }

    private static String decode(String href) {
        try {
            return URLDecoder.decode(href.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return href;
        }
    }

    // ------------------------------------------------------------------------------------------
    // pages

    /**
     * Numbers the pages through the book from each file's page count (1 until the file's view
     * has counted its pages).
     */
    private void paginate() {
        int number = 1;
        for (PageFile file : mFiles) {
            int count = Math.max(file.count, 1);
            file.bookNumber = number;
            file.pages.clear();
            for (int i = 0; i < count; i++) {
                file.pages.add(new Page(file, i, number + i));
            }
            for (Chapter chapter : file.chapters) {
                chapter.bookNumber = number;
            }
            number += count;
        }
        mPageCount = number - 1;
        updatePageRecords();
    }

    /**
     * The template holds a record for each page, in page order (none once the book is destroyed),
     * so that the next and previous article of a page are the book's next and previous page.
     */
    private void updatePageRecords() {
        if (mModel == null) {
            return;
        }
        int count = mDestroyed ? 0 : mPageCount;
        while (mPageRecords.size() > count) {
            mModel.removeExternalData(mPageRecords.remove(mPageRecords.size() - 1));
        }
        while (mPageRecords.size() < count) {
            final int number = mPageRecords.size() + 1;
            ExternalData record = new ExternalData(getPageId(number)) {
                @Override
                protected String getExternalTagData(int tagId) {
                    return tagId == 1 ? String.valueOf(number) : null;
                }
            };
            record.addCollection(COLLECTION_PAGE);
            mModel.addExternalData(record);
            mPageRecords.add(record);
        }
    }

    /**
     * Called by a file's view once it has counted its pages.
     */
    void onFilePaginated(PageFile file, int count) {
        if (mDestroyed || file.count == count) {
            return;
        }
        file.count = count;
        paginate();
        firstPageLoaded();
        if (mListener != null) {
            mListener.onUpdated();
        }
    }

    public int getPageCount() {
        return mPageCount;
    }

    /**
     * The article id of a page ("epub:N"), or null outside the book.
     */
    public String getPageId(int pageNumber) {
        return pageNumber >= 1 && pageNumber <= mPageCount ? PAGE_ID_PREFIX + pageNumber : null;
    }

    /**
     * The page number of a page's article id, or 0 for another id.
     */
    public int getPageNumber(String pageId) {
        if (pageId == null || !pageId.startsWith(PAGE_ID_PREFIX)) {
            return 0;
        }
        try {
            return Integer.parseInt(pageId.substring(PAGE_ID_PREFIX.length()));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private Page findPage(int pageNumber) {
        for (PageFile file : mFiles) {
            for (Page page : file.pages) {
                if (page.bookNumber == pageNumber) {
                    return page;
                }
            }
        }
        return null;
    }

    private Chapter findChapter(int fileIndex) {
        Chapter found = null;
        for (Chapter chapter : mChapters) {
            if (chapter.file.index <= fileIndex) {
                found = chapter;
            }
        }
        return found;
    }

    /**
     * The title of the chapter the page is in: the last chapter starting at or before it.
     */
    public String getPageChapter(int pageNumber) {
        Chapter found = null;
        for (Chapter chapter : mChapters) {
            if (chapter.bookNumber <= pageNumber && (found == null || chapter.bookNumber >= found.bookNumber)) {
                found = chapter;
            }
        }
        return found != null ? found.title : null;
    }

    /**
     * The view of the page's file, scrolled to the page; made on first use.
     */
    public EpubWebView getViewForPage(String pageId) {
        Page page = findPage(getPageNumber(pageId));
        if (page == null || mRect == null || mContainer == null) {
            return null;
        }
        PageFile file = page.file;
        if (file.view == null) {
            file.view = new EpubWebView(mContainer.getContext(), this, file, mRect);
        }
        file.view.showPage(page.indexInFile);
        return file.view;
    }

    // ------------------------------------------------------------------------------------------
    // loading

    /**
     * Opens the book in the background, then lays out the current page's file in a text area of
     * the given size. The first page is reported when it is counted, or after timeout ms (when
     * positive) with the pages counted so far.
     */
    public void load(Rect rect, final int timeout, LoadListener listener) {
        mRect = rect;
        mListener = listener;
        mFirstPageLoaded = false;
        final boolean[] opened = new boolean[1];
        new BackgroundThread(new Runnable() {
            @Override
            public void run() {
                opened[0] = open();
            }
        }, new CompleteListener() {
            @Override
            public void complete() {
                if (mDestroyed) {
                    return;
                }
                if (!opened[0]) {
                    mListener.onError("Cannot open " + getName());
                    return;
                }
                getViewForPage(getPageId(getCurrentBookNumber()));
                if (timeout > 0) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            firstPageLoaded();
                        }
                    }, timeout);
                } else {
                    firstPageLoaded();
                }
            }
        }).start(true);
    }

    private void firstPageLoaded() {
        if (!mFirstPageLoaded && !mDestroyed && mListener != null) {
            mFirstPageLoaded = true;
            mListener.onFirstPageLoaded();
        }
    }

    /**
     * Drops the views and page counts; a new load lays the book out again.
     */
    public void reset() {
        mHandler.removeCallbacksAndMessages(null);
        for (PageFile file : mFiles) {
            file.reset();
        }
        paginate();
    }

    public void destroy() {
        mDestroyed = true;
        reset();
        mListener = null;
    }

    /**
     * Applies the day or night colours and the font to the files already shown.
     */
    public void updateSettings() {
        for (PageFile file : mFiles) {
            if (file.view != null) {
                file.view.applyStyle();
            }
        }
    }

    public boolean isContextMenuOpened() {
        for (PageFile file : mFiles) {
            if (file.view != null && file.view.isActionModeOpened()) {
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------------------------------
    // reader's place, bookmarks and notes

    /**
     * Keeps the page as the reader's place; the notes field shows the page's note.
     */
    public void onBookPageOpened(String pageId) {
        int number = getPageNumber(pageId);
        if (number > 0 && mPrefs != null) {
            mPrefs.edit().putInt(PREF_CURRENT, number).apply();
            FieldManager.getInstance().getCommonField(FieldName.NOTES).setValue(getNotes(number));
            mContainer.updateFields(FieldName.NOTES);
        }
    }

    public int getCurrentBookNumber() {
        int number = mPrefs != null ? mPrefs.getInt(PREF_CURRENT, 1) : 1;
        return number >= 1 && number <= Math.max(mPageCount, 1) ? number : 1;
    }

    /** Whether the book page with this id (epub:N) is among the bookmarks. */
    public boolean isInBookmarks(String pageId) {
        return getBookmarks().contains(String.valueOf(getPageNumber(pageId)));
    }

    /**
     * Adds the page to the bookmarks, or removes it when it is there.
     */
    public void toggleToBookmarks(String pageId) {
        int number = getPageNumber(pageId);
        if (number <= 0 || mPrefs == null) {
            return;
        }
        Set<String> bookmarks = new HashSet<>(getBookmarks());
        String key = String.valueOf(number);
        if (!bookmarks.remove(key)) {
            bookmarks.add(key);
        }
        mPrefs.edit().putStringSet(PREF_BOOKMARKS, bookmarks).apply();
    }

    private Set<String> getBookmarks() {
        Set<String> set = mPrefs != null ? mPrefs.getStringSet(PREF_BOOKMARKS, null) : null;
        return set != null ? set : new HashSet<String>();
    }

    /**
     * Keeps the note for the current page; an empty note removes it.
     */
    public void setNotes(String notes) {
        if (mPrefs == null) {
            return;
        }
        String key = PREF_NOTE + getCurrentBookNumber();
        if (notes == null || notes.length() == 0) {
            mPrefs.edit().remove(key).apply();
        } else {
            mPrefs.edit().putString(key, notes).apply();
        }
    }

    public String getNotes(int pageNumber) {
        return mPrefs != null ? mPrefs.getString(PREF_NOTE + pageNumber, null) : null;
    }

    // ------------------------------------------------------------------------------------------
    // text size, colours and font

    public int getTextZoomNumber() {
        return mPrefs != null ? mPrefs.getInt(PREF_ZOOM, Constants.ZOOM_DEFAULT) : Constants.ZOOM_DEFAULT;
    }

    /**
     * False when the number is out of range or already set.
     */
    public boolean setTextZoomNumber(int number) {
        if (number < 0 || number >= Constants.ZOOM_ARRAY.length || number == getTextZoomNumber()
                || mPrefs == null) {
            return false;
        }
        mPrefs.edit().putInt(PREF_ZOOM, number).apply();
        return true;
    }

    public boolean increaseFont() {
        return setTextZoomNumber(getTextZoomNumber() + 1);
    }

    public boolean decreaseFont() {
        return setTextZoomNumber(getTextZoomNumber() - 1);
    }

    int getFontPercent() {
        return Constants.ZOOM_ARRAY[getTextZoomNumber()];
    }

    boolean isNight() {
        return mContainer != null && Preferences.getInstance().isEpubNight();
    }

    String getFontFamily() {
        return mContainer != null ? Preferences.getInstance().getFontName() : null;
    }

    // ------------------------------------------------------------------------------------------
    // search

    /**
     * Finds the files whose text holds the words (case ignored); their first pages, in book order,
     * are the template's search results (the ids "epub:N"). The listener runs on the main thread.
     */
    public void search(final String text, final CompleteListener listener) {
        clearSearch();
        if (text == null || text.trim().length() == 0) {
            if (listener != null) {
                listener.complete();
            }
            return;
        }
        final String needle = text.trim().toLowerCase(Locale.getDefault());
        final Set<String> results = new LinkedHashSet<>();
        new BackgroundThread(new Runnable() {
            @Override
            public void run() {
                open();
                for (PageFile file : mFiles) {
                    String content = getText(file);
                    if (content != null && content.toLowerCase(Locale.getDefault()).contains(needle)) {
                        results.add(getPageId(file.bookNumber));
                    }
                }
            }
        }, new CompleteListener() {
            @Override
            public void complete() {
                if (mModel != null) {
                    mModel.addToSearch(results);
                }
                if (listener != null) {
                    listener.complete();
                }
            }
        }).start(true);
    }

    public void clearSearch() {
        if (mModel != null) {
            mModel.clearSearch();
        }
    }

    /**
     * The file's text: what its view read, or the file read with its markup dropped.
     */
    private static String getText(PageFile file) {
        if (file.content != null) {
            return file.content;
        }
        try {
            InputStream in = new FileInputStream(file.file);
            try {
                Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
                String html = scanner.hasNext() ? scanner.next() : "";
                return html.replaceAll("(?s)<head.*?</head>", " ").replaceAll("<[^>]*>", " ")
                        .replace("&nbsp;", " ").replace("&amp;", "&");
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }
}
