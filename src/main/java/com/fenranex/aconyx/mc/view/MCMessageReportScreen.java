/*
 * Screen that shows a message's recipients with their message status. actionMessageReport sends
 * the message id under "pager_id" and the recipient list as a serializable extra, in a new task.
 * onCreate builds a title bar with a back arrow and a hidden right view, copies whichever extras
 * are present into a Bundle and gives it to a new MessageReportFragment in R.id.frag. Unlike the
 * recipients screen, the Bundle is always created, so the fragment's arguments are never null,
 * though either key may be absent.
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
import com.fenranex.aconyx.mc.view.fragments.MessageReportFragment;
import com.fenranex.aconyx.mc.view.helper.BaseActivity;

import java.util.ArrayList;

/**
 *
 * <code>MCMessageReportScreen</code> class.
 *
 * Show recipients list along with message status
 */
public class MCMessageReportScreen extends BaseActivity implements View.OnClickListener {
    private TextView mTitleLeft;
    private TextView mTitleCentre;
    private TextView mTitleRight;


    private ArrayList<String> recipientIdList;
    /**
     * The message id arrives under the key "pager_id", and the same key is used for the fragment
     * argument.
     */
    private String messageId;
    private MessageReportFragment msgRecipientReportFrag;

    public static void actionMessageReport(Context context, String messageId, ArrayList<String> recipientId) {
        Intent intent = new Intent(context, MCMessageReportScreen.class);
        // The key is "pager_id" even though the value is a message id, and the fragment reads it
        // under this key too.
        intent.putExtra("pager_id", messageId);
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
        // Uses the same back-arrow drawable as the other message screens.
        Drawable drawable = getResources().getDrawable(R.drawable.ic_arrow_back_white_black_24dp);
        mTitleLeft.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        // The value is in pixels, not density-independent units.
        mTitleLeft.setCompoundDrawablePadding(10);
        mTitleLeft.setOnClickListener(this);

        mTitleCentre = (TextView) findViewById(R.id.title_centre_view);
        mTitleCentre.setText(R.string.lbl_conversation_report);

        mTitleRight = (TextView) findViewById(R.id.title_right_view);
        mTitleRight.setText(R.string.title);
        // INVISIBLE keeps the right view's space, so the layout of the title bar doesn't change.
        mTitleRight.setVisibility(View.INVISIBLE);

        // Created up front, so each extra is copied independently; with only a message id, the
        // fragment gets "pager_id" but no "recipient_id".
        Bundle bundle = new Bundle();

        Intent intent = getIntent();
        if (intent.hasExtra("pager_id")) {
            messageId = intent.getStringExtra("pager_id");
            bundle.putString("pager_id", messageId);
        }
        if (intent.hasExtra("recipient_id")) {
            // Unchecked cast; it relies on the starter having passed an ArrayList of strings.
            recipientIdList = (ArrayList<String>) intent
                    .getSerializableExtra("recipient_id");
            bundle.putSerializable("recipient_id", recipientIdList);
        }

        // Arguments are set before the transaction is committed, so the fragment has them when it
        // is created.
        msgRecipientReportFrag = new MessageReportFragment();
        msgRecipientReportFrag.setArguments(bundle);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        ft.replace(R.id.frag, msgRecipientReportFrag);
        ft.commit();
    }

    @Override
    public void onClick(View v) {
        MCUtil.performClickVibrate();

        int id = v.getId();
        // Only the back arrow is registered, so this branch is the only way the click does
        // anything.
        if (id == R.id.title_left_view) {
            MCMessageReportScreen.this.finish();
        }

    }
}
