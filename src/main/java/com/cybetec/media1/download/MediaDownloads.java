/*
 * Persisted list of media downloads that stores its tokens in Preferences and moves through ready
 * items in order or at random. Next and previous wrap around the ready list and skip items with
 * tag 6, and removing an item also deletes its file.
 */
package com.cybetec.media1.download;

import com.cybetec.cart.CacheDataItems;
import com.cybetec.module.application.Preferences;

import java.util.Collections;

public class MediaDownloads extends CacheDataItems<MediaDownloadItem> {

    @Override
    protected MediaDownloadItem newItem(String token) {
        return new MediaDownloadItem(token);
    }

    @Override
    protected void saveInPrefs(String data) {
        Preferences.getInstance().setMediaDownloads(data);
    }

    @Override
    protected String restoreFromPrefs() {
        return Preferences.getInstance().getMediaDownloads();
    }
    
    /**
     * Scans at most one full round starting after the current item: with ready items A, B with tag
     * 6, and C, next from A skips B and gives C, and next from C wraps to A. If every other item
     * has tag 6 the scan comes back to the current item or, failing that, returns it directly; if
     * the current item is not in the ready list the scan starts at the first item.
     */
    public MediaDownloadItem getNextAudioItem(String dataId) {
        MediaDownloadItem currentItem = getItem(dataId);
        if (currentItem != null) {
            MediaDownloadItem item = null;
            int index = mReadyItems.indexOf(currentItem) + 1, remaining = mReadyItems.size();
            while (item == null && remaining-- > 0) {
                if (index >= mReadyItems.size()) index = 0; // loop
                item = mReadyItems.get(index);
                // skip items downloaded with tag 6
                if (item.tagId == 6) {
                    index++;
                    item = null;
                }
            }
            return item != null ? item : currentItem;
        } else {
            return null;
        }
    }
    
    /**
     * Mirrors getNextAudioItem backwards; an index below zero wraps to the last item, so a current
     * item missing from the ready list starts the scan at the end.
     */
    public MediaDownloadItem getPrevAudioItem(String dataId) {
        MediaDownloadItem currentItem = getItem(dataId);
        if (currentItem != null) {
            MediaDownloadItem item = null;
            int index = mReadyItems.indexOf(currentItem) - 1, remaining = mReadyItems.size();
            while (item == null && remaining-- > 0) {
                if (index < 0) index = mReadyItems.size() - 1; // loop
                item = mReadyItems.get(index);
                // skip items downloaded with tag 6
                if (item.tagId == 6) {
                    index--;
                    item = null;
                }
            }
            return item != null ? item : currentItem;
        } else {
            return null;
        }
    }

    public boolean shuffle() {
        // Lists of zero or one item are left as they are, and false tells the manager not to
        // announce a change.
        if (mReadyItems.size() > 1) {
            Collections.shuffle(mReadyItems);
            return true;
        } else return false;
    }
    
    @Override
    public void removeItem(MediaDownloadItem item) {
        super.removeItem(item);
        // The file is deleted after the base class removes the entry; an item without a file only
        // loses its entry.
        if (item.file != null) item.file.delete();
    }
    
}
