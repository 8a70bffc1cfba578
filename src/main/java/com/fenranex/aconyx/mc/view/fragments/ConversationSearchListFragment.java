package com.fenranex.aconyx.mc.view.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenranex.aconyx.mc.R;

/**
 * The conversation of a thread found by a message search. It is opened with the same arguments
 * as a conversation (plus the "search_text" that found it) and shows and answers the thread as
 * ConversationFragment does, with the same toolbar under the search screen's title bar.
 */
public class ConversationSearchListFragment extends ConversationFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.conversation_screen, container, false);
    }
}
