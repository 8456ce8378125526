package com.cybetec.network.download;

/**
 * Follows the transfer that has the same key (its URL or item id): start, percent, end.
 */
public abstract class ProgressListener {

    public final String key;

    public ProgressListener(String key) {
        this.key = key;
    }

    public abstract void started();

    public abstract void progress(int progress);

    public abstract void finished();
}
