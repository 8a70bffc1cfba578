/*
 * Lets the user edit an address-book search filter (availability flags plus department, practice
 * and label ids) and shows each criterion as a removable chip in one of four LinearLayouts. Each
 * selector button loads candidates on a background AsyncTask and removes those already in the
 * filter. It then shows a bottom popup, and picking an item adds its id to the shared
 * mContactFilterSetting and redraws that section. The label popup can open a dialog that creates a
 * label on the server and in storage before adding it. The done button runs SetContactFilter,
 * which saves the filter and then notifies the listener; setOnContactFilterSetListener must run
 * before onActivityCreated or the stored filter is edited instead.
 */
package com.fenranex.aconyx.mc.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.text.TextUtils.TruncateAt;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.fenranex.aconyx.mc.MCLicenseManager;
import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.custom.view.MCCustomDialog;
import com.fenranex.aconyx.mc.custom.view.MCCustomProgressDialog;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.util.RightDrawableOnTouchListener;
import com.fenranex.aconyx.mc.view.helper.MCAvailabilityAdapter;
import com.fenranex.aconyx.mc.view.helper.MCDepartmentAdapter;
import com.fenranex.aconyx.mc.view.helper.MCLabelListAdapter;
import com.fenranex.aconyx.mc.view.helper.MCPracticeAdapter;
import com.fenranex.aconyx.mc.view.menu.OnContactFilterSetListener;
import com.fenranex.aconyx.mcf.addressbook.AddressbookSearchFilter;
import com.fenranex.aconyx.mcf.addressbook.ContactLabel;
import com.fenranex.aconyx.mcf.addressbook.ContactPractice;
import com.fenranex.aconyx.mcf.addressbook.Department;
import com.fenranex.aconyx.mcf.network.NetworkException;
import com.fenranex.aconyx.mcf.storage.sqlite.UnavailableStorageException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public class MCContactFilterSetting extends Fragment implements OnClickListener {

	private TextView mFilterDone;
	private View mAvailability, mDepartment, mPractice, mLabel;
	private Button mAvailibilitySelector, mDepartmentSelector, mPracticeSelector,
			mLabelSelector, mLabelStar;

	private PopupWindow mAvailabilityPopup, mDepartmentPopup, mPracticePopup,
			mLabelPopup, mNewLabelPopup;
	private TextView mAvaliabilityHeader, mDepartmentHeader, mPracticeHeader,
			mLabelHeader, mDeptSelectionDone, mPracticeSelectionDone,
			mLabelSelectionDone, mAvailabilitySelectionDone;
	private MCAvailabilityAdapter mAvailabilityAdapter;
	private MCDepartmentAdapter mDepartmentAdapter;
	private MCLabelListAdapter mLabelAdapter;
	private MCPracticeAdapter mPracticeAdapter;
	private Activity mParentActivity;

	private ListView mAllAvailabilityList, mPracticeList, mAllDepatrmentList,
			mAllLabelList;

	private TextView mNewLabelOk, mNewLabelCancel, mLabelNew;
	private EditText mNewLabelName;
	private ImageButton mSteelGreen, mGreen, mSkyBlue, mPurple, mSteelBlue,
			mOrange, mYellow, mRed, mGray;

	/**
	 * The one filter object that every chip, popup and task reads and changes in place. When it
	 * comes from setOnContactFilterSetListener it is the caller's own reference, so the caller
	 * sees the edits even before done is pressed.
	 */
	private AddressbookSearchFilter mContactFilterSetting;
	private OnContactFilterSetListener onContactFilterSetListener;
	/**
	 * Passed unchanged to SetContactFilter and to the listener callback. It decides whether the
	 * filter is saved through the controller.
	 */
	private int mContactType;
	/**
	 * Colour index picked in the new-label dialog. newLabelPopup resets it to -1, and while it is
	 * -1 createNewLabel refuses to create a label.
	 */
	int labelcolor;

	/**
	 * Stores the listener, the filter to edit and the contact type. It only affects the start-up
	 * view if it is called before onActivityCreated reads mContactFilterSetting.
	 */
	public void setOnContactFilterSetListener(
			OnContactFilterSetListener onContactFilterSetListener,
			AddressbookSearchFilter contatFilter, int contactType) {
		this.onContactFilterSetListener = onContactFilterSetListener;
		this.mContactFilterSetting = contatFilter;
		this.mContactType = contactType;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflating with a null root means the layout's own root layout parameters are not applied
		// against the container.
		return inflater.inflate(R.layout.contact_filter_seting, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The controls are looked up through the activity rather than the fragment's view, so
		// their ids must be unique in the activity's whole view hierarchy. By onActivityCreated
		// the fragment's view is attached, so the lookups can find them.
		mParentActivity = getActivity();
		mFilterDone = (TextView) mParentActivity
				.findViewById(R.id.contact_filter_done);
		mAvailibilitySelector = (Button) mParentActivity
				.findViewById(R.id.select_availibility);
		mDepartmentSelector = (Button) mParentActivity
				.findViewById(R.id.select_department);
		mPracticeSelector = (Button) mParentActivity
				.findViewById(R.id.select_practice);
		mLabelSelector = (Button) mParentActivity
				.findViewById(R.id.select_level);
		mLabelStar = (Button) mParentActivity.findViewById(R.id.star_level);

		mFilterDone.setOnClickListener(this);
		mAvailibilitySelector.setOnClickListener(this);
		mDepartmentSelector.setOnClickListener(this);
		mPracticeSelector.setOnClickListener(this);
		mLabelSelector.setOnClickListener(this);
		mLabelStar.setOnClickListener(this);

		mAvailability = mParentActivity
				.findViewById(R.id.selected_availability);
		mDepartment = mParentActivity
				.findViewById(R.id.seleced_department);
		mPractice = mParentActivity
				.findViewById(R.id.selected_practice);
		mLabel = mParentActivity
				.findViewById(R.id.selected_level);
		
		// With no filter supplied, the stored one is used. If none is stored or storage is
		// unavailable, an empty filter is edited, and no chips are drawn.
		if (mContactFilterSetting == null) {
			try {
				mContactFilterSetting = MobileCare.getMCStorage().getSearchFilter();
			} catch (UnavailableStorageException e) {
				e.printStackTrace();
			}
			if (mContactFilterSetting == null) {
				mContactFilterSetting = new AddressbookSearchFilter();
			}
		}

		// The chips are only drawn when MCUtil.hasValue accepts the filter. Otherwise the four
		// sections keep whatever the layout starts with.
		if (MCUtil.hasValue(mContactFilterSetting)) {
			setFilterView(mContactFilterSetting);
		}
	}

	/**
	 * Redraws all four sections from one filter. Each section method clears its container first,
	 * so calling this again never duplicates chips.
	 */
	private void setFilterView(AddressbookSearchFilter contactFilter) {

		setAvailibilityView(contactFilter);
		setDepartmentView(contactFilter);
		setPracticeView(contactFilter);
		setLabelView(contactFilter);

	}

	/**
	 * Draws up to two chips, one for each flag that equals exactly 1. Any other value, such as 0,
	 * draws nothing for that flag. Removing a chip here clears its flag and deletes only that chip
	 * view instead of rebuilding the section.
	 */
	private void setAvailibilityView(final AddressbookSearchFilter contactFilter) {
		((LinearLayout) mAvailability).removeAllViews();
		int onCall = contactFilter.getOnCallOnly();
		if (onCall == 1) {
			final TextView itemView = new TextView(mParentActivity);
			itemView.setText("OnCall");
			itemView.setTextColor(getResources().getColor(
					R.color.contact_filter_color));
			itemView.setCompoundDrawablePadding(5);
			itemView.setBackgroundResource(R.drawable.contact_filter_border);
			Drawable img = mParentActivity.getResources().getDrawable(
					R.drawable.cross_icon);
			itemView.setCompoundDrawablesWithIntrinsicBounds(null, null, img,
					null);
			itemView.setLayoutParams(new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			((LinearLayout) mAvailability).addView(itemView);
			// An empty TextView 10 pixels high serves as the gap after each chip. The department,
			// practice and label sections use the same pattern.
			TextView seperator = new TextView(mParentActivity);
			seperator.setHeight(10);
			((LinearLayout) mAvailability).addView(seperator);
			// The cross icon was set as the chip's right compound drawable just above. The handler
			// passed here clears the flag and returns true to consume the touch.
			itemView.setOnTouchListener(new RightDrawableOnTouchListener(
					itemView) {
				@Override
				public boolean onDrawableTouch(final MotionEvent event) {
					contactFilter.setOnCallOnly(0);					
					((LinearLayout) mAvailability).removeView(itemView);
					return true;
				}
			});
		}
		int avalability = contactFilter.getAvailableOnly();
		if (avalability == 1) {
			final TextView itemView = new TextView(mParentActivity);
			itemView.setText("Available");
			itemView.setTextColor(getResources().getColor(
					R.color.contact_filter_color));
			itemView.setCompoundDrawablePadding(5);
			itemView.setBackgroundResource(R.drawable.contact_filter_border);
			Drawable img = mParentActivity.getResources().getDrawable(
					R.drawable.cross_icon);
			itemView.setCompoundDrawablesWithIntrinsicBounds(null, null, img,
					null);
			itemView.setLayoutParams(new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			((LinearLayout) mAvailability).addView(itemView);
			TextView seperator = new TextView(mParentActivity);
			seperator.setHeight(10);
			((LinearLayout) mAvailability).addView(seperator);
			itemView.setOnTouchListener(new RightDrawableOnTouchListener(
					itemView) {
				@Override
				public boolean onDrawableTouch(final MotionEvent event) {
					contactFilter.setAvailableOnly(0);				
					((LinearLayout) mAvailability).removeView(itemView);
					return true;
				}
			});
		}
	}

	/**
	 * Builds one chip per department id in the filter, titled with the name from storage. The
	 * chip's view id is set to the department id so that the touch handler can tell which id to
	 * remove.
	 */
	private void setDepartmentView(final AddressbookSearchFilter contactFilter) {

		((LinearLayout) mDepartment).removeAllViews();
		int[] deptIdList = contactFilter.getDepartmentIds();
		for (int id : deptIdList) {
			final TextView itemView = new TextView(mParentActivity);

			try {
				String name = MobileCare.getMCStorage().getDepartmentName(id);
				// A blank stored name hides the chip, but the chip and its separator stay in the
				// layout. If storage is unavailable, the chip is still added, with no text.
				if (name.equals("")) {
					itemView.setVisibility(View.GONE);
				} else {
					itemView.setText(name);
				}
			} catch (UnavailableStorageException e) {
				e.printStackTrace();
			}

			itemView.setTextColor(getResources().getColor(
					R.color.contact_filter_color));
			itemView.setId(id);
			itemView.setCompoundDrawablePadding(5);
			itemView.setSingleLine(true);
			itemView.setEllipsize(TruncateAt.END);
			itemView.setBackgroundResource(R.drawable.contact_filter_border);
			Drawable img = mParentActivity.getResources().getDrawable(
					R.drawable.cross_icon);
			itemView.setCompoundDrawablesWithIntrinsicBounds(null, null, img,
					null);
			itemView.setLayoutParams(new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			((LinearLayout) mDepartment).addView(itemView);
			TextView seperator = new TextView(mParentActivity);
			seperator.setHeight(10);
			((LinearLayout) mDepartment).addView(seperator);
			itemView.setOnTouchListener(new RightDrawableOnTouchListener(
					itemView) {
				@Override
				public boolean onDrawableTouch(final MotionEvent event) {
					// Example: filter ids {4, 9} and the cross on chip 9 is touched. The filter
					// gets removeVluefromIntArray({4, 9}, 9), and the whole section is rebuilt
					// from it, so every chip and handler is recreated.
					contactFilter.setDepartmentIds(MCUtil.removeVluefromIntArray(
							contactFilter.getDepartmentIds(),
							itemView.getId()));
					setDepartmentView(contactFilter);
					return true;
				}
			});

		}
	}

	/**
	 * Uses the same chip pattern as departments, keyed by practice id and titled with the stored
	 * practice name.
	 */
	private void setPracticeView(final AddressbookSearchFilter contactFilter) {

		((LinearLayout) mPractice).removeAllViews();
		int[] practiceIdList = contactFilter.getPracticeIds();
		for (int id : practiceIdList) {
			final TextView itemView = new TextView(mParentActivity);

			try {
				String name = MobileCare.getMCStorage().getPracticeName(id);
				if (name.equals("")) {
					itemView.setVisibility(View.GONE);
				} else {
					itemView.setText(name);
				}
			} catch (UnavailableStorageException e) {
				e.printStackTrace();
			}
			itemView.setTextColor(getResources().getColor(
					R.color.contact_filter_color));
			itemView.setId(id);
			itemView.setSingleLine(true);
			itemView.setEllipsize(TruncateAt.END);
			itemView.setCompoundDrawablePadding(5);
			itemView.setBackgroundResource(R.drawable.contact_filter_border);
			Drawable img = mParentActivity.getResources().getDrawable(
					R.drawable.cross_icon);
			itemView.setCompoundDrawablesWithIntrinsicBounds(null, null, img,
					null);
			itemView.setLayoutParams(new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			((LinearLayout) mPractice).addView(itemView);
			TextView seperator = new TextView(mParentActivity);
			seperator.setHeight(10);
			((LinearLayout) mPractice).addView(seperator);
			itemView.setOnTouchListener(new RightDrawableOnTouchListener(
					itemView) {
				@Override
				public boolean onDrawableTouch(final MotionEvent event) {
					contactFilter.setPracticeIds(MCUtil.removeVluefromIntArray(
							contactFilter.getPracticeIds(), itemView.getId()));
					setPracticeView(contactFilter);
					return true;
				}
			});
		}
	}

	/**
	 * Builds label chips. Because the whole chip setup sits inside the try, a storage failure for
	 * one id skips that chip completely, including its separator, unlike in the department and
	 * practice sections.
	 */
	private void setLabelView(final AddressbookSearchFilter contactFilter) {

		((LinearLayout) mLabel).removeAllViews();
		int[] labelList = contactFilter.getLabelIds();
		for (int id : labelList) {
			final TextView itemView = new TextView(mParentActivity);
			try {
				ContactLabel label = MobileCare.getMCStorage().getLabel(id);
				itemView.setId(id);
				itemView.setSingleLine(true);
				itemView.setEllipsize(TruncateAt.END);
				itemView.setCompoundDrawablePadding(5);
				// Sets the text, colours and cross drawable from the stored label. If the label is
				// null, the chip is hidden but still added.
				setLabelBackgroundView(label, itemView);
				itemView.setLayoutParams(new LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				((LinearLayout) mLabel).addView(itemView);
				TextView seperator = new TextView(mParentActivity);
				seperator.setHeight(10);
				((LinearLayout) mLabel).addView(seperator);

				itemView.setOnTouchListener(new RightDrawableOnTouchListener(
						itemView) {
					@Override
					public boolean onDrawableTouch(final MotionEvent event) {
						contactFilter.setLabelIds(MCUtil.removeVluefromIntArray(
								contactFilter.getLabelIds(), itemView.getId()));
						setLabelView(contactFilter);
						return true;
					}
				});
			} catch (UnavailableStorageException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Maps the label's colour id, 0 to 8, to a text colour, border background and cross drawable.
	 * For any other id, the text is set but no colour or background is applied, and img stays
	 * null, so the chip gets no right drawable.
	 */
	private void setLabelBackgroundView(ContactLabel label,
			final TextView itemView) {
		if (label != null) {
			itemView.setText(label.getLabelName());
			Drawable img = null;
			switch (label.getLabelColorId()) {
			case 0:
				itemView.setTextColor(getResources().getColor(R.color.green));
				itemView.setBackgroundResource(R.drawable.filter_border_green);
				img = mParentActivity.getResources().getDrawable(
						R.drawable.green_cross);
				break;
			case 1:
				itemView.setTextColor(getResources().getColor(
						R.color.steel_green));
				itemView.setBackgroundResource(R.drawable.filter_border_steel_green);
				img = mParentActivity.getResources().getDrawable(
						R.drawable.steel_green_cross);
				break;

			case 2:
				itemView.setTextColor(getResources().getColor(
						R.color.royal_blue));
				itemView.setBackgroundResource(R.drawable.filter_border_sky_blue);
				img = mParentActivity.getResources().getDrawable(
						R.drawable.royal_blue_cross);
				break;

			case 3:
				itemView.setTextColor(getResources().getColor(R.color.purple));
				itemView.setBackgroundResource(R.drawable.filter_border_purple);
				img = mParentActivity.getResources().getDrawable(
						R.drawable.purple_cross);
				break;

			case 4:
				itemView.setTextColor(getResources().getColor(
						R.color.steel_blue));
				itemView.setBackgroundResource(R.drawable.filter_border_steel_blue);
				img = mParentActivity.getResources().getDrawable(
						R.drawable.steel_blue_cross);
				break;

			case 5:
				itemView.setTextColor(getResources().getColor(R.color.orange));
				itemView.setBackgroundResource(R.drawable.filter_border_orange);
				img = mParentActivity.getResources().getDrawable(
						R.drawable.orange_cross);
				break;

			case 6:
				itemView.setTextColor(getResources().getColor(R.color.orange));
				itemView.setBackgroundResource(R.drawable.filter_border_orange);
				img = mParentActivity.getResources().getDrawable(
						R.drawable.yellow_cross);
				break;
			case 7:
				itemView.setTextColor(getResources().getColor(R.color.red));
				itemView.setBackgroundResource(R.drawable.filter_border_red);
				img = mParentActivity.getResources().getDrawable(
						R.drawable.red_cross);
				break;

			case 8:
				itemView.setTextColor(getResources().getColor(R.color.grey));
				itemView.setBackgroundResource(R.drawable.filter_border_grey);
				img = mParentActivity.getResources().getDrawable(
						R.drawable.cross_icon);
				break;

			}
			itemView.setCompoundDrawablesWithIntrinsicBounds(null, null, img,
					null);
		} else {
			itemView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {

		// Handles only the six views registered in onActivityCreated. Clicks in the popups and
		// dialogs go to their own listeners.
		switch (v.getId()) {

		case R.id.contact_filter_done:
			// The free-text search string is cleared before saving, so the stored filter carries
			// only the structured criteria.
			mContactFilterSetting.setSearchString("");
			new SetContactFilter(mContactType)
					.execute(mContactFilterSetting);
			break;

		case R.id.select_availibility:
			String[] valuesArray;
			// "On Call" is offered only when all three conditions hold: the user is on-call
			// integrated, on-call presence is licensed and presence has not expired. Otherwise
			// only "Available" is offered. The availability popup reads the chosen string from
			// this array by position.
			if (MobileCare.getAppUser().isOnCallIntegrated() && MCLicenseManager.isOnCallPresenceEnabled() && !MCLicenseManager.isPresenceExpired()) {
				valuesArray = new String[] { "On Call", "Available" };
			} else {
				valuesArray = new String[] { "Available" };
			}
			allAvailablityPopup(valuesArray);
			break;

		case R.id.select_department:
			// The candidate list is loaded off the UI thread, and the popup opens from
			// onPostExecute, so the selection may appear after a delay.
			new GetDepartmentList().execute();
			break;

		case R.id.select_practice:
			new GetPracticeList().execute();
			break;

		case R.id.star_level:
			// Adds the label named "Favorite" to the filter unless its id is already present.
			// Example: ids {3} and Favorite id 7 become addValueintoIntArray({3}, 7) and the
			// labels are redrawn. With ids {3, 7}, nothing changes and nothing is redrawn.
			try {
				boolean favourate = false;

				for (int labelId : mContactFilterSetting.getLabelIds()) {
					if (labelId == MobileCare.getMCStorage()
							.getLabel("Favorite").getLabelId()) {
						favourate = true;
					}
				}
				if (!favourate) {
					int[] levelId = mContactFilterSetting.getLabelIds();
					levelId = MCUtil.addValueintoIntArray(levelId,
							(MobileCare.getMCStorage()
									.getLabel("Favorite")
									.getLabelId()));
					mContactFilterSetting.setLabelIds(levelId);
					setLabelView(mContactFilterSetting);
				}
			} catch (UnavailableStorageException e1) {
				// Storage failure while looking up or adding the label shows a short toast and
				// leaves the filter unchanged.
				e1.printStackTrace();
				Toast.makeText(mParentActivity, "Unable to add favourite label",
						Toast.LENGTH_SHORT).show();
			}
			break;

		case R.id.select_level:
			new GetLabelList().execute();
			break;

		default:
			break;
		}
	}

	/**
	 * Opens a full-width bottom popup listing departments that are not yet in the filter. The true
	 * argument makes it focusable, and together with the empty BitmapDrawable background and
	 * outside-touchable it can be dismissed by tapping outside it.
	 */
	private void allDepatrmentPopup(final ArrayList<Department> result) {
		LayoutInflater inflater = (LayoutInflater) mParentActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.cont_filter_selection_screen,
				null);
		mDepartmentPopup = new PopupWindow(layout, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT, true);
		mDepartmentPopup.setBackgroundDrawable(new BitmapDrawable());
		mDepartmentPopup.setOutsideTouchable(true);
		mDepartmentPopup.showAtLocation(layout, Gravity.BOTTOM, 0, 0);

		mDepartmentHeader = (TextView) layout.findViewById(R.id.header_text);
		mDepartmentHeader.setText("Select Department");

		mAllDepatrmentList = (ListView) layout.findViewById(R.id.filter_list);
		mDepartmentAdapter = new MCDepartmentAdapter(mParentActivity, result);
		mAllDepatrmentList.setAdapter(mDepartmentAdapter);
		mAllDepatrmentList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// One tap adds one department id, redraws the section and closes the popup. The
				// list was already stripped of ids in the filter, so an id already in the filter
				// is never offered again.
				int[] departmentId = mContactFilterSetting.getDepartmentIds();
				int newId = result.get(position).getDepartmentId();

				departmentId = MCUtil.addValueintoIntArray(departmentId, newId);
				mContactFilterSetting.setDepartmentIds(departmentId);
				setDepartmentView(mContactFilterSetting);
				mDepartmentPopup.dismiss();
			}
		});

		// Done only closes the popup. The filter is changed only by tapping a row.
		mDeptSelectionDone = (TextView) layout
				.findViewById(R.id.filter_selection_done);
		mDeptSelectionDone.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mDepartmentPopup.dismiss();
			}
		});
	}

	/**
	 * Works the same way as the department popup, but over the practice list and practice ids.
	 */
	private void allPracticePopup(final ArrayList<ContactPractice> result) {
		LayoutInflater inflater = (LayoutInflater) mParentActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.cont_filter_selection_screen,
				null);
		mPracticePopup = new PopupWindow(layout, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT, true);
		mPracticePopup.setBackgroundDrawable(new BitmapDrawable());
		mPracticePopup.setOutsideTouchable(true);
		mPracticePopup.showAtLocation(layout, Gravity.BOTTOM, 0, 0);

		mPracticeHeader = (TextView) layout.findViewById(R.id.header_text);
		mPracticeHeader.setText("Select Practice");

		mPracticeList = (ListView) layout.findViewById(R.id.filter_list);
		mPracticeAdapter = new MCPracticeAdapter(mParentActivity, result);
		mPracticeList.setAdapter(mPracticeAdapter);
		mPracticeList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				int[] practiceId = mContactFilterSetting.getPracticeIds();
				int newId = result.get(position).getPracticeId();

				practiceId = MCUtil.addValueintoIntArray(practiceId, newId);
				mContactFilterSetting.setPracticeIds(practiceId);
				setPracticeView(mContactFilterSetting);
				mPracticePopup.dismiss();
			}
		});

		mPracticeSelectionDone = (TextView) layout
				.findViewById(R.id.filter_selection_done);
		mPracticeSelectionDone.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mPracticePopup.dismiss();
			}
		});

	}

	/**
	 * The label popup uses the same layout as the other popups, but also makes the "new" entry
	 * visible. The label adapter is also given the list view itself.
	 */
	public void showLabelPopup(final ArrayList<ContactLabel> result) {
		LayoutInflater inflater = (LayoutInflater) mParentActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.cont_filter_selection_screen,
				null);
		mLabelPopup = new PopupWindow(layout, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT, true);
		mLabelPopup.setBackgroundDrawable(new BitmapDrawable());
		mLabelPopup.setOutsideTouchable(true);
		mLabelPopup.showAtLocation(layout, Gravity.BOTTOM, 0, 0);

		mLabelHeader = (TextView) layout.findViewById(R.id.header_text);
		mLabelHeader.setText("Select Label");

		mAllLabelList = (ListView) layout.findViewById(R.id.filter_list);
		mLabelAdapter = new MCLabelListAdapter(mParentActivity, result,
				mAllLabelList);
		mAllLabelList.setAdapter(mLabelAdapter);
		mAllLabelList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				int[] labelId = mContactFilterSetting.getLabelIds();
				int newId = result.get(position).getLabelId();
				labelId = MCUtil.addValueintoIntArray(labelId, newId);
				mContactFilterSetting.setLabelIds(labelId);
				setLabelView(mContactFilterSetting);
				mLabelPopup.dismiss();
			}
		});

		mLabelNew = (TextView) layout.findViewById(R.id.filter_selection_new);
		mLabelNew.setVisibility(View.VISIBLE);
		mLabelNew.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The selection popup is closed before the new-label dialog opens, so only one
				// popup is shown at a time.
				mLabelPopup.dismiss();
				newLabelPopup();
			}
		});

		mLabelSelectionDone = (TextView) layout
				.findViewById(R.id.filter_selection_done);
		mLabelSelectionDone.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mLabelPopup.dismiss();
			}
		});
	}

	/**
	 * Opens a centred dialog with a name field, nine colour buttons and OK/Cancel, all handled by
	 * label_click_Listener. loadColorView must run before any colour click, because
	 * removeAllBorder touches all nine buttons.
	 */
	private void newLabelPopup() {
		LayoutInflater inflater = (LayoutInflater) mParentActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.new_filter_label_screen, null);
		mNewLabelPopup = new PopupWindow(layout, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, true);
		mNewLabelPopup.setBackgroundDrawable(new BitmapDrawable());
		mNewLabelPopup.setOutsideTouchable(true);
		mNewLabelPopup.showAtLocation(layout, Gravity.CENTER, 0, 0);

		mNewLabelName = (EditText) layout.findViewById(R.id.new_label_name);

		loadColorView(layout);

		mNewLabelOk = (TextView) layout.findViewById(R.id.new_label_ok);
		mNewLabelOk.setOnClickListener(label_click_Listener);

		mNewLabelCancel = (TextView) layout.findViewById(R.id.new_label_cancel);
		mNewLabelCancel.setOnClickListener(label_click_Listener);
		// The reset means a colour chosen in an earlier dialog is not reused. The user must tap a
		// colour again.
		labelcolor = -1;
	}

	/**
	 * One handler serves the nine colour buttons and OK/Cancel, chosen by view id. A colour tap
	 * stores its index, clears every border and marks the tapped button. The trimmed name is read
	 * on every click but used only by OK.
	 */
	private final View.OnClickListener label_click_Listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String labelName = mNewLabelName.getText().toString().trim();

			switch (v.getId()) {
			case R.id.steel_green_button:
				labelcolor = 0;
				removeAllBorder();
				mSteelGreen.setImageResource(R.drawable.border_without_bg);
				break;
			case R.id.green_button:
				labelcolor = 1;
				removeAllBorder();
				mGreen.setImageResource(R.drawable.border_without_bg);
				break;
			case R.id.sky_blue_button:
				labelcolor = 2;
				removeAllBorder();
				mSkyBlue.setImageResource(R.drawable.border_without_bg);
				break;
			case R.id.purple_button:
				labelcolor = 3;
				removeAllBorder();
				mPurple.setImageResource(R.drawable.border_without_bg);
				break;
			case R.id.steel_blue_button:
				labelcolor = 4;
				removeAllBorder();
				mSteelBlue.setImageResource(R.drawable.border_without_bg);
				break;
			case R.id.orange_button:
				labelcolor = 5;
				removeAllBorder();
				mOrange.setImageResource(R.drawable.border_without_bg);
				break;
			case R.id.yellow_button:
				labelcolor = 6;
				removeAllBorder();
				mYellow.setImageResource(R.drawable.border_without_bg);
				break;
			case R.id.red_button:
				labelcolor = 7;
				removeAllBorder();
				mRed.setImageResource(R.drawable.border_without_bg);
				break;
			case R.id.grey_button:
				labelcolor = 8;
				removeAllBorder();
				mGray.setImageResource(R.drawable.border_without_bg);
				break;
			case R.id.new_label_cancel:
				mNewLabelPopup.dismiss();
				break;

			case R.id.new_label_ok:

					// A name that already exists in storage only shows a toast, and the dialog
					// stays open. Otherwise createNewLabel validates the name and colour. A
					// storage failure only prints the trace.
					try {
						if (MobileCare.getMCStorage().isLabelExist(labelName)) {
							Toast.makeText(mParentActivity,
									"Label already exists.", Toast.LENGTH_SHORT)
									.show();
						} else {

							createNewLabel(labelName, labelcolor);

						}
					} catch (UnavailableStorageException e) {
						e.printStackTrace();
					}
				break;

			}

		}
	};

	/**
	 * Binds the nine colour buttons of the freshly inflated dialog. The fields are replaced each
	 * time the dialog opens, so they always refer to the current dialog.
	 */
	private void loadColorView(View layout) {

		mSteelGreen = (ImageButton) layout
				.findViewById(R.id.steel_green_button);
		mGreen = (ImageButton) layout.findViewById(R.id.green_button);
		mSkyBlue = (ImageButton) layout.findViewById(R.id.sky_blue_button);
		mPurple = (ImageButton) layout.findViewById(R.id.purple_button);
		mSteelBlue = (ImageButton) layout.findViewById(R.id.steel_blue_button);
		mOrange = (ImageButton) layout.findViewById(R.id.orange_button);
		mYellow = (ImageButton) layout.findViewById(R.id.yellow_button);
		mRed = (ImageButton) layout.findViewById(R.id.red_button);
		mGray = (ImageButton) layout.findViewById(R.id.grey_button);

		mSteelGreen.setOnClickListener(label_click_Listener);
		mGreen.setOnClickListener(label_click_Listener);
		mSkyBlue.setOnClickListener(label_click_Listener);
		mPurple.setOnClickListener(label_click_Listener);
		mSteelBlue.setOnClickListener(label_click_Listener);
		mOrange.setOnClickListener(label_click_Listener);
		mYellow.setOnClickListener(label_click_Listener);
		mRed.setOnClickListener(label_click_Listener);
		mGray.setOnClickListener(label_click_Listener);
	}

	/**
	 * Image resource 0 clears each button's image, so after a colour tap only the tapped button
	 * shows the border.
	 */
	private void removeAllBorder() {
		mSteelGreen.setImageResource(0);
		mGreen.setImageResource(0);
		mSkyBlue.setImageResource(0);
		mPurple.setImageResource(0);
		mSteelBlue.setImageResource(0);
		mOrange.setImageResource(0);
		mYellow.setImageResource(0);
		mRed.setImageResource(0);
		mGray.setImageResource(0);
	}

	/**
	 * Checks the name first, then the colour. An empty name toasts "Enter Label Name" even when no
	 * colour is chosen either. Only when both are valid is the dialog closed and the creation task
	 * started.
	 */
	private void createNewLabel(String labelName, int labelColor) {

		if (labelName.length() > 0) {
			if (labelColor != -1) {
				mNewLabelPopup.dismiss();
				try {
					// The new id is chosen locally as the highest stored id plus one before the
					// server call. For example, a max of 12 gives 13.
					int labelId = MobileCare.getMCStorage().getMaxLabelId() + 1;
					new CreateNewLabel().execute(new ContactLabel(labelName,
							labelId, labelColor));

				} catch (UnavailableStorageException e) {
					e.printStackTrace();
				}

			} else {
				Toast.makeText(mParentActivity, "Select Label Color",
						Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(mParentActivity, "Enter Label Name",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Shows a bottom popup of availability choices. The chosen row's text, not its position,
	 * decides which flag is set.
	 */
	private void allAvailablityPopup(final String[] result) {
		LayoutInflater inflater = (LayoutInflater) mParentActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.cont_filter_selection_screen,
				null);
		mAvailabilityPopup = new PopupWindow(layout, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT, true);
		mAvailabilityPopup.setBackgroundDrawable(new BitmapDrawable());
		mAvailabilityPopup.setOutsideTouchable(true);
		mAvailabilityPopup.showAtLocation(layout, Gravity.BOTTOM, 0, 0);

		mAvaliabilityHeader = (TextView) layout.findViewById(R.id.header_text);
		mAvaliabilityHeader.setText("Select Availability");

		mAllAvailabilityList = (ListView) layout.findViewById(R.id.filter_list);
		mAvailabilityAdapter = new MCAvailabilityAdapter(mParentActivity,
				result);
		mAllAvailabilityList.setAdapter(mAvailabilityAdapter);
		mAllAvailabilityList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Example: with {"Available"}, position 0 sets availableOnly to 1. With {"On
				// Call", "Available"}, position 0 sets onCallOnly. Any other position changes
				// nothing, but the popup still closes.
				String name = result[position];
				switch (position) {
				case 0:
					if (name.equals("On Call")) {
						mContactFilterSetting.setOnCallOnly(1);
					} else if (name.equals("Available")) {
						mContactFilterSetting.setAvailableOnly(1);
					}

					setAvailibilityView(mContactFilterSetting);
					break;
				case 1:
					if (name.equals("On Call")) {
						mContactFilterSetting.setOnCallOnly(1);
					} else if (name.equals("Available")) {
						mContactFilterSetting.setAvailableOnly(1);
					}

					setAvailibilityView(mContactFilterSetting);
					break;

				default:
					break;
				}

				mAvailabilityPopup.dismiss();
			}
		});

		mAvailabilitySelectionDone = (TextView) layout
				.findViewById(R.id.filter_selection_done);
		mAvailabilitySelectionDone.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mAvailabilityPopup.dismiss();
			}
		});

	}

	/**
	 * Loads departments from local storage, sorted by Department's natural order. If storage is
	 * unavailable, the result is null and onPostExecute shows nothing at all.
	 */
	public class GetDepartmentList extends
			AsyncTask<String, Void, ArrayList<Department>> {

		@Override
		protected ArrayList<Department> doInBackground(String... param) {

			ArrayList<Department> deptList = null;
			try {
				deptList = MobileCare.getMCStorage().getDepartmentList();
				Collections.sort(deptList);
			} catch (UnavailableStorageException e) {
				e.printStackTrace();
			}
			return deptList;
		}

		@Override
		protected void onPostExecute(ArrayList<Department> result) {
			super.onPostExecute(result);

			// A null or empty list ends silently, with no popup and no toast.
			if (result != null && result.size() > 0) {
				int[] dept_filter = mContactFilterSetting.getDepartmentIds();
				// Indexes of rows already in the filter are collected, then sorted and reversed so
				// that removal runs from the highest index down and the lower indexes stay valid.
				// mark is an int, so List.remove(int) removes by position. Example: filter {5, 8}
				// and list ids [2, 5, 8] give marks [1, 2], which become [2, 1] and leave [2].
				ArrayList<Integer> mark_remove = new ArrayList<Integer>();

				for (int deptId : dept_filter) {
					for (int count = 0; count < result.size(); count++) {
						if (deptId == result.get(count).getDepartmentId()) {
							mark_remove.add(count);
						}
					}
				}

				Collections.sort(mark_remove);
				Collections.reverse(mark_remove);
				for (int mark : mark_remove) {
					result.remove(mark);
				}

				// If every department is already in the filter, a toast is shown instead of an
				// empty popup.
				if (result.size() > 0) {
					allDepatrmentPopup(result);
				} else {
					Toast.makeText(mParentActivity,
							"No DepartmentFilter Remains to set",
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Practices come from the controller rather than local storage. A network or IO failure yields
	 * null, which onPostExecute ignores without a message.
	 */
	public class GetPracticeList extends
			AsyncTask<String, Void, ArrayList<ContactPractice>> {
		@Override
		protected ArrayList<ContactPractice> doInBackground(String... param) {
			ArrayList<ContactPractice> practiceList = null;
			try {
				practiceList = MCController.getInstance().getPracticeList();
				Collections.sort(practiceList);
			} catch (NetworkException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return practiceList;
		}

		@Override
		protected void onPostExecute(ArrayList<ContactPractice> result) {
			super.onPostExecute(result);
			if (result != null && result.size() > 0) {

				// Removes practices already in the filter using the same reverse-index removal as
				// the department task.
				int[] pract_filter = mContactFilterSetting.getPracticeIds();
				ArrayList<Integer> mark_remove = new ArrayList<Integer>();

				for (int pracId : pract_filter) {
					for (int count = 0; count < result.size(); count++) {
						if (pracId == result.get(count).getPracticeId()) {
							mark_remove.add(count);
						}
					}
				}

				Collections.sort(mark_remove);
				Collections.reverse(mark_remove);

				for (int mark : mark_remove) {
					result.remove(mark);
				}

				if (result.size() > 0) {
					allPracticePopup(result);
				} else {
					Toast.makeText(mParentActivity, "No Practice Left",
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Loads labels from storage, sorted. If the list is empty or unavailable, or all labels are
	 * already in the filter, the user is offered to create a new label instead of being shown a
	 * popup.
	 */
	public class GetLabelList extends
			AsyncTask<String, Void, ArrayList<ContactLabel>> {

		@Override
		protected ArrayList<ContactLabel> doInBackground(String... param) {
			ArrayList<ContactLabel> labelList = null;
			try {
				labelList = MobileCare.getMCStorage().getLabelList();
				Collections.sort(labelList);
			} catch (UnavailableStorageException e) {
				e.printStackTrace();
			}
			return labelList;
		}

		@Override
		protected void onPostExecute(ArrayList<ContactLabel> result) {
			super.onPostExecute(result);
			if (result != null && result.size() > 0) {
				int[] label_filter = mContactFilterSetting.getLabelIds();
				ArrayList<Integer> mark_remove = new ArrayList<Integer>();

				for (int labelId : label_filter) {
					for (int count = 0; count < result.size(); count++) {
						if (labelId == result.get(count).getLabelId()) {
							mark_remove.add(count);
						}
					}
				}

				Collections.sort(mark_remove);
				Collections.reverse(mark_remove);

				for (int mark : mark_remove) {
					result.remove(mark);
				}

				if (result.size() > 0) {
					showLabelPopup(result);
				} else {
					newLabelAlert();
				}
			} else {
				newLabelAlert();
			}

		}
	}

	/**
	 * Shows a confirm dialog. OK closes it and opens the new-label dialog, and cancel only closes
	 * it.
	 */
	private void newLabelAlert() {
		final MCCustomDialog alertDialog = new MCCustomDialog(mParentActivity,
				MCCustomDialog.TYPE_CONFIRM, true, "No Label Available",
				"Create new label");
		alertDialog.setConfirmationText(R.string.ok);
		alertDialog.setCancelText(R.string.cancel);
		alertDialog.setOnConfirmationListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
				newLabelPopup();
			}
		});
		alertDialog.setOnCancelListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
			}
		});
		alertDialog.show();
	}

	/**
	 * Sends the new label through the controller and stores it locally only when the status is
	 * "success". The name and id are kept in fields because onPostExecute receives only the status
	 * string.
	 */
	public class CreateNewLabel extends AsyncTask<ContactLabel, Void, String> {
		String labelName;
		int labelId;

		@Override
		protected String doInBackground(final ContactLabel... param) {
			String status = null;
			labelName = param[0].getLabelName();
			labelId = param[0].getLabelId();
			try {
				status = MCController.getInstance().createLabel(param[0]);

				if (status.equals("success")) {
					// A storage failure after the server accepted the label is only printed, so
					// the task still reports "success" and the id is still added to the filter.
					MobileCare.getMCStorage().insertLabel(param[0]);
				}
			} catch (NetworkException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (UnavailableStorageException e) {
				e.printStackTrace();
			}
			return status;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result != null && result.equals("success")) {
				Toast.makeText(mParentActivity, "Label " + labelName + " Created",
						Toast.LENGTH_SHORT).show();
				
			// On success the new id is added to the filter and the label chips are redrawn, so the
			// created label appears selected immediately.
			int[] labelId = mContactFilterSetting.getLabelIds();
			int newId = this.labelId;
			labelId = MCUtil.addValueintoIntArray(labelId, newId);
			mContactFilterSetting.setLabelIds(labelId);
			setLabelView(mContactFilterSetting);
				
			} else {
				Toast.makeText(mParentActivity, "Unable to create label " + labelName,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	// For Updating Filter
	public class SetContactFilter extends
			AsyncTask<AddressbookSearchFilter, Void, String> {
		/**
		 * Decides how the filter is saved. Types 0 and 2 go to the server and are stored locally
		 * on success. Type 3 succeeds without saving, and any other type leaves status null. The
		 * third test reads the fragment's mContactType, which equals this field in the one
		 * construction shown, from onClick.
		 */
		private final int contacType;
		/**
		 * Kept so that onPostExecute can hand the submitted filter to the listener.
		 */
		private AddressbookSearchFilter newFilter;
		/**
		 * Each task starts with this null, so onPreExecute always creates and shows a new progress
		 * dialog.
		 */
		private MCCustomProgressDialog mPopulateContactDialog;

		public SetContactFilter(final int contacttype) {
			this.contacType = contacttype;

		}

		@Override
		protected String doInBackground(final AddressbookSearchFilter... param) {
			String status = null;
			try {
				newFilter = param[0];

				if (contacType == 0 || contacType == 2 
						|| mContactType == 5) {
					status = MCController.getInstance().setSearchFilter(
							newFilter);
					// The filter is stored locally only after the server accepts it.
					if (status.equals("success")) {
						MobileCare.getMCStorage().insertSearchFilter(newFilter);
					}
				}

				else if (contacType == 3) {
					status = "success";
				}
			} catch (NetworkException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (UnavailableStorageException e) {
				e.printStackTrace();
			}

			return status;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (mPopulateContactDialog == null || !mPopulateContactDialog.isShowing()) {
				mPopulateContactDialog = new MCCustomProgressDialog(mParentActivity,
						false, R.string.filter_update_progress);
				mPopulateContactDialog.show();
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// Any exception from dismissing the progress dialog is ignored, so the result below is
			// still handled.
			try {
				if (mPopulateContactDialog != null
						&& mPopulateContactDialog.isShowing()) {
					mPopulateContactDialog.dismiss();
				}
			} catch (Exception exception) {
			}

			// The listener receives the submitted filter and the fragment's contact type. Any
			// non-success result shows the network message, including a null status from an
			// unhandled contact type.
			if (result != null && result.equals("success")) {
				if (onContactFilterSetListener != null)
					onContactFilterSetListener.onContactFilterSet(newFilter, mContactType);
			} else {
				Toast.makeText(mParentActivity,
						"Unable to update filter.Please check your network connection!",
						Toast.LENGTH_SHORT).show();
			}

		}
	}

}
