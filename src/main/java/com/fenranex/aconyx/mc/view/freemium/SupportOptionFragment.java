/*
 * Shows support contact options; the layout is inflated once and cached in the view field, so
 * returning from the back stack reuses the same widgets and listeners. onResume fetches contact
 * data through SalesContacsRequestHelper only while the email or phone list is still null, and
 * shows a progress bar meanwhile. On success it writes the phone numbers into the call text.
 * Tapping email pushes a SalesSupportEmailFragment into whichever container the host activity
 * uses, with a back stack entry.
 */
package com.fenranex.aconyx.mc.view.freemium;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.view.tablet.MCTSettingsContainer;
import com.fenranex.aconyx.mcf.freemiumInvite.SalesContacsRequestHelper;
import com.fenranex.aconyx.mcf.logger.LogAdapter;

public class SupportOptionFragment extends Fragment {
    private static final String TAG = "SupportOptionFragment";
    Toolbar toolbar;
    private TextView callTv, emailTv;
    /**
     * Taken from the inflated view on first creation and used for the request helper and error
     * toasts.
     */
    private Context context;
    private ProgressBar progressBar;
    String[] mEmailList,mPhoneNumbers, mVideoTutorials;
    View view = null;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflation and wiring happen only when no view is cached, so later calls return the
        // earlier view with its loaded text.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_sales_support_options, container, false);
            context = view.getContext();
            initialisedViews();
        }
        LogAdapter.debug(TAG, "In " + TAG);
        return view;
    }


    private void initialisedViews() {
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        callTv = (TextView) view.findViewById(R.id.call_tv);
        emailTv = (TextView) view.findViewById(R.id.email_tv);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null)
                    getActivity().onBackPressed();
            }
        });

        // Tablet hosts remove the back arrow, leaving no navigation icon to tap.
        if (MobileCare.sIsTablet){
            toolbar.setNavigationIcon(null);
        }
        callTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        emailTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The container id differs by host: frag_sales_support_container in
                // MCSalesSupportActivity, frag_setting_details in MCTSettingsContainer.
                // addToBackStack lets back, or the email screen's own pop, return here, and other
                // hosts do nothing.
                if (getActivity() != null && getActivity() instanceof MCSalesSupportActivity) {
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frag_sales_support_container, new SalesSupportEmailFragment()).addToBackStack(null).commit();
                } else if(getActivity() != null && getActivity() instanceof MCTSettingsContainer){
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frag_setting_details, new SalesSupportEmailFragment()).addToBackStack(null).commit();
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The arrays are fields that survive on the cached fragment, so a successful load is not
        // repeated on later resumes; after an error they stay null.
        if(mEmailList==null || mPhoneNumbers==null) {
            progressBar.setVisibility(View.VISIBLE);
            new SalesContacsRequestHelper(context, new SalesContacsRequestHelper.OnSalesContactReciveListener() {
                @Override
                public void onSuccess(final String[] phoneNumber, final String[] emailList, String[] mVideoTutorials) {
                    progressBar.setVisibility(View.GONE);
                    mPhoneNumbers = phoneNumber;
                    mEmailList = emailList;
                    SupportOptionFragment.this.mVideoTutorials = mVideoTutorials;
                    // A single number is shown as is, while several each get a trailing newline,
                    // so ["A", "B"] gives "A\nB\n"; a null or empty array leaves the text empty.
                    String numbers = "";
                    if (mPhoneNumbers != null) {
                        if (mPhoneNumbers.length == 1) {
                            numbers += mPhoneNumbers[0];
                        } else {
                            for (int i = 0; i < mPhoneNumbers.length; i++) {
                                numbers += mPhoneNumbers[i] + "\n";
                            }
                        }

                    }
                    callTv.setText(numbers);
                }

                @Override
                public void onError(String error) {
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
                    if (getActivity() != null)
                        getActivity().onBackPressed();
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
}
