/*
 * Holds a coupon code and a discount value whose sign picks the kind of discount: positive for a
 * fixed amount, negative for a percentage, zero for none. getDiscount turns the value into an
 * amount taken off a given price, and getDiscountStr turns it into a percent label. update has an
 * empty body, so discount keeps whatever is assigned directly to the public field.
 */
package com.cybetec.cart;

public class Coupon {
    //============================================================================================
    //Constants
    //============================================================================================
    private static final String SERVER_URL = "%s/prod/app/checkcoupon";
    private static final String USER ="<USER>";
    private static final String PASSWORD ="<PASSWORD>";

    //============================================================================================
    //Members
    //============================================================================================
    public String coupon;
    public String edition;
    public boolean activate;

    public float discount;
    public String error;

    //============================================================================================
    //C'tor
    //============================================================================================
    public Coupon(String coupon, boolean activate) {
        this.coupon = coupon;
        this.activate = activate;
    }

    //============================================================================================
    //API
    //============================================================================================
    public void update() {

    }

    public float getDiscount(float price) {
        // Positive value: fixed amount discount (e.g value = 20.00, then 20 off)
        if(this.discount>0) {
            // Capped at the price, so the discounted total never goes below zero. For example, a
            // price of 15 with a discount of 20 gives 15 off.
            return Math.min(price, discount);
        } else {
            // Negative value: percent discount (e.g value = -20.00, then 20% discount)
            if(this.discount<0) {
                // take into account that discount has negative value
                return price*((-this.discount/100.0f));
            } else {
                // no discount.
                return 0;
            }
        }
    }

    public String getDiscountStr() {
        // if fixed amount discount
        if(this.discount>0) {
            return null;
        } else {
            if(this.discount<0) {
                // The cast to int drops the fractional part before Math.abs is applied, so -12.5
                // becomes "12%".
                return String.valueOf(Math.abs((int)this.discount)) + '%';
            } else {
                return null;
            }
        }
    }
}
