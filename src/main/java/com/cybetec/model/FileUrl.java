package com.cybetec.model;

/**
 * A file that the template links to: its address and the file name it is saved under.
 */
public class FileUrl {
    public final String url;
    public final String name;

    private FileUrl(String url, String name) {
        this.url = url;
        this.name = name;
    }

    /**
     * The name is the last path segment of the address, without its query. Returns null for a
     * null address or one that ends in '/'.
     */
    public static FileUrl create(String url) {
        if (url == null) {
            return null;
        }
        String path = url;
        int q = path.indexOf('?');
        if (q != -1) {
            path = path.substring(0, q);
        }
        String name = path.substring(path.lastIndexOf('/') + 1);
        return name.length() == 0 ? null : new FileUrl(url, name);
    }
}
