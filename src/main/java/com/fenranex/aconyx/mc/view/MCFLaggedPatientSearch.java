/*
 * Opens a flagged patient search seeded with a search string. The string travels as the
 * "search_text" intent extra, is copied into a bundle by extractDataFromBundle and becomes the
 * fragment's arguments before the fragment is placed in the container. The back key goes to the
 * fragment's save confirmation.
 */
package com.fenranex.aconyx.mc.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.view.fragments.FlaggedPatientSearchFragment;
import com.fenranex.aconyx.mc.view.helper.BaseActivity;

public class MCFLaggedPatientSearch extends BaseActivity {

    private String mSearchText;
    private FlaggedPatientSearchFragment flaggedPatientSearchFragment;

    /**
     * Init intent for Flagged patient screen
     *
     */
    public static void actionMCFlaggedPatientSearch(Context context, String searchString) {

        final Intent MCFlaggedPatientSearch = new Intent(context,
                MCFLaggedPatientSearch.class);
        // The key must match the one read in extractDataFromBundle, or the fragment receives no
        // search text.
        MCFlaggedPatientSearch.putExtra("search_text", searchString);
        context.startActivity(MCFlaggedPatientSearch);
    }

    @Override
    public void onBackPressed() {
        // Super is not called, so closing the screen on back is left to the fragment.
        flaggedPatientSearchFragment.confirmSaveFlaggedPatient();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_details_container);

        Bundle bundleData=extractDataFromBundle(getIntent());

        final FragmentManager fragmentManager = this.getSupportFragmentManager();
        final FragmentTransaction fragmentTransaction = fragmentManager
                .beginTransaction();
        flaggedPatientSearchFragment = new FlaggedPatientSearchFragment();
        // Arguments are set before the transaction is committed, so the fragment has them when it
        // is created.
        flaggedPatientSearchFragment.setArguments(bundleData);
        fragmentTransaction.replace(R.id.frag_setting_details,
                flaggedPatientSearchFragment);
        fragmentTransaction.commit();
    }

    public Bundle extractDataFromBundle(Intent mIntent) {
        final Bundle bundle = new Bundle();

        // Without the extra, mSearchText keeps its previous value, which is null on a fresh
        // instance, so the bundle may carry a null "search_text".
        if (mIntent.hasExtra("search_text")) {
            mSearchText = mIntent.getStringExtra("search_text");
        }

        bundle.putString("search_text", mSearchText);

        return bundle;
    }
}
