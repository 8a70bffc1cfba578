/*
 * Supplies rows for an auto-complete list of Address contacts, each showing a formatted name, an
 * optional phone number, a status icon and a client-type label. getView reuses a recycled row,
 * caches its four views in a UserListRowHolder kept as the row's tag, and bindViews fills them
 * from the contact at that position. getCount, getItem and getView read the adapter's own mData
 * list, so the count is zero when no list is passed.
 */
package com.fenranex.aconyx.mc.view.helper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.util.MCStaticClasses;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mcf.addressbook.Address;

import java.util.ArrayList;

public class MCUserAdapter extends ArrayAdapter<Address> {

    private final ArrayList<Address> mData;
    private LayoutInflater inflater = null;
    Context context;

    public MCUserAdapter(Context context, int resource, ArrayList<Address> mData) {
        super(context, resource, mData);
        this.context = context;
        // A null list is replaced by an empty one here so getCount and the lookups have a list to
        // read; the superclass still receives the argument as passed.
        if (mData != null) {
            this.mData = mData;
        } else {
            this.mData = new ArrayList<>();
        }

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public int getCount() {
        if (mData != null) return mData.size();
        return 0;
    }

    @Override
    public Address getItem(int position) {
        // A null entry in the list yields a new empty Address instead of null.
        Address ad = mData.get(position);
        if (ad == null)
            return new Address();
        else
            return ad;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Read straight from mData rather than through getItem, so the null-entry substitute does
        // not apply here.
        Address user = mData.get(position);
        View vi = convertView;
        if (vi == null) {
            vi = inflater.inflate(R.layout.custom_auto_complete, null);
        }
        MCStaticClasses.UserListRowHolder mHolder = (MCStaticClasses.UserListRowHolder) vi.getTag();
        if (null == mHolder) {
            mHolder = new MCStaticClasses.UserListRowHolder();
            initialiseView(mHolder, vi);
        }

        bindViews(mHolder, user);

        return vi;
    }

    /**
     * Method to bind the views
     */
    private void bindViews(MCStaticClasses.UserListRowHolder holder, Address user) {

        String displayName = MCUtil.formatName(user.getTitle(), user.getFirstName(), user.getLastName());

        holder.userName.setText(displayName);

        // A missing user id, or one containing "@", hides the number. Otherwise the number shows
        // only when the phone number type is set and is not the literal text "null". The text is
        // then the type directly followed by the number, so type "M" and number "555" read "M555".
        if (null == user.getUserId() || user.getUserId().contains("@")) {
            holder.number.setVisibility(View.GONE);
        } else {
            holder.icon.setVisibility(View.VISIBLE);
            holder.number.setVisibility(View.VISIBLE);
            String prefix = user.getPhoneNumberType();
            if (prefix != null && !prefix.equalsIgnoreCase("null"))
                holder.number.setText(user.getPhoneNumberType() + user.getPhoneNumber());
            else
                holder.number.setVisibility(View.GONE);
        }

        // Every branch sets both the icon background and the client-type visibility, so a recycled
        // row does not keep the previous contact's status look. Statuses 0, 3 and 4 share the gray
        // icon with no label.
        switch (user.getMCStatus()) {
            case 0:
                holder.icon.setBackgroundResource(R.drawable.away_gray);
                holder.clientType.setVisibility(View.GONE);
                break;

            case 1:
                // In unify mode this status looks like away, but the client type is still set in
                // green below; outside that mode the call icon and the label show.
                if (MobileCare.getAppMode() == MobileCare.APP_MODE_MC_UNIFY) {
                    holder.icon.setBackgroundResource(R.drawable.away_gray);
                    holder.clientType.setVisibility(View.GONE);
                } else {
                    holder.icon.setBackgroundResource(R.drawable.call_on);
                    holder.clientType.setVisibility(View.VISIBLE);
                }
                MCUtil.setUserClientType(context, holder.clientType,
                        user.getLoginDeviceType(), context.getResources().getColor(R.color.green));
                break;

            case 2:
                holder.icon.setBackgroundResource(R.drawable.red_busy);
                holder.clientType.setVisibility(View.VISIBLE);
                MCUtil.setUserClientType(context, holder.clientType,
                        user.getLoginDeviceType(), context.getResources().getColor(R.color.red));
                break;

            case 3:
                holder.icon.setBackgroundResource(R.drawable.away_gray);
                holder.clientType.setVisibility(View.GONE);
                break;

            case 4:
                holder.icon.setBackgroundResource(R.drawable.away_gray);
                holder.clientType.setVisibility(View.GONE);
                break;

            case 6:
                holder.icon.setBackgroundResource(R.drawable.secure_msg);
                holder.clientType.setVisibility(View.GONE);
                break;

            default:
                // Other statuses: department contacts get the department icon
                holder.icon.setBackgroundResource(0);
                holder.clientType.setVisibility(View.GONE);
                if (user.getContactType() != null) {
                    // Contact types other than "1" show no icon and no client type.
                    if (user.getContactType().equals("1")) {
                        holder.icon.setBackgroundResource(R.drawable.ic_action_department);
                        // INVISIBLE hides the label but keeps its space in the layout, unlike GONE
                        // in the other branches.
                        holder.clientType.setVisibility(View.INVISIBLE);
                    }
                }
                break;
        }
    }

    /**
     * Initialising views
     */
    private void initialiseView(MCStaticClasses.UserListRowHolder holder, View vi) {

        holder.userName = (TextView) vi.findViewById(R.id.autocomplete_name);
        holder.number = (TextView) vi.findViewById(R.id.autocomplete_number);
        holder.icon = (ImageView) vi.findViewById(R.id.autocomplete_icon);
        holder.clientType = (TextView) vi.findViewById(R.id.contact_client_type);
        vi.setTag(holder);

    }

}
