/*
 * Keeps one shared shopping cart. Products live in a CartProducts owned by the single instance, an
 * optional Coupon lowers the subtotal, and registered listeners hear when the cart gains its first
 * product or becomes empty. init must run before any product or price method, because mProducts
 * stays null until then. Quantity changes are written back through mProducts.save(). Emptying the
 * cart through removeProduct or clearProducts also resets the donations and shipment-method combo
 * fields.
 */
package com.cybetec.cart;

import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.field.type.combo.FieldCombo;
import com.cybetec.model.data.Data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Cart {

    //============================================================================================
    //Inner classes.
    //============================================================================================
    public interface CartListener {
        //============================================================================================
        //API
        //============================================================================================
        void onChanged(boolean cartIsEmpty);
    }
    //============================================================================================
    //Members
    //============================================================================================
    private static Cart sInstance;
    /**
     * Lock held while listeners are added, removed or notified, so these methods never change the
     * list while it is being iterated under this lock.
     */
    private final Object mSyncObject = new Object();
    private final List<CartListener> mCartListeners = Collections.synchronizedList(new ArrayList<CartListener>());

    private CartProducts mProducts;
    private Coupon mCoupon;

    //============================================================================================
    //Factory
    //============================================================================================
    public static Cart getInstance() {
        // Created lazily on the first call, with no locking around the null check.
        if(sInstance==null) {
            sInstance = new Cart();
        }

        return sInstance;
    }

    //============================================================================================
    //C'tor
    //============================================================================================
    private Cart() {

    }

    //============================================================================================
    //API
    //============================================================================================
    public void addNewCartListener(CartListener listener) {
        synchronized (mSyncObject) {
            mCartListeners.add(listener);
        }
    }

    public void removeCartListener(CartListener listener) {
        synchronized (mSyncObject) {
            mCartListeners.remove(listener);
        }
    }

    /**
     * Replaces any existing product store with an empty one; until this runs, every method that
     * reads mProducts throws NullPointerException.
     */
    public void init() {
        mProducts = new CartProducts();
    }

    public boolean hasProduct(String code) {
        ProductDataItem product = mProducts.getItem(code);
        return product!=null;
    }

    public ProductDataItem getProduct(String code) {
        return mProducts.getItem(code);
    }

    /**
     * Returns true only when removeItem reported a removal, and listeners are told the cart is
     * empty only when that removal left no products.
     */
    public boolean removeProduct(String code) {
        if(mProducts.removeItem(code)) {
            if (mProducts.isEmpty()) {
                onCartEmpty();
            }
            return true;
        } else {
            return false;
        }
    }

    public CartProducts getProducts() {
        return mProducts;
    }

    public void addProduct(Data itemData, String productCode, String imagePath, int quantity) {
        // The existing entry is looked up by imagePath, and when one is found its quantity is
        // replaced, not added to, before saving.
        ProductDataItem product = mProducts.getItem(imagePath);

        if(product==null) {
            mProducts.addProduct(itemData, productCode, imagePath, quantity);
        } else {
            product.quantity = quantity;
            mProducts.save();
        }

        // Listeners hear false whenever the size is exactly 1 after this call: for the first
        // product added to an empty cart, and also when the only product's quantity is updated.
        // Adding a second product (size 2) notifies no one.
        if(mProducts.getSize()==1) {
            synchronized (mSyncObject) {
                for (CartListener cartListener : mCartListeners) {
                    cartListener.onChanged(false);
                }
            }
        }
    }

    /**
     * On an already empty cart nothing is cleared, no fields are reset and no listener is called;
     * the method just returns false.
     */
    public boolean clearProducts() {
        if(mProducts.getSize()>0) {
            mProducts.clearAll();
            onCartEmpty();
            return true;
        } else {
            return false;
        }
    }

    public Integer getProductsTotalQuantity() {
        return mProducts.getProductsTotalQuantity();
    }

    public boolean incrementProductQuantity(String code) {
        ProductDataItem product = mProducts.getItem(code);
        if(product!=null) {
            ++product.quantity;
            mProducts.save();
            return true;
        } else {
            return false;
        }
    }

    public boolean decrementProductQuantity(String code) {
        ProductDataItem product = mProducts.getItem(code);
        if(product!=null) {
            // Quantity never drops below 1 here. At 1 the method returns false without saving, so
            // taking an item out must go through removeProduct.
            if(product.quantity>1) {
                --product.quantity;
                mProducts.save();
                return true;
            }
        }

        return false;
    }

    /**
     * A null product is ignored, and the new quantity is saved without any range check.
     */
    public void setProductQuantity(ProductDataItem product, int quantity) {
        if(product!=null) {
            product.quantity = quantity;
            mProducts.save();
        }
    }



    public float getSubTotalNoDiscount() {
        return mProducts.getSubTotalNoDiscount();
    }

    public float getSubTotal() {
        float subTotalNoDiscount = getSubTotalNoDiscount();
        // The coupon discount is worked out from the pre-discount subtotal. For example, a
        // subtotal of 50 with a coupon value of -20 gives 10 off, so the method returns 40.
        float couponDiscount = mCoupon!=null ?mCoupon .getDiscount(subTotalNoDiscount) : 0;

        return subTotalNoDiscount-couponDiscount;
    }

    /**
     * Always returns 0.
     */
    public float getTax() {
        float tax = 0;

        return tax;
    }

    /**
     * Always returns 0.
     */
    public float getShipment() {
        return  0;
    }

    /**
     * With tax and shipment both 0, the grand total equals getSubTotal().
     */
    public float getGrandTotal() {
        return getSubTotal()+getTax()+getShipment();
    }

    public void updatePrices() {
        mProducts.updatePrices();
    }

    public boolean isEmpty() {
        return mProducts.isEmpty();
    }

    /**
     * Returns null when there is no coupon, and also when the coupon gives a fixed amount off or
     * no discount.
     */
    public String getCouponDiscount() {
        return mCoupon!=null ? mCoupon.getDiscountStr() : null;
    }

    //============================================================================================
    //Helpers
    //============================================================================================
    private void onCartEmpty() {
        // The casts assume both fields are FieldCombo; another field type would throw
        // ClassCastException. Setting the value to null clears the selection.
        FieldCombo donationsField = (FieldCombo) FieldManager.getInstance().getField(FieldName.DONATIONS);
        donationsField.setValue(null);

        FieldCombo shipmentField = (FieldCombo) FieldManager.getInstance().getField(FieldName.SHIPMENT_METHOD);
        shipmentField.setValue(null);

        // Listeners run while this lock is held.
        synchronized (mSyncObject) {
            for (CartListener cartListener : mCartListeners) {
                cartListener.onChanged(true);
            }
        }
    }
}
