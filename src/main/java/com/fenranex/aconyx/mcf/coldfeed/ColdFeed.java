/*
 * Holds one entry of the cold feed list as Gson reads it from JSON, mapping each hyphenated key to
 * a field through @SerializedName.
 */
package com.fenranex.aconyx.mcf.coldfeed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One cold feed image of the "cold-feed-data" list: the stored file, when it was uploaded and the
 * patient it shows.
 */
public class ColdFeed {
    @SerializedName("file-name")
    @Expose
    private String fileName;
    /**
     * No setter exists for the upload time, so it is only filled when the object is read from
     * JSON, and it is kept as the string the server sent.
     */
    @SerializedName("upload-time")
    @Expose
    private String uploadTime;
    @SerializedName("patient-id")
    @Expose
    private String patientId;
    @SerializedName("first-name")
    @Expose
    private String firstName;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getUploadTime() {
        return uploadTime;
    }

    public String getPatientId() {
        return patientId;
    }

    public void setPatientId(String patientId) {
        this.patientId = patientId;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }
}
