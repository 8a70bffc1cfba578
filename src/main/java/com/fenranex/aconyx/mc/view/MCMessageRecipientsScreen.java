/*
 * Screen that lists the recipients of a message. actionMessageRecipients sends the recipient id
 * list as a serializable extra in a new task. onCreate builds a custom title bar whose left arrow
 * closes the screen, then hands the list to a new MessageRecipientsFragment in R.id.frag. When the
 * extra is missing, the fragment gets null arguments.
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
import com.fenranex.aconyx.mc.view.fragments.MessageRecipientsFragment;
import com.fenranex.aconyx.mc.view.helper.BaseActivity;

import java.util.ArrayList;

/**
 * <code>MCMessageRecipientsScreen</code> class.
 * <p>
 * Show recipients list to whom block is sent.
 *
 */
public class MCMessageRecipientsScreen extends BaseActivity implements
        View.OnClickListener {
    private TextView mTitleLeft;
    private TextView mTitleCentre;
    private TextView mTitleRight;
    /**
     * Set from the intent only to be copied into the fragment arguments.
     */
    @SuppressWarnings("unused")
    private ArrayList<String> recipientIdList;
    private MessageRecipientsFragment msgRecipientFragment;

    public static void actionMessageRecipients(Context context,
                                               ArrayList<String> recipientId) {
        Intent intent = new Intent(context, MCMessageRecipientsScreen.class);
        // ArrayList is Serializable, so this resolves to the Serializable overload of putExtra and
        // is read back with getSerializableExtra.
        intent.putExtra("recipient_id", recipientId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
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
        // The value is in pixels, so the gap between arrow and text does not scale with screen
        // density.
        mTitleLeft.setCompoundDrawablePadding(10);
        mTitleLeft.setOnClickListener(this);

        mTitleCentre = (TextView) findViewById(R.id.title_centre_view);
        mTitleCentre.setText(R.string.lbl_msg_recipients);

        mTitleRight = (TextView) findViewById(R.id.title_right_view);
        mTitleRight.setText(R.string.title);
        // INVISIBLE rather than GONE, so the right view still takes up its space in the title bar.
        mTitleRight.setVisibility(View.INVISIBLE);

        // Stays null unless the recipient extra exists, so the fragment must cope with having no
        // arguments.
        Bundle bundle = null;

        Intent intent = getIntent();
        if (intent.hasExtra("recipient_id")) {
            bundle = new Bundle();
            // Unchecked cast; it relies on the starter having put an ArrayList of strings under
            // this key.
            recipientIdList = (ArrayList<String>) intent
                    .getSerializableExtra("recipient_id");
            bundle.putSerializable("recipient_id", recipientIdList);
        }

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        msgRecipientFragment = new MessageRecipientsFragment();
        // setArguments accepts null, which is passed on when there was no recipient list.
        msgRecipientFragment.setArguments(bundle);
        ft.replace(R.id.frag, msgRecipientFragment);
        ft.commit();
    }

    @Override
    public void onClick(View v) {
        MCUtil.performClickVibrate();

        int id = v.getId();
        // Only the left title view has this listener, so this is the back arrow closing the
        // screen.
        if (id == R.id.title_left_view) {
            MCMessageRecipientsScreen.this.finish();
        }

    }

}
