// Stand-in for flipkart chatheads' DefaultChatHeadManager: adds, removes and arranges the heads in
// a WindowManagerContainer and reports a tap on a head to the selection listener. No springs or
// dragging.
package com.flipkart.chatheads.container;

import android.content.Context;
import android.view.View;

import com.flipkart.chatheads.ChatHead;
import com.flipkart.chatheads.ChatHeadManager;
import com.flipkart.chatheads.ChatHeadViewAdapter;
import com.flipkart.chatheads.arrangement.ChatHeadArrangement;
import com.flipkart.chatheads.arrangement.MinimizedArrangement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DefaultChatHeadManager<T extends Serializable> implements ChatHeadManager<T> {

    private final Context context;
    private final WindowManagerContainer container;
    private final Map<T, ChatHead<T>> chatHeads = new LinkedHashMap<>();
    private final int headSize;
    private ChatHeadViewAdapter<T> viewAdapter;
    private OnItemSelectedListener<T> itemSelectedListener;
    private ChatHeadArrangement activeArrangement = new MinimizedArrangement();

    public DefaultChatHeadManager(Context context, WindowManagerContainer container) {
        this.context = context;
        this.container = container;
        this.headSize = (int) (56 * context.getResources().getDisplayMetrics().density);
    }

    public void setViewAdapter(ChatHeadViewAdapter<T> viewAdapter) {
        this.viewAdapter = viewAdapter;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener<T> listener) {
        this.itemSelectedListener = listener;
    }

    /**
     * isSticky and animated are ignored in this stub, while the library's manager uses them to
     * make the head sticky and to animate it in.
     */
    public ChatHead<T> addChatHead(final T key, boolean isSticky, boolean animated) {
        ChatHead<T> chatHead = chatHeads.get(key);
        if (chatHead == null) {
            chatHead = new ChatHead<>(context, key);
            final ChatHead<T> head = chatHead;
            head.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemSelectedListener != null) {
                        itemSelectedListener.onChatHeadSelected(key, head);
                    }
                }
            });
            chatHeads.put(key, chatHead);
            container.addView(chatHead, headSize);
        }
        reloadDrawable(key);
        arrange();
        return chatHead;
    }

    public ChatHead<T> findChatHeadByKey(T key) {
        return chatHeads.get(key);
    }

    public void bringToFront(ChatHead<T> chatHead) {
        if (chatHead != null) {
            chatHead.bringToFront();
        }
    }

    public void reloadDrawable(T key) {
        ChatHead<T> chatHead = chatHeads.get(key);
        if (chatHead != null && viewAdapter != null) {
            chatHead.setImageDrawable(viewAdapter.getChatHeadDrawable(key));
        }
    }

    public boolean removeChatHead(T key, boolean userTriggered) {
        ChatHead<T> chatHead = chatHeads.remove(key);
        if (chatHead == null) {
            return false;
        }
        container.removeView(chatHead);
        arrange();
        return true;
    }

    public void removeAllChatHeads(boolean userTriggered) {
        for (T key : new ArrayList<>(chatHeads.keySet())) {
            removeChatHead(key, userTriggered);
        }
    }

    /**
     * extras is ignored in this stub, while the library hands them to the arrangement it
     * activates.
     */
    public void setArrangement(Class<? extends ChatHeadArrangement> arrangement, android.os.Bundle extras) {
        try {
            activeArrangement = arrangement.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalArgumentException(e);
        }
        arrange();
    }

    public ChatHeadArrangement getActiveArrangement() {
        return activeArrangement;
    }

    public Class<? extends ChatHeadArrangement> getArrangementType() {
        return activeArrangement.getClass();
    }

    private void arrange() {
        List<ChatHead<T>> heads = new ArrayList<>(chatHeads.values());
        activeArrangement.arrange(heads, context.getResources().getDisplayMetrics().widthPixels, headSize);
        for (ChatHead<T> head : heads) {
            container.updatePosition(head);
        }
    }
}
