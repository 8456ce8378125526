/*
 * Shows a notification's web page in a portrait popup and then hands off to the host app. onCreate
 * resolves the layout and web view ids by name at run time, builds a URL from intent extras plus
 * the device id, SDK key and optional advertising id, and loads it. Links using the custom scheme
 * are intercepted, and their host is passed to performAction. The "close" action, which Back also
 * triggers, starts a follow-up activity chosen by the current push provider, passes it the popup's
 * intent extras, and finishes. If the ids cannot be resolved, the page is skipped and the handoff
 * happens at once. If the URL cannot be built, the popup finishes without any handoff.
 */
package mobi.zallefen;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URI;

import mobi.zallefen.exceptions.PANotificationMissingIdException;
import mobi.zallefen.external.PAPushWooshManager;
import mobi.zallefen.notifications.PANotificationUtils;
import mobi.zallefen.utils.PADeviceUtils;
import mobi.zallefen.utils.PAGeneralUtils;
import mobi.zallefen.utils.PALogger;
import mobi.zallefen.utils.PAStringUtils;

public class PAPopup extends Activity {

    public static String PAPollArticleUrl = "PAPopup_ArticleUrl";

    protected static final String PA_SCHEME = "zallefen";
    protected static final String PA_ACTION_CLOSE = "close";
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // immediately go portrait
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Both ids stay 0 only if the lookup throws, and in that case the method returns before
        // setContentView, so 0 is never used as a resource id.
        int mActivityId = 0;
        int mWebViewId = 0;

        try {
            mActivityId = PANotificationUtils.getIdentifier("activity", "layout",
                this);
            mWebViewId = PANotificationUtils.getIdentifier(
                "activity_webview", "id", this);
        } catch (PANotificationMissingIdException e) {
            // just in case...
            e.printStackTrace();
            // With a missing resource the popup never appears, and the user goes straight to the
            // follow-up activity with the same extras.
            startActivityAccordingToPushProvider(getIntent().getExtras());
            finish();
            return;
        }


        setContentView(mActivityId);
        webView = (WebView) findViewById(mWebViewId);
        // History, form data and cache (including disk files, because of the true argument) are
        // cleared so each popup starts without state from an earlier page.
        webView.clearHistory();
        webView.clearFormData();
        webView.clearCache(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);

        // get the url to be loaded
        String articleUrl = getIntent().getStringExtra("PAPopup_Url");
        // These two extras are appended as is to the query string, so an absent extra appears
        // there as the text "null".
        String notificationId = getIntent().getStringExtra("PAPopup_NotificationId");

        String pollResult = getIntent().getStringExtra("PAPopup_ShowResults");

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    URI uri = new URI(url.toLowerCase());
                    PALogger.log("ZalleFen uri: " + uri.toString());

