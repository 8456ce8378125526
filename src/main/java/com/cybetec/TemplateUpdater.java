package com.cybetec;

import com.cybetec.model.TemplateUrl;
import com.cybetec.network.download.DownloadProgressListener;
import com.cybetec.network.download.DownloadResult;
import com.cybetec.network.download.EtagCache;
import com.cybetec.network.download.HttpDownloadClient;
import com.cybetec.network.download.HttpDownloadClientTask;
import com.cybetec.network.download.HttpDownloadTaskListener;

/**
 * Downloads the template and then the control file into the same path, sending stored etags, and
 * reports whether either one changed.
 */
public class TemplateUpdater {

    private TemplateUrl url;
    private String path;
    private EtagCache etagCache;
    private TemplateUpdateListener listener;
    private boolean changed;
    private DownloadProgressListener progressListener;

    public interface TemplateUpdateListener {
        void onUpdateSuccess(boolean changed);
        void onUpdateError(String error);
    }

    public TemplateUpdater(TemplateUrl url, String path, EtagCache etagCache) {
        this.url = url;
        this.path = path;
        this.etagCache = etagCache;
    }

    public void start(TemplateUpdateListener listener) {
        this.listener = listener;
        changed = false;
        updateTemplate();
    }

    /**
     * Skips the template and fetches only the control file, so reported progress starts at 50.
     */
    public void startQuick(TemplateUpdateListener listener) {
        this.listener = listener;
        changed = false;
        updateControl();
    }

    public void setProgressListener(DownloadProgressListener listener) {
        progressListener = listener;
    }

    private void updateTemplate() {
        HttpDownloadClient client = new HttpDownloadClient();
        client.setUrl(url.getTemplateUrl());
        client.setPath(path);
        client.setEtag(etagCache.getEtagInfo("template"));
        if (progressListener != null) {
            client.setProgressListener(new DownloadProgressListener() {
                @Override
                public void onProgress(int progress) {
                    // The template phase maps to 0–50 and the control phase to 50–100, e.g.
                    // control at 40 reports 70.
                    progressListener.onProgress(progress / 2);
                }
            });
        }
        new HttpDownloadClientTask(client).start(new HttpDownloadTaskListener() {
            @Override
            public void onDownloadFinished(DownloadResult result) {
                if (result.success) {
                    // changed is only OR'ed here; each run resets it when it starts.
                    changed |= result.changed;
                    // The etag is stored only for a changed download that returned one; otherwise
                    // the previous etag stays.
                    if (result.changed && result.etag != null) {
                        etagCache.putEtagInfo("template", result.etag);
                    }
                    // The control file is fetched only after the template succeeds; any failure
                    // stops the chain and reports its error.
                    updateControl();
                } else {
                    onError(result.error);
                }
            }
        });
    }

    private void updateControl() {
        HttpDownloadClient client = new HttpDownloadClient();
        client.setUrl(url.getControlUrl());
        client.setPath(path);
        client.setEtag(etagCache.getEtagInfo("control"));
        if (progressListener != null) {
            client.setProgressListener(new DownloadProgressListener() {
                @Override
                public void onProgress(int progress) {
                    progressListener.onProgress(50 + progress / 2);
                }
            });
        }
        new HttpDownloadClientTask(client).start(new HttpDownloadTaskListener() {
            @Override
            public void onDownloadFinished(DownloadResult result) {
                if (result.success) {
                    changed |= result.changed;
                    if (result.changed && result.etag != null) {
                        etagCache.putEtagInfo("control", result.etag);
                    }
                    onSuccess();
                } else {
                    onError(result.error);
                }
            }
        });
    }

    private void onSuccess() {
        if (listener != null) {
            listener.onUpdateSuccess(changed);
        }
    }

    private void onError(String error) {
        if (listener != null) {
            listener.onUpdateError(error);
        }
    }

}
