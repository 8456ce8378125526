package com.cybetec.ui.container.view;

import android.content.Context;

import com.cybetec.calc.node.ui.UINodeProgressBar;
import com.cybetec.ui.VisibilityControllerView;
import com.cybetec.ui.container.interfaces.ILifeCycle;
import com.cybetec.ui.view.ProgressView;

/**
 * A progress bar of the download its node follows (the node's visibility conditions): shown
 * while it runs, its bar at the download's percent.
 */
public class ViewProgressBar extends ProgressView implements ILifeCycle {

    private final VisibilityControllerView mVisibilityController;

    public ViewProgressBar(Context context, UINodeProgressBar node) {
        super(context);
        setMax(100);
        mVisibilityController = new VisibilityControllerView(this, node) {
            @Override
            public void onDownloadProgressChanged(int progress) {
                // setProgress may be called on the download's thread
                setProgress(progress);
            }
        };
    }

    @Override
    public void onDelete() {
        mVisibilityController.destroy();
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }
}
