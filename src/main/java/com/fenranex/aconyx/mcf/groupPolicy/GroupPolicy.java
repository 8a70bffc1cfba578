/*
 * Maps each group policy to its string id; declaration order doesn't match id order.
 */
package com.fenranex.aconyx.mcf.groupPolicy;

public enum GroupPolicy {

    BROADCAST("1"),
    TWO_WAY("3"),
    REPLY("2");


    private final String id;

    public String getId() {
        return id;
    }

    private GroupPolicy(String id) {
        this.id = id;

    }
}
