// Stand-in for the Radaee PDF library's PDFFileStream: a PDF file opened for reading.
package com.radaee.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class PDFFileStream {

    private File mFile;

    public boolean open(String path) {
        File file = new File(path);
        mFile = file.canRead() ? file : null;
        return mFile != null;
    }

    public void close() {
        mFile = null;
    }

    /**
     * The whole file, for the stand-in Document; null when the stream is not open or unreadable.
     */
    public byte[] readAll() {
        if (mFile == null) {
            return null;
        }
        byte[] data = new byte[(int) mFile.length()];
        try (FileInputStream in = new FileInputStream(mFile)) {
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            return data;
        } catch (IOException e) {
            return null;
        }
    }
}
