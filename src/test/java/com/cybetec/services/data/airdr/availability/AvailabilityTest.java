/*
 * Checks how Availability turns a token of day rows into items and writes them back: each row
 * reads days=ranges, rows are split by newlines, and the ranges in a row by commas. The callback
 * does nothing, because only the items and the rebuilt token are checked.
 */
package com.cybetec.services.data.airdr.availability;

import static org.junit.Assert.*;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AvailabilityTest {

    private final AvailabilityCallback mCallback = new AvailabilityCallback() {
        @Override
        public void onItemCreated(AvailabilityItem item) {}

        @Override
        public void onItemDestroyed(AvailabilityItem item) {}
    };

    @Test
    public void rowsSplitIntoItemsAndTouchingRangesOfADayMergeBack() {
        // Days 1-2 carry two ranges that meet at 12:00; on output the days are listed with commas
        // and the ranges join into 8:00-14:00.
        Availability availability = new Availability("1-2=8:00-12:00,12:00-14:00\n3=9:00-10:00", mCallback);
        // Monday and Tuesday: the two touching ranges become one; Wednesday keeps its own row.
        assertEquals(2, availability.items.size());
        assertEquals("1,2=8:00-14:00\n3=9:00-10:00", availability.convertItemsToToken());
    }

    @Test
    public void overlappingOrEmptyItemsGiveNoToken() {
        // Day 1 is in both rows and 11:00-13:00 crosses 8:00-12:00, so no token is given.
        Availability availability = new Availability("1=8:00-12:00\n1-2=11:00-13:00", mCallback);
        assertNull(availability.convertItemsToToken());

        // Leaves one item, so the item added next sits at index 1.
        availability.update("1=8:00-12:00");
        availability.addNewItem();
        // The new item has no day yet.
        assertNull(availability.convertItemsToToken());
        availability.items.get(1).toggleDay(5);
        // Once day 5 is set, the new item's default range shows as 8:00-17:00.
        assertEquals("1=8:00-12:00\n5=8:00-17:00", availability.convertItemsToToken());
    }

    @Test
    public void editingAnItemLeavesItsRowUntilSaved() {
        Availability availability = new Availability("1=8:00-12:00", mCallback);
        // The edited end time shows in the token at once; refreshItems rebuilds the items from the
        // stored row, which drops the edit.
        availability.items.get(0).getEndTime().set(16, 30);
        assertEquals("1=8:00-16:30", availability.convertItemsToToken());
        availability.refreshItems();
        assertEquals("1=8:00-12:00", availability.convertItemsToToken());
    }
}
