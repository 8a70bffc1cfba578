/*
 * Shows a read-only summary of one video visit. The data comes from a single pipe-delimited string
 * passed in the intent, plus notes loaded from local storage by the visit's session id. onCreate
 * binds the views, reads the extra and parses it into the fields. For the TCC STAFF role it then
 * closes, on a background thread, the session whose id displaySummary parsed. The close button
 * finishes the screen and, for that role, opens the video visit list.
 */
package com.fenranex.aconyx.mc.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.view.helper.BaseActivity;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;
import com.fenranex.aconyx.mcf.storage.sqlite.UnavailableStorageException;

import java.io.IOException;

public class MCVideoVisitSummary extends BaseActivity implements View.OnClickListener {
    private static final String EXTRA_VIDEO_VISIT_SUMMARY = "videoVisitSummary";

    private TextView mTxtNotes;
    private TextView mTxtClose;
    private TextView mTxtPtName;
    private TextView mTxtPtAgeGender;
    private TextView mTxtPtComplain;
    private TextView mTxtVitalTemp;
    private TextView mTxtVitalBP;
    private TextView mTxtVitalHR;
    private TextView mTxtVitalWt;
    private TextView mTxtVitalHt;

    private TextView mTitleLeft;
    private TextView mTitleCentre;
    private TextView mTitleRight;

    private String mVvSessionId = null;

    private String mVideoVisitSummary = null;

    /**
     * The string must follow the pipe-separated layout that displaySummary parses.
     */
    public static void actionShowSummary(Context context, final String videoVisitSummary) {
        Intent intent = new Intent (context, MCVideoVisitSummary.class);
        intent.putExtra(EXTRA_VIDEO_VISIT_SUMMARY, videoVisitSummary);
        context.startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A plain thread keeps the network call off the main thread. Errors are only printed, and no
     * result comes back to the screen.
     */
    private void closeVideoVisitSession(final String vvId) {
        Thread closeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    MCController.getInstance().closeVideoVisitSession(vvId);
                } catch (IOException ex) {
                    ex.printStackTrace();
                } catch (NetworkException ex) {
                    ex.printStackTrace();
                }
            }
        });
        closeThread.start();
    }


    private void initializeViews() {
        mTitleLeft =(TextView) findViewById(R.id.title_left_view);
        mTitleLeft.setBackgroundResource(R.drawable.ic_menu_white_black_24dp);
        mTitleLeft.setVisibility(View.INVISIBLE);

        mTitleCentre = (TextView) findViewById(R.id.title_centre_view);
        mTitleCentre.setText(R.string.lbl_video_visit_summary);

        mTitleRight = (TextView) findViewById(R.id.title_right_view);
        mTitleRight.setText(R.string.title);
        mTitleRight.setVisibility(View.INVISIBLE);

        mTxtPtName = (TextView) findViewById(R.id.patient_value);
        mTxtPtAgeGender = (TextView) findViewById(R.id.patient_age_gender_value);
        mTxtPtComplain = (TextView) findViewById(R.id.patient_complaint_value);
        mTxtVitalTemp = (TextView) findViewById(R.id.vital_temp_value);
        mTxtVitalBP = (TextView) findViewById(R.id.vital_bp_value);
        mTxtVitalHR = (TextView) findViewById(R.id.vital_hr_value);
        mTxtVitalHt = (TextView) findViewById(R.id.vital_ht_value);
        mTxtVitalWt = (TextView) findViewById(R.id.vital_wt_value);
        mTxtNotes = (TextView) findViewById(R.id.notes_value);
        mTxtClose = (TextView) findViewById(R.id.close_summary);
        mTxtClose.setOnClickListener(this);
    }

    /**
     * Returns null when storage is unavailable, so the notes field is left without text.
     */
    private String getVisitNotes(final String vvSessionId) {
        String notes = null;
        try {
            notes = MobileCare.getMCStorage().fetchVisitNotes(vvSessionId);
        } catch (UnavailableStorageException ex) {
            LogAdapter.trace("PopulateMessageListTask", ex);
        }
        return notes;
    }

    private void displaySummary() {
        if(mVideoVisitSummary != null) {
            // split takes a regex, so the pipe is escaped. Fields are 0 session id, 1 name, 2 age,
            // 3 gender, 4 complaint, 5 temperature, 6 heart rate, 7 blood pressure, 8 height, 9
            // weight. For example, "s1|name|40|F|cough|98.6|72|120/80|65|150" gives 10 parts and a
            // temperature of "98.6℉". Trailing empty fields are dropped by split and so count as
            // missing.
            String[] vvSummary = mVideoVisitSummary.split("\\|");
            // With fewer than 10 parts the views stay blank and mVvSessionId stays null.
            if (vvSummary.length < 10) {
                LogAdapter.info("Video Visit header does not contains proper values");
                return;
            }

            mVvSessionId = vvSummary[0];

            mTxtPtName.setText(vvSummary[1]);
            mTxtPtAgeGender.setText(vvSummary[2] + "/" + vvSummary[3]);
            mTxtPtComplain.setText(vvSummary[4]);
            mTxtVitalTemp.setText(vvSummary[5] + "\u2109");
            mTxtVitalHR.setText(vvSummary[6]);
            mTxtVitalBP.setText(vvSummary[7]);
            mTxtVitalHt.setText(vvSummary[8]);
            mTxtVitalWt.setText(vvSummary[9]);
            mTxtNotes.setText(getVisitNotes(mVvSessionId));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.video_visit_summary);
        initializeViews();

        mVideoVisitSummary = getIntent().getStringExtra(EXTRA_VIDEO_VISIT_SUMMARY);

        displaySummary();
        // close the video visit session. if this is tcc staff
        String role = MobileCare.getAppUser().getRole();
        if (role != null && role.equalsIgnoreCase("TCC STAFF")) {
            // mVvSessionId is set only by a successful parse in displaySummary, which is why this
            // call comes after it.
            closeVideoVisitSession(mVvSessionId);
        }
    }

    @Override
    public void onClick(View view) {
        MCUtil.performClickVibrate();
        int id = view.getId();
        if (id == R.id.close_summary) {
            // finish() only marks the activity for closing, so starting the next screen after it
            // still works.
            finish();

            // show VV list if this is tcc staff
            String role = MobileCare.getAppUser().getRole();
            if (role != null && role.equalsIgnoreCase("TCC STAFF")) {
                MCVideoVisit.actionVideoVisit(MCVideoVisitSummary.this, getClass().getName());
            }
        }
    }
}
