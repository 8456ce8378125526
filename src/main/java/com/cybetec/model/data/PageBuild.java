package com.cybetec.model.data;

import com.cybetec.model.ScreenPicture;

/**
 * What the page calculation sets on a page: its place and size on the screen and its state.
 */
public class PageBuild {
    public int left;
    public int top;
    public int width;
    public int height;
    public ScreenPicture screenPicture;
    public int mainPanelPage;
    public boolean isMessageBox;
    public boolean isComboBox;
    public int comboboxLevel;
    public int comboboxPageId;
    public int comboboxFilter;
}
