package com.cybetec.ui.container.interfaces;

import com.cybetec.ui.CreationMonitor;
import com.cybetec.util.thread.BackgroundThread;

/**
 * Content (pictures) loaded in the background and freed when the page leaves the screen.
 */
public interface ILoadContent {

    void loadContent(CreationMonitor monitor, BackgroundThread thread);

    void deleteContent();

    /**
     * Static content is loaded with the page; the rest when it comes on screen.
     */
    boolean isStaticContent();
}
