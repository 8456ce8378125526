/*
 * Record for one downloaded media file that turns into and back from a tilde-separated token so it
 * can be stored, and reports whether its file is present.
 */
package com.cybetec.media1.download;

import com.cybetec.cart.CacheDataItem;
import com.cybetec.model.data.Data;
import com.cybetec.util.Utils;
import com.cybetec.util.parser.ParseUtils;

import java.io.File;

public class MediaDownloadItem extends CacheDataItem {
    public int     tagId;
    public int     fileSize;
    public File    file;
    
    
    /**
     * The token must have at least three parts: for example "42~3~1024~/dl/42" gives id 42, tag 3,
     * size 1024 and a file that is kept only if it still exists on disk, so a deleted file makes
     * the item count as not downloaded.
     */
    MediaDownloadItem(String token) {
        String[] tokens = token.split("~");
        dataBaseId = tokens[0];
        tagId = ParseUtils.parseInteger(tokens[1], 0);
        fileSize = ParseUtils.parseInteger(tokens[2], 0);
        if (tokens.length > 3) {
            file = new File(tokens[3]);
            if (!file.exists()) file = null;
        }
    }
    
    MediaDownloadItem(Data data, int tagId) {
        this.tagId = tagId;
        setData(data);
    }
    
    @Override
    public String toToken() {
        StringBuilder token = new StringBuilder();
        token.append(dataBaseId);
        token.append("~");
        token.append(tagId);
        token.append("~");
        token.append(fileSize);
        if (file != null) {
            token.append("~");
            token.append(file.getPath());
        }
        return token.toString();
    }

    @Override
    public String getId() {
        return dataId;
    }

    public boolean isDownloaded() {
        return file != null;
    }
    
    public String getUrl() {
        // Resolves the URL from the attached data's value for the chosen tag; items restored from
        // a token have no data until one is set.
        if (data != null) return data.getTagValue(tagId);
        else return null;
    }
    
    String formatFileSize() {
        return Utils.formatSizeInBytes(fileSize);
    }
}
