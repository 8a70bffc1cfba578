/*
 * Gson-mapped body for a sales contact reply, holding a statusReason and three string arrays:
 * sales mail ids, sales contact numbers and video tutorials, each under its hyphenated JSON key.
 */
package com.fenranex.aconyx.mcf.freemiumInvite.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class MessageBodySalesContact {

    @Expose
    private String statusReason;

    /**
     * @return The statusReason
     */
    public String getStatusReason() {
        return statusReason;
    }

    /**
     * @param statusReason The status-reason
     */
    public void setStatusReason(String statusReason) {
        this.statusReason = statusReason;
    }

    /**
     * Getters and setters pass the array reference itself, so editing an array returned by
     * getSalesMailIds or passed to a setter also changes this body; the same holds for the other
     * two arrays.
     */
    @Expose
    @SerializedName("sales-mail-ids")
    private String[] salesMailIds;

    @Expose
    @SerializedName("sales-contact-numbers")
    private String[] salesContactNumbers;

    /**
     * Each array is null until its setter runs or Gson fills it from JSON.
     */
    @Expose
    @SerializedName("video-tutorials")
    private String[] videoTutorials;

    /**
     * @return The salesMailIds
     */
    public String[] getSalesMailIds() {
        return salesMailIds;
    }

    /**
     * @param salesMailIds The sales-mail-ids
     */
    public void setSalesMailIds(String[] salesMailIds) {
        this.salesMailIds = salesMailIds;
    }

    /**
     * @return The salesContactNumbers
     */
    public String[] getSalesContactNumbers() {
        return salesContactNumbers;
    }

    /**
     * @param salesContactNumbers The sales-contact-numbers
     */
    public void setSalesContactNumbers(String[] salesContactNumbers) {
        this.salesContactNumbers = salesContactNumbers;
    }

    /**
     * @return The videoTutorials
     */
    public String[] getVideoTutorials() {
        return videoTutorials;
    }

    /**
     * @param videoTutorials The video-tutorials
     */
    public void setVideoTutorials(String[] videoTutorials) {
        this.videoTutorials = videoTutorials;
    }

}
