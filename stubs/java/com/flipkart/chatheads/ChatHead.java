// Stand-in for flipkart chatheads' ChatHead: one floating round head, an image view that knows its key.
package com.flipkart.chatheads;

import android.content.Context;

import androidx.appcompat.widget.AppCompatImageView;

import java.io.Serializable;

public class ChatHead<T extends Serializable> extends AppCompatImageView {

    private final T key;

    public ChatHead(Context context, T key) {
        super(context);
        this.key = key;
    }

    public T getKey() {
        return key;
    }
}
