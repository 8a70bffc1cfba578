/*
 * Shows the About screen: a support phone number and email that start a dialer or a send action
 * when tapped, a release label, and, in plain MC mode, a title plus six paragraphs built from
 * string resources with HTML bold and underline. onAttach keeps the activity and onCreateView
 * inflates the layout and sets up the toolbar. onStart looks up the text views through the
 * activity and wires the click listeners, and onResume fills the title and paragraphs. onResume
 * depends on onStart having run first, since it writes into views that are only looked up there.
 */
package com.fenranex.aconyx.mc.view.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mcf.logger.LogAdapter;

/**
 * The Class AboutFragment.
 */
public class AboutFragment extends Fragment {

    /**
     * The Constant TAG.
     */
    private static final String TAG = "AboutFragment";

    /**
     * The act context.
     */
    private Activity actContext;

    /**
     * The m about title.
     */
    private TextView mAboutTitle;

    /**
     * The m paragraph1.
     */
    private TextView mParagraph1;

    /**
     * The m paragraph2.
     */
    private TextView mParagraph2;

    /**
     * The m paragraph3.
     */
    private TextView mParagraph3;

    /**
     * The m paragraph4.
     */
    private TextView mParagraph4;

    /**
     * The m paragraph5.
     */
    private TextView mParagraph5;

    /**
     * The m paragraph6.
     */
    private TextView mParagraph6;

    /**
     * The m support contact.
     */
    private TextView mSupportContact;

    /**
     * The m support emails.
     */
    private TextView mSupportEmails;

    /**
     * The m release.
     */
    private TextView mRelease;

    /*
     * (non-Javadoc)
     *
     * @see
     * androidx.fragment.app.Fragment#onCreateView(android.view.LayoutInflater
     * , android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View mAboutView = inflater.inflate(R.layout.about, container, false);
        Toolbar toolbar = (Toolbar) mAboutView.findViewById(R.id.secondary_toolbar);
        toolbar.setTitle(R.string.lbl_about);
        // Tablets get no back arrow. On phones the arrow finishes the host activity, so pressing
        // it closes the whole activity rather than only this fragment.
        if (!MobileCare.sIsTablet) {
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_black_24dp);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MCUtil.performClickVibrate();
                    actContext.finish();
                }
            });
        }

        LogAdapter.debug(TAG, "In AboutFragment ");

        return mAboutView;
    }

    /*
     * (non-Javadoc)
     *
     * @see androidx.fragment.app.Fragment#onAttach(android.app.Activity)
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for view lookups, package queries and finishing; it is set at attach time, before
        // onCreateView runs.
        actContext = activity;
    }

    /*
     * (non-Javadoc)
     *
     * @see androidx.fragment.app.Fragment#onStart()
     */
    @Override
    public void onStart() {
        super.onStart();

        // initViews runs on every start, so the views are looked up and the listeners replaced
        // each time the fragment becomes started again.
        initViews();
    }

