/*
 * Decides whether a component should be shown from a bit mask of outside conditions, and calls
 * onVisibilityChanged only when that answer flips. init registers one listener for each set bit:
 * cart emptiness, transfer progress, portal upload, presented page, field value and flipper
 * position. Each listener updates shared state (mIsCartEmpty, mIsInProgress or mFlipperPositions)
 * and then calls updateVisibility, which recomputes the answer through getVisibility. init must
 * run before any callback can arrive, and destroy removes the same listeners from the same
 * getInstance() objects.
 */
package com.cybetec.ui;

import android.text.TextUtils;
import android.util.SparseArray;

import com.cybetec.NewManager;
import com.cybetec.calc.node.ExternalVisibility;
import com.cybetec.cart.Cart;
import com.cybetec.field.FieldManager;
import com.cybetec.field.type.FieldCheckBox;
import com.cybetec.field.type.FieldRadioButton;
import com.cybetec.media1.MediaManager;
import com.cybetec.network.download.ProgressListener;
import com.cybetec.services.portal.Portal;
import com.cybetec.ui.container.interfaces.OnFlipperChangeListener;

/**
 * Tracks the visibility conditions of a component and reports when its visibility changes.
 */

abstract class VisibilityController {

    /**
     * Last reported visibility. It starts true, so a first computation that also gives true
     * produces no onVisibilityChanged call.
     */
    private boolean mIsVisible = true;
    /**
     * Maps a flipper id to the position bits written by the flipper listener: 0 for a single
     * panel, 1 for the first, 2 for a middle and 4 for the last.
     */
    private SparseArray<Integer> mFlipperPositions = new SparseArray<Integer>();

    private Cart.CartListener mCartListener;
    private ProgressListener mProgressListener;
    private ProgressListener mPortalProgressListener;
    private Environment.OnPageListener mOnPageListener;
    private OnFlipperChangeListener mFlipperListener;
    private FieldManager.FieldChangeListener mFieldChangeListener;

    private ExternalVisibility mFlags;
    private boolean mIsCartEmpty;
    /**
     * Set true by MyProgressListener.started and false by finished, and seeded by init from
     * whichever registry is being watched.
     */
    private boolean mIsInProgress;

    VisibilityController(ExternalVisibility flags) {
        mFlags = flags;
    }

    protected void init() {
        // With no bits set, no listener is registered and updateVisibility is never called, so the
        // component keeps its initial visible state whatever regularVisibility holds.
        if (mFlags.visibleFlag == 0) {
            return; // no conditions set
        }

        if((mFlags.visibleFlag & 1) > 0){// cart emptiness
            mCartListener = new Cart.CartListener() {
                @Override
                public void onChanged(boolean isEmpty) {
                    mIsCartEmpty = isEmpty;
                    updateVisibility();
                }
            };
            Cart.getInstance().addNewCartListener(mCartListener);
            // Read after registering, so the field starts from the current cart state instead of
            // waiting for the first change.
            mIsCartEmpty = Cart.getInstance().isEmpty();
        }

        if((mFlags.visibleFlag & 2) > 0){// download progress
            // Types 0 and 2 need a key and register nothing without one, and type 1 watches Portal
            // uploads with no key. Any other type registers nothing, leaving mIsInProgress false.
            switch (mFlags.downloadType){
                case 0:
                    if (mFlags.downloadKey != null) {
                        mProgressListener = new MyProgressListener(mFlags.downloadKey);
                        NewManager.getInstance().addTemplateProgressListener(mProgressListener);
                        mIsInProgress =
                                NewManager.getInstance().isDownloadTemplateInProgress(mFlags.downloadKey);
                    }
                    break;
                case 1:
                    mProgressListener = new MyProgressListener(null);
                    Portal.getInstance().addProgressListener(mProgressListener);
                    mIsInProgress = Portal.getInstance().isUploadInProgress();
                    break;
                case 2:
                    if (mFlags.downloadKey != null) {
                        mProgressListener = new MyProgressListener(mFlags.downloadKey);
                        MediaManager.getInstance().addDownloadProgressListener(mProgressListener);
                        mIsInProgress =
                                MediaManager.getInstance().isDownloadInProgress(mFlags.downloadKey);
                    }
                    break;
            }
        }

        // Writes the same mIsInProgress field as bit 2. Its listener is kept in its own field, so
        // destroy removes it from Portal.
        if((mFlags.visibleFlag & 8) > 0){// portal upload progress
            mPortalProgressListener = new MyProgressListener(null);
            Portal.getInstance().addProgressListener(mPortalProgressListener);
            mIsInProgress = Portal.getInstance().isUploadInProgress();
        }

        if((mFlags.visibleFlag & 0x10) > 0){// presented page
            mOnPageListener = new Environment.OnPageListener() {
                @Override
                public void onChanged() {
                    updateVisibility();
                }
            };
            Environment.getInstance().addOnPageListener(mOnPageListener);
        }

        if((mFlags.visibleFlag & 0x20) > 0){// field value
            mFieldChangeListener = new FieldManager.FieldChangeListener() {
                @Override
                public void onFieldChanged() {
                    updateVisibility();
                }

            };
            FieldManager.getInstance().addFieldChangeListener(mFieldChangeListener);
        }

        if((mFlags.visibleFlag & 0x40) > 0){// flipper position
            mFlipperListener = new OnFlipperChangeListener() {
                @Override
                public void onChanged(int flipperId, int currentPosition, int flipperSize) {
                    int position;
                    // currentPosition is compared with 1 and with flipperSize, so it is treated as
                    // 1-based: with 3 panels, position 1 maps to 1, 2 maps to 2 and 3 maps to 4.
                    if(flipperSize > 1){
                        position = 2; // middle panel
                        if(currentPosition == 1){
                            position = 1; // first panel
                        }else if(currentPosition == flipperSize){
                            position = 4; // last panel
                        }
                    }else{
                        position = 0; // single panel
                    }
                    mFlipperPositions.put(flipperId, position);
                    updateVisibility();
                }
            };
            Environment.getInstance().addFlipperListener(mFlipperListener);
        }

        // Computes the starting visibility once every listener is in place; the callback fires
        // here only if the result is false.
        updateVisibility();
    }

