/*
 * Holds the on-device locations for one template taken from a TemplateUrl: a files directory under
 * the app's internal files dir, keyed by guid and then edition, and an EtagCache built on an
 * etag.ser file inside that directory.
 */
package com.cybetec.module.template;

import android.content.Context;

import com.cybetec.model.TemplateUrl;
import com.cybetec.network.download.EtagCache;

import java.io.File;

/**
 * Class for template info
 */
public class AppTemplate {

    private TemplateUrl mTemplateUrl;
    private String mTemplateGuid;
    private String mTemplateFilesDir;
    private EtagCache mTemplateEtagCache;

    public AppTemplate(Context context, TemplateUrl templateUrl) {
        mTemplateUrl = templateUrl;
        // Example: files dir /data/files, guid g1 and edition 2 give /data/files/g1/2, so each
        // edition of a template gets its own directory and its own etag.ser.
        mTemplateFilesDir = context.getFilesDir().getPath() + "/" + templateUrl.guid
                + "/" + templateUrl.edition;
        File etagCacheFile = new File(mTemplateFilesDir, "etag.ser");
        mTemplateEtagCache = new EtagCache(etagCacheFile);
        mTemplateGuid = templateUrl.guid;
    }

    public TemplateUrl getUrl() {
        return mTemplateUrl;
    }

    public String getGuid() {
        return mTemplateGuid;
    }

    public String getFilesDir() {
        return mTemplateFilesDir;
    }
    
    public EtagCache getEtagCache() {
    	return mTemplateEtagCache;
    }
}
