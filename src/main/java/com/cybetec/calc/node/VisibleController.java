/*
 * Decides whether an element is shown by combining bit flags with live app state: cart emptiness,
 * download or upload progress, whether a page is in the stack, and the value of an inspected form
 * field. Callers set flags, regular and the fields those flags need, then call updateVisibility to
 * refresh mVisibility.
 */
package com.cybetec.calc.node;

import android.text.TextUtils;

import com.cybetec.NewManager;
import com.cybetec.cart.Cart;
import com.cybetec.field.type.FieldCheckBox;
import com.cybetec.field.type.FieldCommon;
import com.cybetec.field.type.FieldRadioButton;
import com.cybetec.media1.MediaManager;
import com.cybetec.services.portal.Portal;
import com.cybetec.ui.Environment;

public class VisibleController {
    /**
     * PORTAl_UPLOAD, TEMPLATE_DOWNLOAD and MEDIA_DOWNLOAD are values for downloadType and are
     * compared with ==. The other constants are bits OR'd into flags, so equal numbers in the two
     * groups do not clash.
     */
    public static final int PORTAl_UPLOAD = 0x01;
    public static final int TEMPLATE_DOWNLOAD = 0x00;
    public static final int MEDIA_DOWNLOAD = 0x02;
    public static final int CART_EMPTY = 0x01;
    public static final int DOWNLOAD = 0x02;
    public static final int SUBMIT_BUTTON = 0x08;
    public static final int NEW_EDITION = 0x04;
    public static final int IF_ON_PAGE = 0x10;
    public static final int INSPECTION_FIELD = 0x20;
    public static final int FLIPPER = 0x40;
    public boolean mVisibility = true;
    public int flags = 0;
    public boolean regular = true;
    public String downloadKey;
    public int downloadType = TEMPLATE_DOWNLOAD;
    public int visibleIfOnPage;
    public FieldCommon inspectionField;
    public int flipperVisible;

    public VisibleController() {
    }

    public VisibleController(int flags) {
        this.flags = flags;
    }

    public void addVisibleFlag(int flag) {
        flags |= flag;
    }

    /**
     * Flags are checked in order. CART_EMPTY and DOWNLOAD assign the result, so DOWNLOAD overrides
     * CART_EMPTY; the later flags can only turn it on. Example: flags SUBMIT_BUTTON with no upload
     * running gives true, which a regular controller shows and a non-regular one hides.
     */
    protected boolean getVisibility() {
        boolean visible = false;
        if ((flags & CART_EMPTY) > 0) {
            visible = Cart.getInstance().isEmpty();
        }
        if ((flags & DOWNLOAD) > 0) {
            visible = Cart.getInstance().isEmpty();
            if (isInProgress()) {
                visible = true;
            }
        }
        if ((flags & SUBMIT_BUTTON) > 0 && (!Portal.getInstance().isUploadInProgress())) {
            visible = true;
        }
        if ((flags & IF_ON_PAGE) > 0 && (Environment.getInstance().getPageStack().isPagePresented(visibleIfOnPage))) {
            visible = true;
        }
        // When INSPECTION_FIELD is set, inspectionField must be non-null, because the fallback
        // branch calls getString on it. Checkboxes count when checked, radio buttons when
        // selected, other fields when their text is non-empty.
        if ((flags & INSPECTION_FIELD) > 0) {
            if (inspectionField instanceof FieldCheckBox) {
                if (((FieldCheckBox) inspectionField).isChecked()) {
                    visible = true;
                }
            } else if (inspectionField instanceof FieldRadioButton) {
                if (((FieldRadioButton) inspectionField).isSelected()) {
                    visible = true;
                }
            } else if (!TextUtils.isEmpty(inspectionField.getString())) {
                visible = true;
            }
        }

        // a non-regular controller inverts the computed condition
        if (visible) {
            visible = regular;
        } else {
            visible = !regular;
        }
        return visible;
    }

    /**
     * The progress check needs downloadKey for template and media downloads; a null key or an
     * unknown type counts as not in progress.
     */
    private boolean isInProgress() {
        switch (downloadType) {
            case PORTAl_UPLOAD:
                return Portal.getInstance().isUploadInProgress();
            case TEMPLATE_DOWNLOAD:
                if (downloadKey != null) {
                    return NewManager.getInstance().isDownloadTemplateInProgress(downloadKey);
                }
                break;
            case MEDIA_DOWNLOAD:
                if (downloadKey != null) {
                    return MediaManager.getInstance().isDownloadInProgress(downloadKey);
                }
                break;
        }

        return false;
    }

    public void updateVisibility() {
        boolean isVisible = getVisibility();
        if (mVisibility != isVisible) {
            mVisibility = isVisible;
        }
    }
}