    /**
     * Compares with the last reported value, so subscribers hear only real changes and not every
     * event.
     */
    protected void updateVisibility() {
        boolean isVisible = getVisibility(mFlags);
        if (mIsVisible != isVisible) {
            mIsVisible = isVisible;
            onVisibilityChanged(mIsVisible);
        }
    }

    /**
     * Each set bit can only switch isConditionMet on, except bit 2, which first replaces the value
     * so far. The final step makes the result visible exactly when isConditionMet equals
     * regularVisibility.
     */
    protected boolean getVisibility(ExternalVisibility flags) {
        boolean newIsVisible = true;

        // true when any of the configured conditions is met
        boolean isConditionMet = (flags.visibleFlag & 1) > 0 && mIsCartEmpty;

        // Replaces the result from bit 1 with mIsCartEmpty, then forces it true while a transfer
        // is in progress.
        if((flags.visibleFlag & 2) > 0) {
            isConditionMet = mIsCartEmpty;
            if(mIsInProgress){
                isConditionMet = true;
            }
        }

        // Bit 8 is met while no upload is in progress, the reverse of the progress test used for
        // bit 2.
        if((flags.visibleFlag & 8) > 0 && !mIsInProgress) {
            isConditionMet = true;
        }

        // Met when the page stack currently presents the page given by visibleIfOnPage.
        if((flags.visibleFlag & 0x10) > 0
                && Environment.getInstance().getPageStack().isPagePresented(flags.visibleIfOnPage)) {
            isConditionMet = true;
        }

        if((flags.visibleFlag & 0x20) > 0) {
            boolean isFieldSet;
            // Check boxes count as set when checked and radio buttons when selected; any other
            // field counts as set when its string is non-empty, so a null or empty string leaves
            // the condition unmet.
            if(flags.inspectionField instanceof FieldCheckBox){
                isFieldSet = ((FieldCheckBox)flags.inspectionField).isChecked();
            }else if(flags.inspectionField instanceof FieldRadioButton){
                isFieldSet = ((FieldRadioButton)flags.inspectionField).isSelected();
            }else{
                isFieldSet = !TextUtils.isEmpty(flags.inspectionField.getString());
            }
            if(isFieldSet){
                isConditionMet = true;
            }
        }

        if((flags.visibleFlag & 0x40) > 0) {
            // Defaults to 0 for a flipper that has not reported yet, and 0 matches no panelFlag,
            // so the condition stays unmet. A panelFlag of 5 (1 | 4) matches the first or the last
            // panel.
            int panelPosition = mFlipperPositions.get(flags.panelLink, 0);
            if((panelPosition & flags.panelFlag) > 0){
                isConditionMet = true;
            }
        }

        // Example: with regularVisibility true, the component shows only while a condition is met.
        // With it false, the component hides while a condition is met and stays visible otherwise.
        if(isConditionMet){
            newIsVisible = flags.regularVisibility;
        }else if(flags.regularVisibility){
            newIsVisible = false;
        }

        return newIsVisible;
    }

    /**
     * Removes only the listeners that init created, each from the registry it was added to.
     */
    public void destroy() {
        if (mCartListener != null) {
            Cart.getInstance().removeCartListener(mCartListener);
        }
        // Picks the registry the same way init did. Type 1, or a null key, means the listener was
        // added to Portal.
        if (mProgressListener != null) {
            if (mFlags.downloadKey != null) {
                if (mFlags.downloadType == 0) {
                    NewManager.getInstance().removeTemplateProgressListener(mProgressListener);
                } else if (mFlags.downloadType == 2) {
                    MediaManager.getInstance().removeDownloadProgressListener(mProgressListener);
                } else if (mFlags.downloadType == 1) {
                    Portal.getInstance().removeProgressListener(mProgressListener);
                }
            } else {
                Portal.getInstance().removeProgressListener(mProgressListener);
            }
        }
        if (mPortalProgressListener != null) {
            Portal.getInstance().removeProgressListener(mPortalProgressListener);
        }
        if(mOnPageListener != null){
            Environment.getInstance().removeOnPageListener(mOnPageListener);
        }
        if (mFieldChangeListener != null) {
            FieldManager.getInstance().removeFieldChangeListener(mFieldChangeListener);
        }
        if (mFlipperListener != null) {
            Environment.getInstance().removeFlipperListener(mFlipperListener);
        }
    }

    /**
     * Hook called on each progress report from any MyProgressListener. It is empty here, so
     * subclasses override only what they need.
     */
    public void onDownloadProgressChanged(int progress){

    }

    /**
     * Hook called by updateVisibility only when the computed visibility differs from the last one.
     */
    public void onVisibilityChanged(boolean visible){
        
    }

    /**
     * Routes transfer events into mIsInProgress and the progress hook. One class serves the
     * NewManager, Portal and MediaManager registrations, with the key passed to the base class, or
     * null for Portal.
     */
    private class MyProgressListener extends ProgressListener {

        public MyProgressListener(String downloadKey) {
            super(downloadKey);
        }

        @Override
        public void started() {
            mIsInProgress = true;
            updateVisibility();
        }

        @Override
        public void progress(int progress) {
            onDownloadProgressChanged(progress);
        }

        @Override
        public void finished() {
            mIsInProgress = false;
            updateVisibility();
        }
    }
}
