package com.cybetec.network.download;

import com.cybetec.util.LogSystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/**
 * The etags of downloaded files by key, kept in a file so they last across runs. Each change is
 * written at once.
 */
public class EtagCache {

    private final File mFile;
    private HashMap<String, String> mEtags;

    public EtagCache(File file) {
        mFile = file;
    }

    /**
     * The stored etag of the key, or null.
     */
    public synchronized String getEtagInfo(String key) {
        return load().get(key);
    }

    /**
     * Stores the etag of the key; null forgets the key.
     */
    public synchronized void putEtagInfo(String key, String etag) {
        HashMap<String, String> etags = load();
        if (etag == null) {
            etags.remove(key);
        } else {
            etags.put(key, etag);
        }
        save();
    }

    @SuppressWarnings("unchecked")
    private HashMap<String, String> load() {
        if (mEtags == null) {
            mEtags = new HashMap<String, String>();
            if (mFile.exists()) {
                try {
                    FileInputStream fileIn = new FileInputStream(mFile);
                    try {
                        ObjectInputStream in = new ObjectInputStream(fileIn);
                        mEtags.putAll((HashMap<String, String>) in.readObject());
                    } finally {
                        fileIn.close();
                    }
                } catch (Exception e) {
                    // a damaged file counts as empty, so everything is downloaded again
                    LogSystem.e("Etag cache unreadable: " + e);
                }
            }
        }
        return mEtags;
    }

    private void save() {
        try {
            File dir = mFile.getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(mFile));
            try {
                out.writeObject(mEtags);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            LogSystem.e("Etag cache not saved: " + e);
        }
    }
}
