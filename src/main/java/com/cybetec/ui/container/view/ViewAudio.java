/*
 * Plays the node's audio in an AudioView that is built the first time the view gains focus and the
 * node has a uri. Pause, resume and delete go to that player when it exists. Focus that comes from
 * a horizontal scroll also opens playback if the node asks for autoplay.
 */
package com.cybetec.ui.container.view;

import android.content.Context;
import android.widget.FrameLayout;

import com.cybetec.calc.node.ui.UINodeAudio;
import com.cybetec.media.AudioView;
import com.cybetec.ui.container.interfaces.IFocus;
import com.cybetec.ui.container.interfaces.ILifeCycle;

public class ViewAudio extends FrameLayout implements ILifeCycle, IFocus {

    UINodeAudio nodeMedia;

    AudioView audioView;

    public ViewAudio(Context context, UINodeAudio nodeMedia) {
        super(context);

        this.nodeMedia = nodeMedia;
    }

    @Override
    public void onDelete() {
        if (audioView != null) {
            audioView.destroy();
        }
    }

    @Override
    public void onPause() {
        if (audioView != null) {
            audioView.pause();
        }
    }

    @Override
    public void onResume() {
        if (audioView != null) {
            audioView.resume();
        }
    }

    private void autoPlay() {
        // This is reached only from horizontal-scroll focus, and the player opens only if the
        // node's autoPlay flag is set.
        if (audioView != null && nodeMedia.autoPlay) {
            audioView.open();
        }
    }

    private void create() {
        // Without a uri no AudioView is created, and every other method skips it. A second focus
        // keeps the player it has.
        if (nodeMedia.uri != null && audioView == null) {
            audioView = new AudioView(getContext());
            audioView.loadUri(nodeMedia.uri, null);
            addView(audioView);
        }
    }

    @Override
    public void onFocusObtained(boolean isXScroll, boolean toTop) {
        create();
        if (isXScroll) {
            autoPlay();
        }
    }

}