    /**
     * Inits the views.
     */
    private void initViews() {
        String version = null;

        PackageInfo pInfo;
        try {
            pInfo = actContext.getPackageManager().getPackageInfo(actContext.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LogAdapter.trace("onCreate", e);
        }

        // The views are found through the activity, not through the fragment's own view, so the
        // inflated layout must already be part of the activity's hierarchy by onStart and the
        // calls below need every one of these ids present there.
        mParagraph1 = (TextView) actContext.findViewById(R.id.about_para1);
        mParagraph2 = (TextView) actContext.findViewById(R.id.about_para2);
        mParagraph3 = (TextView) actContext.findViewById(R.id.about_para3);
        mParagraph4 = (TextView) actContext.findViewById(R.id.about_para4);
        mParagraph5 = (TextView) actContext.findViewById(R.id.about_para5);
        mParagraph6 = (TextView) actContext.findViewById(R.id.about_para6);
        mAboutTitle = (TextView) actContext.findViewById(R.id.about_title);
        mSupportContact = (TextView) actContext.findViewById(R.id.support_contact_no);
        mSupportEmails = (TextView) actContext.findViewById(R.id.support_email);
        mRelease = (TextView) actContext.findViewById(R.id.about_release_text);

        // The support number and email are read from the controller singleton again on each start.
        mSupportContact.setText(MCController.getInstance().getSupportContactNumber());
        mSupportEmails.setText(MCController.getInstance().getSupportEmailId());
        mRelease.setText(R.string.app_version);

        // The number and email are captured here once per start, so the click handlers use these
        // values even if the TextViews are changed later.
        final String contactNo = (String) mSupportContact.getText();
        final String contactEmail = (String) mSupportEmails.getText();

        mSupportContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MCUtil.performClickVibrate();
                Intent dialIntent = new Intent(Intent.ACTION_DIAL);
                // ACTION_DIAL opens the dialer with the number prefilled and places no call. A
                // device without a dialer raises ActivityNotFoundException, which is logged and
                // otherwise ignored.
                dialIntent.setData(Uri.parse("tel:" + contactNo));
                try {
                    startActivity(dialIntent);
                } catch (ActivityNotFoundException e) {
                    LogAdapter.trace(TAG, e);
                }
            }
        });

        mSupportEmails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MCUtil.performClickVibrate();
                final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                // EXTRA_EMAIL expects a String array of recipients, hence the one-element array;
                // the text/plain type lets any app that handles plain-text sends respond.
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{contactEmail});
                emailIntent.setType("text/plain");
                startActivity(emailIntent);
            }
        });
    }

    /*
     * (non-Javadoc)
     *
     * @see androidx.fragment.app.Fragment#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();

        // Any mode other than plain MC, or a mixed Unify setup, gets the alternate title and
        // returns early, so this method never sets the six paragraphs in that case.
        if (MobileCare.getAppMode() != MobileCare.APP_MODE_MC || MobileCare.isMCUnifyMixed()) {
            mAboutTitle.setText(getString(R.string.umc_about_title));
            return;
        } else {
            mAboutTitle.setText(getString(R.string.about_title));
        }

        // Each paragraph is assembled as an HTML string: a bold heading followed by body text, and
        // paragraphs 3 to 6 also bold and underline their middle part. Html.fromHtml turns the
        // tags into styled spans, so any markup characters inside the string resources are read as
        // HTML too.
        mParagraph1.setText(Html.fromHtml("<b>" + getString(R.string.about_heading1) + "</b> " + getString(R.string.about_para1)));
        mParagraph2.setText(Html.fromHtml(getString(R.string.about_para2_1) + " <b>" + getString(R.string.about_para2_2) + "</b> " + getString(R.string.about_para2_3)));

        mParagraph3
                .setText(Html.fromHtml("<b>" + getString(R.string.about_heading2) + "</b> " + getString(R.string.about_para3_1) + " <b><u>"
                        + getString(R.string.about_para3_2) + "</u></b> " + getString(R.string.about_para3_3)));

        mParagraph4
                .setText(Html.fromHtml("<b>" + getString(R.string.about_heading3) + "</b> " + getString(R.string.about_para4_1) + " <b><u>"
                        + getString(R.string.about_para4_2) + "</u></b> " + getString(R.string.about_para4_3)));

        mParagraph5
                .setText(Html.fromHtml("<b>" + getString(R.string.about_heading4) + "</b> " + getString(R.string.about_para5_1) + " <b><u>"
                        + getString(R.string.about_para5_2) + "</u></b> " + getString(R.string.about_para5_3)));

        mParagraph6
                .setText(Html.fromHtml("<b>" + getString(R.string.about_heading5) + "</b> " + getString(R.string.about_para6_1) + " <b><u>"
                        + getString(R.string.about_para6_2) + "</u></b> " + getString(R.string.about_para6_3)));

    }
}
