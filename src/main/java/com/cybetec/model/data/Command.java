/*
 * Maps text names onto command constants through a lookup table built once when the enum class
 * initialises. Each key is a constant's name with underscores removed and lower-cased, and
 * incoming names are trimmed and folded the same way, so "Open_Page", "OPENPAGE" and " open_page "
 * all find OPEN_PAGE. fromString never returns null: any name it cannot match becomes NO_COMMAND.
 * Two predicates sort a command by what its argument names, a web address or a panel.
 */
package com.cybetec.model.data;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The commands that articles and "cmd" links carry. A command is named by its constant name in
 * lower case, with or without the underscores: "open_page" and "openpage" both give OPEN_PAGE.
 */
public enum Command {
    ADD_TO_CART,
    ADD_TO_FAVOURITES,
    ARCHIVE_EDITION,
    BACK_PAGE,
    BROWSER_NEXT,
    BROWSER_PAGE_BACK,
    BROWSER_PREV,
    BROWSER_REFRESH,
    BUY_STORE_ITEM,
    CART_CLEAR,
    CLEAR_FIELD,
    CLEAR_SEARCH,
    CLIENT_SEARCH_ASTERISK,
    CLIENT_SEARCH_SUBSTRING,
    CLOSE_PAGE,
    COMBO_DROP_DOWN,
    CONFIRM,
    CREATE_CONTACT,
    DECREASE_FONT,
    DECREMENT_ADD_QUANTITY,
    DECREMENT_QUANTITY,
    DELETE_DOWNLOADED_MEDIA,
    DONT_SHOW_PAGE,
    DOWNLOAD_EDITION,
    DOWNLOAD_MEDIA,
    EDITION_QUICK_REFRESH,
    EPUB_DECREASE_FONT,
    EPUB_INCREASE_FONT,
    FACEBOOK,
    FACEBOOK_LOGIN,
    FACEBOOK_LOGOUT,
    FACEBOOK_SDK_LOGIN,
    FILTER_COMBO_BOX,
    FORCE_NO_ACTION,
    GET_LATEST_EDITION,
    GO_TO_STORE,
    HEBREW,
    HIDE_PANEL,
    INCREASE_FONT,
    INCREMENT_ADD_QUANTITY,
    INCREMENT_QUANTITY,
    INTERNET_LINK_EXTERNAL,
    INTERNET_LINK_INTERNAL,
    JUMP_TO_PAGE,
    LOCAL_CURRENCY,
    LOGIN,
    LOGOUT,
    MANAGE_PUSHES,
    NAVIGATE_CUSTOM,
    NAVIGATE_NATIVE,
    NEXT_ARTICLE,
    NEX_COL_ARTICLE,
    NO_COMMAND,
    OPEN_CLOSE_PAGE,
    OPEN_DORLEBEX_FEED,
    OPEN_EDITION,
    OPEN_EPUB,
    OPEN_GALLERY,
    OPEN_PAGE,
    PANEL_REPLACE_ARTICLE,
    PAY_VIA_PAYPAL,
    PAY_VIA_SERVER,
    PDF_FIT_PAGE,
    PDF_FIT_WIDTH,
    PLAYER_SEEK_TO_START,
    PLAY_BACKGROUND,
    PLAY_FOREGROUND,
    PLAY_NEXT,
    PLAY_PAUSE,
    PLAY_PREV,
    PLAY_RESUME,
    PLAY_STOP,
    PLAY_VIDEO_FS,
    PLAY_VIDEO_IN_OBJECT,
    PLUGIN,
    PREV_ARTICLE,
    PREV_COL_ARTICLE,
    REGISTER_USER,
    REMOVE_FROM_CART,
    REMOVE_TO_FAVOURITES,
    RESTORE_PURCHASES,
    SCROLL_PAGE_DOWN,
    SCROLL_PAGE_LEFT,
    SCROLL_PAGE_RIGHT,
    SCROLL_PAGE_UP,
    SCROLL_PANEL_DOWN,
    SCROLL_PANEL_LEFT,
    SCROLL_PANEL_RIGHT,
    SCROLL_PANEL_UP,
    SCROLL_TO_PANEL,
    SEARCH_EPUB,
    SELECT_ANIMATION,
    SELECT_ARTICLE,
    SELECT_FONT,
    SELECT_IN_COMBO,
    SEND_EMAIL,
    SEND_SUPPORT_EMAIL,
    SERVER_SEARCH_ASTERISK,
    SERVER_SEARCH_SUBSTRING,
    SET_EPUB_NOTE,
    SHARE,
    SHARE_APP,
    SHARE_APP_EMAIL,
    SHARE_APP_FACEBOOK,
    SHARE_APP_TWITTER,
    SHARE_APP_WHATSAPP,
    SHARE_LAST_URL,
    SHARE_SCREENSHOT,
    SHARE_SCREENSHOT_EMAIL,
    SHARE_SCREENSHOT_FACEBOOK,
    SHARE_SCREENSHOT_GALLERY,
    SHARE_SCREENSHOT_INSTAGRAM,
    SHARE_SCREENSHOT_TWITTER,
    SHOW_HIDE_PANEL,
    SHOW_PANEL,
    SHOW_THEN_HIDE_PANEL,
    SWITCH_BETWEEN_DAY_AND_NIGHT,
    SWITCH_PAGE_GROUP,
    TOGGLE_BOOKMARK,
    TOGGLE_FAVOURITES,
    TOGGLE_GROUPS,
    TWITTER,
    UPDATE_USER,
    UPLOAD_FORM,
    WEB_SEARCH,
    WHATSAPP;

    /**
     * Keys are folded names, filled by the static block below before any lookup can run.
     */
    private static final Map<String, Command> sByName = new HashMap<String, Command>();

    static {
        for (Command c : values()) {
            // If a new constant matched an existing one once underscores and case are dropped, it
            // would replace that entry in the table, and the later declaration would win.
            sByName.put(key(c.name()), c);
        }
    }

    /**
     * Locale.US keeps the case folding the same on every device, so a locale with special casing
     * rules, such as Turkish with its dotted and dotless i, cannot change a key.
     */
    private static String key(String name) {
        return name.replace("_", "").toLowerCase(Locale.US);
    }

    /**
     * Returns the command with the given name, case and underscores ignored; NO_COMMAND for a
     * null, empty or unknown name.
     */
    public static Command fromString(String name) {
        // Only the ends of the input are trimmed, so "open page" with an inner space finds
        // nothing. An empty name folds to "" and also gives NO_COMMAND.
        Command c = (name == null) ? null : sByName.get(key(name.trim()));
        return (c == null) ? NO_COMMAND : c;
    }

    /** True for the commands whose argument is a web address rather than a page and article. */
    public boolean isInternetLink() {
        return this == INTERNET_LINK_INTERNAL || this == INTERNET_LINK_EXTERNAL;
    }

    /** True for the commands whose link names a panel id instead of a page. */
    public boolean isLinkToPanel() {
        // A new command that targets a panel must be added to these cases, or it falls to the
        // default and is treated as not linking to a panel.
        switch (this) {
            case SHOW_PANEL:
            case HIDE_PANEL:
            case SHOW_HIDE_PANEL:
            case SHOW_THEN_HIDE_PANEL:
            case SCROLL_TO_PANEL:
            case SCROLL_PANEL_LEFT:
            case SCROLL_PANEL_RIGHT:
            case SCROLL_PANEL_UP:
            case SCROLL_PANEL_DOWN:
            case PANEL_REPLACE_ARTICLE:
                return true;
            default:
                return false;
        }
    }
}
