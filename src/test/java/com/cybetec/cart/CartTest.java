/*
 * Exercises the app-wide cart and freshly built CartProducts objects under Robolectric, with
 * anonymous Template and Data objects supplying prices and lookups. setUp brings Preferences up on
 * the test application, then inits and empties the cart and records each empty flag its listener
 * reports, so every test starts from an empty cart. The tests check totals as products are added,
 * changed and removed. They also check that a new CartProducts gets back what the cart stored only
 * once checkDatas finds each product's data through the template.
 */
package com.cybetec.cart;

import static org.junit.Assert.*;

import com.cybetec.model.data.Data;
import com.cybetec.model.data.ListData;
import com.cybetec.model.data.Template;
import com.cybetec.module.application.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CartTest {

    private Cart mCart;
    /**
     * Every cartIsEmpty flag the listener receives, in order; only the last one is checked, after
     * clearing.
     */
    private final List<Boolean> mEmptyEvents = new ArrayList<>();

    @Before
    public void setUp() {
        Preferences.getInstance().init(RuntimeEnvironment.getApplication());
        mCart = Cart.getInstance();
        mCart.init();
        // The cart outlives each test, so it is emptied before the listener is added.
        mCart.clearProducts();
        mCart.addNewCartListener(new Cart.CartListener() {
            @Override
            public void onChanged(boolean cartIsEmpty) {
                mEmptyEvents.add(cartIsEmpty);
            }
        });
    }

    @Test
    public void addChangeRemoveAndClearKeepTheTotal() {
        Template template = new Template() {
            @Override
            public float findPrice(String id) {
                // Prices: 12.5 for the shirt, 4 for anything else.
                return "shirt".equals(id) ? 12.5f : 4f;
            }
        };
        mCart.addProduct(data("shirt", template), "Color: Red", "SKU-1", 2);
        mCart.addProduct(data("cap", template), "Size: M", "SKU-2", 1);
        // 2 shirts at 12.5 make 25, plus one cap at 4: 29.
        assertEquals(29f, mCart.getGrandTotal(), 0.001f);

        // Same SKU again with 3: the totals below only hold if the shirt line now has 3, not 2 +
        // 3.
        mCart.addProduct(data("shirt", template), "Color: Red", "SKU-1", 3);
        assertTrue(mCart.incrementProductQuantity("SKU-2"));
        assertEquals(Integer.valueOf(5), mCart.getProductsTotalQuantity());
        // Quantities 3 + 2 = 5; subtotal 3 × 12.5 + 2 × 4 = 37.5 + 8 = 45.5.
        assertEquals(45.5f, mCart.getSubTotal(), 0.001f);

        assertTrue(mCart.decrementProductQuantity("SKU-2"));
        // At a quantity of 1 a decrement is refused and the cap stays, as the subtotal of 4 below
        // shows.
        assertFalse(mCart.decrementProductQuantity("SKU-2"));
        assertTrue(mCart.removeProduct("SKU-1"));
        assertFalse(mCart.removeProduct("SKU-1"));
        assertEquals(4f, mCart.getSubTotal(), 0.001f);

        assertTrue(mCart.clearProducts());
        // Clearing a cart that is already empty reports no change.
        assertFalse(mCart.clearProducts());
        assertTrue(mCart.isEmpty());
        assertEquals(0f, mCart.getGrandTotal(), 0f);
        assertEquals(Boolean.TRUE, mEmptyEvents.get(mEmptyEvents.size() - 1));
    }

    /** A template that finds the shirt, at 10 apiece. */
    private static Template shirtTemplate() {
        return new Template() {
            @Override
            public Data getDataByBaseId(String baseId) {
                return "b-shirt".equals(baseId) ? data("shirt", this) : null;
            }

            @Override
            public float findPrice(String id) {
                return 10f;
            }
        };
    }

    @Test
    public void storedProductsComeBackOnceTheirDataIsFound() {
        Template template = shirtTemplate();
        mCart.addProduct(data("shirt", template), "Color: Red", "SKU-1", 2);

        CartProducts restored = new CartProducts();
        assertTrue(restored.isEmpty());
        // The new object starts empty; checkDatas fills it from what the cart stored, finding the
        // shirt through its base id b-shirt.
        restored.checkDatas(template, null);

        ProductDataItem item = restored.getItem("SKU-1");
        assertEquals(2, item.quantity);
        assertEquals("Color: Red", item.code);
        // 2 shirts at 10 give 20.
        assertEquals(20f, restored.getSubTotalNoDiscount(), 0.001f);
    }

    @Test
    public void aStoredProductAddedAgainBeforeItsDataIsFoundIsHeldOnceWithTheNewQuantity() {
        Template template = shirtTemplate();
        mCart.addProduct(data("shirt", template), "Color: Red", "SKU-1", 2);

        CartProducts restored = new CartProducts();
        // Adding the stored SKU again before checkDatas must not make a second entry.
        restored.addProduct(data("shirt", template), "Color: Red", "SKU-1", 3);
        assertEquals(1, restored.getSize());

        // A third object reads the store: the re-add replaced quantity 2 with 3.
        CartProducts again = new CartProducts();
        again.checkDatas(template, null);
        assertEquals(1, again.getSize());
        assertEquals(3, again.getItem("SKU-1").quantity);
    }

    /**
     * Builds a Data with empty stubs for its abstract members; baseId is b- plus the id, the form
     * shirtTemplate looks up.
     */
    private static Data data(String id, Template template) {
        Data data = new Data() {
            @Override
            protected Collection<Integer> getTagIds() {
                return new ArrayList<>();
            }

            @Override
            public ListData getListData(int listId) {
                return null;
            }

            @Override
            public void putTagValue(int tagId, String tagValue) {
            }

            @Override
            public SkuResponse getSku() {
                return null;
            }

            @Override
            protected String getTagData(int tagId) {
                return null;
            }
        };
        data.id = id;
        data.baseId = "b-" + id;
        data.model = template;
        return data;
    }
}