                    if (uri.getScheme().equals(PA_SCHEME)) {
                        PALogger.log("ZalleFen uri scheme: " + uri.getScheme());
                        performAction(uri.getHost());

                        PALogger.log("ZalleFen uri host: " + uri.getHost());
                        return true;
                    }

                } catch (Exception e) {
                }

                // Any parsing or matching exception, such as a URL with no scheme, also lands
                // here, and the web view then loads the URL normally.
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                PALogger.log("Start loading page with URL: " + url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                PALogger.log("Finished loading page for URL: " + url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                PALogger.logError("Got error loading ZalleFen page: " + description);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler,
                SslError error) {
                // The base class decides how the SSL error is handled; this override only adds a
                // log line.
                super.onReceivedSslError(view, handler, error);
                PALogger.logError("Got SSL error loading ZalleFen page.");
            }
        });

        // append url with the other params
        String fullUrlToLoad = getFullPollUrl(articleUrl, notificationId, pollResult);
        // getFullPollUrl returns null when the device id or SDK key is missing. The popup then
        // closes without starting any follow-up activity.
        if (PAStringUtils.isEmptyString(fullUrlToLoad)) {
            finish();
        } else {
            webView.loadUrl(fullUrlToLoad);
        }
    }

    @Override
    public void onBackPressed() {
        // Back behaves like the page's close link, so the follow-up activity is still launched
        // instead of the popup simply closing.
        performAction(PA_ACTION_CLOSE);
    }

    protected void performAction(String action) {
        // Only "close" is recognised; any other host from the page is ignored and the popup stays
        // open.
        if (action.equals(PA_ACTION_CLOSE)) {
            startActivityAccordingToPushProvider(getIntent().getExtras());
            finish();
        }
    }

    private void startActivityAccordingToPushProvider(Bundle pushBundle) {
        // retrieve current push provider
        int pushProvider = PAGeneralUtils.getCurrentPushProvider();
        try {
            // Provider 3 launches a class loaded by name and nests the whole bundle under
            // "pushBundle". CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target in
            // the task instead of stacking a new one.
            if (pushProvider == 3) {
                Intent intentPush = new Intent(this,
                        Class.forName("com.plugin.gcm.PushHandlerActivity"));
                intentPush.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                if (pushBundle != null) {
                    intentPush.putExtra("pushBundle", pushBundle);
                }
                startActivity(intentPush);
            } else if (pushProvider == 1) {
                Intent mainIntent = new Intent(getApplicationContext(),
                        Class.forName("com.pushwoosh.PushHandlerActivity"));
                // The action is built from the package name, for example
                // "com.example.app.action.PUSH_MESSAGE_RECEIVE". The bundle is then sent three
                // ways: as a JSON string, as flattened extras, and nested under "pushBundle".
                mainIntent
                        .setAction(this.getPackageName() + ".action.PUSH_MESSAGE_RECEIVE");
                mainIntent.putExtra("PUSH_RECEIVE_EVENT",
                        PAPushWooshManager.bundleToJSON(pushBundle).toString());
                mainIntent.putExtras(pushBundle);
                mainIntent.putExtra("pushBundle", pushBundle);
                startActivity(mainIntent);
            } else { // assume ZalleFen...
                Intent mainIntent;
                // The activity named by "PAIntent" is used only if that name is present and
                // isExportedActivity accepts it; otherwise the app's own launch intent is used.
                if ((pushBundle != null)
                        && (pushBundle.containsKey("PAIntent"))
                        && PAGeneralUtils.isExportedActivity(this, pushBundle.getString("PAIntent"))) {
                    mainIntent = new Intent();
                    try {
                        mainIntent.setClass(getApplicationContext(),
                                Class.forName(pushBundle.getString("PAIntent")));

                    } catch (Exception e) {
                        // If loading the class fails, the error is logged and the intent is still
                        // started without a target class.
                        PALogger.logError(e.getMessage());
                    }
                } else {

                    String mainApp = this.getPackageName();
                    mainIntent = getPackageManager()
                            .getLaunchIntentForPackage(mainApp);
                }
                if (pushBundle != null) {
                    mainIntent.putExtras(pushBundle);
                }
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(mainIntent);
            }
        } catch (Exception e2) {
            // Failures here are only logged; callers still call finish afterwards.
            PALogger.log("Cannot start main application activity" + e2.getMessage());
        }
    }

    private String getFullPollUrl(String url, String notificationId, String pollResult) {
        StringBuilder urlBuilder = new StringBuilder();

        urlBuilder.append(url).append("?");

        // device_id
        String deviceId = PADeviceUtils.getDeviceId(this);
        if (PAStringUtils.isEmptyString(deviceId)) {
            PALogger.logError("Can't get the device id. Please try again");
            return null;
        } else {
            urlBuilder.append("device_id=").append(deviceId).append("&");
        }

        // sdk_key
        String sdkKey = PAGeneralUtils.getSdkKey(this);
        if (PAStringUtils.isEmptyString(sdkKey)) {
            PALogger.logError("Can't find SDK key. Are you sure it's in your app manifest?");
            return null;
        } else {
            urlBuilder.append("sdk_key=").append(sdkKey).append("&");
        }

        // ad_id
        String adId = PADeviceUtils.getAdvertisingId(this);
        // The advertising id is optional: when it is empty, the whole ad_id pair is left out of
        // the query instead of failing the build.
        if (!PAStringUtils.isEmptyString(adId)) {
            urlBuilder.append("ad_id=").append(adId).append("&");
        }

        //component
        urlBuilder.append("component=android_sdk&");

        //notification_id
        urlBuilder.append("notification_id=").append(notificationId).append("&");

        //result
        urlBuilder.append("result=").append(pollResult);

        return urlBuilder.toString();
    }

}
