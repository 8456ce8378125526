/*
 * Stand-in for the coupon check (<services>/prod/app/checkcoupon) whose fields com.cybetec.cart.Coupon
 * holds: it takes "coupon", "edition" and "activate", and answers {"coupon", "edition", "discount",
 * "error"}: a positive discount is an amount off, a negative one a percent off. The coupons and
 * their uses come from coupons/coupons.json; an activation uses one up (kept in memory).
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

public class CouponServer extends Service {

    private final Map<String, JsonObject> mCoupons = new HashMap<>();
    private final Map<String, Integer> mUsesLeft = new HashMap<>();

    public CouponServer() throws java.io.IOException {
        JsonArray coupons = readData("coupons/coupons.json").getAsJsonArray("coupons");
        for (int i = 0; coupons != null && i < coupons.size(); i++) {
            JsonObject coupon = coupons.get(i).getAsJsonObject();
            mCoupons.put(str(coupon, "coupon").toUpperCase(), coupon);
            mUsesLeft.put(str(coupon, "coupon").toUpperCase(), coupon.has("uses") ? coupon.get("uses").getAsInt() : Integer.MAX_VALUE);
        }
    }

    @Override
    synchronized void serve(Call call) throws Exception {
        String code = call.get("coupon");
        String edition = call.get("edition");
        JsonObject coupon = code != null ? mCoupons.get(code.toUpperCase()) : null;
        JsonObject answer = new JsonObject();
        answer.addProperty("coupon", code);
        answer.addProperty("edition", edition);
        answer.addProperty("discount", 0);
        if (coupon == null) {
            answer.addProperty("error", "unknown coupon");
        } else if (str(coupon, "edition") != null && !str(coupon, "edition").equals(edition)) {
            answer.addProperty("error", "not valid for this edition");
        } else if (mUsesLeft.get(code.toUpperCase()) <= 0) {
            answer.addProperty("error", "coupon used up");
        } else {
            answer.addProperty("discount", coupon.get("discount").getAsFloat());
            String activate = call.get("activate");
            if ("1".equals(activate) || "true".equalsIgnoreCase(activate)) {
                mUsesLeft.put(code.toUpperCase(), mUsesLeft.get(code.toUpperCase()) - 1);
            }
        }
        call.json(200, answer);
    }
}
