package com.cybetec.ui.container.interfaces;

/**
 * A view that follows the page shown by a linked panel.
 */
public interface ILinkToPanel {

    void onLinkedPanelChanged(int panelId, int page, int overlay, String hash);
}
