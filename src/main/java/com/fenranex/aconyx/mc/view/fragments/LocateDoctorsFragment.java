/*
 * Shows the locally stored departments in a list and turns a tap into an available-only
 * address-book search filter. A department row, the available-doctors button or the search header
 * each build a filter and hand it to SetContactFilter. That task sends the filter through
 * MCController on a thread-pool executor and, on a "success" reply, stores it with MobileCare
 * storage. On success the contact screen MCAllContact opens, with its search box shown only when
 * the search header started the request. Views are looked up in the host activity on the first
 * onStart, so onAttach must have set actContext before then.
 */
package com.fenranex.aconyx.mc.view.fragments;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.custom.view.MCCustomProgressDialog;
import com.fenranex.aconyx.mc.util.MCConstants;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.view.MCAllContact;
import com.fenranex.aconyx.mc.view.helper.LocateListAdapter;
import com.fenranex.aconyx.mcf.addressbook.AddressbookSearchFilter;
import com.fenranex.aconyx.mcf.addressbook.Department;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;
import com.fenranex.aconyx.mcf.storage.sqlite.UnavailableStorageException;

import java.io.IOException;
import java.util.ArrayList;

public class LocateDoctorsFragment extends ListFragment implements View.OnClickListener {

    private static final String TAG = "LocateDoctorsFragment";
    private ListView locateListView;
    private Activity actContext;
    private RelativeLayout parentAvailableDoctors;
    private Button btnDoctorAvailable;
    private EditText mSearchBox;
    private RelativeLayout parentSearchLayout;

    private LocateListAdapter mLocateListAdapter;
    private AddressbookSearchFilter mContactFilterSetting;
    /**
     * Read from the "contact_type" argument on each start and stays 0 when there are no arguments;
     * it decides whether the host activity is closed before the contact screen opens.
     */
    private int mContactType;

    private TextView mHeaderLeft;
    private TextView mHeaderCentre;
    private TextView mHeaderRight;
    private TextView mHeaderRightMost;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogAdapter.debug(TAG, "In LocateDoctorsFragment");
        return inflater.inflate(R.layout.locate_list_screen, container, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        actContext = activity;
    }

    @Override
    public void onStart() {
        super.onStart();
        Bundle bundle = getArguments();
        if (bundle != null) {
            mContactType = bundle.getInt("contact_type");
        }
        // mHeaderLeft is set only by initViews, so the lookups, listeners and department load run
        // once per fragment instance, not on every start.
        if (mHeaderLeft == null) {
            initViews();
        }
    }

    /**
     * Header, button and search views are looked up in the host activity rather than in this
     * fragment's view, so those ids must be in the activity layout; the list comes from the
     * ListFragment itself.
     */
    private void initViews() {
        mHeaderLeft = (TextView) actContext.findViewById(R.id.ic_tablet_header_left);
        Drawable leftDrawable = getResources().getDrawable(R.drawable.ic_arrow_back_white_black_24dp);
        mHeaderLeft.setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null, null, null);
        mHeaderLeft.setCompoundDrawablePadding(10);
        mHeaderLeft.setOnClickListener(this);
        mHeaderCentre = (TextView) actContext.findViewById(R.id.ic_tablet_header_centre);
        mHeaderRight = (TextView) actContext.findViewById(R.id.ic_tablet_header_right);
        mHeaderRightMost = (TextView) actContext.findViewById(R.id.ic_tablet_header_right_most);

        btnDoctorAvailable = (Button) actContext.findViewById(R.id.btn_available_doc);
        btnDoctorAvailable.setOnClickListener(this);
        parentAvailableDoctors = (RelativeLayout) actContext.findViewById(R.id.parent_available_doctors);
        parentAvailableDoctors.setOnClickListener(this);

        mSearchBox = (EditText) actContext.findViewById(R.id.search_box_header);
        mSearchBox.setOnClickListener(this);
        parentSearchLayout = (RelativeLayout) actContext.findViewById(R.id.search_layout);
        parentSearchLayout.setOnClickListener(this);

        locateListView = getListView();

