/*
 * Lets the user build an addressbook search filter from removable chips and picker popups, then
 * saves it. The filter object is the shared state. It is either handed in through
 * setOnContactFilterSetListener or loaded from storage in onViewCreated. Each picker adds an id or
 * flag to that object and redraws its chip row, and each chip's cross icon takes the value out
 * again. Department, practice and label choices are read from storage by small AsyncTasks, whose
 * onPostExecute drops ids already in the filter before opening a popup. Tapping done hands the
 * filter to SetContactFilter, which saves it and notifies the listener on success.
 */
package com.fenranex.aconyx.mc.view.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils.TruncateAt;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.fenranex.aconyx.mc.MCLicenseManager;
import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.custom.view.MCCustomDialog;
import com.fenranex.aconyx.mc.custom.view.MCCustomProgressDialog;
import com.fenranex.aconyx.mc.util.MCConstants;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.util.PermissionHelper;
import com.fenranex.aconyx.mc.util.RightDrawableOnTouchListener;
import com.fenranex.aconyx.mc.view.helper.MCAvailabilityAdapter;
import com.fenranex.aconyx.mc.view.helper.MCDepartmentAdapter;
import com.fenranex.aconyx.mc.view.helper.MCLabelListAdapter;
import com.fenranex.aconyx.mc.view.helper.MCPhoneBookAdapter;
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

/**
 * The fragment is its own click listener. onClick branches on the clicked view's id to handle the
 * header buttons, the selector buttons, the star, and the done and close actions.
 */
public class MCContactFilterSetting extends Fragment implements OnClickListener {

    /**
     * Filter being edited. Every picker and chip handler changes this one object in place, and
     * SetContactFilter receives this same instance when done is tapped.
     */
    private AddressbookSearchFilter mContactFilterSetting;
    private Button mAvailibilitySelector;
    private TextView mHeaderLeft;
    private TextView mHeaderCentre;
    private TextView mHeaderRight;
    /**
     * Stays null when the host activity does not implement OnHeaderButtonTapListener, because
     * onAttach ignores the failed cast.
     */
    private OnHeaderButtonTapListener mHeaderCallback;
    /**
     * Host activity captured in onAttach. It is used for string lookups, toasts, the permission
     * check and the new-label popup.
     */
    private Activity actContext;
    private View view;
    private RelativeLayout mDeptSelectLayout;
    private RelativeLayout mAvailabilityLayout;
    private RelativeLayout mPraticeLayout;
    private RelativeLayout mLabelLayout;
    /**
     * Each popup field holds only the most recently opened window, since every open builds a new
     * PopupWindow. The item and back handlers dismiss through the field.
     */
    private PopupWindow mAvailabilityPopup;
    private PopupWindow mDepartmentPopup;
    private PopupWindow mPracticePopup;
    private PopupWindow mLabelPopup;
    private ListView mAllAvailabilityList;
    private ListView mAllDepatrmentList;
    private ListView mPracticeList;
    private ListView mAllLabelList;
    private ListView mPhoneBookList;
    private MCAvailabilityAdapter mAvailabilityAdapter;
    private MCDepartmentAdapter mDepartmentAdapter;
    private MCPracticeAdapter mPracticeAdapter;
    private MCLabelListAdapter mLabelAdapter;
    private MCPhoneBookAdapter mPhoneBookAdapter;
    private TextView mAvailabilitySelectionDone;
    private TextView mPracticeSelectionDone;
    private TextView mDepartmentHeader;
    private TextView mPracticeHeader;
    private TextView mPhoneBookHeader;
    private TextView mFilterDone;
    private TextView mFilterClose;
    private TextView mAvaliabilityHeader;
    private TextView mDeptSelectionDone;
    private TextView mLabelHeaderBack;
    private TextView mLabelNew;
    private TextView mNewLabelOk, mNewLabelCancel;
    private TextView mPhoneBookSelectionDone;
    private RelativeLayout mPhoneBookLayout;
    private Button mDepartmentSelector;
    private Button mPracticeSelector;
    private Button mLabelSelector;
    private Button mPhoneBookSelector;
    private PopupWindow mPhoneBookPopup;
    private Button mLabelStar;
    /**
     * Chip containers. The setXView methods cast them to LinearLayout, so the layout must give
     * these ids LinearLayout views.
     */
    private View mDepartment;
    private View mAvailability;
    private View mPractice;
    private View mLabel;
    private View mPhoneBook;
    private OnContactFilterSetListener onContactFilterSetListener;
    /**
     * Decides header and phonebook visibility in onViewCreated and which branch SetContactFilter
     * takes. It is 0 if setOnContactFilterSetListener was never called.
     */
    private int mContactType;
    private TextView mHeaderRightMost;
    private EditText mSearchBox;
    /**
     * Same activity as actContext, but taken from getActivity in onViewCreated. It is used to
     * build chips and inflate the picker popups.
     */
    private Activity mParentActivity;
    private EditText mNewLabelName;
	/**
	 * Window for creating a label. Its colour, ok and cancel buttons all report to
	 * label_click_Listener.
	 */
	private PopupWindow mNewlabelPopup;
	private PopupWindow mNewLabelPopup;
	private ImageButton mSteelGreen,mGreen, mSkyBlue, mPurple, mSteelBlue, mOrange, mYellow,mRed,mGray;
	/**
	 * Colour index picked in the new-label popup, 0 to 8. newLabelPopup resets it to -1, and
	 * createNewLabel refuses -1.
	 */
	int labelcolor;
	/**
	 * Label list from the last GetLabelList run. The tablet new-label popup lists it.
	 */
	private ArrayList<ContactLabel> mAvailablelabelList = new ArrayList<ContactLabel>();
	private RelativeLayout mFilterHeaderLayout;
    
    /**
     * Must be called before the view is created for the filter and contact type to take effect. A
     * null filter makes onViewCreated fall back to the stored filter.
     */
    public void setOnContactFilterSetListener(OnContactFilterSetListener listener,AddressbookSearchFilter filter,int contactType){
        onContactFilterSetListener= listener;
        mContactFilterSetting=filter;
        mContactType=contactType;
    }
    
    /**
     * Empty public constructor, which the framework needs to recreate the fragment.
     */
    public MCContactFilterSetting() {
    }
    
