/*
 * Tests the in-app billing flow, and checks that an item that was not bought leaves its protected
 * content closed. The first test signs purchase JSON with an RSA key made for the test; that key's
 * public half is the one given to Billing. It then checks that only a correctly signed purchase of
 * the requested product reaches the listener. The second test cancels a purchase and then shows
 * that only a portal right that is still valid opens the protected tag. The last test checks that
 * Billing ignores request codes that are not its own.
 */
package com.cybetec.billing;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.cybetec.billing.utils.Purchase;
import com.cybetec.cart.Cart;
import com.cybetec.model.data.Data;
import com.cybetec.model.data.Template;
import com.cybetec.module.application.Preferences;
import com.cybetec.services.portal.PortalRights;
import com.cybetec.start.AppHost;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BillingTest {

    private static final String JSON = "{\"orderId\":\"o1\",\"productId\":\"issue_12\",\"purchaseToken\":\"t\"}";

    /**
     * The signature covers the exact UTF-8 bytes of the JSON. Changing one character of the JSON
     * after signing, as the first test does, makes the signature fail to verify.
     */
    private static String sign(KeyPair keys, String json) throws Exception {
        Signature sig = Signature.getInstance("SHA1withRSA");
        sig.initSign(keys.getPrivate());
        sig.update(json.getBytes("UTF-8"));
        return Base64.encodeToString(sig.sign(), Base64.NO_WRAP);
    }

    /**
     * Mimics a successful store answer, with response code 0 and the purchase JSON and its
     * signature under the extra names that Billing reads.
     */
    private static Intent result(String json, String signature) {
        Intent data = new Intent();
        data.putExtra("RESPONSE_CODE", 0);
        data.putExtra("INAPP_PURCHASE_DATA", json);
        data.putExtra("INAPP_DATA_SIGNATURE", signature);
        return data;
    }

    @Test
    public void itemStaysUnpaidUntilASignedPurchaseComesBack() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        Preferences.getInstance().init(activity);
        Billing billing = new Billing();
        // Billing gets the Base64 form of the public key that matches the private key used by
        // sign, so that test signatures can be verified.
        billing.init(activity, Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
        final Purchase[] bought = new Purchase[1];
        Billing.PurchaseListener listener = new Billing.PurchaseListener() {
            @Override
            public void onProductPurchased(Purchase purchase) {
                bought[0] = purchase;
            }
        };

        // No price has been loaded for the product yet.
        assertNull(billing.getPrice("issue_12"));

        // A purchase whose signature does not match is refused: the listener (Portal's confirm) hears nothing.
        billing.purchaseProduct("issue_12", false, listener);
        // The JSON names order o2, but the signature was made over the text with o1, so
        // verification fails. Billing still claims the result because the request code is its own.
        assertTrue(billing.handleActivityResult(Billing.REQUEST_PURCHASE, Activity.RESULT_OK,
                result(JSON.replace("o1", "o2"), sign(keys, JSON))));
        assertNull(bought[0]);

        // A signed purchase of another item than the one asked for is not this purchase.
        billing.purchaseProduct("issue_13", false, listener);
        billing.handleActivityResult(Billing.REQUEST_PURCHASE, Activity.RESULT_OK, result(JSON, sign(keys, JSON)));
        assertNull(bought[0]);

        billing.purchaseProduct("issue_12", false, listener);
        billing.handleActivityResult(Billing.REQUEST_PURCHASE, Activity.RESULT_OK, result(JSON, sign(keys, JSON)));
        assertEquals("o1", bought[0].getOrderId());
        assertEquals("issue_12", bought[0].getSku());
    }

    @Test
    public void unpaidItemLeavesItsGuardedContentDenied() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        Preferences.getInstance().init(activity);
        Template template = AppHost.template("<Template ID='t' Width='320' Height='480' Group='1'>"
                + "<Tag TagID='40' Name='Full Text' Type='0'/><_a1 _C='issues' _40='secret'/><Pages/></Template>");
        Data issue = template.getData("a1");
        // The rights update the cart's prices: the cart is set up as TemplateUIModule sets it up.
        Cart.getInstance().init();
        PortalRights rights = new PortalRights();
        // The secured item marks tag 40 of the "issues" collection as protected, in the template
        // that holds article a1.
        rights.updateSecuredData(new PortalRights.SecuredItem[] {new PortalRights.SecuredItem("issues/40", template)});

        Billing billing = new Billing();
        billing.init(activity, Base64.encodeToString(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP));
        final Purchase[] bought = new Purchase[1];
        billing.purchaseProduct("issue_12", false, new Billing.PurchaseListener() {
            @Override
            public void onProductPurchased(Purchase purchase) {
                bought[0] = purchase;
            }
        });
        // The store answers without a purchase.
        assertTrue(billing.handleActivityResult(Billing.REQUEST_PURCHASE, Activity.RESULT_CANCELED, new Intent()));
        assertNull(bought[0]);

        // No purchase, no right from the portal: the guarded text stays closed.
        rights.setRights(new JSONArray());
        assertTrue(rights.isDataSecured(40, issue));
        // A right that has run out opens nothing; a current one opens the collection.
        rights.setRights(new JSONArray("[{ValidTo:1000,Permissions:[{Collection:'issues',Tag:'Full Text'}]}]"));
        // A ValidTo of 1000 lies long in the past when read as epoch milliseconds, so this right
        // has already run out.
        assertTrue(rights.isDataSecured(40, issue));
        // This right is valid for another minute from now, so it opens tag 40 for the "issues"
        // collection.
        rights.setRights(new JSONArray("[{ValidTo:" + (System.currentTimeMillis() + 60000)
                + ",Permissions:[{Collection:'issues',Tag:'Full Text'}]}]"));
        assertFalse(rights.isDataSecured(40, issue));
    }

    @Test
    public void otherRequestsAreNotBillings() {
        assertFalse(new Billing().handleActivityResult(1, Activity.RESULT_OK, new Intent()));
    }
}