        getDepartmentList();
    }

    /**
     * A storage failure is only printed and leaves the list null; a null or empty result sets no
     * adapter, so the list stays empty.
     */
    private void getDepartmentList() {
        ArrayList<Department> departmentList = null;
        try {
            departmentList = MobileCare.getMCStorage().getDepartmentList();
        } catch (UnavailableStorageException e) {
            e.printStackTrace();
        }
        if (departmentList != null && departmentList.size() > 0) {
            showDepartmentList(departmentList);
        }
    }

    /**
     * The listener uses the same departmentList as the adapter, so row positions map straight to
     * its indices: tapping row 2 filters on the id of departmentList.get(2) alone.
     */
    private void showDepartmentList(final ArrayList<Department> departmentList) {
        mLocateListAdapter = new LocateListAdapter(actContext, departmentList);
        locateListView.setAdapter(mLocateListAdapter);
        locateListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MCUtil.performClickVibrate();
                // Each tap replaces the shared filter with a fresh one, so earlier department
                // choices do not carry over.
                mContactFilterSetting = new AddressbookSearchFilter();
                mContactFilterSetting.setAvailableOnly(1);
                int[] depIds = new int[1];
                depIds[0] = departmentList.get(position).getDepartmentId();
                mContactFilterSetting.setDepartmentIds(depIds);
                new SetContactFilter(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mContactFilterSetting);
            }
        });
    }

    @Override
    public void onClick(View v) {
        MCUtil.performClickVibrate();
        // The button and its parent layout lead to the same action, as do the search box and its
        // layout, so a tap anywhere in either area counts.
        switch (v.getId()) {
            case R.id.btn_available_doc:
            case R.id.parent_available_doctors:
                showContactScreen(false);
                break;

            case R.id.search_box_header:
            case R.id.search_layout:
                showContactScreen(true);
                break;

            case R.id.btn_clr_txt:
                mSearchBox.setText("");
                break;

            case R.id.ic_tablet_header_left:
                actContext.finish();
                break;

            default:
                break;
        }
    }

    /**
     * Builds a filter with only the available-only flag and no department, then runs the same task
     * as a department tap.
     */
    private void showContactScreen(boolean showSearch) {
        mContactFilterSetting = new AddressbookSearchFilter();
        mContactFilterSetting.setAvailableOnly(1);
        new SetContactFilter(showSearch).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mContactFilterSetting);
    }

    /**
     * Each instance runs one filter update: onPreExecute shows a progress dialog on the UI thread,
     * doInBackground talks to the server and storage, and onPostExecute dismisses the dialog and
     * opens the contact screen or shows an error toast.
     */
    public class SetContactFilter extends AsyncTask<AddressbookSearchFilter, Void, String> {

        private MCCustomProgressDialog mPopulateContactDialog;
        private boolean showSearch;

        public SetContactFilter(boolean showSearch) {
            this.showSearch = showSearch;
        }

        @Override
        protected String doInBackground(AddressbookSearchFilter... params) {

            String mResult = null;
            try {
                mResult = MCController.getInstance().setSearchFilter(params[0]);
                // The filter is stored locally only when the server answers exactly "success"; if
                // that insert throws, mResult already holds "success" and is still returned.
                if (mResult != null && (mResult).equals("success")) {
                    MobileCare.getMCStorage().insertSearchFilter(params[0]);
                }
            } catch (NetworkException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (UnavailableStorageException e) {
                e.printStackTrace();
            }
            // Stays null when the server call throws, which onPostExecute treats as a connection
            // error.
            return mResult;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (existingDialogCheck()) {
                return;
            }
            mPopulateContactDialog = new MCCustomProgressDialog(actContext, false, R.string.msg_locate_doctors);
            mPopulateContactDialog.show();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (existingDialogCheck()) {
                mPopulateContactDialog.dismiss();
            }
            if (result != null && result.equals("success")) {
                // For any contact type other than MY_MEETING_CONTACT the host activity is finished
                // before the contact screen starts; for meeting contacts it is kept.
                if (mContactType != MCConstants.MY_MEETING_CONTACT) {
                    actContext.finish();
                }
                // getClass() here is SetContactFilter's class, so that name is passed as the
                // caller.
                MCAllContact.actionMCAllContact(actContext, getClass().getName(), mContactType, true, showSearch);
            } else {
                Toast.makeText(actContext, actContext.getString(R.string.server_connection_error)
                        + ". " + actContext.getString(R.string.internet_down_msg), Toast.LENGTH_LONG).show();
            }
        }

        /**
         * True only while this task's own dialog exists and is visible; it both skips creating a
         * second dialog and limits dismissal to a dialog that is showing.
         */
        private boolean existingDialogCheck() {
            return mPopulateContactDialog != null && mPopulateContactDialog.isShowing();
        }
    }
}
