package com.cybetec.ui.container.draw;

import android.graphics.Canvas;

import com.cybetec.calc.node.ui.UINodePlayMedia;
import com.cybetec.ui.container.UIContainerView;
import com.cybetec.ui.container.interfaces.IScreenChanged;

/**
 * The auto-play of a media article: draws nothing and, the first time its page comes on screen,
 * runs the article's play touch node as a tap would.
 */
public class DrawPlayMedia extends DrawObjectBase<UINodePlayMedia> implements IScreenChanged {

    private boolean mPlayed;

    public DrawPlayMedia(UIContainerView parent, UINodePlayMedia node) {
        super(parent, node);
    }

    @Override
    public void onScreenChanged(boolean onScreen) {
        if (onScreen && !mPlayed && node.touchNode != null) {
            mPlayed = true;
            mParent.handleTouchNode(node.touchNode);
        }
    }

    @Override
    public void drawOnCanvas(Canvas canvas) {
    }
}
