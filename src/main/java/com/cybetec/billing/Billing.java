package com.cybetec.billing;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.cybetec.billing.utils.Purchase;
import com.cybetec.billing.utils.SkuDetails;
import com.cybetec.module.application.Preferences;
import com.cybetec.util.LogSystem;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * In-app purchases. An item counts as paid only after the store returns a purchase for it whose
 * signature checks out against the app's billing key; until then (and on this build, where no
 * store answers, always) every item is unpaid. Listings cached in the preferences give prices.
 */
public class Billing {

    /** The request code of the store's purchase screen. */
    public static final int REQUEST_PURCHASE = 10001;

    private static final int BILLING_OK = 0;

    public interface PurchaseListener {
        void onProductPurchased(Purchase purchase);
    }

    private static Billing sInstance;

    private Activity mActivity;
    private String mBillingKey;
    private final Map<String, Purchase> mPurchases = new HashMap<>();
    private final Map<String, SkuDetails> mSkuDetails = new HashMap<>();
    private PurchaseListener mPendingListener;
    private String mPendingSku;

    public static synchronized Billing getInstance() {
        if (sInstance == null) {
            sInstance = new Billing();
        }
        return sInstance;
    }

    /**
     * Keeps the app's billing key (base64 RSA public key) and reads the cached listings.
     */
    public void init(Activity activity, String billingKey) {
        mActivity = activity;
        mBillingKey = billingKey;
        readSkuDetails(Preferences.getInstance().getBillingProducts());
        readSkuDetails(Preferences.getInstance().getBillingSubs());
    }

    private void readSkuDetails(String json) {
        if (json == null) {
            return;
        }
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                SkuDetails details = new SkuDetails(array.getString(i));
                mSkuDetails.put(details.getSku().toLowerCase(), details);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public SkuDetails getSkuDetails(String sku) {
        return sku != null ? mSkuDetails.get(sku.toLowerCase()) : null;
    }

    /**
     * The store's price text of an item, or null when it has no listing.
     */
    public String getPrice(String sku) {
        SkuDetails details = getSkuDetails(sku);
        return details != null ? details.getPrice() : null;
    }

    /**
     * Opens the store's purchase screen for the item. The listener hears only of a purchase that
     * the store returns and that passes the signature check; with no store on the device nothing
     * is bought.
     */
    public void purchaseProduct(String sku, boolean subscription, PurchaseListener listener) {
        if (mActivity == null || mBillingKey == null) {
            LogSystem.d("Billing: not initialized, " + sku + " stays unpaid");
            return;
        }
        mPendingSku = sku;
        mPendingListener = listener;
        Intent intent = new Intent("com.android.vending.billing.PURCHASE");
        intent.putExtra("ITEM_ID", sku);
        intent.putExtra("ITEM_TYPE", subscription ? "subs" : "inapp");
        try {
            mActivity.startActivityForResult(intent, REQUEST_PURCHASE);
        } catch (Exception e) {
            LogSystem.d("Billing: no store answers, " + sku + " stays unpaid");
            mPendingSku = null;
            mPendingListener = null;
        }
    }

    /**
     * Takes the result of the purchase screen. Returns false for any other request.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_PURCHASE) {
            return false;
        }
        PurchaseListener listener = mPendingListener;
        String sku = mPendingSku;
        mPendingListener = null;
        mPendingSku = null;
        if (data == null || resultCode != Activity.RESULT_OK
                || data.getIntExtra("RESPONSE_CODE", -1) != BILLING_OK) {
            return true;
        }
        String json = data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        if (json == null || !verify(mBillingKey, json, signature)) {
            LogSystem.e("Billing: purchase signature rejected");
            return true;
        }
        try {
            Purchase purchase = new Purchase(json, signature);
            if (sku == null || !sku.equalsIgnoreCase(purchase.getSku())) {
                return true;
            }
            mPurchases.put(purchase.getSku().toLowerCase(), purchase);
            if (listener != null) {
                listener.onProductPurchased(purchase);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Checks the store's SHA1withRSA signature of the purchase JSON against the billing key.
     */
    static boolean verify(String base64Key, String json, String signature) {
        if (base64Key == null || signature == null) {
            return false;
        }
        try {
            byte[] key = Base64.decode(base64Key, Base64.DEFAULT);
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(publicKey);
            sig.update(json.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A consumed item can be bought again, so it no longer counts as paid.
     */
    public void consumePurchase(Purchase purchase) {
        mPurchases.remove(purchase.getSku().toLowerCase());
    }

    /**
     * Forgets the purchases held here; only the store can grant them again.
     */
    public void refreshFromServer() {
        mPurchases.clear();
    }

    public void destroy() {
        mActivity = null;
        mPendingListener = null;
        mPendingSku = null;
    }
}
