/*
 * Screen that shows message threads matching a search text and routes selections to conversation
 * screens. actionMCServerMessage passes the search text as an extra in a new task. onCreate builds
 * the title bar and gives the text to a new MessageThreadSearchListFragment in R.id.frag. As a
 * MessageListeners.OnMessageSelectedListener, the activity opens a plain, search or tag
 * conversation screen, depending on which callback arrives and on whether it carries a search
 * text.
 */
package com.fenranex.aconyx.mc.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.util.ParcelableMap;
import com.fenranex.aconyx.mc.view.fragments.MessageThreadSearchListFragment;
import com.fenranex.aconyx.mc.view.helper.BaseActivity;
import com.fenranex.aconyx.mc.view.helper.MessageListeners;
import com.fenranex.aconyx.mcf.addressbook.Contact;

/**
 * <code>MCMessageSearchScreen</code> class.
 * <p>
 * Shows list of Messages corresponding to search query .
 */
public class MCMessageSearchScreen extends BaseActivity implements View.OnClickListener, MessageListeners.OnMessageSelectedListener {
    private TextView mTitleRight;
    private TextView mTitleLeft;
    private TextView mTitleCentre;
    /**
     * Only read from the intent to build the fragment arguments; onMessageSelect uses its own
     * parameter of the same name, not this field.
     */
    private String mSearchText;
    private MessageThreadSearchListFragment searchMsgThreadListFrag;

    public static void actionMCServerMessage(Context context, String searchText) {
        Intent intent = new Intent(context, MCMessageSearchScreen.class);
        // FLAG_ACTIVITY_NEW_TASK lets callers start this screen from a context that is not an
        // activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("search_text", searchText);
        context.startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frag_container_with_custom_title_both);

        mTitleLeft = (TextView) findViewById(R.id.title_left_view);
        Drawable drawable = getResources().getDrawable(
                R.drawable.ic_arrow_back_white_black_24dp);
        mTitleLeft.setCompoundDrawablesWithIntrinsicBounds(drawable, null,
                null, null);
        mTitleLeft.setCompoundDrawablePadding(10);
        mTitleLeft.setOnClickListener(this);

        mTitleCentre = (TextView) findViewById(R.id.title_centre_view);
        mTitleCentre.setText(R.string.lbl_search_msg);

        mTitleRight = (TextView) findViewById(R.id.title_right_view);
        // The "filter" label is set, but the view is hidden right after, so it is never shown.
        mTitleRight.setText(R.string.filter);
        mTitleRight.setVisibility(View.INVISIBLE);

        // Stays null without a search text, so the fragment is then created with no arguments.
        Bundle bundle = null;
        Intent intent = getIntent();
        if (intent.hasExtra("search_text")) {
            // Reads from the same intent as the local variable; calling getIntent again returns
            // that one intent.
            mSearchText = getIntent().getStringExtra("search_text");
            bundle = new Bundle();
            bundle.putString("search_text", mSearchText);
        }

        searchMsgThreadListFrag = new MessageThreadSearchListFragment();
        // Arguments are attached before the commit so the fragment has them when it is created.
        searchMsgThreadListFrag.setArguments(bundle);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.frag, searchMsgThreadListFrag);
        ft.commit();

    }

    @Override
    public void onClick(View v) {
        MCUtil.performClickVibrate();

        int id = v.getId();
        // Only the left title view is registered, so only the back arrow closes the screen.
        if (id == R.id.title_left_view) {
            MCMessageSearchScreen.this.finish();
        }

    }

    @Override
    public void onMessageSelect(ParcelableMap<Contact> messageContactMap, String messageId, String mSearchText, int position) {
        // A null search text opens the ordinary conversation screen at 0; any non-null text, even
        // an empty one, opens the search conversation screen with that text.
        if (mSearchText == null) {
            MCConversationScreen.actionViewConversations(this, messageContactMap, messageId, 0);
        } else {
            MCSearchConversationScreen.actionViewSearchConversations(this, messageContactMap, messageId, mSearchText);
        }
    }

    @Override
    public void onTagMessageSelect(String tagId) {
        // Tag selections skip the search text and open the tag conversation screen directly by tag
        // id.
        MCTagConversationScreen.actionViewTagConversations(this, tagId);


    }
}
