package com.cybetec.ui.container.view;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.cybetec.NewManager;
import com.cybetec.calc.node.ui.UINodeVideo;
import com.cybetec.ui.container.UIContainerView;
import com.cybetec.ui.container.interfaces.IFocus;
import com.cybetec.ui.container.interfaces.ILifeCycle;

/**
 * A video node's place on the page. A tap (or focus, with auto-play) plays the video: inside the
 * page through playVideo when the node plays inside the page, else full screen.
 */
public abstract class ViewVideo extends FrameLayout implements ILifeCycle, IFocus {

    protected final UIContainerView mParent;
    protected final UINodeVideo nodeMedia;
    private boolean mPaused;

    public ViewVideo(Context context, UIContainerView parent, UINodeVideo node) {
        super(context);
        mParent = parent;
        nodeMedia = node;
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                play();
            }
        });
    }

    public UINodeVideo getNode() {
        return nodeMedia;
    }

    /**
     * Plays the node's video; nothing without a URI.
     */
    public void play() {
        if (nodeMedia.uri == null) {
            return;
        }
        if (nodeMedia.external || !nodeMedia.insidePage) {
            NewManager.getInstance().startVideoActivity(nodeMedia.uri, nodeMedia.vast, true, false);
        } else {
            playVideo();
        }
    }

    /**
     * Plays the video inside the page.
     */
    protected abstract void playVideo();

    @Override
    public void onFocusObtained(boolean reVisible, boolean enterPage) {
        if (nodeMedia.autoPlay && !mPaused) {
            play();
        }
    }

    @Override
    public void onDelete() {
        setOnClickListener(null);
    }

    @Override
    public void onPause() {
        mPaused = true;
    }

    @Override
    public void onResume() {
        mPaused = false;
    }
}
