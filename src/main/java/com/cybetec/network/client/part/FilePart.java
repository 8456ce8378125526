/*
 * Writes a file as one multipart/form-data part: boundary and headers go through the writer, the
 * file's bytes go straight to the stream, then a line feed ends the part. destroy deletes the file
 * only for a temporary part, such as the JPEG copy ImagePart makes.
 */
package com.cybetec.network.client.part;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * A file sent under a field name, its bytes copied as they are.
 */
class FilePart extends Part {

    private final String mName;
    private final File mFile;
    private final String mContentType;
    private final boolean mTemporary;

    FilePart(String name, File file, String contentType, boolean temporary) {
        mName = name;
        mFile = file;
        mContentType = contentType;
        mTemporary = temporary;
    }

    @Override
    public void write(OutputStream outputStream, PrintWriter writer) throws IOException {
        writer.append("--" + BOUNDARY).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"" + mName + "\"; filename=\""
                + mFile.getName() + "\"").append(LINE_FEED);
        writer.append("Content-Type: " + mContentType).append(LINE_FEED);
        writer.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
        writer.append(LINE_FEED);
        // The headers wait in the writer's buffer until flushed; without this the file bytes
        // written to the stream would land before them.
        writer.flush();

        InputStream is = new FileInputStream(mFile);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = is.read(buffer)) != -1) {
                outputStream.write(buffer, 0, n);
            }
        } finally {
            is.close();
        }
        outputStream.flush();
        // This line feed separates the content from the next boundary line.
        writer.append(LINE_FEED);
        writer.flush();
    }

    @Override
    public void destroy() {
        if (mTemporary) {
            mFile.delete();
        }
    }
}
