/*
 * Lists the locally stored policy groups and, once one is chosen, opens a compose screen addressed
 * to that group's users. onViewCreated sets up the adapter over groupList, fills the list from
 * storage, then starts GetGroupPolicyListHelper, whose success callback reloads the list from
 * storage. Choosing a group adds one Contact per user to mRecipientMap and opens
 * MCConversationScreen. The toolbar is built on the first onStart, after the view exists.
 */
package com.fenranex.aconyx.mc.view.PolicyGroup;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.ListFragment;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.util.ParcelableMap;
import com.fenranex.aconyx.mc.view.MCConversationScreen;
import com.fenranex.aconyx.mcf.addressbook.Contact;
import com.fenranex.aconyx.mcf.groupPolicy.request.GetGroupPolicyListHelper;
import com.fenranex.aconyx.mcf.groupPolicy.response.Group;
import com.fenranex.aconyx.mcf.groupPolicy.response.GroupUser;
import com.fenranex.aconyx.mcf.logger.LogAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PolicyGroupListFragment extends ListFragment {
    private static final String TAG = "GroupListFragment";
    private MCPolicyGroupListAdapter mcGroupListAdapter;
    private Activity actContext;
    /**
     * The adapter keeps this same list object; setGroupList changes it in place so the adapter
     * sees each change.
     */
    private List<Group> groupList = new ArrayList<Group>();
    private Toolbar toolbar;
    private MenuItem done;
    /**
     * Keyed by user name, so a user listed twice in a group yields a single recipient.
     */
    private HashMap<String, Contact> mRecipientMap = new HashMap<String, Contact>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogAdapter.debug(TAG, "In PolicyGroupListFragment");
        View view = inflater.inflate(R.layout.group_list, container, false);

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        actContext = activity;
    }

    /**
     * Needs getView(), so it runs from onStart rather than onAttach. The done menu item is
     * inflated but stays hidden.
     */
    private void initViews() {
        toolbar = (Toolbar) getView().findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.select_group);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_black_24dp);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MCUtil.performClickVibrate();
                actContext.finish();
            }
        });

        toolbar.inflateMenu(R.menu.menu_done);
        Menu menu = toolbar.getMenu();
        done = menu.findItem(R.id.menu_item_done);
        done.setVisible(false);
    }

    @Override
    public void onStart() {
        super.onStart();

        getArguments();

        // toolbar stays set across stop and start, so the views are set up only once per fragment
        // instance.
        if (toolbar == null) {
            initViews();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // An adapter that already exists is reused, so a recreated view keeps the same adapter and
        // selection callback.
        if (mcGroupListAdapter == null) {
            mcGroupListAdapter = new MCPolicyGroupListAdapter(actContext, groupList, new MCPolicyGroupListAdapter.OnGroupSelectListener() {
                @Override
                public void onSelect(Group group) {
                    // Each group user becomes a Contact holding only the user name, with its other
                    // three fields empty.
                    for (GroupUser groupUser : group.getGroupUsers()) {
                        mRecipientMap.put(groupUser.getUserName(), new Contact(groupUser.getUserName(), "", "", ""));
                    }
                    composeNewMessage(group);
                }
            });
        }
        setListAdapter(mcGroupListAdapter);

        // Shows whatever storage already holds straight away, before the helper's request
        // completes.
        setGroupList();

        GetGroupPolicyListHelper getGroupListHelper = new GetGroupPolicyListHelper(
                actContext, new GetGroupPolicyListHelper.OnGroupListRecieveListener() {
            @Override
            public void onSuccess(List<Group> groupsList) {
                setGroupList();
            }

            @Override
            public void onError(String message) {
                Toast.makeText(actContext, message, Toast.LENGTH_SHORT).show();
            }
        });
        getGroupListHelper.execute();
    }

    /**
     * Empties groupList and refills it from storage in place. An empty result gets a single
     * placeholder group named no_grp_found, which the adapter recognises and makes untappable. Any
     * exception is printed and skipped.
     */
    private void setGroupList() {
        try {
            groupList.clear();
            groupList.addAll(MobileCare.getMCStorage().getGroupPolicyList(""));

            if (groupList.isEmpty()) {
                Group group = new Group();
                group.setGroupName(actContext.getString(R.string.no_grp_found));
                groupList.add(group);
                getListView().setClickable(false);
            }
            mcGroupListAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void composeNewMessage(Group group) {
        // Opens the conversation only when the map holds at least one recipient; an empty map
        // shows the err_msg_add_recipient toast instead. IS_GROUP_THREAD is set before the screen
        // opens, and the host activity finishes, so back does not return to the picker.
        if (mRecipientMap != null && !mRecipientMap.isEmpty()) {
            ParcelableMap contacts = new ParcelableMap<Contact>(mRecipientMap);
            MCUtil.IS_GROUP_THREAD = true;
            MCConversationScreen.actionComposePolicyGroup(actContext, contacts, group, false, 1);
            getActivity().finish();
        } else {
            Toast.makeText(actContext,
                    getString(R.string.err_msg_add_recipient), Toast.LENGTH_SHORT)
                    .show();
        }
    }
}
