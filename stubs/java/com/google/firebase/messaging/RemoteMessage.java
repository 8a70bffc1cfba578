// Stand-in for Firebase Cloud Messaging's push message (com.google.firebase:firebase-messaging): sender and data map, made with its Builder.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private final String mFrom;
    private final String mMessageId;
    private final Map<String, String> mData;

    private RemoteMessage(String from, String messageId, Map<String, String> data) {
        mFrom = from;
        mMessageId = messageId;
        mData = Collections.unmodifiableMap(new HashMap<String, String>(data));
    }

    public String getFrom() {
        return mFrom;
    }

    public String getMessageId() {
        return mMessageId;
    }

    public Map<String, String> getData() {
        return mData;
    }

    public static class Builder {
        private final String mFrom;
        private String mMessageId;
        private final Map<String, String> mData = new HashMap<String, String>();

        /**
         * This stub takes the argument as the sender that getFrom returns, whereas in Firebase the
         * Builder's argument is the recipient, not the sender.
         */
        public Builder(String from) {
            mFrom = from;
        }

        public Builder setMessageId(String messageId) {
            mMessageId = messageId;
            return this;
        }

        public Builder addData(String key, String value) {
            mData.put(key, value);
            return this;
        }

        public Builder setData(Map<String, String> data) {
            mData.clear();
            mData.putAll(data);
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(mFrom, mMessageId, mData);
        }
    }
}
