package com.cybetec.network.download;

import com.cybetec.network.HttpBaseClient;
import com.cybetec.network.request.RequestGet;
import com.cybetec.util.LogSystem;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Downloads one URL into a folder, sending the stored etag so an unchanged file is not sent again.
 * An archive (a zip) is unpacked into the folder, so template.zip arrives as template.xml.
 * The download runs on the calling thread; destroy() from another thread stops it.
 */
public class HttpDownloadClient extends HttpBaseClient {

    private String mUrl;
    private String mPath;
    private String mEtag;
    private String mFileName;
    private DownloadProgressListener mProgressListener;

    public void setUrl(String url) {
        mUrl = url;
    }

    /** The folder the file (or the archive's files) is stored in. */
    public void setPath(String path) {
        mPath = path;
    }

    /** The etag of the copy stored earlier, or null to download in any case. */
    public void setEtag(String etag) {
        mEtag = etag;
    }

    /** The name of the stored file; by default the last part of the URL's path. */
    public void setFileName(String fileName) {
        mFileName = fileName;
    }

    public void setProgressListener(DownloadProgressListener listener) {
        mProgressListener = listener;
    }

    /**
     * Downloads and, when the reply is a zip, unpacks it into the folder.
     */
    public DownloadResult downloadArchive() {
        return download(true);
    }

    /**
     * Downloads and stores the reply as it is.
     */
    public DownloadResult downloadFile() {
        return download(false);
    }

    private DownloadResult download(boolean unpack) {
        LogSystem.d(LogSystem.Tag.NETWORK, "Download " + mUrl + " to " + mPath);
        File dir = new File(mPath);
        File temp = null;
        try {
            RequestGet request = new RequestGet(mUrl);
            if (mEtag != null) {
                request.addProperty("If-None-Match", mEtag);
            }
            HttpURLConnection connection = execute(request);
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_NOT_MODIFIED) {
                DownloadResult result = new DownloadResult();
                result.success = true;
                result.etag = mEtag;
                return result;
            }
            if (code != HttpURLConnection.HTTP_OK) {
                return DownloadResult.failure(code, "HTTP " + code + " for " + mUrl);
            }

            dir.mkdirs();
            temp = File.createTempFile("download", ".tmp", dir);
            copy(connection.getInputStream(), temp, connection.getContentLength());

            DownloadResult result = new DownloadResult();
            result.file = unpack && isZip(temp) ? unzip(temp, dir) : store(temp, dir);
            result.success = true;
            result.changed = true;
            result.etag = connection.getHeaderField("ETag");
            LogSystem.d(LogSystem.Tag.NETWORK, "Downloaded " + mUrl + " as " + result.file);
            return result;
        } catch (Exception e) {
            LogSystem.d(LogSystem.Tag.NETWORK, "Download failed " + mUrl + ": " + e);
            return DownloadResult.failure(DownloadResult.NO_REPLY, String.valueOf(e.getMessage()));
        } finally {
            if (temp != null) {
                temp.delete();
            }
            destroy();
        }
    }

    private void copy(InputStream is, File file, int length) throws IOException {
        OutputStream os = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[16384];
            long done = 0;
            int lastProgress = -1;
            int n;
            while ((n = is.read(buffer)) != -1) {
                os.write(buffer, 0, n);
                done += n;
                if (mProgressListener != null && length > 0) {
                    int progress = (int) (done * 100 / length);
                    if (progress != lastProgress) {
                        lastProgress = progress;
                        mProgressListener.onProgress(progress);
                    }
                }
            }
        } finally {
            os.close();
            is.close();
        }
        if (mProgressListener != null) {
            mProgressListener.onProgress(100);
        }
    }

    private static boolean isZip(File file) throws IOException {
        InputStream is = new FileInputStream(file);
        try {
            byte[] head = new byte[4];
            return is.read(head) == 4 && head[0] == 'P' && head[1] == 'K' && head[2] == 3 && head[3] == 4;
        } finally {
            is.close();
        }
    }

    /**
     * Moves the downloaded file to its name in the folder, replacing an older copy.
     */
    private File store(File temp, File dir) throws IOException {
        String name = mFileName;
        if (name == null) {
            String path = mUrl;
            int q = path.indexOf('?');
            if (q >= 0) {
                path = path.substring(0, q);
            }
            name = path.substring(path.lastIndexOf('/') + 1);
            if (name.length() == 0) {
                name = "index";
            }
        }
        File file = new File(dir, name);
        file.delete();
        if (!temp.renameTo(file)) {
            throw new IOException("Cannot store " + file);
        }
        return file;
    }

    /**
     * Unpacks the archive into the folder (each entry through a temporary file, so a reader never
     * sees half a file) and returns its first file.
     */
    private static File unzip(File archive, File dir) throws IOException {
        String root = dir.getCanonicalPath() + File.separator;
        File first = null;
        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(archive)));
        try {
            ZipEntry entry;
            byte[] buffer = new byte[16384];
            while ((entry = zis.getNextEntry()) != null) {
                File target = new File(dir, entry.getName());
                if (!target.getCanonicalPath().startsWith(root)) {
                    throw new IOException("Entry outside the folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                target.getParentFile().mkdirs();
                File part = new File(target.getPath() + ".part");
                OutputStream os = new FileOutputStream(part);
                try {
                    int n;
                    while ((n = zis.read(buffer)) != -1) {
                        os.write(buffer, 0, n);
                    }
                } finally {
                    os.close();
                }
                target.delete();
                if (!part.renameTo(target)) {
                    throw new IOException("Cannot store " + target);
                }
                if (first == null) {
                    first = target;
                }
            }
        } finally {
            zis.close();
        }
        if (first == null) {
            throw new IOException("Empty archive");
        }
        return first;
    }
}
