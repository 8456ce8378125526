/*
 * Holds the state a page build writes onto one panel or article, kept apart from the parsed
 * attributes in BasePanelModel so that one model can back several built copies. A fresh state
 * takes only its width and height from the model. The copy constructor carries every field over,
 * so a copy keeps the place, size, texts, pictures and link flags its source had reached.
 */
package com.cybetec.model.data;

import com.cybetec.calc.DynamicFocus;
import com.cybetec.calc.node.ui.UINodeVideo;
import com.cybetec.epub.EpubUrl;
import com.cybetec.model.CmdData;
import com.cybetec.model.ScreenPicture;
import com.cybetec.model.TemplateUrl;

/**
 * What the page build sets on a panel or article: place and size, texts and pictures found in
 * its record, links and state.
 */
public class BasePanelBuild {
    public int left;
    public int top;
    public int width;
    public int height;
    public int dataHeight;
    public boolean wrapToHeight;

    public CharSequence text;
    public CharSequence tagText;
    public boolean isCmdTagText;
    public CmdData cmdData;
    public Picture tagPicture;
    public Picture tagFocusedPicture;
    public ScreenPicture screenPicture;
    public ScreenPicture focusedScreenPicture;

    public boolean inStaticFocus;
    public DynamicFocus inDynamicFocus;
    public boolean linkToAnotherPage;
    public boolean isLinkedToExternalPanel;
    public String linkedPanelArticle;
    public boolean isBrowser;
    public boolean hasBaseId;
    public String baseCollection;
    public String comboParentId;
    public int indicatorCount;
    public int indicatorPosition;
    public TemplateUrl templateUrl;
    public EpubUrl epubUrl;
    public String sku;
    public String duplicateKey;
    public UINodeVideo uiNodeVideo;

    /** A new build state starts at the model's size. */
    BasePanelBuild(BasePanelModel m) {
        // Only the size is seeded here. Left, top and dataHeight start at 0, references at null
        // and flags at false until the build sets them.
        width = m.width;
        height = m.height;
    }

    /** Copies the whole build state: a copy made by the build goes on from where its source is. */
    BasePanelBuild(BasePanelBuild src) {
        // Each field is assigned, not cloned, so the texts, cmdData, pictures, focus, URLs and
        // video node are the same objects as in the source. Reassigning a field later on either
        // state does not affect the other.
        left = src.left;
        top = src.top;
        width = src.width;
        height = src.height;
        dataHeight = src.dataHeight;
        wrapToHeight = src.wrapToHeight;
        text = src.text;
        tagText = src.tagText;
        isCmdTagText = src.isCmdTagText;
        cmdData = src.cmdData;
        tagPicture = src.tagPicture;
        tagFocusedPicture = src.tagFocusedPicture;
        screenPicture = src.screenPicture;
        focusedScreenPicture = src.focusedScreenPicture;
        inStaticFocus = src.inStaticFocus;
        inDynamicFocus = src.inDynamicFocus;
        linkToAnotherPage = src.linkToAnotherPage;
        isLinkedToExternalPanel = src.isLinkedToExternalPanel;
        linkedPanelArticle = src.linkedPanelArticle;
        isBrowser = src.isBrowser;
        hasBaseId = src.hasBaseId;
        baseCollection = src.baseCollection;
        comboParentId = src.comboParentId;
        indicatorCount = src.indicatorCount;
        indicatorPosition = src.indicatorPosition;
        templateUrl = src.templateUrl;
        epubUrl = src.epubUrl;
        sku = src.sku;
        duplicateKey = src.duplicateKey;
        uiNodeVideo = src.uiNodeVideo;
    }
}
