/*
 * Keeps the app's session with a remote portal service as a lazily created singleton. Status,
 * login, update, register, logout, purchase-confirm and upload requests are built from the
 * services base URL, and their JSON replies become field values, rights, products and a logged-in
 * flag. Every request passes through fillRequest, which adds device data, profile fields and
 * credentials read from the shared FieldManager. sendRequest or sendUploadRequest then runs an
 * HttpClientTask on one background thread and reports back through a private RequestCallback. The
 * last reply is cached as a JSON string in TemplatePreferences so restorePortalJson can rebuild
 * state on the next init. init must run before any request, because requests read the managers it
 * stores.
 */
package com.cybetec.services.portal;

import android.location.Location;
import android.text.TextUtils;
import android.util.Pair;

import com.facebook.Profile;
import com.cybetec.Config;
import com.cybetec.NewManager;
import com.cybetec.billing.Billing;
import com.cybetec.billing.utils.Purchase;
import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.field.MediaPickData;
import com.cybetec.field.type.FieldBase;
import com.cybetec.field.type.FieldCommon;
import com.cybetec.field.type.combo.FieldCombo;
import com.cybetec.field.type.combo.FieldComboItem;
import com.cybetec.model.AppMessage;
import com.cybetec.model.Expiration;
import com.cybetec.model.data.AnalyticsEventInfo;
import com.cybetec.model.data.Data;
import com.cybetec.module.application.GaiaApp;
import com.cybetec.module.application.Preferences;
import com.cybetec.module.template.TemplatePreferences;
import com.cybetec.network.client.HttpClientTask;
import com.cybetec.network.client.HttpContentListener;
import com.cybetec.network.client.HttpStatusListener;
import com.cybetec.network.client.PreparePartsCallback;
import com.cybetec.network.client.part.ImagePart;
import com.cybetec.network.client.part.Part;
import com.cybetec.network.client.part.VideoPart;
import com.cybetec.network.download.ProgressListener;
import com.cybetec.network.request.RequestAbstract;
import com.cybetec.network.request.RequestGet;
import com.cybetec.network.request.RequestPost;
import com.cybetec.services.data.BaseDataManager;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.location.LocationService;
import com.cybetec.services.push.PushWooshManager;
import com.cybetec.util.TaskRunMode;
import com.cybetec.util.device.DeviceUtils;
import com.cybetec.util.parser.ParseUtils;
import com.cybetec.util.text.StringUtils;
import com.cybetec.util.thread.BackgroundMultiThread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Portal {

    /**
     * The single %s is replaced with Config.getServicesURL() in getStatusUrl. Status, login,
     * update, register, logout, confirm and upload all go to this endpoint, told apart only by
     * their "action" parameter.
     */
    private static final String STATUS_URL = "%s/gaia-portal/endpoint/status.php";

    /**
     * Formatted the same way by getIndexUrl and used only through getIndexRequest, for the comment
     * actions and the subscriber update.
     */
    private static final String INDEX_URL = "%s/gaia-portal/endpoint/portal/index.php";

    /**
     * Formatted with the same base URL, but only inside getPaymentToken, which does not go through
     * createHttpClient.
     */
    private static final String PAYMENT_URL = "%s/gaia-portal/endpoint/portal/payments.php";

    /**
     * Request kinds for the private updateStatus. STATUS and LOGIN send the action "status",
     * UPDATE_USER and UPDATE_PASSWORD send "update", and only LOGIN adds the auth fields
     * unconditionally.
     */
    private static final int STATUS = 0;

    private static final int LOGIN = 1;

    private static final int UPDATE_USER = 2;

    private static final int UPDATE_PASSWORD = 3;

    /**
     * Passed as the size argument to ImagePart.create for every image part, both the profile
     * picture and upload photos. It is public and non-final, so a change made before a request is
     * prepared takes effect for that request.
     */
    public static int UPLOAD_PICTURE_SIZE = 1024;

    /**
     * Passed as the length argument to VideoPart.create for each picked video in an upload.
     */
    public static int UPLOAD_VIDEO_LENGTH = 10;

    public static String UNEXPECTED_ERROR;

    public static String EMAIL;

    /**
     * Analytics events fired on successful replies; trackEvent ignores null, so any event left
     * unassigned is simply not reported.
     */
    public static AnalyticsEventInfo SUCCESSFUL_STARTUP;

    public static AnalyticsEventInfo SUCCESSFUL_LOGIN;

    public static AnalyticsEventInfo SUCCESSFUL_REGISTER;

    public static AnalyticsEventInfo SUCCESSFUL_LOGOUT;

    public static AnalyticsEventInfo SUCCESSFUL_STATUS;

    public static AnalyticsEventInfo SUCCESSFUL_UPDATE;

    public static AnalyticsEventInfo SUCCESSFUL_PLUGIN;

    public static AnalyticsEventInfo SUCCESSFUL_PURCHASE;

    /**
     * Values for the "action" parameter that fillRequest puts on each status-endpoint request.
     */
    private static final String ACTION_STATUS = "status";

    private static final String ACTION_REGISTER = "register";

    private static final String ACTION_LOGOUT = "logout";

    private static final String ACTION_CONFIRM = "confirm";

    private static final String ACTION_UPDATE = "update";

    private static final String ACTION_UPLOAD = "upload";

    /**
     * Public so callers can pass them to getIndexRequest for comment operations on the index
     * endpoint.
     */
    public static final String ACTION_GET_COMMENTS = "get_comments_by_article_id";

    public static final String ACTION_INSERT_COMMENT = "insert_comment";

    public static final String ACTION_GET_COMMENTS_COUNT = "get_total_comments_by_article_id";

    private static final String ACTION_UPDATE_SUBSCRIBER = "update_subscriber_by_id";

    /**
     * Profile fields that fillRequest sends with every status-endpoint request and that
     * updateUserFields reads back from the reply's "User" object, keyed by each FieldName's name.
     * upload skips these in its own field loop because fillRequest has already added them.
     */
    private static final FieldName[] USER_FIELDS = {
            FieldName.EMAIL,
            FieldName.FIRST_NAME,
            FieldName.MIDDLE_NAME,
            FieldName.LAST_NAME,
            FieldName.BIRTHDAY,
            FieldName.PHONE,
            FieldName.LOCATION,
            FieldName.ADDRESS,
            FieldName.CITY,
            FieldName.STATE,
            FieldName.ZIP,
            FieldName.COUNTRY,
            FieldName.MARKETING_MATERIAL,
            FieldName.GENDER
    };

    /**
     * Cleared by handlePortalErrorCode after a 401, 403, 409 or 412 reply, so the silent status
     * request that follows is sent without the rejected credentials.
     */
    private static final FieldName[] CLEAR_ON_AUTH_ERROR = {
            FieldName.USER_NAME,
            FieldName.PASSWORD,
            FieldName.CONFIRM_PASSWORD
    };

    /**
     * Cleared after a successful logout, before the follow-up status request. USER_FIELDS entries
     * not listed here, such as BIRTHDAY, LOCATION and GENDER, keep their values across logout.
     */
    private static final FieldName[] CLEAR_ON_LOGOUT = {
            FieldName.USER_NAME,
            FieldName.PASSWORD,
            FieldName.EMAIL,
            FieldName.FIRST_NAME,
            FieldName.MIDDLE_NAME,
            FieldName.LAST_NAME,
            FieldName.PHONE,
            FieldName.ADDRESS,
            FieldName.CITY,
            FieldName.STATE,
            FieldName.ZIP,
            FieldName.COUNTRY,
            FieldName.SID,
            FieldName.CONFIRM_PASSWORD,
            FieldName.MARKETING_MATERIAL,
            FieldName.CARD_NUMBER,
            FieldName.EXPIRATION,
            FieldName.CARD_CVN,
            FieldName.CARD_CVV,
            FieldName.CARD_FIRST_NAME,
            FieldName.CARD_LAST_NAME,
    };

    /**
     * Single UI observer. onPortalChanged fires when rights or the logged-in state changed.
     * onPortalUpdated fires after a user-started request or any change. onPortalMessage receives a
     * message to show, or null to hide the current one. onPortalFieldsChanged fires after fields
     * were rewritten.
     */
    public interface UpdateListener {
        void onPortalChanged();

        void onPortalUpdated();

        void onPortalMessage(AppMessage message);

        void onPortalFieldsChanged();
    }

    /**
     * Receives true after a successful reply and false after an error. The paths that return early
     * or fail before any request never call it.
     */
    public interface ActionListener {
        void onFinished(boolean success);
    }

    /**
     * Bridges an HTTP task to the action handlers. onError gets the HTTP status, or -1 when a
     * reply body was not valid JSON. onSuccess gets null for uploads, whose body is never parsed.
     */
    private interface RequestCallback {
        void onSuccess(JSONObject json);

        void onError(int status);
    }

    private static String getStatusUrl() {
        return String.format(STATUS_URL, Config.getServicesURL());
    }

    private static String getIndexUrl() {
        return String.format(INDEX_URL, Config.getServicesURL());
    }

    /**
     * Created on the first getInstance call and kept from then on, so the constructor starts the
     * background thread once.
     */
    private static Portal sInstance;

    public static Portal getInstance() {
        if (sInstance == null) {
            sInstance = new Portal();
        }
        return sInstance;
    }

    
    private FieldManager mFieldManager;
    private NewManager mManager;
    private TemplatePreferences mTemplatePreferences;
    /**
     * Replaced with a new instance on every init call. Filled from the "Rights" array of each
     * reply or of the cached JSON.
     */
    private PortalRights mRights;
    /**
     * Filled from the "Products" array. getProduct maps a portal product id to the store id used
     * by Billing.
     */
    private PortalProducts mProducts;
    /**
     * When non-null, fillRequest adds social parameters and init chooses an update request over a
     * plain status check. It changes through updateFacebook.
     */
    private String mFacebookProfileId;

    private UpdateListener mUpdateListener;
    /**
     * Set to true only by a login or register reply that arrives while a username and password are
     * present, or by restorePortalJson when stored credentials exist. updatePortalJson sets it
     * back to false whenever a reply lacks those credentials.
     */
    private boolean mIsLogged;
    /**
     * App GUID sent as "GUID" on status requests and as "app" on index requests. init only
     * restores and re-queries when the value passed in differs from this one.
     */
    private String mGuid;
    /**
     * True only during the init call that cleared the leftover profile values; it is reset at the
     * end of init.
     */
    private boolean mFixEmail;
    /**
     * False until the first updateStatus call after init, so that request's success is reported as
     * SUCCESSFUL_STARTUP.
     */
    private boolean mWasFirstStatus;

    /**
     * Guards upload against a second run; it is set by onUploadStarted and cleared by
     * onUploadFinished on either outcome.
     */
    private boolean mIsUpload;
    /**
     * Last percentage delivered, replayed to any listener added while an upload is running.
     */
    private int mUploadProgress;
    /**
     * A synchronized list, and the methods that add to it, remove from it or iterate it are also
     * synchronized on the Portal instance, so iteration does not race with changes.
     */
    private List<ProgressListener> mUploadProgressListeners =
            Collections.synchronizedList(new ArrayList<ProgressListener>());

    /**
     * One shared worker for all portal tasks, attached in createHttpClient.
     */
    private BackgroundMultiThread mBGThread = new BackgroundMultiThread();

    private Portal() {
        mBGThread.start(true);
    }

    /**
     * Rebinds the managers and preferences, then migrates stale data. When the guid changed, it
     * restores the cached reply and starts a status or update request.
     */
    public void init(FieldManager fieldManager, TemplatePreferences templatePrefs, String guid) {
        mFieldManager = fieldManager;
        mTemplatePreferences = templatePrefs;
        mManager = NewManager.getInstance();
        // Resetting this here means the first request after init is counted as the startup event.
        mWasFirstStatus = false;

        mRights = new PortalRights();
        mProducts = new PortalProducts();
        mFacebookProfileId = GaiaApp.module().getFacebookProfileId();

        // Runs only when Preferences reports the fix as needed. It marks the fix as done before
        // checking, so the check happens at most once for each time the flag is set.
        if (Preferences.getInstance().needFixEmail()) {
            Preferences.getInstance().setFixEmails();

            // For not-logged-in user (username empty) there should be no values for email,
            // first name, last name, phone.
            boolean userNameEmpty = mFieldManager.getCommonField(FieldName.USER_NAME).isEmpty();
            boolean hasEmail = !mFieldManager.getCommonField(FieldName.EMAIL).isEmpty() ||
                    !mFieldManager.getCommonField(FieldName.FIRST_NAME).isEmpty();

            // A user without a username should have no email or names. Clearing them, together
            // with the cached JSON, stops the restore below from filling them back in.
            if (userNameEmpty && hasEmail) {
                mFixEmail = true;
                mFieldManager.getCommonField(FieldName.EMAIL).clear();
                mFieldManager.getCommonField(FieldName.FIRST_NAME).clear();
                mFieldManager.getCommonField(FieldName.LAST_NAME).clear();
                mFieldManager.getCommonField(FieldName.PHONE).clear();

                mTemplatePreferences.setPortalJson(null);
            }
        }

        // TextUtils.equals treats two nulls as equal, so calling init with a null guid while none
        // is stored sends nothing.
        if (!TextUtils.equals(mGuid, guid)) {
            mGuid = guid;
            if (!mWasFirstStatus) {
                // The cached reply from an earlier session restores rights, products, fields and
                // login state at once, before the network reply arrives.
                String portalJson = mTemplatePreferences.getPortalJson();
                if (portalJson != null) {
                    try {
                        restorePortalJson(new JSONObject(portalJson));
                    } catch (JSONException e) {
                        // A corrupt cache is only logged; the request sent below refreshes the
                        // state anyway.
                        e.printStackTrace();
                    }
                }
            } else {
                mRights.clear();
            }

            // With a Facebook id known, an update is sent so profile values filled from Facebook
            // reach the server; otherwise a plain status check is sent.
            if (mFacebookProfileId != null) {
                updateUser(false, null);
            } else {
                updateStatus(false, null);
            }
        }

        mFixEmail = false;
    }

    public boolean isLogged() {
        return mIsLogged;
    }

    /**
     * Acts only when the id actually changes. A null profile still triggers the status request,
     * and a null id makes fillRequest omit the social parameters.
     */
    public void updateFacebook(String profileId, Profile profile) {
        if (!TextUtils.equals(mFacebookProfileId, profileId)) {
            mFacebookProfileId = profileId;
            if (profile != null) {
                updateFacebookUserFields(profile);
            }
            updateStatus(false, null);
        }
    }

    /**
     * Shows the wait dialog, sends the logout action with the current credentials and, on success,
     * clears CLEAR_ON_LOGOUT before refreshing status. The listener is only handed to that
     * follow-up status request, so it is not called when the logout request itself fails.
     */
    public void logout(final ActionListener listener) {
        RequestPost request = new RequestPost(getStatusUrl());
        fillRequest(request, ACTION_LOGOUT, false);

        mManager.showWaitingDialog(TaskRunMode.HOUR_GLASS);
        sendRequest(request, null, new RequestCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                mManager.closeWaitingDialog();
                trackEvent(SUCCESSFUL_LOGOUT);

                for (FieldName name : CLEAR_ON_LOGOUT) {
                    mFieldManager.getField(name).clear();
                }
                // This request goes out with the credentials just cleared, so updatePortalJson
                // finds an empty username, drops mIsLogged and erases the stored user and
                // password. The listener then hears the outcome of this second request.
                updateStatus(true, listener);
            }

            @Override
            public void onError(int status) {
                mManager.closeWaitingDialog();
                handlePortalErrorCode(status, true);
            }
        });
    }

    public void login(ActionListener listener) {
        updateStatus(LOGIN, true, listener);
    }

    public void updateUser(boolean showProgress, ActionListener listener) {
        updateStatus(UPDATE_USER, showProgress, listener);
    }

    public void updateStatus(boolean showProgress, ActionListener listener) {
        updateStatus(STATUS, showProgress, listener);
    }
    public void updateUserPassword(boolean showProgress, ActionListener listener) {
        updateStatus(UPDATE_PASSWORD, showProgress, listener);
    }
    /**
     * fromUser controls the wait dialog, onPortalUpdated on unchanged replies, and whether errors
     * are shown as messages.
     */
    private void updateStatus(final int type, final boolean fromUser,
            final ActionListener listener) {
        RequestAbstract request = new RequestPost(getStatusUrl());
        String action = (type == LOGIN || type == STATUS) ? ACTION_STATUS : ACTION_UPDATE;
        // Only a login sends the username and password through addUserFieldToRequest
        // unconditionally. The same flag goes to updatePortalJson as statusChanged, which is the
        // only way a status reply can switch mIsLogged on.
        final boolean isLogin = type == LOGIN;
        fillRequest(request, action, isLogin);

        if (type == UPDATE_PASSWORD) {
            // The new password is added under its field's display name, and only when it is not
            // empty.
            addUserFieldsToRequest(request, new FieldName[]{FieldName.NEW_PASSWORD});
        }

        MediaPickData profilePicture = null;
        // An empty profile picture value asks the server to delete the picture. A value starting
        // with "http" is already hosted, so only 0 is sent. Any other value is treated as a local
        // pick and attached as an image part.
        if (type == UPDATE_USER) {
            FieldCommon profileField = mFieldManager.getCommonField(FieldName.PROFILE_PICTURE);
            String profileUrl = profileField.getString();
            if (TextUtils.isEmpty(profileUrl)) {
                request.addParam("ProfilePictureDelete", 1);
            } else {
                request.addParam("ProfilePictureDelete", 0);
                if (!profileUrl.startsWith("http")) {
                    profilePicture = mFieldManager.getPickedMedia(profileField);
                }
            }
        }

        if (fromUser) {
            mManager.showWaitingDialog(TaskRunMode.HOUR_GLASS);
        }

        // Captured before the flag is set, so exactly one request after each init reports
        // SUCCESSFUL_STARTUP. That request uses up the flag even if it fails.
        final boolean firstStatus = !mWasFirstStatus;
        mWasFirstStatus = true;

        sendRequest(request, profilePicture, new RequestCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                if (fromUser) {
                    mManager.closeWaitingDialog();
                }

                if (firstStatus) {
                    trackEvent(SUCCESSFUL_STARTUP);
                } else if (type == STATUS) {
                    trackEvent(SUCCESSFUL_STATUS);
                } else if (type == LOGIN) {
                    trackEvent(SUCCESSFUL_LOGIN);
                } else {
                    trackEvent(SUCCESSFUL_UPDATE);
                }

                // After a successful password change, the new password becomes PASSWORD so later
                // requests authenticate with it. The old, new and confirm entries are cleared.
                if (type == UPDATE_PASSWORD) {
                    FieldCommon passwordField = mFieldManager.getCommonField(FieldName.PASSWORD);
                    FieldCommon newPasswordField = mFieldManager
                            .getCommonField(FieldName.NEW_PASSWORD);
                    passwordField.setValue(newPasswordField.getValue());
                    newPasswordField.clear();
                    mFieldManager.getField(FieldName.OLD_PASSWORD).clear();
                    mFieldManager.getField(FieldName.CONFIRM_PASSWORD).clear();
                }

                // For UPDATE_PASSWORD the block above has already emptied NEW_PASSWORD, so this
                // only acts when another request type succeeds while a new password is still
                // entered.
                FieldCommon passwordField = mFieldManager.
                        getCommonField(FieldName.PASSWORD);
                FieldCommon newPasswordField = mFieldManager.
                        getCommonField(FieldName.NEW_PASSWORD);
                String newPassword = newPasswordField.getString();
                if (newPassword != null && newPassword.length() > 0) {
                    passwordField.setValue(newPassword);
                    newPasswordField.clear();
                }
                // wasChanged is true when the rights differ or the logged-in state flipped. A
                // user-started request still fires onPortalUpdated with nothing changed, so the UI
                // can refresh after its wait dialog.
                boolean wasChanged = updatePortalJson(json, isLogin);
                if (fromUser || wasChanged) {
                    onPortalUpdated();
                }
                if (wasChanged) {
                    onPortalChanged();
                }
                if (listener != null) {
                    listener.onFinished(true);
                }
            }

            @Override
            public void onError(int status) {
                if (fromUser) {
                    mManager.closeWaitingDialog();
                }
                // A failed password change clears every password entry except PASSWORD, so the
                // stored credentials keep working and the user must retype.
                if (type == UPDATE_PASSWORD) {
                    mFieldManager.getField(FieldName.NEW_PASSWORD).clear();
                    mFieldManager.getField(FieldName.OLD_PASSWORD).clear();
                    mFieldManager.getField(FieldName.CONFIRM_PASSWORD).clear();
                    onFieldsChanged();
                }
                FieldCommon newPasswordField = mFieldManager.
                        getCommonField(FieldName.NEW_PASSWORD);
                String newPassword = newPasswordField.getString();
                if (newPassword != null && newPassword.length() > 0) {
                    newPasswordField.clear();
                    onFieldsChanged();
                }
                if (listener != null) {
                    listener.onFinished(false);
                }
                // The listener is told before handlePortalErrorCode runs, and that call may itself
                // send a silent status request after an auth error.
                handlePortalErrorCode(status, fromUser);
            }
        });
    }

    /**
     * Sends the registration with the auth fields and profile fields. PORTAL_START is shown while
     * the request runs and hidden with null on either outcome. statusChanged is true, so a
     * successful reply with a username and password marks the user as logged in.
     */
    public void register(final ActionListener listener) {
        RequestPost request = new RequestPost(getStatusUrl());
        fillRequest(request, ACTION_REGISTER, true);

        mManager.showWaitingDialog(TaskRunMode.HOUR_GLASS);
        showAppMessage(AppMessage.PORTAL_START);

        sendRequest(request, null, new RequestCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                mManager.closeWaitingDialog();
                showAppMessage(null);
                trackEvent(SUCCESSFUL_REGISTER);

                if (updatePortalJson(json, true)) {
                    onPortalUpdated();
                    onPortalChanged();
                }
                if (listener != null) {
                    listener.onFinished(true);
                }
            }

            @Override
            public void onError(int status) {
                mManager.closeWaitingDialog();
                showAppMessage(null);
                if (listener != null) {
                    listener.onFinished(false);
                }
                handlePortalErrorCode(status, true);
            }
        });
    }

    /**
     * Returns without calling the listener when the product is unknown or has no store id. Only a
     * purchase reported by Billing leads on to server confirmation.
     */
    public void purchaseProduct(final String productId, final ActionListener listener) {
        final PortalProduct product = mProducts.getProduct(productId);
        if (product == null || TextUtils.isEmpty(product.googleId)) {
            return;
        }
        Billing.getInstance().purchaseProduct(product.googleId, product.isSubscription(),
                new Billing.PurchaseListener() {
            @Override
            public void onProductPurchased(Purchase purchase) {
                confirm(purchase, product.isConsumable(), listener);
            }
        });
    }

    /**
     * Sends the store receipt and its signature to the portal. A consumable purchase is consumed
     * only after the portal accepts it, so a failed confirmation leaves it unconsumed.
     */
    private void confirm(final Purchase purchase, final boolean consume, ActionListener listener) {
        RequestAbstract request = new RequestPost(getStatusUrl());
        fillRequest(request, ACTION_CONFIRM, false);
        request.addParam("Receipt", purchase.getOriginalJson());
        request.addParam("ReceiptPWD", purchase.getSignature());

        mManager.showWaitingDialog(TaskRunMode.HOUR_GLASS);
        showAppMessage(AppMessage.PURCHASE_START);

        sendRequest(request, null, new RequestCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                mManager.closeWaitingDialog();
                showAppMessage(null);
                trackEvent(SUCCESSFUL_PURCHASE);
                mManager.trackPurchase(purchase);

                // The change result is ignored here, so a purchase reply updates rights and
                // products without firing onPortalChanged or onPortalUpdated.
                updatePortalJson(json, false);
                if (consume) {
                    Billing.getInstance().consumePurchase(purchase);
                }
                if (listener != null) {
                    listener.onFinished(true);
                }
            }

            @Override
            public void onError(int status) {
                // Messages are shown in order: the dialog closes, the current message is hidden,
                // handlePortalErrorCode shows its own message, and PURCHASE_ERROR is posted last.
                mManager.closeWaitingDialog();
                showAppMessage(null);
                handlePortalErrorCode(status, true);
                if (listener != null) {
                    listener.onFinished(false);
                }
                showAppMessage(AppMessage.PURCHASE_ERROR);
            }
        });
    }

    public String getSubscriberId() {
        return mFieldManager.getCommonField(FieldName.SUBSCRIBER_ID).getString();
    }

    /**
     * Carries only the action and the app guid, with no device data or credentials. Callers add
     * their own parameters and run the request themselves.
     */
    public RequestGet getIndexRequest(String action) {
        RequestGet request = new RequestGet(getIndexUrl());
        request.addParam("action", action);
        request.addParam("app", mGuid);
        return request;
    }

    /**
     * Fire-and-forget: starting with a null listener means the reply is not handled. Latitude and
     * longitude are omitted when no location is known.
     */
    public void updateSubscriber() {
        RequestGet request = getIndexRequest(ACTION_UPDATE_SUBSCRIBER);
        request.addParam("id", getSubscriberId());

        Location location = LocationService.getCurrentLocation();
        if (location != null) {
            request.addParam("latitude", String.valueOf(location.getLatitude()));
            request.addParam("longitude", String.valueOf(location.getLongitude()));
        }

        createHttpClient(request).start(null);
    }

    /**
     * Only one upload can run at a time; a call made during an upload returns at once without
     * notifying its listener. The POST that carries the text, fields and media is created from the
     * URL of the GET request that fillRequest filled.
     */
    public void upload(String staticText, List<FieldBase> fields,
            final ActionListener listener) {
        if (mIsUpload) {
            return;
        }
        onUploadStarted();

        RequestAbstract request = new RequestGet(getStatusUrl());
        fillRequest(request, ACTION_UPLOAD, false);

        RequestAbstract uploadRequest = new RequestPost(request.getURL());
        if (staticText != null) {
            uploadRequest.addParam("StaticText", staticText);
        }
        // Fields that match USER_FIELDS are left out because fillRequest already covers them.
        for (FieldBase fieldBase : fields) {
            boolean skipField = false;
            for (FieldName userFieldName : USER_FIELDS) {
                if (fieldBase.is(userFieldName)) {
                    skipField = true;
                    break;
                }
            }
            if (!skipField) {
                addUserFieldToRequest(uploadRequest, fieldBase);
            }
        }

        // The picked media are gathered now, but prepareParts turns them into parts only when the
        // task asks for them.
        final List<MediaPickData> pictures = mFieldManager.getAllPickedMedia(FieldName.PHOTO);
        final List<MediaPickData> videos = mFieldManager.getAllPickedMedia(FieldName.VIDEO);

        showAppMessage(AppMessage.UPLOAD_START);

        // Both callbacks call onUploadFinished first, so mIsUpload is cleared before listeners run
        // and a new upload may start from inside them.
        sendUploadRequest(uploadRequest, pictures, videos, new RequestCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                onUploadFinished();
                showAppMessage(AppMessage.UPLOAD_DONE);
                if (listener != null) {
                    listener.onFinished(true);
                }
            }

            @Override
            public void onError(int status) {
                onUploadFinished();
                handlePortalErrorCode(status, true);
                if (listener != null) {
                    listener.onFinished(false);
                }
            }
        });
    }

    /**
     * Maps an HTTP status to a message. Statuses not listed, including -1 for an unparsable body,
     * become PORTAL_CONNECTION. For example, a 409 shows PORTAL_DEVICE_COUNT, clears username and
     * both password entries, then sends a silent status request without them, which logs the user
     * out. A 417 shows PORTAL_INVALID_USER and clears nothing.
     */
    private void handlePortalErrorCode(int status, boolean showMessage) {
        AppMessage message = AppMessage.PORTAL_CONNECTION;
        boolean clearFields = false;
        switch (status) {
            case 401:
            case 403:
                message = AppMessage.PORTAL_PASSWORD;
                clearFields = true;
                break;

            case 409:
                message = AppMessage.PORTAL_DEVICE_COUNT;
                clearFields = true;
                break;

            case 412:
                message = AppMessage.PORTAL_USER_EXISTS;
                clearFields = true;
                break;

            case 417:
                message = AppMessage.PORTAL_INVALID_USER;
                break;
        }
        if (showMessage) {
            showAppMessage(message);
        }
        if (clearFields) {
            for (FieldName name : CLEAR_ON_AUTH_ERROR) {
                mFieldManager.getField(name).clear();
            }
            updateStatus(false, null);
        }
    }

    // =============================
    // =====   Http request   ======
    // =============================

    private void fillRequest(RequestAbstract request, String action, boolean addAuthFields) {
        // Common parameters shared by every status-endpoint action: app identity, device data,
        // optional push token, optional social id, profile fields and credentials.
        request.addParam("action", action);
        request.addParam("GUID", mGuid);
        request.addParam("AppVersion", DeviceUtils.sVersion);
        request.addParam("Language", DeviceUtils.getLanguage());
        request.addParam("DeviceId", DeviceUtils.sDeviceId);
        request.addParam("DeviceModel", DeviceUtils.getDeviceName());
        request.addParam("DeviceOS", "Android " + DeviceUtils.getDeviceOS());
        request.addParam("Platform", 2);

        // The push token is sent only once one is known; onPushTokenChanged sends a fresh status
        // so the server receives a new token.
        String pushToken = PushWooshManager.getPushToken();
        if (pushToken != null) {
            request.addParam("PushToken", pushToken);
        }

        if (mFacebookProfileId != null) {
            request.addParam("SocialType", 0);
            request.addParam("SocialId", mFacebookProfileId);
        }
        addUserFieldsToRequest(request, USER_FIELDS);
        addAuthFieldsToRequest(request, addAuthFields);
    }

    /**
     * Names that have no field in the manager are skipped rather than failing.
     */
    private void addUserFieldsToRequest(RequestAbstract request, FieldName[] allowedNames) {
        for (FieldName name : allowedNames) {
            FieldBase field = mFieldManager.getField(name);
            if (field != null) {
                addUserFieldToRequest(request, field);
            }
        }
    }

    /**
     * With addAuthFields, each credential is sent under its field's display name if non-empty.
     * Otherwise both are sent under FieldName.name, and only when both are present, so a
     * half-filled login is never sent on status checks.
     */
    private void addAuthFieldsToRequest(RequestAbstract request, boolean addAuthFields) {
        FieldCommon usernameField = mFieldManager.getCommonField(FieldName.USER_NAME);
        FieldCommon passwordField = mFieldManager.getCommonField(FieldName.PASSWORD);

        String username = usernameField.getString();
        String password = passwordField.getString();

        if (addAuthFields) {
            addUserFieldToRequest(request, usernameField);
            addUserFieldToRequest(request, passwordField);
        } else if (StringUtils.isNotEmpty(username) && StringUtils.isNotEmpty(password)) {
            request.addParam(FieldName.USER_NAME.name, username);
            request.addParam(FieldName.PASSWORD.name, password);
        }
    }

    /**
     * The parameter key is the field's display name. A combo sends the code of its selected item.
     * Other field types, and empty or null values, add nothing.
     */
    private void addUserFieldToRequest(RequestAbstract request, FieldBase field) {
        String value = null;
        if (field instanceof FieldCommon) {
            value = ((FieldCommon) field).getString();
        } else if (field instanceof FieldCombo) {
            FieldComboItem item = ((FieldCombo) field).getValue();
            if (item != null) {
                // Combo fields are sent by their item code
                value = item.code;
            }
        }

        if (StringUtils.isNotEmpty(value)) {
            request.addParam(field.displayName, value);
        }
    }

    /**
     * The profile picture is turned into a part only when the task calls prepareParts. If
     * ImagePart.create returns null, the request goes out with no parts. A body that fails to
     * parse as JSON is reported as status -1, which handlePortalErrorCode treats as a connection
     * error.
     */
    private void sendRequest(RequestAbstract request, final MediaPickData profilePicture,
            final RequestCallback callback) {
        HttpClientTask task = createHttpClient(request);

        if (profilePicture != null) {
            task.setPartsCallback(new PreparePartsCallback() {
                @Override
                public List<Part> prepareParts() {
                    List<Part> parts = new ArrayList<Part>();
                    Part part = ImagePart.create(profilePicture.path, profilePicture.name,
                            UPLOAD_PICTURE_SIZE);
                    if (part != null) {
                        parts.add(part);
                    }
                    return parts;
                }
            });
        }

        task.start(new HttpContentListener() {
            @Override
            public void onHttpTaskSuccess(String content) {
                JSONObject json = null;
                try {
                    json = new JSONObject(content);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (json != null) {
                    callback.onSuccess(json);
                } else {
                    callback.onError(-1);
                }
            }

            @Override
            public void onHttpTaskFailure(int httpStatus, String errorContent) {
                callback.onError(httpStatus);
            }
        });
    }

    /**
     * Images are added first, then videos. A media item whose part cannot be created is skipped,
     * not treated as an error. The reply body is not read, so success always passes null to the
     * callback.
     */
    private void sendUploadRequest(RequestAbstract request,
            final List<MediaPickData> images,
            final List<MediaPickData> videos,
            final RequestCallback callback) {
        HttpClientTask task = createHttpClient(request);

        task.setPartsCallback(new PreparePartsCallback() {
            @Override
            public List<Part> prepareParts() {
                List<Part> parts = new ArrayList<Part>();
                for (MediaPickData pick : images) {
                    Part part = ImagePart.create(pick.path, pick.name, UPLOAD_PICTURE_SIZE);
                    if (part != null) {
                        parts.add(part);
                    }
                }
                for (MediaPickData pick : videos) {
                    Part part = VideoPart.create(pick.path, pick.name, UPLOAD_VIDEO_LENGTH);
                    if (part != null) {
                        parts.add(part);
                    }
                }
                return parts;
            }
        });

        task.start(new HttpStatusListener() {
            @Override
            public void onHttpTaskSuccess() {
                callback.onSuccess(null);
            }

            @Override
            public void onHttpTaskFailure(int httpStatus, String errorContent) {
                callback.onError(httpStatus);
            }
        });
    }

    /**
     * Applies a reply to the shared state and returns whether anything the UI depends on changed.
     * SID is always overwritten and becomes null when CustomData lacks it. A null json clears the
     * logged-in state and removes the cache. The cache and the external manager's cache are
     * refreshed on every call.
     */
    private boolean updatePortalJson(JSONObject json, boolean statusChanged) {
        boolean changed = false;

        JSONArray rights = json != null ? json.optJSONArray("Rights") : null;
        if (mRights.setRights(rights)) {
            changed = true;
        }

        JSONObject user = json != null ? json.optJSONObject("User") : null;
        if (user != null) {
            updateUserFields(user, false);
        }

        JSONArray products = json != null ? json.optJSONArray("Products") : null;
        mProducts.setProducts(products);

        JSONObject customData = json != null ? json.optJSONObject("CustomData") : null;
        String sid = null;
        if (customData != null) {
            sid = ParseUtils.optString(customData, "SID");
        }

        mFieldManager.getCommonField(FieldName.SID).setValue(sid);

        String username = mFieldManager.getCommonField(FieldName.USER_NAME).getString();
        String password = mFieldManager.getCommonField(FieldName.PASSWORD).getString();
        // Logging in needs a reply, a non-empty username and password, and statusChanged. A plain
        // status reply while logged out never logs in, but any reply without credentials logs out
        // and erases the stored pair.
        if (json != null && !TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
            if (statusChanged && !mIsLogged) {
                mIsLogged = true;
                changed = true;
                mTemplatePreferences.setPortalUser(username);
                mTemplatePreferences.setPortalPassword(password);
            }
        } else {
            if (mIsLogged) {
                mIsLogged = false;
                changed = true;
                mTemplatePreferences.setPortalUser(null);
                mTemplatePreferences.setPortalPassword(null);
            }
        }

        if (json != null) {
            mTemplatePreferences.setPortalJson(json.toString());
        } else {
            mTemplatePreferences.removePortalJson();
        }
        BaseDataManager dataManager = ExternalManagers.get(ExternalManagers.CHARLTON, false);
        if (dataManager != null) {
            dataManager.clearCache();
        }
        return changed;
    }

    /**
     * Mirrors updatePortalJson for the cached reply but passes skipEmpty as true, so empty cached
     * values do not wipe current fields. Login state comes from the stored user and password, and
     * this method never sets mIsLogged to false.
     */
    private void restorePortalJson(JSONObject json) {
        JSONObject user;
        JSONArray rights = json.optJSONArray("Rights");
        mRights.setRights(rights);

        user = json.optJSONObject("User");
        if (user != null) {
            updateUserFields(user, true);
        }

        JSONArray products = json.optJSONArray("Products");
        mProducts.setProducts(products);

        JSONObject customData = json.optJSONObject("CustomData");
        String sid = null;
        if (customData != null) {
            sid = ParseUtils.optString(customData, "SID");
        }
        mFieldManager.getCommonField(FieldName.SID).setValue(sid);

        String username = mTemplatePreferences.getPortalUser();
        String password = mTemplatePreferences.getPortalPassword();
        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
            mFieldManager.getCommonField(FieldName.USER_NAME).setValue(username);
            mFieldManager.getCommonField(FieldName.PASSWORD).setValue(password);
            mIsLogged = true;
        }
    }

    // =============================
    // =====  Portal methods  ======
    // =============================

    private void onPortalUpdated() {
        if (mUpdateListener != null) {
            mUpdateListener.onPortalUpdated();
        }
    }

    private void onPortalChanged() {
        if (mUpdateListener != null) {
            mUpdateListener.onPortalChanged();
        }
    }

    /**
     * A null message tells the listener to hide whatever message it is showing.
     */
    private void showAppMessage(AppMessage message) {
        if (mUpdateListener != null) {
            mUpdateListener.onPortalMessage(message);
        }
    }

    private void onFieldsChanged() {
        if (mUpdateListener != null) {
            mUpdateListener.onPortalFieldsChanged();
        }
    }


    // =============================
    // =========  Rights  ==========
    // =============================

    public void updateSecuredData(PortalRights.SecuredItem[] securedItems) {
        mRights.updateSecuredData(securedItems);
    }

    public boolean hasSecuredData() {
        return mRights.hasSecuredData();
    }

    public boolean isDataSecured(int templateType, Data data) {
        return mRights.isDataSecured(templateType, data);
    }

    public boolean isDataSecured(PortalRights.SecuredItem item) {
        return mRights.isDataSecured(item);
    }


    // =============================
    // ===========  User ===========
    // =============================

    public void setUpdateListener(UpdateListener listener) {
        mUpdateListener = listener;
    }

    /**
     * Clears the slot only when the caller is the registered listener, so an old screen cannot
     * remove a newer one.
     */
    public void removeUpdateListener(UpdateListener listener) {
        if (mUpdateListener == listener) {
            mUpdateListener = null;
        }
    }

    /**
     * Null names from the Facebook profile are skipped, so existing values stay instead of being
     * cleared.
     */
    private void updateFacebookUserFields(Profile profile) {
        List<Pair<FieldName, String>> updateFields = new ArrayList<>();
        if (profile.getFirstName() != null) {
            updateFields.add(new Pair<>(FieldName.FIRST_NAME, profile.getFirstName()));
        }
        if (profile.getLastName() != null) {
            updateFields.add(new Pair<>(FieldName.LAST_NAME, profile.getLastName()));
        }
        updateFields(updateFields);
    }

    /**
     * The first four fields always take the value from their fixed JSON keys, whatever skipEmpty
     * is. USER_FIELDS are read by FieldName.name. A missing key or a failed getString leaves the
     * value null, which clears a text field when skipEmpty is false.
     */
    private void updateUserFields(JSONObject json, boolean skipEmpty) {
        FieldName [] fieldNames = {
                FieldName.SUBSCRIBER_ID,
                FieldName.SUBSCRIBER_EXTERNAL_ID,
                FieldName.PORTAL_DEVICE_ID,
                FieldName.PROFILE_PICTURE
        };
        String[] fieldKeys = {
                "SubscriberID",
                "SubscriberExternalID",
                "DeviceID",
                "ProfilePicture"
        };
        for (int i = 0; i < fieldNames.length; i++) {
            FieldName fieldName = fieldNames[i];
            String fieldKey = fieldKeys[i];
            mFieldManager.setFieldValue(fieldName, ParseUtils.optString(json, fieldKey));
        }

        List<Pair<FieldName, String>> updateFields = new ArrayList<>();
        for (FieldName name : USER_FIELDS) {
            String value = null;
            if (json.has(name.name)) {
                try {
                    value = json.getString(name.name);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // With skipEmpty set, empty values leave the field untouched.
            if (!TextUtils.isEmpty(value) || !skipEmpty) {
                updateFields.add(new Pair<>(name, value));
            }
        }

        updateFields(updateFields);
    }

    /**
     * A text field is written only when its string differs, and is cleared by null. A combo is set
     * by code only for a non-empty value, so combos are never cleared here. onFieldsChanged fires
     * once at the end, even when nothing changed.
     */
    private void updateFields(List<Pair<FieldName, String>> updateFields) {
        for (Pair<FieldName, String> update : updateFields) {
            FieldName fieldName = update.first;
            String stringValue = update.second;
            FieldBase field = mFieldManager.getField(fieldName);
            if (field instanceof FieldCommon) {
                FieldCommon commonField = (FieldCommon) field;
                if (!TextUtils.equals(commonField.getString(), stringValue)) {
                    commonField.setValue(stringValue);
                }
            } else if (field instanceof FieldCombo && !TextUtils.isEmpty(stringValue)) {
                ((FieldCombo) field).setValueByCode(stringValue);
            }
        }
        onFieldsChanged();
    }


    // =============================
    // =========  Products  ========
    // =============================

    public String getProductPrice(String productId) {
        PortalProduct product = mProducts.getProduct(productId);
        if (product != null && !TextUtils.isEmpty(product.googleId)) {
            return Billing.getInstance().getPrice(product.googleId);
        }
        return null;
    }

    /**
     * Delegates to mProducts for the store id of a portal product.
     */
    public String getSku(String productId) {
        return mProducts.getSku(productId);
    }


    // =============================
    // ===  Upload progress  ===
    // =============================

    public synchronized void addProgressListener(ProgressListener listener) {
        mUploadProgressListeners.add(listener);
        if (mIsUpload) {
            listener.progress(mUploadProgress);
        }
    }

    public synchronized void removeProgressListener(ProgressListener listener) {
        mUploadProgressListeners.remove(listener);
    }

    public boolean isUploadInProgress() {
        return mIsUpload;
    }

    /**
     * Every listener gets started() and then a progress of 0.
     */
    private synchronized void onUploadStarted() {
        mIsUpload = true;
        mUploadProgress = 0;
        for (ProgressListener listener : mUploadProgressListeners) {
            listener.started();
            listener.progress(mUploadProgress);
        }
    }

    private synchronized void onUploadFinished() {
        mIsUpload = false;
        for (ProgressListener listener : mUploadProgressListeners) {
            listener.finished();
        }
    }

    /**
     * Listeners hear only real changes, so a repeated percentage such as 40 then 40 fires once.
     */
    private synchronized void onUploadProgressChanged(int totalPercent) {
        if (mUploadProgress != totalPercent) {
            mUploadProgress = totalPercent;
            for (ProgressListener listener : mUploadProgressListeners) {
                listener.progress(mUploadProgress);
            }
        }
    }

    private void trackEvent(AnalyticsEventInfo eventInfo) {
        if (eventInfo != null) {
            mManager.trackEvent(eventInfo, null, null);
        }
    }


    /**
     * Sends the card number and expiry as URL parameters to the payment endpoint with the payment
     * credentials. A reply without "token", or one that fails to parse, goes to onTokenError with
     * the raw body. The listener must not be null, since both paths call it directly.
     */
    public void getPaymentToken(String uid, Expiration expiration,
                                final PaymentTokenListener listener) {
        String url = String.format(PAYMENT_URL, Config.getServicesURL());
        RequestAbstract request = new RequestPost(url);
        request.addUrlParam("gateway", "pelecard");
        request.addUrlParam("method", "ConvertToToken");
        request.addUrlParam("cc_number", uid);
        request.addUrlParam("cc_exdate", expiration.getValue());

        mManager.showWaitingDialog(TaskRunMode.HOUR_GLASS);
        // Unlike createHttpClient, no thread is set on this task, and it uses the payment
        // credentials instead of the portal ones.
        HttpClientTask task = new HttpClientTask(request);
        task.useCredentials("PAYMENTS_API_USER", "PAYMENTS_API_PASSWORD");
        task.start(new HttpContentListener() {
            @Override
            public void onHttpTaskSuccess(String content) {
                mManager.closeWaitingDialog();
                String jsonToken = null;
                try {
                    JSONObject json = new JSONObject(content);
                    jsonToken = ParseUtils.optString(json, "token");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (jsonToken != null) {
                    listener.onTokenSuccess(new PaymentToken(jsonToken));
                } else {
                    listener.onTokenError(content);
                }
            }
            @Override
            public void onHttpTaskFailure(int status, String content) {
                mManager.closeWaitingDialog();
                listener.onTokenError(content);
            }
        });
    }

    public void onPushTokenChanged() {
        updateStatus(false, null);
    }

    /**
     * Every portal request is built here, so all of them share the portal credentials and the
     * single background thread.
     */
    private HttpClientTask createHttpClient(RequestAbstract request) {
        HttpClientTask task = new HttpClientTask(request);
        task.useCredentials("PORTAL_API_USER", "PORTAL_API_PASSWORD");
        task.setThread(mBGThread);
        return task;
    }
}