    @Override
    public View onCreateView(LayoutInflater paramLayoutInflater,
            ViewGroup paramViewGroup, Bundle paramBundle) {
        // Inflated with no parent, so the root element's layout params from the XML are not
        // applied.
        view=paramLayoutInflater.inflate(R.layout.contact_filter_seting, null);
        return view;
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mFilterHeaderLayout=(RelativeLayout)view.findViewById(R.id.ic_tablet_header_layout);
        
        // Tablet-only header setup: centre title, favourite and filter icons on the right, and the
        // header search box hidden. On phones these header fields stay null.
        if(MobileCare.sIsTablet ){
            mHeaderLeft = (TextView) view.findViewById(R.id.ic_tablet_header_left);
            mHeaderCentre = (TextView) view.findViewById(R.id.ic_tablet_header_centre);
            mHeaderCentre.setText(R.string.filter);
            mHeaderRight = (TextView) view.findViewById(R.id.ic_tablet_header_right);
            mHeaderRightMost=(TextView)view.findViewById(R.id.ic_tablet_header_right_most);
            
            mHeaderRight.setBackgroundResource(R.drawable.favorite_contact);
            mHeaderRightMost.setBackgroundResource(R.drawable.ic_filter_list_white_black_24dp);
            mHeaderRightMost.setVisibility(View.VISIBLE);
            mHeaderRightMost.setOnClickListener(this);
            mHeaderLeft.setOnClickListener(this);
            mHeaderRight.setOnClickListener(this);
            mSearchBox=(EditText)view.findViewById(R.id.search_box_header);
            mSearchBox.setVisibility(View.GONE);
            // Meeting contacts get no left header button.
            if (mContactType == MCConstants.MY_MEETING_CONTACT) {
    			mHeaderLeft.setVisibility(View.GONE);
    		}
            
        }
        // Captured here, after attachment, so the chip builders and popups below have a context.
        mParentActivity=getActivity();
        mFilterDone=(TextView)view.findViewById(R.id.contact_filter_done);
        mFilterClose=(TextView)view.findViewById(R.id.contact_filter_close);
        // The close button is optional in the layout, so it is wired only when present.
        if(mFilterClose!=null){
        	mFilterClose.setOnClickListener(this);
        }
        // Each selector opens a picker for one criterion. The star adds the Favorite label
        // directly.
        mAvailibilitySelector=(Button)view.findViewById(R.id.select_availibility);
        mDepartmentSelector=(Button)view.findViewById(R.id.select_department);
        mPracticeSelector=(Button)view.findViewById(R.id.select_practice);
        mLabelSelector=(Button)view.findViewById(R.id.select_level);
        mLabelStar=(Button)view.findViewById(R.id.star_level);
        mPhoneBookSelector=(Button)view.findViewById(R.id.select_phonebook);
        mFilterDone.setOnClickListener(this);
        mAvailibilitySelector.setOnClickListener(this);
        mPracticeSelector.setOnClickListener(this);
        mDepartmentSelector.setOnClickListener(this);
        mLabelSelector.setOnClickListener(this);
        mLabelStar.setOnClickListener(this);
        mPhoneBookSelector.setOnClickListener(this);
        mAvailabilityLayout=(RelativeLayout)view.findViewById(R.id.availability_filter);
        mPraticeLayout=(RelativeLayout)view.findViewById(R.id.practice_filter);
        mDeptSelectLayout=(RelativeLayout)view.findViewById(R.id.deparment_filter);
        mLabelLayout=(RelativeLayout)view.findViewById(R.id.label_filter_layout);
        mPhoneBookLayout=(RelativeLayout)view.findViewById(R.id.phonebook_layout);
        mAvailability=view.findViewById(R.id.selected_availability);
        mDepartment=view.findViewById(R.id.seleced_department);
        mPractice=view.findViewById(R.id.selected_practice);
        mLabel=view.findViewById(R.id.selected_level);
        mPhoneBook=view.findViewById(R.id.selected_phonebook);
        // The phonebook row shows only with an enabled, unexpired AnyDoc licence and a contact
        // type other than clinician or message. For calling contacts the check further down
        // overrides this.
        if (MCLicenseManager.isAnyDocEnabled() && !MCLicenseManager.isAnyDocExpired() ) {
        	 if(mContactType!=MCConstants.CLINITIAN_CONTACT  && mContactType!=MCConstants.MESSAGE_CONTACT)
        	 {
        		 mPhoneBookLayout.setVisibility(View.VISIBLE);
                 
        	 } else {
                 mPhoneBookLayout.setVisibility(View.GONE);
             }
		} else {
			mPhoneBookLayout.setVisibility(View.GONE);
		}
        // The practice criterion is hidden in unify mode and in mixed unify mode.
        if (MobileCare.getAppMode() == MobileCare.APP_MODE_UNIFY || MobileCare.isMCUnifyMixed()) {
        	mPraticeLayout.setVisibility(View.GONE);
		}
        
        // With no filter from setOnContactFilterSetListener, the stored filter is loaded. If none
        // is stored or storage is unavailable, an empty filter is edited and no chips are drawn.
        if(mContactFilterSetting==null){
            try {
                mContactFilterSetting=MobileCare.getMCStorage().getSearchFilter();
            } catch (UnavailableStorageException e1) {
                e1.printStackTrace();
            }         
            if(mContactFilterSetting==null){
                mContactFilterSetting=new AddressbookSearchFilter();
            }
        }
        // Chips are drawn only when MCUtil.hasValue accepts the filter. Otherwise the rows stay as
        // inflated.
        if(MCUtil.hasValue(mContactFilterSetting)){
            setFilterView(mContactFilterSetting);
        }
        // Runs after the licence check above, so for calling contacts only the IPBX licence
        // decides whether the phonebook row shows.
        if (mContactType == MCConstants.CALLING_CONTACT) {
			if (MCLicenseManager.isIPBXEnabled() && !MCLicenseManager.isIPBXExpired()) {
				mPhoneBookLayout.setVisibility(View.VISIBLE);

			} else {
				mPhoneBookLayout.setVisibility(View.GONE);
			}
		}
    }

    /**
     * Stores the activity and, when it implements them, the header and close callbacks. A
     * ClassCastException leaves the matching field null, and the close branch of onClick checks
     * for that.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        actContext = activity;
        try {
            mHeaderCallback = (OnHeaderButtonTapListener) activity;
        } catch (ClassCastException e) {

        }
        try {
            onFilterCloseCallback = (OnFilterCloseListener) actContext;
        } catch (ClassCastException e) {

        }
       
    }
    /**
     * Rebuilds all five chip rows from the filter. Each setter empties its own row first, so this
     * can run repeatedly without duplicating chips.
     */
    private void setFilterView(AddressbookSearchFilter searchFilter){
        setAvailibilityView(searchFilter);
        setDepartmentView(searchFilter);
        setPracticeView(searchFilter);
        setLabelView(searchFilter);
        setPhoneBookView(searchFilter);
    }
    
