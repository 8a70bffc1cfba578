/*
 * Read-only Gson value filled from a patient's nested "location" object. The id, room name, room
 * location and bed id are all kept as strings, and each getter returns null when its key is
 * absent.
 */
package com.fenranex.aconyx.mcf.assignment.getAssignment.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Room and bed of a shift patient.
 */
public class Location {

    @Expose
    @SerializedName("id")
    private String id;

    @Expose
    @SerializedName("room-location-name")
    private String roomLocationName;

    @Expose
    @SerializedName("room-location")
    private String roomLocation;

    @Expose
    @SerializedName("bed-id")
    private String bedId;

    public String getId() {
        return id;
    }

    public String getRoomLocationName() {
        return roomLocationName;
    }

    public String getRoomLocation() {
        return roomLocation;
    }

    public String getBedId() {
        return bedId;
    }
}
