/*
 * Serves a picture stored as a file: each open() reads it through a new FileInputStream, getFile
 * returns that same file, and the GIF check goes by the name's extension, ignoring case.
 */
package com.cybetec.util.image;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A picture downloaded into the template's files.
 */
public class FileBitmapLoader extends BitmapLoader {

    private final File mFile;

    public FileBitmapLoader(File file) {
        mFile = file;
    }

    @Override
    public InputStream open() throws IOException {
        return new FileInputStream(mFile);
    }

    @Override
    public File getFile() {
        return mFile;
    }

    @Override
    protected boolean isGif() {
        return mFile.getName().toLowerCase().endsWith(".gif");
    }
}
