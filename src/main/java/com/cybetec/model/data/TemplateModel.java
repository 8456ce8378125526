/*
 * Reads template-wide settings from the attributes of the XML element the parser is on and stores
 * them in public fields. Each attribute goes through a ParseUtils helper given its name and a
 * fallback value. Construction also has global effects: it overwrites static settings on Portal,
 * ScreenPicture and MediaManager, passes PayPal client values to PayPalManager.sInstanse when it
 * exists, and may set the beacon delay. So the last template parsed decides those values. The
 * no-argument constructor skips all of this and leaves every field at its Java default, apart from
 * an empty urlReplacements map.
 */
package com.cybetec.model.data;

import com.cybetec.cart.PayPalManager;
import com.cybetec.media1.MediaManager;
import com.cybetec.model.ScreenPicture;
import com.cybetec.module.application.GaiaApp;
import com.cybetec.services.portal.Portal;
import com.cybetec.util.device.DeviceUtils;
import com.cybetec.util.parser.ParseUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TemplateModel {
    public String id;

    public String name;

    public String analyticsId;

    public String date;

    /**
     * True when Orientation is 0 or absent, false for any other value.
     */
    public boolean isLeftToRight;

    public int width;

    public int height;

    public int pagingAnimation;

    public int openAnimation;

    public int closeAnimation;

    public int statusBar;

    public int background;

    public Picture picture;

    public Picture webSpinner;

    public boolean hourGlass;

    public int enlargeMethod;

    public int disablePaging;

    public int lockDisplay;

    public int group;

    public int appAppleId;

    public String publisherUrl;

    public String emailMsg;

    public String emailSubject;

    public String facebookMsg;

    public String twitterMsg;

    public String whatsAppMsg;

    public String emailMsgApp;

    public String emailSubjectApp;

    public String facebookMsgApp;

    public String twitterMsgApp;

    public String whatsAppMsgApp;

    public String supportEmail;

    public String supportSubject;

    public String supportMessage;

    public String shareMsg;

    public String shareMsgApp;

    public int internetPage;

    public int flashColor;

    public int flashAlpha;

    public int version;

    /**
     * Null when the PopPages attribute is absent, because the constructor parses it only when
     * present.
     */
    public List<Integer> popPages;

    public List<Integer> popPagesLand;

    /**
     * Never null after parsing, because an absent attribute is split from its default.
     */
    public String[] defaultPushTags;

    public String appsFlyerDeveloperID;

    public int appsFlyerSendUID;

    public int bgRefreshTime;

    public String warnVersion;

    public String stopVersion;

    public int messageOkPage;

    public int messageOkCancelPage;

    public int messageFlashPage;

    public int comboPage;

    public int refreshPanelColor;

    public int refreshPanelFontStyleId;

    public int closePanelColor;

    public int closePanelFontStyleId;

    /**
     * Null when the attribute is absent; otherwise holds the semicolon-separated entries in order.
     */
    public String[] urlForWebView;

    public String[] urlForBrowser;

    public String vast;

    public int waitForAd;

    public int splashOnLoad;

    public int videoPlayerPage;

    public String tapjoyKey;

    public String geoLock;

    public String defaultFieldsValues;

    public String[] notPersistentFields;

    public String security;

    public String adWordsId;

    public String testFairy;

    public int locationService;

    public int locationBgnd;

    public int locationTime;

    public String uploadLocation;

    public int uploadFrequency;

    public String deviceList;

    public String defaultCurrencyCode;

    /**
     * Keys are the first halves of URLReplace pairs; it is created at declaration, so it is empty
     * rather than null after either constructor.
     */
    public Map<String, String> urlReplacements = new HashMap<String, String>();

    /**
     * Leaves all fields at their defaults and touches no static state.
     */
    TemplateModel() {}

    /**
     * XmlPullParser.getAttributeValue reads the attributes of the current start tag, so the parser
     * must be on the template element's start tag.
     */
    TemplateModel(XmlPullParser parser) throws XmlPullParserException, IOException {
        id = ParseUtils.parseString(parser, "ID", null);

        name = ParseUtils.parseString(parser, "Name", null);

        analyticsId = ParseUtils.parseString(parser, "AnalyticsIDAndroid", null);
        // The Android-specific id wins; the generic AnalyticsID is read only when it is absent,
        // with a fixed default id as the last fallback.
        if (analyticsId == null) {
            analyticsId = ParseUtils.parseString(parser, "AnalyticsID", "UA-00000000-0");
        }

        date = ParseUtils.parseString(parser, "Date", null);
        isLeftToRight = ParseUtils.parseInteger(parser, "Orientation", 0) == 0;

        // Both dimensions go through parseDimension, which is given no fallback value.
        width = ParseUtils.parseDimension(parser, "Width");

        height = ParseUtils.parseDimension(parser, "Height");

        pagingAnimation = ParseUtils.parseInteger(parser, "PagingAnimation", 0);
        // The raw XML value is replaced by whatever ParseUtils.checkAnimation returns; the open
        // and close animations use the same two steps.
        pagingAnimation = ParseUtils.checkAnimation(pagingAnimation);

        openAnimation = ParseUtils.parseInteger(parser, "OpenAnimation", 0);
        openAnimation = ParseUtils.checkAnimation(openAnimation);

        closeAnimation = ParseUtils.parseInteger(parser, "CloseAnimation", 0);
        closeAnimation = ParseUtils.checkAnimation(closeAnimation);

        statusBar = ParseUtils.parseInteger(parser, "StatusBar", 1);

        // Color and alpha come from two attributes, with BackgroundAlpha defaulting to 255.
        background = ParseUtils.parseColor(parser, "Background", -1, "BackgroundAlpha", 255);

        picture = Picture.create(ParseUtils.parseString(parser, "Picture", null));

        webSpinner = Picture.create(ParseUtils.parseString(parser, "WebSpinner", null));

        // Any positive HourGlass value enables it; 0, a negative value or an absent attribute
        // disables it.
        hourGlass = ParseUtils.parseInteger(parser, "HourGlass", 0) > 0;

        enlargeMethod = ParseUtils.parseInteger(parser, "EnlargeMethod", 5);

        disablePaging = ParseUtils.parseInteger(parser, "DisablePaging", 0);

        lockDisplay = ParseUtils.parseInteger(parser, "LockDisplay", 0);

        group = ParseUtils.parseInteger(parser, "Group", 0);

        appAppleId = ParseUtils.parseInteger(parser, "AppAppleId", 0);

        publisherUrl = ParseUtils.parseString(parser, "PublisherURL", null);

        emailMsg = ParseUtils.parseString(parser, "EmailMsg", null);

        emailSubject = ParseUtils.parseString(parser, "EmailSubject", null);

        facebookMsg = ParseUtils.parseString(parser, "FacebookMsg", null);

        twitterMsg = ParseUtils.parseString(parser, "TwitterMsg", null);

        whatsAppMsg = ParseUtils.parseString(parser, "WhatsAppMsg", null);

        emailMsgApp = ParseUtils.parseString(parser, "EmailMsgApp", null);

        emailSubjectApp = ParseUtils.parseString(parser, "EmailSubjectApp", null);

        facebookMsgApp = ParseUtils.parseString(parser, "FacebookMsgApp", null);

        twitterMsgApp = ParseUtils.parseString(parser, "TwitterMsgApp", null);

        whatsAppMsgApp = ParseUtils.parseString(parser, "WhatsAppMsgApp", null);

        supportEmail = ParseUtils.parseString(parser, "SupportEmail", null);
        // Copies the support address into a static on Portal, so every user of Portal sees it
        // change whenever a template is parsed.
        Portal.EMAIL = supportEmail;

        supportSubject = ParseUtils.parseString(parser, "SupportSubject", null);

        supportMessage = ParseUtils.parseString(parser, "SupportMessage", null);

        shareMsg = ParseUtils.parseString(parser, "ShareMsg", null);

        shareMsgApp = ParseUtils.parseString(parser, "ShareMsgApp", null);

        internetPage = ParseUtils.parseInteger(parser, "InternetPage", 0);

        // Unlike background, the flash alpha is kept as its own field (default 50) rather than
        // passed to parseColor.
        flashColor = ParseUtils.parseColor(parser, "FlashColor", -16777216);

        flashAlpha = ParseUtils.parseInteger(parser, "FlashAlpha", 50);

        version = ParseUtils.parseInteger(parser, "Version", 0);

        if (parser.getAttributeValue(null, "PopPages") != null) {
            popPages = ParseUtils.parseIntegerArray(parser, "PopPages", ";", 0);
        }

        if (parser.getAttributeValue(null, "PopPagesLandscape") != null) {
            popPagesLand = ParseUtils.parseIntegerArray(parser, "PopPagesLandscape", ";", 0);
        }

        // Falls back to an empty string before splitting, so the array is never null even without
        // the attribute.
        defaultPushTags = ParseUtils.parseString(parser, "DefaultPushTags", "").split(";");

        appsFlyerDeveloperID = ParseUtils.parseString(parser, "AppsFlyerDeveloperID", null);
        appsFlyerSendUID = ParseUtils.parseInteger(parser, "AppsFlyerSendUID", 0);

        bgRefreshTime = ParseUtils.parseInteger(parser, "BackgroundRefreshTime", 0);

        warnVersion = ParseUtils.parseString(parser, "WarnVersionAndroid", null);

        stopVersion = ParseUtils.parseString(parser, "StopVersionAndroid", null);

        messageOkPage = ParseUtils.parseInteger(parser, "MessageOKPage", 0);

        messageOkCancelPage = ParseUtils.parseInteger(parser, "MessageOKCancelPage", 0);

        messageFlashPage = ParseUtils.parseInteger(parser, "MessageFlashPage", 0);

        comboPage = ParseUtils.parseInteger(parser, "ComboWrapperPage", 0);

        // Panel colors use parseColor with a fixed alpha of 255, and the font style ids fall back
        // to -1.
        refreshPanelColor = ParseUtils.parseColor(parser, "RefreshPanelColor", -1, 255);
        refreshPanelFontStyleId = ParseUtils.parseInteger(parser, "RefreshPanelFontStyle", -1);

        closePanelColor = ParseUtils.parseColor(parser, "ClosePanelColor", -1, 255);
        closePanelFontStyleId = ParseUtils.parseInteger(parser, "ClosePanelFontStyle", -1);

        String urlR = ParseUtils.parseString(parser, "URLReplace", null);

        if (urlR != null) {

            // Example: "a;b;c" splits into three entries; the loop maps a to b, and the odd length
            // maps c to an empty string. A repeated key keeps its last value. String.split drops
            // trailing empty entries, so "a;b;" yields only a to b.
            String[] splittedUrlR = urlR.split(";");

            // Pairs of "from;to"; a trailing unpaired entry is replaced with an empty string
            for (int i = 1; i < splittedUrlR.length; i += 2) {
                urlReplacements.put(splittedUrlR[i - 1], splittedUrlR[i]);
            }

            if (splittedUrlR.length % 2 == 1) {
                urlReplacements.put(splittedUrlR[splittedUrlR.length - 1], "");
            }
        }

        String urlF = ParseUtils.parseString(parser, "URLForWebView", null);
        // Left null when absent, unlike defaultPushTags.
        if (urlF != null)
            urlForWebView = urlF.split(";");

        urlF = ParseUtils.parseString(parser, "URLForBrowser", null);
        if (urlF != null)
            urlForBrowser = urlF.split(";");

        vast = ParseUtils.parseString(parser, "VASTTemplate", null);

        waitForAd = ParseUtils.parseInteger(parser, "WaitForAd", 0);

        splashOnLoad = ParseUtils.parseInteger(parser, "SplashOnLoad", 2);

        // A static on ScreenPicture; without the attribute the default is 200 when
        // DeviceUtils.sIsTabletDevice is set and 100 otherwise.
        ScreenPicture.SMALL_PICTURE_SIZE = ParseUtils.parseInteger(parser, "SmallPictureSize",
                (DeviceUtils.sIsTabletDevice) ? 200 : 100);

        videoPlayerPage = ParseUtils.parseInteger(parser, "VideoPlayerPage", -1);

        tapjoyKey = ParseUtils.parseString(parser, "TapjoyAndroidKey", null);

        geoLock = ParseUtils.parseString(parser, "GeoLock", null);

        defaultFieldsValues = ParseUtils.parseString(parser, "DefaultFieldsValues", null);

        notPersistentFields = ParseUtils.parseStringArray(parser, "NotPersistentFields", ";");

        security = ParseUtils.parseString(parser, "Security", null);

        adWordsId = ParseUtils.parseString(parser, "AdWordsAndroidConversion", null);

        testFairy = ParseUtils.parseString(parser, "TestFairyToken", null);

        locationService = ParseUtils.parseInteger(parser, "LocationService", 0);

        locationBgnd = ParseUtils.parseInteger(parser, "LocationInBackground", 0);

        // Location timing falls back to 120 and upload frequency to 3600 when those attributes are
        // missing.
        locationTime = ParseUtils.parseInteger(parser, "LocationTime", 120);

        uploadLocation = ParseUtils.parseString(parser, "UploadLocation", null);

        uploadFrequency = ParseUtils.parseInteger(parser, "UploadFrequency", 3600);

        deviceList = ParseUtils.parseString(parser, "DeviceList", null);

        defaultCurrencyCode = ParseUtils.parseString(parser, "Currency", "USD");

        // These Portal statics are analytics events built by AnalyticsEventInfo.create from each
        // attribute string. They are replaced on every parse, even when the attribute is absent
        // and null is passed in.
        Portal.SUCCESSFUL_STATUS = AnalyticsEventInfo.create(ParseUtils.parseString(parser, "SuccessfulStatus", null));

        Portal.SUCCESSFUL_LOGIN = AnalyticsEventInfo.create(ParseUtils.parseString(parser, "SuccessfulLogin", null));

        Portal.SUCCESSFUL_LOGOUT = AnalyticsEventInfo.create(ParseUtils.parseString(parser, "SuccessfulLogout", null));

        Portal.SUCCESSFUL_REGISTER = AnalyticsEventInfo.create(ParseUtils.parseString(parser, "SuccessfulRegister", null));

        Portal.SUCCESSFUL_UPDATE = AnalyticsEventInfo.create(ParseUtils.parseString(parser, "SuccessfulUpdate", null));

        Portal.SUCCESSFUL_STARTUP = AnalyticsEventInfo.create(ParseUtils.parseString(parser, "SuccessfulStartup", null));

        Portal.SUCCESSFUL_PLUGIN = AnalyticsEventInfo.create(ParseUtils.parseString(parser, "SuccessfulPlugin", null));

        Portal.SUCCESSFUL_PURCHASE = AnalyticsEventInfo.create(ParseUtils.parseString(parser, "SuccessfulPurchase", null));

        // Becomes null when ErrorMessage is absent.
        Portal.UNEXPECTED_ERROR = ParseUtils.parseString(parser, "ErrorMessage", null);

        // Upload limits fall back to 1024 and 10 when the attributes are missing.
        Portal.UPLOAD_PICTURE_SIZE = ParseUtils.parseInteger(parser, "UploadPictureSize", 1024);
        Portal.UPLOAD_VIDEO_LENGTH = ParseUtils.parseInteger(parser, "UploadVideoLength", 10);

        // Player milestone events, set as statics on MediaManager in the same way as the Portal
        // events.
        MediaManager.PLAYER_AT_25 = AnalyticsEventInfo.create(ParseUtils.parseString(parser, "PlayerAt25", null));

        MediaManager.PLAYER_AT_50 = AnalyticsEventInfo.create(ParseUtils.parseString(parser, "PlayerAt50", null));

        MediaManager.PLAYER_AT_75 = AnalyticsEventInfo.create(ParseUtils.parseString(parser, "PlayerAt75", null));

        MediaManager.PLAYER_AT_95 = AnalyticsEventInfo.create(ParseUtils.parseString(parser, "PlayerAt95", null));

        MediaManager.PLAYER_SKIP_TO_NEXT = AnalyticsEventInfo.create(ParseUtils.parseString(parser, "PlayerSkipToNext", null));

        // The PayPal attributes are read only when the manager instance exists; otherwise they are
        // not read here at all.
        if (PayPalManager.sInstanse != null) {
            PayPalManager.sInstanse.updateClientParams(ParseUtils.parseString(parser, "PayPalAndroidID", null),
                    ParseUtils.parseString(parser, "PayPalRecipient", null));
        }

        // The -1 default stands for an absent attribute; only a non-negative delay reaches the
        // beacons manager, so an absent or negative value leaves it untouched.
        int delay = ParseUtils.parseInteger(parser, "BeaconDelay", -1);
        if (delay >= 0) {
            GaiaApp.module().getBeaconsManager().setDelay(delay);
        }
    }
}
