// Stand-in for flipkart chatheads' ChatHeadManager: only the selection listener the app implements.
package com.flipkart.chatheads;

import java.io.Serializable;

public interface ChatHeadManager<T extends Serializable> {

    interface OnItemSelectedListener<T> {
        boolean onChatHeadSelected(T key, ChatHead<? extends Serializable> chatHead);

        void onChatHeadRollOver(T key, ChatHead<? extends Serializable> chatHead);

        void onChatHeadRollOut(T key, ChatHead<? extends Serializable> chatHead);
    }
}
