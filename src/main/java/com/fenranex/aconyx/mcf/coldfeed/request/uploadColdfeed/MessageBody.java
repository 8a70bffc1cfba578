package com.fenranex.aconyx.mcf.coldfeed.request.uploadColdfeed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of the cold feed upload request: the file name the image upload returned.
 */
public class MessageBody {
    @SerializedName("file-name")
    @Expose
    private String fileName;

    public MessageBody(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
