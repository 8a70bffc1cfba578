// Stand-in for flipkart chatheads' ChatHeadViewAdapter: supplies each head's drawable and the view
// shown when a head is opened.
package com.flipkart.chatheads;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import java.io.Serializable;

public interface ChatHeadViewAdapter<T> {

    View attachView(T key, ChatHead<? extends Serializable> chatHead, ViewGroup parent);

    void detachView(T key, ChatHead<? extends Serializable> chatHead, ViewGroup parent);

    void removeView(T key, ChatHead<? extends Serializable> chatHead, ViewGroup parent);

    Drawable getChatHeadDrawable(T key);
}
