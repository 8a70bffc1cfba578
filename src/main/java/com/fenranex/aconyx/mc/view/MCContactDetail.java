/*
 * Shows a contact's details by hosting ContactDetailsFragment and handing it the launch intent's
 * extras as its arguments. One launcher serialises a directory user to JSON with Gson and refuses
 * inactive or deleted users with a toast; the other passes only native phone-contact fields.
 * Because the launch flags can reuse an existing instance, onNewIntent swaps in the new extras and
 * sets reloadFragment. onStart then rebuilds the fragment, both on the first start and after such
 * an intent.
 */
package com.fenranex.aconyx.mc.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.view.fragments.ContactDetailsFragment;
import com.fenranex.aconyx.mc.view.helper.BaseActivity;
import com.fenranex.aconyx.mcf.addressbook.Address;
import com.fenranex.aconyx.mcf.addressbook.UserStatus;
import com.google.gson.Gson;

public class MCContactDetail extends BaseActivity {

    private static final String TAG = "MCContactDetail";

    private Bundle bundle;

    private FragmentManager fragManager;
    private boolean reloadFragment;

    public static void actionMCContactDetail(Context context, Address userDetails,
                                             String nativeContactLookupKey, String nativeContactId,
                                             boolean nativeContactIsSim,String nativeContactNumber,
                                             String nativeContactNumberType) {

        // A null userDetails is not rejected here and goes on to the launch branch.
        if (userDetails != null && !userDetails.isUserActive()) {
            // An inactive user whose status is neither INACTIVE nor DELETED returns without any
            // toast.
            if (userDetails.getUserStatus() == UserStatus.INACTIVE.getId()) {
                Toast.makeText(context, context.getResources().getString(R.string.user_inactive),
                        Toast.LENGTH_SHORT).show();
            } else if (userDetails.getUserStatus() == UserStatus.DELETED.getId()) {
                Toast.makeText(context, context.getResources().getString(R.string.user_deleted),
                        Toast.LENGTH_SHORT).show();
            }
            return;
        } else {
            Intent intent = new Intent(context, MCContactDetail.class);

            // REORDER_TO_FRONT brings an existing instance forward, and SINGLE_TOP sends the new
            // intent to onNewIntent instead of creating a second instance.
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT|Intent.FLAG_ACTIVITY_SINGLE_TOP);
            Gson gson = new Gson();
            String aConyxUserDetails = gson.toJson(userDetails);
            intent.putExtra("user_details_json", aConyxUserDetails);
            // The lookup key is stored under "native_contact_id" and the id under
            // "native_contact_name"; any code that reads these keys must keep that pairing.
            intent.putExtra("native_contact_id", nativeContactLookupKey);
            intent.putExtra("native_contact_name", nativeContactId);
            intent.putExtra("native_contact_no", nativeContactNumber);
            intent.putExtra("native_contact_no_type", nativeContactNumberType);
            intent.putExtra("native_is_sim_contact", nativeContactIsSim);
            context.startActivity(intent);
        }
    }

    /**
     * Sends no user_details_json extra, so the fragment gets only the native contact fields.
     */
    public static void actionMCPhoneContactDetail(Context context, String nativeContactLookupKey,
                                                  String nativeContactId,
                                                  boolean nativeContactIsSim,String nativeContactNumber,
                                                  String nativeContactNumberType) {

            Intent intent = new Intent(context, MCContactDetail.class);

            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT|Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("native_contact_id", nativeContactLookupKey);
            intent.putExtra("native_contact_name", nativeContactId);
            intent.putExtra("native_contact_no", nativeContactNumber);
            intent.putExtra("native_contact_no_type", nativeContactNumberType);
            intent.putExtra("native_is_sim_contact", nativeContactIsSim);
            context.startActivity(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // fragManager is null only on the first start, so a later onStart, such as a return from
        // the background, rebuilds the fragment only when reloadFragment is set.
        if (fragManager == null || reloadFragment) {
            fragManager = getSupportFragmentManager();
            reloadFragment = false;

            FragmentTransaction ft = fragManager.beginTransaction();
            ContactDetailsFragment fragSetting = new ContactDetailsFragment();
            fragSetting.setArguments(bundle);
            ft.replace(R.id.frag_contact_details, fragSetting);
            ft.commit();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_detail_container);
         // getExtras returns null when the intent has no extras, and the fragment then gets null
         // arguments.
         bundle = getIntent().getExtras();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        this.bundle = intent.getExtras();
        // onStart after the new intent consumes this flag and replaces the fragment with one built
        // from the new bundle.
        reloadFragment = true;
    }

}