    /**
     * Draws a chip for each availability flag equal to 1, each followed by a 10-pixel blank
     * TextView as spacing. The touch handler comes from RightDrawableOnTouchListener. Its
     * onDrawableTouch sets the flag to 0 and removes that chip view.
     */
    private void setAvailibilityView(final AddressbookSearchFilter searchFilter) {

        ((LinearLayout) mAvailability).removeAllViews();
        // Only the value 1 draws a chip. The on-call chip comes before the available chip when
        // both are set.
        if (searchFilter.getOnCallOnly() == 1) {
            final TextView itemView = new TextView(mParentActivity);
            itemView.setText(R.string.oncall);
            itemView.setTextColor(getResources().getColor(R.color.contact_filter_color));
            itemView.setCompoundDrawablePadding(5);
            itemView.setBackgroundResource(R.drawable.contact_filter_border);
            itemView.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    mParentActivity.getResources().getDrawable(R.drawable.cross_icon), null);
            itemView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            ((LinearLayout) mAvailability).addView(itemView);
            TextView dummy = new TextView(mParentActivity);
            dummy.setHeight(10);
            ((LinearLayout) mAvailability).addView(dummy);
            // The handler captures searchFilter, which is mContactFilterSetting at every call site
            // here, so tapping the cross edits the filter that done will save.
            itemView.setOnTouchListener(new RightDrawableOnTouchListener(itemView) {
                @Override
                public boolean onDrawableTouch(final MotionEvent event) {
                    searchFilter.setOnCallOnly(0);
                    ((LinearLayout) mAvailability).removeView(itemView);
                    return true;
                }

            });
        }
        // Same pattern as on-call, for the available-only flag.
        if (searchFilter.getAvailableOnly() == 1) {
            final TextView itemView = new TextView(mParentActivity);
            itemView.setText(R.string.available);
            itemView.setTextColor(getResources().getColor(R.color.contact_filter_color));
            itemView.setCompoundDrawablePadding(5);
            itemView.setBackgroundResource(R.drawable.contact_filter_border);
            itemView.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    mParentActivity.getResources().getDrawable(R.drawable.cross_icon), null);
            itemView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            ((LinearLayout) mAvailability).addView(itemView);
            TextView dummy = new TextView(mParentActivity);
            dummy.setHeight(10);
            ((LinearLayout) mAvailability).addView(dummy);
            itemView.setOnTouchListener(new RightDrawableOnTouchListener(itemView) {
                @Override
                public boolean onDrawableTouch(final MotionEvent event) {
                    searchFilter.setAvailableOnly(0);
                    ((LinearLayout) mAvailability).removeView(itemView);
                    return true;
                }
            });
        }
    }
    /**
     * Draws one phonebook chip when getPhoneBook() is positive. Its cross sets the value back to 0
     * and removes the chip.
     */
    private void setPhoneBookView(final AddressbookSearchFilter searchFilter){
       
            ((LinearLayout) mPhoneBook).removeAllViews();
        if(searchFilter.getPhoneBook()>0){
           final TextView itemView = new TextView(mParentActivity);
           itemView.setText(R.string.phonebook);
           itemView.setTextColor(getResources().getColor(R.color.contact_filter_color));
           itemView.setCompoundDrawablePadding(5);
           itemView.setBackgroundResource(R.drawable.contact_filter_border);
           itemView.setCompoundDrawablesWithIntrinsicBounds(null, null,
                   mParentActivity.getResources().getDrawable(R.drawable.cross_icon), null);
           itemView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
           ((LinearLayout) mPhoneBook).addView(itemView);
           TextView dummy = new TextView(mParentActivity);
           dummy.setHeight(10);
           ((LinearLayout) mPhoneBook).addView(dummy);
           itemView.setOnTouchListener(new RightDrawableOnTouchListener(itemView) {
               @Override
               public boolean onDrawableTouch(final MotionEvent event) {
                   searchFilter.setPhoneBook(0);
                   ((LinearLayout) mPhoneBook).removeView(itemView);
                   return true;
               }

           });
       }
    }
    
    /**
     * Draws one chip per department id, labelled with the stored name. The chip's view id is set
     * to the department id so the cross handler knows which id to drop.
     */
    private void setDepartmentView(final AddressbookSearchFilter searchFilter) {
        ((LinearLayout) mDepartment).removeAllViews();
        int[] departmentList = searchFilter.getDepartmentIds();
        for (int id : departmentList) {
            final TextView itemView = new TextView(mParentActivity);
            try {
                String deptName = MobileCare.getMCStorage().getDepartmentName(id);
                // A department stored with an empty name keeps its id in the filter but gets a
                // hidden chip. If storage is unavailable, the chip is still added, with no text.
                if (deptName.equals("")) {
                    itemView.setVisibility(View.GONE);
                }else {
                    itemView.setText(deptName);
                }
            } catch (UnavailableStorageException e) {
                e.printStackTrace();
            }
            itemView.setTextColor(getResources().getColor(R.color.contact_filter_color));
            // The department id doubles as the view id. The cross handler reads it back with
            // getId.
            itemView.setId(id);
            itemView.setCompoundDrawablePadding(5);
            itemView.setSingleLine(true);
            itemView.setEllipsize(TruncateAt.END);
            itemView.setBackgroundResource(R.drawable.contact_filter_border);
            itemView.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    mParentActivity.getResources().getDrawable(R.drawable.cross_icon), null);
            itemView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            ((LinearLayout) mDepartment).addView(itemView);
            TextView dummy = new TextView(mParentActivity);
            dummy.setHeight(10);
            ((LinearLayout) mDepartment).addView(dummy);
            // The cross passes the array and this chip's id to MCUtil.removeVluefromIntArray,
            // stores the result, and redraws the whole row. The redraw also drops the spacers.
            itemView.setOnTouchListener(new RightDrawableOnTouchListener(itemView) {
                @Override
                public boolean onDrawableTouch(final MotionEvent event) {
                    searchFilter.setDepartmentIds(MCUtil.removeVluefromIntArray(searchFilter.getDepartmentIds(),itemView.getId()));
                    setDepartmentView(searchFilter);
                    return true;
                }
            });
        }
    }

    /**
     * Practice counterpart of setDepartmentView. Names come from storage, an empty name hides the
     * chip, and the practice id is kept as the view id for removal.
     */
    private void setPracticeView(final AddressbookSearchFilter searchFilter) {

        ((LinearLayout) mPractice).removeAllViews();
        int[] practiceList = searchFilter.getPracticeIds();
        for (int id : practiceList) {
            final TextView itemView = new TextView(mParentActivity);
            try {
                String PracticeName = MobileCare.getMCStorage().getPracticeName(id);
                if (PracticeName.equals("")) {
                    itemView.setVisibility(View.GONE);
                }else {
                    itemView.setText(PracticeName);
                }
            } catch (UnavailableStorageException e) {
                e.printStackTrace();
            }
            itemView.setTextColor(getResources().getColor(R.color.contact_filter_color));
            itemView.setId(id);
            itemView.setSingleLine(true);
            itemView.setEllipsize(TruncateAt.END);
            itemView.setCompoundDrawablePadding(5);
            itemView.setBackgroundResource(R.drawable.contact_filter_border);
            itemView.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    mParentActivity.getResources().getDrawable(R.drawable.cross_icon), null);
            itemView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            ((LinearLayout) mPractice).addView(itemView);
            TextView dummy = new TextView(mParentActivity);
            dummy.setHeight(10);
            ((LinearLayout) mPractice).addView(dummy);

            itemView.setOnTouchListener(new RightDrawableOnTouchListener(itemView) {
                @Override
                public boolean onDrawableTouch(final MotionEvent event) {
                    // As for departments: the id is removed from the filter's practice ids, then
                    // the row is rebuilt from the new array.
                    searchFilter.setPracticeIds(MCUtil.removeVluefromIntArray(searchFilter.getPracticeIds(),itemView.getId()));
                    setPracticeView(searchFilter);
                    return true;
                }
            });
        }
    }
    /**
     * Label row. Unlike the other rows, it is neither touched nor cleared when the filter or its
     * label ids are null. Each id is looked up in storage, and setLabelBackgroundView styles the
     * chip or hides it. A storage failure skips that id's chip and its spacer.
     */
    private void setLabelView(final AddressbookSearchFilter searchFilter) {
		if (searchFilter != null && searchFilter.getLabelIds() != null) {
			int[] labelList = searchFilter.getLabelIds();
			((LinearLayout) mLabel).removeAllViews();
			for (int Id : labelList) {
				final TextView itemView = new TextView(mParentActivity);
				ContactLabel Label;
				try {
					Label = MobileCare.getMCStorage().getLabel(Id);
					itemView.setId(Id);
					itemView.setSingleLine(true);
					itemView.setEllipsize(TruncateAt.END);
					itemView.setCompoundDrawablePadding(5);
					// Sets the text, colours and right-hand cross from the stored label. It hides
					// the chip when the label is null.
					setLabelBackgroundView(Label, itemView);
					itemView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
					((LinearLayout) mLabel).addView(itemView);
					TextView dummy = new TextView(mParentActivity);
					dummy.setHeight(10);
					((LinearLayout) mLabel).addView(dummy);

					itemView.setOnTouchListener(new RightDrawableOnTouchListener(itemView) {
						@Override
						public boolean onDrawableTouch(final MotionEvent event) {
							// Removing a label rebuilds the row, which looks up every remaining
							// label in storage again.
							searchFilter.setLabelIds(MCUtil.removeVluefromIntArray(searchFilter.getLabelIds(), itemView.getId()));
							setLabelView(searchFilter);
							return true;
						}
					});
				} catch (UnavailableStorageException e) {
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * Maps a label's colour id to a text colour, a border drawable and a cross icon. For example,
	 * colour id 2 gives royal blue text, the sky-blue border and the royal blue cross.
	 */
	private void setLabelBackgroundView(ContactLabel label, TextView itemView) {
		Drawable labelCloseIcon = null;
		if (label != null) {
			itemView.setText(label.getLabelName());
			switch (label.getLabelColorId()) {
			case 0:
				itemView.setTextColor(getResources().getColor(R.color.green));
				itemView.setBackgroundResource(R.drawable.filter_border_green);
				labelCloseIcon = mParentActivity.getResources().getDrawable(R.drawable.green_cross);
				break;
			case 1:
				itemView.setTextColor(getResources().getColor(R.color.steel_green));
				itemView.setBackgroundResource(R.drawable.filter_border_steel_green);
				labelCloseIcon = mParentActivity.getResources().getDrawable(R.drawable.steel_green_cross);
				break;
			case 2:
				itemView.setTextColor(getResources().getColor(R.color.royal_blue));
				itemView.setBackgroundResource(R.drawable.filter_border_sky_blue);
				labelCloseIcon = mParentActivity.getResources().getDrawable(R.drawable.royal_blue_cross);
				break;
			case 3:
				itemView.setTextColor(getResources().getColor(R.color.purple));
				itemView.setBackgroundResource(R.drawable.filter_border_purple);
				labelCloseIcon = mParentActivity.getResources().getDrawable(R.drawable.purple_cross);
				break;
			case 4:
				itemView.setTextColor(getResources().getColor(R.color.steel_blue));
				itemView.setBackgroundResource(R.drawable.filter_border_steel_blue);
				labelCloseIcon = mParentActivity.getResources().getDrawable(R.drawable.steel_blue_cross);
				break;
			case 5:
				itemView.setTextColor(getResources().getColor(R.color.orange));
				itemView.setBackgroundResource(R.drawable.filter_border_orange);
				labelCloseIcon = mParentActivity.getResources().getDrawable(R.drawable.orange_cross);
				break;
		    case 6:
				itemView.setTextColor(getResources().getColor(R.color.orange));
				itemView.setBackgroundResource(R.drawable.filter_border_orange);
				labelCloseIcon = mParentActivity.getResources().getDrawable(R.drawable.yellow_cross);
				break;
		    case 7:
				itemView.setTextColor(getResources().getColor(R.color.red));
				itemView.setBackgroundResource(R.drawable.filter_border_red);
				labelCloseIcon = mParentActivity.getResources().getDrawable(R.drawable.red_cross);
				break;
			case 8:
				itemView.setTextColor(getResources().getColor(R.color.grey));
				itemView.setBackgroundResource(R.drawable.filter_border_grey);
				labelCloseIcon = mParentActivity.getResources().getDrawable(R.drawable.cross_icon);
				break;
			// Any colour id outside 0 to 8 keeps the default text and background, and
			// labelCloseIcon stays null, so the chip shows no cross.
			default:
				break;
			}
			// The close icon goes in the right compound-drawable slot, the same slot the other
			// chips use for their cross icons.
			itemView.setCompoundDrawablesWithIntrinsicBounds(null, null, labelCloseIcon, null);
		} else {
			itemView.setVisibility(View.GONE);
		}
		
	}
    
    /**
     * Implemented by the host activity to receive header taps. The argument is the tapped header
     * view's id.
     */
    public static interface OnHeaderButtonTapListener {
        public void OnHeaderButtonTapped(int buttonId);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        // Every click first gives vibration feedback, then branches on the clicked view's id.
        MCUtil.performClickVibrate();
        int id=v.getId();
        // Header taps go straight to mHeaderCallback. The right-most header button has no action
        // here.
        if(id==R.id.ic_tablet_header_left)
            mHeaderCallback.OnHeaderButtonTapped(R.id.ic_tablet_header_left);
        else if(id==R.id.ic_tablet_header_right)
            mHeaderCallback.OnHeaderButtonTapped(R.id.ic_tablet_header_right);
        else if(id==R.id.ic_tablet_header_right_most){
        }
        else if(id==R.id.contact_filter_close){
            // Close only notifies the host. The filter is not saved.
            if(onFilterCloseCallback!=null){
                onFilterCloseCallback.OnFilterClose();
            }
        }
        else if(id==R.id.contact_filter_done){
            // The search text is cleared before saving, so only the picked criteria are stored.
            mContactFilterSetting.setSearchString("");
            // The phonebook excludes the other criteria. If system-contact filtering is already
            // set, a dialog decides and saves, so this click returns early. Otherwise the static
            // flag is set, and the other criteria are cleared before saving.
            if(mContactFilterSetting.getPhoneBook()>0 ){
                if(mContactFilterSetting.isSystemContactFilterset()){
                    showPBSelectConfirmation();
                    return;
                }else{
                    ContactListFragment.sIsShowingPB=true;
                }
                removeAllFiltersExceptPhoneBook();
            }else{
                // No phonebook, so the static flag is turned off and the filter is saved as
                // edited.
                ContactListFragment.sIsShowingPB=false;
            }
            // Saving runs on the thread pool. The same filter instance is passed, and the task
            // reads it later in onPostExecute.
            new SetContactFilter(mContactType).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mContactFilterSetting);
        }
        else if(id==R.id.select_availibility){
            // On-call is offered only in MC mode with on-call integration and an enabled,
            // unexpired on-call presence licence. Every other case lists only available.
            String[] availibilityList;
            if (MobileCare.getAppMode() == MobileCare.APP_MODE_MC && MobileCare.getAppUser().isOnCallIntegrated())
				if (MCLicenseManager.isOnCallPresenceEnabled() && !MCLicenseManager.isPresenceExpired()) {
					availibilityList = new String[] { actContext.getString(R.string.oncall), actContext.getString(R.string.available) };
				} else {
					availibilityList = new String[] { actContext.getString(R.string.available) };
				}
			else
				availibilityList = new String[] { actContext.getString(R.string.available) };
             
            // Anchor for the tablet popup: the row's window x, and y at the row's middle. For
            // example, a row at window y 400 with height 60 gives y 430. Popup width is the row's
            // right minus its left.
            int position[]=new int[2];
            mAvailabilityLayout.getLocationInWindow(position);
            int popHeight=mAvailabilityLayout.getHeight();
            int popupwidth =mAvailabilityLayout.getRight()-mAvailabilityLayout.getLeft();
            Point p=new Point();
            p.x=position[0];
            p.y=position[1]+popHeight/2;
            allAvailablityPopup(availibilityList,p,popupwidth);
        }
        else if(id==R.id.select_department){
            // Department, practice and label lists load off the UI thread. Each task opens its own
            // popup from onPostExecute.
            new GetDepartmentList().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            
        }
        else if(id==R.id.select_practice){
            new GetPracticeList().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else if(id==R.id.select_level){
            new GetLabelList().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else if(id==R.id.star_level){
    		// Adds the stored label named Favorite unless its id is already in the filter. The
    		// Favorite label is looked up again for every selected id during the check. A storage
    		// failure is caught and leaves the filter unchanged.
    		boolean isAlreadySet = false;
			try {
				int[] id_arr = mContactFilterSetting.getLabelIds();
				for (int labelId : id_arr) {
					if (labelId == MobileCare.getMCStorage().getLabel("Favorite").getLabelId()) {
						isAlreadySet = true;
					}
				}
				if (!isAlreadySet) {
					int[] filterIds = mContactFilterSetting.getLabelIds();
					ContactLabel label = MobileCare.getMCStorage().getLabel("Favorite");
					// If storage holds no Favorite label, the ids are written back unchanged.
					filterIds = label != null ? (MCUtil.addValueintoIntArray(filterIds, label.getLabelId())) : filterIds;
					mContactFilterSetting.setLabelIds(filterIds);
					setLabelView(mContactFilterSetting);
				}
			} catch (UnavailableStorageException e) {
			}
        }
        else if(id==R.id.select_phonebook){
			// The phonebook picker opens only after read-contacts permission is granted. A
			// rejection does nothing.
			PermissionHelper.checkReadContactsPermission(actContext, new PermissionHelper.MCPermissionListener() {
				@Override
				public void onPermissionGranted() {
					String[] phoneBookList = new String[] { actContext.getString(R.string.phonebook) };
					phoneBookPopup(phoneBookList);
				}

				@Override
				public void onPermissionReject() {
				}
			});
        }
       
    }
    /**
     * Set in onAttach when the activity implements OnFilterCloseListener, otherwise null.
     */
    private OnFilterCloseListener onFilterCloseCallback;
    /**
     * Implemented by the host activity to learn that the close action was tapped.
     */
    public interface OnFilterCloseListener{
        public void OnFilterClose();
    }

    /**
     * Asks whether to switch to the phonebook. Yes clears the other criteria and saves. No resets
     * the static phonebook flag and saves nothing, leaving the filter, including its phonebook
     * value, as edited.
     */
    private void showPBSelectConfirmation() {
        final MCCustomDialog alertDialog = new MCCustomDialog(mParentActivity, MCCustomDialog.TYPE_CONFIRM, true,R.string.select_pb_title,
                R.string.select_pb_text);
        alertDialog.setConfirmationText(R.string.yes);
        alertDialog.setCancelText(R.string.no);
        alertDialog.setOnConfirmationListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MCUtil.performClickVibrate();
                alertDialog.dismiss();
                ContactListFragment.sIsShowingPB=true;
                removeAllFiltersExceptPhoneBook();
                // Same save as the done branch, issued from the dialog because that branch
                // returned before saving.
                new SetContactFilter(mContactType).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mContactFilterSetting);
            }
        });
        alertDialog.setOnCancelListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MCUtil.performClickVibrate();
                alertDialog.dismiss();
                ContactListFragment.sIsShowingPB=false;
            }
        });
        alertDialog.show();
        
    }

    /**
     * Resets every criterion except the phonebook value and the search string, including patient
     * ids, which have no chip row. It then empties the availability, department, practice and
     * label rows. The phonebook chip stays.
     */
    private void removeAllFiltersExceptPhoneBook(){
        mContactFilterSetting.setAvailableOnly(0);
        mContactFilterSetting.setDepartmentIds(new int[0]);
        mContactFilterSetting.setLabelIds(new int[0]);
        mContactFilterSetting.setOnCallOnly(0);
        mContactFilterSetting.setPatientId(new String[0]);
        mContactFilterSetting.setPracticeIds(new int[0]);
        
        // Each row is checked for null before clearing.
        if(mAvailability!=null) 
            ((LinearLayout) mAvailability).removeAllViews();
        if(mDepartment!=null) 
            ((LinearLayout) mDepartment).removeAllViews();
        if(mPractice!=null) 
            ((LinearLayout) mPractice).removeAllViews();
        if(mLabel!=null) 
            ((LinearLayout) mLabel).removeAllViews();
    }

    /**
     * Department picker. On tablets it is as wide as the department row and placed at the computed
     * point. On phones it spans the width and sits at the bottom. The true constructor argument
     * makes it focusable. The BitmapDrawable background together with setOutsideTouchable lets a
     * touch outside close it.
     */
    private void allDepatrmentPopup(final ArrayList<Department> result,Point position,int popupwidth) {
        View popupView;
        LayoutInflater inflateLayout = (LayoutInflater) mParentActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        popupView = inflateLayout.inflate(R.layout.cont_filter_selection_screen,
                null);
        if(MobileCare.sIsTablet){
            mDepartmentPopup = new PopupWindow(popupView, popupwidth, LayoutParams.WRAP_CONTENT, true);
        }
        else{
            mDepartmentPopup = new PopupWindow(popupView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
        }

        mDepartmentPopup.setBackgroundDrawable(new BitmapDrawable());
        mDepartmentPopup.setOutsideTouchable(true);
        if (MobileCare.sIsTablet) {
            mDepartmentPopup.showAtLocation(popupView, Gravity.NO_GRAVITY, position.x,
                    position.y);
        } else {
            mDepartmentPopup.showAtLocation(popupView, Gravity.BOTTOM, 0, 0);
        }
        // The list is set up after showAtLocation. It lives inside popupView, so it is still shown
        // once populated.
        mAllDepatrmentList = (ListView) popupView.findViewById(R.id.filter_list);
        mDepartmentAdapter = new MCDepartmentAdapter(mParentActivity, result);
        mAllDepatrmentList.setAdapter(mDepartmentAdapter);
        mAllDepatrmentList.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View view, int position, long l) {
                MCUtil.performClickVibrate();
                // Position indexes the trimmed list from GetDepartmentList, so already-selected
                // departments are not offered. One pick adds the id, redraws the chips and closes
                // the popup.
                mContactFilterSetting.setDepartmentIds(MCUtil.addValueintoIntArray(mContactFilterSetting.getDepartmentIds(),result.get(position).getDepartmentId()));  
                setDepartmentView(mContactFilterSetting);
                mDepartmentPopup.dismiss();
            }
        });
        // The header of the shared selection layout works as a back button: back arrow on the
        // left, titled Department. Tapping it closes the popup with no change.
        mDeptSelectionDone = (TextView) popupView.findViewById(R.id.filter_selection_done);
        Drawable toggleImage = getResources().getDrawable(R.drawable.arrow_back_black);
        mDeptSelectionDone.setCompoundDrawablesWithIntrinsicBounds(toggleImage, null, null, null);
        mDeptSelectionDone.setText(R.string.department);
        mDeptSelectionDone.setCompoundDrawablePadding(10);
        mDeptSelectionDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MCUtil.performClickVibrate();
                mDepartmentPopup.dismiss();
            }
        });
    }
    
    /**
     * Practice picker, the same shape as the department one. The list comes from GetPracticeList
     * with selected practices already removed.
     */
    private void allPracticePopup(final ArrayList<ContactPractice> result,Point position,int popupwidth) {
        View popupView;
        LayoutInflater inflateLayout = (LayoutInflater) mParentActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        popupView = inflateLayout.inflate(R.layout.cont_filter_selection_screen,
                null);
        if(MobileCare.sIsTablet){
            mPracticePopup = new PopupWindow(popupView, popupwidth, LayoutParams.WRAP_CONTENT, true);
        }
        else{
            mPracticePopup = new PopupWindow(popupView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
        }
        
        mPracticePopup.setBackgroundDrawable(new BitmapDrawable());
        mPracticePopup.setOutsideTouchable(true);
        if (MobileCare.sIsTablet) {
            mPracticePopup.showAtLocation(popupView, Gravity.NO_GRAVITY, position.x,
                    position.y);
        } else {
            mPracticePopup.showAtLocation(popupView, Gravity.BOTTOM, 0, 0);
        }
        mPracticeList = (ListView) popupView.findViewById(R.id.filter_list);
        mPracticeAdapter = new MCPracticeAdapter(mParentActivity, result);
        mPracticeList.setAdapter(mPracticeAdapter);
        mPracticeList.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View view, int position, long l) {
                MCUtil.performClickVibrate();
                // Adds the picked practice id, redraws the practice chips and closes the popup.
                mContactFilterSetting.setPracticeIds(MCUtil.addValueintoIntArray(mContactFilterSetting.getPracticeIds(),result.get(position).getPracticeId()));
               setPracticeView(mContactFilterSetting);
                mPracticePopup.dismiss();
            }
        });
        // Back header titled Practice. It dismisses without changing the filter.
        mPracticeSelectionDone = (TextView) popupView.findViewById(R.id.filter_selection_done);
        Drawable toggleImage = getResources().getDrawable(R.drawable.arrow_back_black);
        mPracticeSelectionDone.setCompoundDrawablesWithIntrinsicBounds(toggleImage, null, null, null);
        mPracticeSelectionDone.setText(R.string.practice);
        mPracticeSelectionDone.setCompoundDrawablePadding(10);
        mPracticeSelectionDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MCUtil.performClickVibrate();
                mPracticePopup.dismiss();
            }
        });
    }
    /**
     * Label picker. On tablets its height is the row width minus 50 pixels; for example, a
     * 400-pixel row gives a 400 by 350 popup. On phones it is full width at the bottom.
     */
    public void showLabelPopup(final ArrayList<ContactLabel> result, Point position, int popupwidth) {
		View popupView;
		LayoutInflater inflateLayout = (LayoutInflater) mParentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		popupView = inflateLayout.inflate(R.layout.cont_filter_selection_screen, null);
		if (MobileCare.sIsTablet) {
			mLabelPopup = new PopupWindow(popupView, popupwidth, popupwidth - 50, true);
		} else {
			mLabelPopup = new PopupWindow(popupView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
		}

		mLabelPopup.setBackgroundDrawable(new BitmapDrawable());
		mLabelPopup.setOutsideTouchable(true);
		if (MobileCare.sIsTablet) {
			mLabelPopup.showAtLocation(popupView, Gravity.NO_GRAVITY, position.x, position.y);
		} else {
			mLabelPopup.showAtLocation(popupView, Gravity.BOTTOM, 0, 0);
		}
		mAllLabelList = (ListView) popupView.findViewById(R.id.filter_list);
		mLabelAdapter = new MCLabelListAdapter(mParentActivity, result,mAllLabelList);
		mAllLabelList.setAdapter(mLabelAdapter);
		mAllLabelList.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View view, int position, long l) {
				MCUtil.performClickVibrate();
				// Adds the picked label id, redraws the label chips and closes the popup.
				mContactFilterSetting.setLabelIds(MCUtil.addValueintoIntArray(mContactFilterSetting.getLabelIds(),
						result.get(position).getLabelId()));
				setLabelView(mContactFilterSetting);
				mLabelPopup.dismiss();
			}
		});
		mLabelHeaderBack = (TextView) popupView.findViewById(R.id.filter_selection_done);
		Drawable toggleImage = getResources().getDrawable(R.drawable.arrow_back_black);
		mLabelHeaderBack.setCompoundDrawablesWithIntrinsicBounds(toggleImage, null, null, null);
		mLabelHeaderBack.setText(R.string.label);
		mLabelHeaderBack.setCompoundDrawablePadding(10);
		mLabelHeaderBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MCUtil.performClickVibrate();
				mLabelPopup.dismiss();
			}
		});
		// The new action of the shared layout is made visible only in this popup. It closes the
		// picker and opens newLabelPopup.
		TextView labelNew = (TextView) popupView.findViewById(R.id.filter_selection_new);
		labelNew.setVisibility(View.VISIBLE);
		labelNew.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MCUtil.performClickVibrate();
				mLabelPopup.dismiss();
				newLabelPopup();
			}
		});

	}
    /**
     * Centred popup with a name box, nine colour buttons, ok and cancel, all routed to
     * label_click_Listener. On tablets it also lists mAvailablelabelList, and tapping an entry
     * there only closes the popup.
     */
    private void newLabelPopup() {
		LayoutInflater inflateLayout = (LayoutInflater) actContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popupView = inflateLayout.inflate(R.layout.new_filter_label_screen, null);
		if (MobileCare.sIsTablet) {
			mNewlabelPopup = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		} else {
			mNewlabelPopup = new PopupWindow(popupView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
		}

		mNewlabelPopup.setBackgroundDrawable(new BitmapDrawable());
		mNewlabelPopup.setOutsideTouchable(true);
		mNewlabelPopup.showAtLocation(popupView, Gravity.CENTER, 0, 0);

		mNewLabelName = (EditText) popupView.findViewById(R.id.new_label_name);
		// Must run before any colour tap, because the listener and removeAllBorder use the nine
		// button fields set here.
		loadColorView(popupView);
		mNewLabelOk = (TextView) popupView.findViewById(R.id.new_label_ok);
		mNewLabelOk.setOnClickListener(label_click_Listener);
		mNewLabelCancel = (TextView) popupView.findViewById(R.id.new_label_cancel);
		mNewLabelCancel.setOnClickListener(label_click_Listener);

		if (MobileCare.sIsTablet) {
			ListView mAllAvailableLabel = (ListView) popupView.findViewById(R.id.available_label_list);
			mAllAvailableLabel.setOnItemClickListener(new ListView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> a, View view, int position, long l) {
					MCUtil.performClickVibrate();
					mNewlabelPopup.dismiss();
				}
			});
			mLabelAdapter = new MCLabelListAdapter(actContext, mAvailablelabelList,mAllAvailableLabel);
			mAllAvailableLabel.setAdapter(mLabelAdapter);
		}

		// -1 marks that no colour has been picked yet in this popup.
		labelcolor = -1;
	}
    /**
     * Shared by the colour buttons, ok and cancel. The trimmed name is read on every click, colour
     * taps included.
     */
    private final OnClickListener label_click_Listener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			MCUtil.performClickVibrate();
			String labelName = mNewLabelName.getText().toString().trim();
			int id = v.getId();
			// Each colour button stores its index, clears every border, then outlines itself, so
			// only one button is marked. For example, the purple button sets 3.
			if (id == R.id.steel_green_button) {
				labelcolor = 0;
				removeAllBorder();
				mSteelGreen.setImageResource(R.drawable.border_without_bg);
			} else if (id == R.id.green_button) {
				labelcolor = 1;
				removeAllBorder();
				mGreen.setImageResource(R.drawable.border_without_bg);
			} else if (id == R.id.sky_blue_button) {
				labelcolor = 2;
				removeAllBorder();
				mSkyBlue.setImageResource(R.drawable.border_without_bg);
			} else if (id == R.id.purple_button) {
				labelcolor = 3;
				removeAllBorder();
				mPurple.setImageResource(R.drawable.border_without_bg);
			} else if (id == R.id.steel_blue_button) {
				labelcolor = 4;
				removeAllBorder();
				mSteelBlue.setImageResource(R.drawable.border_without_bg);
			} else if (id == R.id.orange_button) {
				labelcolor = 5;
				removeAllBorder();
				mOrange.setImageResource(R.drawable.border_without_bg);
			} else if (id == R.id.yellow_button) {
				labelcolor = 6;
				removeAllBorder();
				mYellow.setImageResource(R.drawable.border_without_bg);
			} else if (id == R.id.red_button) {
				labelcolor = 7;
				removeAllBorder();
				mRed.setImageResource(R.drawable.border_without_bg);
			} else if (id == R.id.grey_button) {
				labelcolor = 8;
				removeAllBorder();
				mGray.setImageResource(R.drawable.border_without_bg);
			} else if (id == R.id.new_label_ok) {
				try {

					if (MobileCare.getMCStorage().isLabelExist(labelName)) {
						Toast.makeText(actContext, R.string.msg_label_already_created, Toast.LENGTH_SHORT).show();
					} else {
						if (MCUtil.validateLabel(labelName))
							createNewLabel(labelName, labelcolor);
						else
							Toast.makeText(actContext, R.string.err_msg_new_label, Toast.LENGTH_SHORT).show();
					}
				} catch (UnavailableStorageException e) {
					e.printStackTrace();
				}
			} else if (id == R.id.new_label_cancel) {
				// On tablets the keyboard is hidden using the fragment's root view before closing.
				if (MobileCare.sIsTablet) {
					MCUtil.hideKeyboard(actContext, getView());
				}
				mNewlabelPopup.dismiss();
			}

		}

	};
	/**
	 * Finds the nine colour buttons in the inflated new-label layout and routes their clicks to
	 * label_click_Listener.
	 */
	private void loadColorView(View view) {
		mSteelGreen = (ImageButton) view.findViewById(R.id.steel_green_button);
		mGreen = (ImageButton) view.findViewById(R.id.green_button);
		mSkyBlue = (ImageButton) view.findViewById(R.id.sky_blue_button);
		mPurple = (ImageButton) view.findViewById(R.id.purple_button);
		mSteelBlue = (ImageButton) view.findViewById(R.id.steel_blue_button);
		mOrange = (ImageButton) view.findViewById(R.id.orange_button);
		mYellow = (ImageButton) view.findViewById(R.id.yellow_button);
		mRed = (ImageButton) view.findViewById(R.id.red_button);
		mGray = (ImageButton) view.findViewById(R.id.grey_button);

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
	 * Needs a non-empty name and a picked colour, with a toast for each missing one. The new id is
	 * one more than the highest stored label id; for example, a stored maximum of 12 gives 13.
	 */
	private void createNewLabel(String labelName, int labelcolor) {
		if (labelName.length() > 0) {
			if (labelcolor != -1) {
				if (!MobileCare.sIsTablet) {
					mNewlabelPopup.dismiss();
				}
				try {
					mNewlabelPopup.dismiss();
					int labelId = MobileCare.getMCStorage().getMaxLabelId() + 1;
					ContactLabel newLabel = new ContactLabel(labelName, labelId, labelcolor);
					// The popup is closed before the task starts. The result arrives as a toast,
					// and on success the label is added to the filter.
					new CreateNewLabel().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, newLabel);
				} catch (UnavailableStorageException e) {
					e.printStackTrace();
				}
			} else {
				Toast.makeText(actContext, R.string.msg_select_label_color, Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(actContext, R.string.enter_label_name, Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * Resource 0 clears the image, removing the selection outline from all nine colour buttons.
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
     * Availability picker, the same shape as the others. The item handler decides from the display
     * text, not the position: on-call sets on-call only, available sets available only.
     */
    private void allAvailablityPopup(final String[] result,Point position,int popupwidth) {
        View popupView;
        LayoutInflater inflateLayout = (LayoutInflater) mParentActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        popupView = inflateLayout.inflate(R.layout.cont_filter_selection_screen,
                null);
        if(MobileCare.sIsTablet){
            mAvailabilityPopup = new PopupWindow(popupView, popupwidth, LayoutParams.WRAP_CONTENT, true);
        }
        else{
            mAvailabilityPopup = new PopupWindow(popupView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
        }
        
        mAvailabilityPopup.setBackgroundDrawable(new BitmapDrawable());
        mAvailabilityPopup.setOutsideTouchable(true);
        if (MobileCare.sIsTablet) {
            mAvailabilityPopup.showAtLocation(popupView, Gravity.NO_GRAVITY, position.x,
                    position.y);
        } else {
            mAvailabilityPopup.showAtLocation(popupView, Gravity.BOTTOM, 0, 0);
        }
        mAllAvailabilityList = (ListView) popupView.findViewById(R.id.filter_list);
        mAvailabilityAdapter = new MCAvailabilityAdapter(mParentActivity, result);
        mAllAvailabilityList.setAdapter(mAvailabilityAdapter);
        mAllAvailabilityList.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View view, int position, long l) {
                MCUtil.performClickVibrate();
                // For example, with on-call licensed the list is {oncall, available}, and picking
                // position 1 sets available only to 1. Positions 0 and 1 run the same code, and
                // any other position just closes the popup.
                String displayName = result[position];
				switch (position) {
				case 0:
					if (displayName.equals(actContext.getString(R.string.oncall)))
						mContactFilterSetting.setOnCallOnly(1);
					else if (displayName.equals(actContext.getString(R.string.available)))
						mContactFilterSetting.setAvailableOnly(1);
					setAvailibilityView(mContactFilterSetting);
					break;
				case 1:
					if (displayName.equals(actContext.getString(R.string.oncall)))
						mContactFilterSetting.setOnCallOnly(1);
					else if (displayName.equals(actContext.getString(R.string.available)))
						mContactFilterSetting.setAvailableOnly(1);
					setAvailibilityView(mContactFilterSetting);
					break;
				}
                mAvailabilityPopup.dismiss();
            }
        });
        // Back header titled Availability. It dismisses without changing the filter.
        mAvailabilitySelectionDone = (TextView) popupView.findViewById(R.id.filter_selection_done);
        Drawable toggleImage = getResources().getDrawable(R.drawable.arrow_back_black);
        mAvailabilitySelectionDone.setCompoundDrawablesWithIntrinsicBounds(toggleImage, null, null, null);
        mAvailabilitySelectionDone.setText(R.string.availability);
        mAvailabilitySelectionDone.setCompoundDrawablePadding(10);
        mAvailabilitySelectionDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MCUtil.performClickVibrate();
                mAvailabilityPopup.dismiss();
            }
        });
    }
     /**
      * Phonebook picker. Unlike the others, it computes its own anchor from the phonebook row,
      * using the same middle-of-row rule.
      */
     private void phoneBookPopup(final String[] result) {
            View popupView;
            LayoutInflater inflateLayout = (LayoutInflater) mParentActivity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            popupView = inflateLayout.inflate(R.layout.cont_filter_selection_screen,
                    null);
            int position[] = new int[2];
    		mPhoneBookLayout.getLocationInWindow(position);
    		int popHeight = mPhoneBookLayout.getHeight();
    		int popupwidth = mPhoneBookLayout.getRight() - mPhoneBookLayout.getLeft();
    		Point p = new Point();
    		p.x = position[0];
    		p.y = position[1] + popHeight / 2;
            if(MobileCare.sIsTablet){
                mPhoneBookPopup = new PopupWindow(popupView, popupwidth, LayoutParams.WRAP_CONTENT, true);
            }
            else{
                mPhoneBookPopup = new PopupWindow(popupView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
            }
            
            mPhoneBookPopup.setBackgroundDrawable(new BitmapDrawable());
            mPhoneBookPopup.setOutsideTouchable(true);
            if (MobileCare.sIsTablet) {
                mPhoneBookPopup.showAtLocation(popupView, Gravity.NO_GRAVITY, p.x,
                        p.y);
            } else {
                mPhoneBookPopup.showAtLocation(popupView, Gravity.BOTTOM, 0, 0);
            }
            mPhoneBookList = (ListView) popupView.findViewById(R.id.filter_list);
            mPhoneBookAdapter = new MCPhoneBookAdapter(mParentActivity, result);
            mPhoneBookList.setAdapter(mPhoneBookAdapter);
            mPhoneBookList.setOnItemClickListener(new ListView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> a, View view, int position, long l) {
                    MCUtil.performClickVibrate();
                    // Any item sets the phonebook value to 1, whichever row is picked.
                    mContactFilterSetting.setPhoneBook(1);
                    setPhoneBookView(mContactFilterSetting);
                    mPhoneBookPopup.dismiss();
                }
            });
            // Back header titled with the phonebook string. It dismisses without changing the
            // filter.
            mPhoneBookSelectionDone = (TextView) popupView.findViewById(R.id.filter_selection_done);
            Drawable toggleImage = getResources().getDrawable(R.drawable.arrow_back_black);
            mPhoneBookSelectionDone.setCompoundDrawablesWithIntrinsicBounds(toggleImage, null, null, null);
            mPhoneBookSelectionDone.setText(R.string.phoneBook);
            mPhoneBookSelectionDone.setCompoundDrawablePadding(10);
            mPhoneBookSelectionDone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MCUtil.performClickVibrate();
                    mPhoneBookPopup.dismiss();
                }
            });

        }
    
    /**
     * Sends the filter to the controller on a background thread. Only when the controller returns
     * success is the filter stored locally. Type codes 0, 2 and 5 to 11 take this route, and type
     * 3 counts as success without sending or storing. Any other type returns null and is reported
     * as a failure.
     */
    public class SetContactFilter extends AsyncTask<AddressbookSearchFilter, Void, String> {
        private MCCustomProgressDialog mPopulateContactDialog;
        private AddressbookSearchFilter newFilter;
        private final int contacType;

        public SetContactFilter(int contacType) {
            this.contacType = contacType;
        }

        @Override
        protected String doInBackground(AddressbookSearchFilter... newFilterPara) {
            String res = null;
            try {
                // Kept in a field so onPostExecute can pass it to the listener or reset its
                // phonebook value.
                newFilter = newFilterPara[0];
                switch (contacType) {
                case 0:
                case 2:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                	// Local storage is written only after the controller reports success.
                	res = MCController.getInstance().setSearchFilter(newFilter);
                    if (res != null && res.equals("success"))
                        MobileCare.getMCStorage().insertSearchFilter(newFilter);
                    break;
                case 3:
                    res = "success";
                    break;
                }

            } catch (NetworkException e) {
                e.printStackTrace();
            } catch (UnavailableStorageException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return res;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A new task has no dialog yet, so this check falls through and a progress dialog is
            // created and shown.
            if (mPopulateContactDialog != null && mPopulateContactDialog.isShowing()) {
                return;
            }
            mPopulateContactDialog = new MCCustomProgressDialog(mParentActivity, false,
                    R.string.filter_update_progress);
            mPopulateContactDialog.show();
        }

        @Override
        protected void onPostExecute(String statusCode) {
            super.onPostExecute(statusCode);
            // Any exception while dismissing is caught, so the result handling below still runs.
            try{
                if (mPopulateContactDialog != null && mPopulateContactDialog.isShowing()) 
                mPopulateContactDialog.dismiss();
            }
            catch(Exception e){
            }
            // On success the listener receives the saved filter and the contact type.
            if (statusCode != null && statusCode.equals("success")) {
                Toast.makeText(mParentActivity,actContext.getString(R.string.lbl_filter_updated),
                        Toast.LENGTH_SHORT).show();
                if(onContactFilterSetListener!=null)
                    onContactFilterSetListener.onContactFilterSet(newFilter, contacType);
            } else {
                // On failure the phonebook value is reset to 0 on the fragment's filter object,
                // and an error toast combines the filter and global error strings.
                newFilter.setPhoneBook(0);
                Toast.makeText(mParentActivity,actContext.getString(R.string.filter_err)+actContext.getString(R.string.global_err),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * Loads every stored practice. onPostExecute removes those already in the filter, then opens
     * the picker or shows a toast.
     */
    public class GetPracticeList extends AsyncTask<String, Void, ArrayList<ContactPractice>> {
        ArrayList<ContactPractice> practiceList;

        @Override
        protected ArrayList<ContactPractice> doInBackground(String... arg0) {
            try {
                practiceList = MobileCare.getMCStorage().getPracticeList();
            } catch (UnavailableStorageException e) {
                e.printStackTrace();
            }
            return practiceList;
        }

        @Override
        protected void onPostExecute(ArrayList<ContactPractice> result) {
            super.onPostExecute(result);
            // A null or empty list means no practices exist. A list emptied by the trim means
            // every practice is already selected.
            if (result != null && result.size() > 0) {
                int[] filterIds = mContactFilterSetting.getPracticeIds();
                // Indices to remove are sorted in descending order so each removal leaves the
                // remaining indices valid. For example, {1, 4} removes 4 then 1; removing 1 first
                // would turn old index 4 into 3.
                ArrayList<Integer> valuesToBeRemoved = new ArrayList<Integer>();
                for (int id : filterIds) {
                    for (int i = 0; i < result.size(); i++) {
                        if (id == result.get(i).getPracticeId()) {
                            valuesToBeRemoved.add(i);
                        }
                    }
                }
                Collections.sort(valuesToBeRemoved);
                Collections.reverse(valuesToBeRemoved);
                for (Integer index : valuesToBeRemoved) {
                    // intValue() selects remove(int index). Passing the Integer would call
                    // remove(Object) and look for an equal element instead.
                    result.remove(index.intValue());
                }
                if(result.size()>0){
                    int position[]=new int[2];
                    mPraticeLayout.getLocationInWindow(position);
                    int popHeight=mPraticeLayout.getHeight();
                    int popupwidth =mPraticeLayout.getRight()-mPraticeLayout.getLeft();
                    Point p=new Point();
                    p.x=position[0];
                    p.y=position[1]+popHeight/2;
                    allPracticePopup(result,p,popupwidth);
                }
                else{
                    Toast.makeText(mParentActivity, R.string.no_practice_left, Toast.LENGTH_LONG).show();
                }
            }
            else{
                Toast.makeText(mParentActivity, R.string.no_practice_to_select, Toast.LENGTH_LONG).show();
            }
            
        }
    }
    /**
     * Loads every stored label, removes those already in the filter, and opens the label picker,
     * or shows a toast when none exist or all are selected.
     */
    public class GetLabelList extends AsyncTask<String, Void, ArrayList<ContactLabel>> {

		ArrayList<ContactLabel> labelList;

		@Override
		protected ArrayList<ContactLabel> doInBackground(String... arg0) {
			try {
				labelList = MobileCare.getMCStorage().getLabelList();
			} catch (UnavailableStorageException e) {
				e.printStackTrace();
			}

			return labelList;
		}

		@Override
		protected void onPostExecute(ArrayList<ContactLabel> labelListValues) {
			super.onPostExecute(labelListValues);
			if (labelListValues != null && labelListValues.size() > 0) {
				 // Stored before the trim, but it is the same list object, so the removals below
				 // also shorten mAvailablelabelList.
				 mAvailablelabelList=labelListValues;
				int[] filterIds = mContactFilterSetting.getLabelIds();
				ArrayList<Integer> valuesToBeRemoved = new ArrayList<Integer>();
				for (int id : filterIds) {
					for (int i = 0; i < labelListValues.size(); i++) {
						if (id == labelListValues.get(i).getLabelId()) {
							valuesToBeRemoved.add(i);
						}
					}
				}

				// Sorted in descending order for the same reason as in GetPracticeList: later
				// indices must go first.
				Collections.sort(valuesToBeRemoved);
				Collections.reverse(valuesToBeRemoved);
				for (Integer index : valuesToBeRemoved) {
					labelListValues.remove(index.intValue());
				}

				if (labelListValues.size() > 0) {
					int position[] = new int[2];
					// Anchor at the label row's window x and vertical middle, with the row's
					// width.
					mLabelLayout.getLocationInWindow(position);
					int popHeight = mLabelLayout.getHeight();
					int popupwidth = mLabelLayout.getRight() - mLabelLayout.getLeft();
					Point p = new Point();
					p.x = position[0];
					p.y = position[1] + popHeight / 2;
					showLabelPopup(labelListValues, p, popupwidth);
				} else {
					Toast.makeText(actContext, R.string.lbl_all_labels_set, Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(actContext, R.string.lbl_no_label_available, Toast.LENGTH_SHORT).show();
			}

		}
	}
    /**
     * Loads every stored department, removes those already in the filter, and opens the department
     * picker, or shows a toast when none exist or all are selected.
     */
    public class GetDepartmentList extends AsyncTask<String, Void, ArrayList<Department>> {
        ArrayList<Department> deptList;

        @Override
        protected ArrayList<Department> doInBackground(String... arg0) {
            try {
                deptList = MobileCare.getMCStorage().getDepartmentList();
            } catch (UnavailableStorageException e) {
                e.printStackTrace();
            }
            return deptList;
        }

        @Override
        protected void onPostExecute(ArrayList<Department> result) {
            super.onPostExecute(result);
            if (result != null && result.size() > 0) {
                
                int[] filterIds = mContactFilterSetting.getDepartmentIds();
                ArrayList<Integer> valuesToBeRemoved=new ArrayList<Integer>();
                for(int id : filterIds)
                {
                    for(int i=0;i<result.size();i++){
                        if(id==result.get(i).getDepartmentId()){
                            valuesToBeRemoved.add(i);
                        }
                    }
                }
                // Descending removal order keeps earlier indices valid; for example, {0, 2}
                // removes index 2 before index 0.
                Collections.sort(valuesToBeRemoved);  
                Collections.reverse(valuesToBeRemoved);
                for(Integer index : valuesToBeRemoved)
                {
                    result.remove(index.intValue());
                }
                if(result.size()>0){
                    int position[]=new int[2];
                    // Anchor at the department row's window x and vertical middle, with the row's
                    // width.
                    mDeptSelectLayout.getLocationInWindow(position);
                    int popHeight=mDeptSelectLayout.getHeight();
                    int popupwidth =mDeptSelectLayout.getRight()-mDeptSelectLayout.getLeft();
                    Point p=new Point();
                    p.x=position[0];
                    p.y=position[1]+popHeight/2;
                    allDepatrmentPopup(result,p,popupwidth);
             }
            else{
                Toast.makeText(mParentActivity, R.string.no_department_msg, Toast.LENGTH_LONG).show();
            }
            }
            else{
                Toast.makeText(mParentActivity, R.string.no_department_to_select, Toast.LENGTH_LONG).show();
            }
        }
    }
    
    /**
     * Creates the label through the controller and inserts it into storage only when the status is
     * success. On success, onPostExecute adds the new id to the filter and redraws the label
     * chips, so the new label is selected straight away.
     */
    public class CreateNewLabel extends AsyncTask<ContactLabel, Void, String> {
        String labelName, status;
        int labelId;

        @Override
		protected String doInBackground(ContactLabel... value) {
            // The name and id are kept in fields for the toast and the filter update in
            // onPostExecute.
            labelName = value[0].getLabelName();
            labelId = value[0].getLabelId();
            try {
                status = MCController.getInstance().createLabel(value[0]);
                if (status.equals("success"))
                    MobileCare.getMCStorage().insertLabel(value[0]);
            }  catch (NetworkException e) {
                // After a network, storage or IO error, status keeps its earlier value, null on a
                // fresh task, which leads to the cannot-create toast.
                e.printStackTrace();
            } catch (UnavailableStorageException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return status;
        }

        @Override
        protected void onPostExecute(String status) {
            super.onPostExecute(status);
            if (status != null && status.equals("success")) {
                Toast.makeText(mParentActivity,actContext.getString(R.string.label)+" "+labelName+" "+actContext.getString(R.string.created), Toast.LENGTH_SHORT).show();
                // Adds the new label's id to the filter, and setLabelView reads the label back
                // from storage to style its chip.
                mContactFilterSetting.setLabelIds(MCUtil.addValueintoIntArray(mContactFilterSetting.getLabelIds(),labelId));
                setLabelView(mContactFilterSetting);
            } else
                Toast.makeText(mParentActivity,actContext.getString(R.string.msg_cannot_create_label)+ " " + labelName,
                        Toast.LENGTH_SHORT).show();
        }
    }


    
}
