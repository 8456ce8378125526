package com.cybetec.model.data;

import com.cybetec.util.parser.ParseUtils;

import org.xmlpull.v1.XmlPullParser;

/**
 * The attributes of an "Article" element beyond those of BasePanelModel.
 */
public class ArticleModel extends BasePanelModel {
    public String animationTap;
    public int externalBrowser;
    public int sliderType;
    public int inputType;
    public int adStyleId;
    public boolean textColumn;

    ArticleModel(XmlPullParser parser, BasePanel b, Page p, float paperWidth) {
        super(parser, b, p, paperWidth);
        animationTap = ParseUtils.parseString(parser, "AnimationTap", null);
        externalBrowser = ParseUtils.parseInteger(parser, "ExternalBrowser", 0);
        sliderType = ParseUtils.parseInteger(parser, "SliderType", 0);
        inputType = ParseUtils.parseInteger(parser, "InputType", 0);
        adStyleId = ParseUtils.parseInteger(parser, "AdID", -1);
        textColumn = ParseUtils.parseInteger(parser, "TextColumn", 0) > 0;
        // a plug-in slider's plug-in gets the slider's parameter (its choices, its time) where it is made
        if (sliderType == 5 && plugIn != null && plugInParameter != null) {
            plugIn.setDefault(plugInParameter);
        }
    }
}
