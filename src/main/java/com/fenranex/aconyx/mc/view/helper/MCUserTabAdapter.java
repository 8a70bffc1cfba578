package com.fenranex.aconyx.mc.view.helper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.util.MCStaticClasses;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.view.MCConversationScreen;
import com.fenranex.aconyx.mcf.addressbook.Address;
import com.fenranex.aconyx.mcf.echart.EChartReportAttachment;

import java.util.ArrayList;

/**
 * Rows of users found on the server: name, number, presence and client type.
 * <p>
 * As the adapter of a recipient box it offers the users already matched by the server search, so
 * its filter keeps every row. Built with a patient's report, as in the clinician picker of the
 * eChart screens, each row carries a message button that composes a message to that clinician
 * with the report attached and closes the picker.
 */
public class MCUserTabAdapter extends BaseAdapter implements Filterable {

	private final Context mContext;
	private final ArrayList<Address> mData;
	private final LayoutInflater mInflater;

	private Dialog mPopup;
	private boolean mIsEChartAttachment;
	private EChartReportAttachment mAttachment;

	public MCUserTabAdapter(Context context, ArrayList<Address> data) {
		mContext = context;
		mData = data != null ? data : new ArrayList<Address>();
		mInflater = LayoutInflater.from(context);
	}

	/**
	 * @param popup            the picker that holds the list; closed once a message is composed
	 * @param isEChartAttachment whether rows compose a message with the report attached
	 * @param isSearchResult   whether the rows come from a text search rather than the patient's
	 *                         own clinicians
	 */
	public MCUserTabAdapter(Activity context, ArrayList<Address> data, Dialog popup,
			boolean isEChartAttachment, String patientId, String patientMRN, String patientName,
			String reportId, String reportName, String labReportId, String orderType,
			String orderNumber, boolean isSearchResult) {
		this(context, data);
		mPopup = popup;
		mIsEChartAttachment = isEChartAttachment;
		mAttachment = new EChartReportAttachment(patientId, patientMRN, patientName, reportId,
				reportName, labReportId, orderType, orderNumber, "");
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Address getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		if (vi == null) {
			vi = mInflater.inflate(mIsEChartAttachment ? R.layout.clinician_list_row
					: R.layout.custom_auto_complete, parent, false);
		}
		MCStaticClasses.UserListRowHolder holder = (MCStaticClasses.UserListRowHolder) vi.getTag();
		if (holder == null) {
			holder = new MCStaticClasses.UserListRowHolder();
			initialiseView(holder, vi);
		}
		bindViews(holder, mData.get(position));
		return vi;
	}

	private void initialiseView(MCStaticClasses.UserListRowHolder holder, View vi) {
		holder.userName = (TextView) vi.findViewById(R.id.autocomplete_name);
		holder.number = (TextView) vi.findViewById(R.id.autocomplete_number);
		holder.icon = (ImageView) vi.findViewById(R.id.autocomplete_icon);
		holder.clientType = (TextView) vi.findViewById(R.id.contact_client_type);
		holder.sendMessage = (ImageView) vi.findViewById(R.id.clinician_send_message);
		vi.setTag(holder);
	}

	private void bindViews(MCStaticClasses.UserListRowHolder holder, final Address user) {
		holder.userName.setText(MCUtil.formatName(user.getTitle(), user.getFirstName(),
				user.getLastName()));

		// The department tells clinicians apart; a user id without "@" is a phone-book entry,
		// shown with its number.
		String department = user.getDepartment();
		if (department != null && department.length() > 0 && !department.equalsIgnoreCase("null")) {
			holder.number.setText(department);
			holder.number.setVisibility(View.VISIBLE);
		} else if (user.getUserId() != null && !user.getUserId().contains("@")
				&& user.getPhoneNumber() != null && user.getPhoneNumber().length() > 0) {
			holder.number.setText(user.getPhoneNumber());
			holder.number.setVisibility(View.VISIBLE);
		} else {
			holder.number.setVisibility(View.GONE);
		}

		switch (user.getMCStatus()) {
		case 1:
			if (MobileCare.getAppMode() == MobileCare.APP_MODE_MC_UNIFY) {
				holder.icon.setBackgroundResource(R.drawable.away_gray);
				holder.clientType.setVisibility(View.GONE);
			} else {
				holder.icon.setBackgroundResource(R.drawable.call_on);
				holder.clientType.setVisibility(View.VISIBLE);
				MCUtil.setUserClientType(mContext, holder.clientType, user.getLoginDeviceType(),
						mContext.getResources().getColor(R.color.green));
			}
			break;
		case 2:
			holder.icon.setBackgroundResource(R.drawable.red_busy);
			holder.clientType.setVisibility(View.VISIBLE);
			MCUtil.setUserClientType(mContext, holder.clientType, user.getLoginDeviceType(),
					mContext.getResources().getColor(R.color.red));
			break;
		case 6:
			holder.icon.setBackgroundResource(R.drawable.secure_msg);
			holder.clientType.setVisibility(View.GONE);
			break;
		default:
			if (Address.TYPE_DEPARTMENT.equals(user.getContactType())) {
				holder.icon.setBackgroundResource(R.drawable.ic_action_department);
			} else {
				holder.icon.setBackgroundResource(R.drawable.away_gray);
			}
			holder.clientType.setVisibility(View.GONE);
			break;
		}

		if (holder.sendMessage != null) {
			holder.sendMessage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MCUtil.performClickVibrate();
					MCConversationScreen.actionComposeWithEChartAttachment(mContext,
							user.getUserId(), user.getTitle(), user.getFirstName(),
							user.getLastName(), false, MCUtil.getUserAwayStatus(user.getMCStatus()),
							mAttachment);
					if (mPopup != null && mPopup.isShowing()) {
						mPopup.dismiss();
					}
				}
			});
		}
	}

	/**
	 * The rows are the server's answer to the text typed, so no row is filtered out again here.
	 */
	@Override
	public Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				results.values = mData;
				results.count = mData.size();
				return results;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				notifyDataSetChanged();
			}

			@Override
			public CharSequence convertResultToString(Object resultValue) {
				Address address = (Address) resultValue;
				return MCUtil.formatName(address.getTitle(), address.getFirstName(),
						address.getLastName());
			}
		};
	}
}
