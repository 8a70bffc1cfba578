package com.fenranex.aconyx.mcf.groupPolicy.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Payload of the group-list-with-details response: the policy groups of the user, each with its
 * members.
 */
public class MessageBody {

    @Expose
    @SerializedName("group-list")
    private List<Group> groups = new ArrayList<Group>();

    public List<Group> getGroups() {
        return groups;
    }
}
