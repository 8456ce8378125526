/*
 * Plays a node's media in an embedded PlaylistVideoView. The player is created lazily, on focus
 * when the node has a URI or on the first playVideo. Delete, pause and resume go to the parent
 * class first and then to the player if one exists.
 */
package com.cybetec.ui.container.view;

import android.content.Context;

import com.cybetec.calc.node.ui.UINodeVideo;
import com.cybetec.media.PlaylistVideoView;
import com.cybetec.ui.container.UIContainerView;

public class ViewVideoInternal extends ViewVideo {

    PlaylistVideoView videoView;

    public ViewVideoInternal(Context context, UIContainerView parent, UINodeVideo node) {
        super(context, parent, node);
    }

    @Override
    public void onDelete() {
        super.onDelete();
        if (videoView != null) {
            videoView.destroy();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (videoView != null) {
            videoView.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (videoView != null) {
            videoView.resume();
        }
    }

    @Override
    protected void playVideo() {
        // Creating here on demand means open always has a player, even for a node without a URI.
        if (videoView == null) {
            create();
        }
        videoView.open();
    }

    private void create() {
        videoView = new PlaylistVideoView(getContext());
        // The URI and vast are loaded before the player is added as a child.
        videoView.loadUri(nodeMedia.uri, nodeMedia.vast);
        this.addView(videoView);
    }

    @Override
    public void onFocusObtained(boolean reVisible, boolean enterPage) {
        // A player is built on focus when the node has a URI and no player exists yet. This
        // happens before the parent's focus handling runs.
        if (nodeMedia.uri != null && videoView == null) {
            create();
        }
        super.onFocusObtained(reVisible, enterPage);
    }
}
