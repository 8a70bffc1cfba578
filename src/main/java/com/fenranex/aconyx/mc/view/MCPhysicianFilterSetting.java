/*
 * Lets the user narrow a telemedicine physician search by speciality, language and gender. Each
 * chosen value shows as a removable chip, and the filter is saved when the user taps Done. All
 * steps work on one TeleMedicineFilter held in mPhysicianFilterSetting: a host may hand it in
 * through setOnTeleMedFilterSetListener, otherwise onActivityCreated loads it from MobileCare
 * storage. The selector buttons open bottom popups listing stored values minus the one already
 * chosen; picking an item writes it into the filter and redraws that chip row. Chip edits change
 * the filter only in memory, and only the Done button stores it and notifies the listener.
 */
package com.fenranex.aconyx.mc.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.util.RightDrawableOnTouchListener;
import com.fenranex.aconyx.mc.view.helper.MCAvailabilityAdapter;
import com.fenranex.aconyx.mc.view.helper.MCLanguageAdapter;
import com.fenranex.aconyx.mc.view.helper.MCSpecialityAdapter;
import com.fenranex.aconyx.mc.view.menu.OnTeleMedFilterSetListener;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.storage.sqlite.UnavailableStorageException;
import com.fenranex.aconyx.mcf.telemedicine.TeleMedicineFilter;

import java.util.ArrayList;
import java.util.Collections;

public class MCPhysicianFilterSetting extends Fragment implements View.OnClickListener {
    private static final String TAG = "MCPhysicianFilterSettin";

    /**
     * The one filter shared by every chip row, popup handler and the Done action; each of them
     * changes this object in place, so the listener receives the same instance that was stored.
     */
    private TeleMedicineFilter mPhysicianFilterSetting;
    private TextView mFilterDone;
    private Button mSpecialitySelector;
    private Button mLanguageSelector;
    private Button mGenderSelector;
    /**
     * Set in onActivityCreated; view lookups, adapters and the chips built in code all use this
     * activity as their context, so none of the other methods may run before that callback.
     */
    private Activity mParentActivity;
    /**
     * Chip containers; the code casts them to LinearLayout, so the layout must declare these ids
     * as LinearLayouts.
     */
    private View mSpeciality;
    private View mLanguage;
    private View mGender;

    private TextView mSpecialityHeader;
    private ListView mSpecialityList;
    /**
     * A new popup is built each time the list is opened; the field keeps the current one so its
     * item and Done handlers can dismiss it.
     */
    private PopupWindow mSpecialityPopup;
    private MCSpecialityAdapter mSpecialityAdapter;
    private TextView mSpecialitySelectionDone;

    private TextView mLanguageHeader;
    private ListView mAllLanguageList;
    private TextView mLanguageSelectionDone;
    private PopupWindow mLanguagePopup;
    private MCLanguageAdapter mLanguageAdapter;

    private TextView mGenderHeader;
    private ListView mGenderList;
    private TextView mGenderSelectionDone;
    private PopupWindow mGenderPopup;
    private MCAvailabilityAdapter mGenderAdapter;

    /**
     * Optional; when it is null, saving on Done only shows the confirmation toast.
     */
    private OnTeleMedFilterSetListener onTeleMedFilterSetListener;

    public MCPhysicianFilterSetting() {
    }

    /**
     * For the supplied filter to be used, call this before onActivityCreated, since a non-null
     * filter there skips the storage load. If it is called later, the field is replaced but the
     * chips are not redrawn until a selection changes.
     */
    public void setOnTeleMedFilterSetListener(OnTeleMedFilterSetListener onTeleMedFilterSetListener, TeleMedicineFilter filter) {
        this.onTeleMedFilterSetListener = onTeleMedFilterSetListener;
        this.mPhysicianFilterSetting = filter;
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the view is not attached here; the fragment manager
        // attaches the returned view to the activity.
        return inflater.inflate(R.layout.physician_filter_seting, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Controls are found through the activity rather than the fragment's view; this works
        // because by this callback the inflated view is already in the activity's hierarchy.
        mParentActivity = getActivity();
        mFilterDone = (TextView) mParentActivity.findViewById(R.id.physician_filter_done);
        mSpecialitySelector = (Button) mParentActivity.findViewById(R.id.select_speciality);
        mLanguageSelector = (Button) mParentActivity.findViewById(R.id.select_language);
        mGenderSelector = (Button) mParentActivity.findViewById(R.id.select_gender);

        mFilterDone.setOnClickListener(this);
        mSpecialitySelector.setOnClickListener(this);
        mLanguageSelector.setOnClickListener(this);
        mGenderSelector.setOnClickListener(this);
        mSpeciality = mParentActivity.findViewById(R.id.selected_speciality);
        mLanguage = mParentActivity.findViewById(R.id.seleced_language);
        mGender = mParentActivity.findViewById(R.id.selected_gender);

        // If storage is unavailable an empty filter is used, so no chips are drawn.
        if (mPhysicianFilterSetting == null) {
            // Reached only when no filter was handed in beforehand; the stored filter then becomes
            // the working copy.
            try {
                mPhysicianFilterSetting = MobileCare.getMCStorage().getTeleMedicineFilter();
            } catch (UnavailableStorageException e) {
                LogAdapter.debug(TAG, "getTeleMedicineFilter");
                mPhysicianFilterSetting = new TeleMedicineFilter();
            }
        }

        // Chips are drawn only when MCUtil.hasValue accepts the filter; otherwise the three rows
        // stay as inflated.
        if (MCUtil.hasValue(mPhysicianFilterSetting)) {
            setFilterView(mPhysicianFilterSetting);
        }
    }

    @Override
    public void onClick(View v) {

        // Every click vibrates first, then is dispatched on the view id.
        MCUtil.performClickVibrate();
        int id = v.getId();
        if (id == R.id.physician_filter_done) {
            // The search text is cleared before saving, so the stored filter always carries an
            // empty search string.
            mPhysicianFilterSetting.setSearchString("");
            setPhysicianFilter(mPhysicianFilterSetting);
        } else if (id == R.id.select_speciality) {
            showSpecialityList();
        } else if (id == R.id.select_language) {
            showLanguageList();
        } else if (id == R.id.select_gender) {
            // The labels come from string resources each time. showGenderPopup maps a tap back to
            // a code by comparing text with these same resources, so both places must use the same
            // strings.
            String male = getString(R.string.lbl_male);
            String female = getString(R.string.lbl_female);
            String[] gender = {male, female};
            showGenderPopup(gender);
        }
    }

    /**
     * Redraws all three chip rows from the given filter; each row method first clears its own
     * container, so calling this again does not duplicate chips.
     */
    private void setFilterView(TeleMedicineFilter mPhysicianFilterSetting) {

        setSpecialityView(mPhysicianFilterSetting);
        setLanguageView(mPhysicianFilterSetting);
        setGenderView(mPhysicianFilterSetting);
    }


    /**
     * Gender is coded as -1 for no restriction, 0 for male and 1 for female. Only 0 and 1 draw a
     * chip; any other value leaves the container empty after removeAllViews.
     */
    private void setGenderView(final TeleMedicineFilter contactFilter) {

        ((LinearLayout) mGender).removeAllViews();
        int gender = contactFilter.getGender();
        if (gender == -1) {
            //set "All" selected as it is by default
        } else if (gender == 0) {
            {
                final TextView itemView = new TextView(mParentActivity);
                itemView.setText(getString(R.string.lbl_male));
                itemView.setTextColor(getResources().getColor(R.color.contact_filter_color));
                itemView.setCompoundDrawablePadding(5);
                itemView.setBackgroundResource(R.drawable.contact_filter_border);
                itemView.setCompoundDrawablesWithIntrinsicBounds(null, null, mParentActivity.getResources().getDrawable(R.drawable.cross_icon), null);
                // A full-width chip with the cross icon as its right compound drawable, followed
                // by an empty TextView 10 pixels high that spaces it from the next row.
                itemView.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                ((LinearLayout) mGender).addView(itemView);
                TextView view = new TextView(mParentActivity);
                view.setHeight(10);
                ((LinearLayout) mGender).addView(view);


                // When the listener reports a drawable touch, gender is reset to -1 and the chip
                // is removed without rebuilding the row; returning true consumes the event.
                itemView.setOnTouchListener(new RightDrawableOnTouchListener(itemView) {
                    @Override
                    public boolean onDrawableTouch(final MotionEvent event) {

                        contactFilter.setGender(-1);
                        ((LinearLayout) mGender).removeView(itemView);
                        return true;
                    }
                });
            }
        } else if (gender == 1) {
            {
                final TextView itemView = new TextView(mParentActivity);
                itemView.setText(getString(R.string.lbl_female));
                itemView.setTextColor(getResources().getColor(R.color.contact_filter_color));
                itemView.setCompoundDrawablePadding(5);
                itemView.setBackgroundResource(R.drawable.contact_filter_border);
                itemView.setCompoundDrawablesWithIntrinsicBounds(null, null, mParentActivity.getResources().getDrawable(R.drawable.cross_icon), null);
                itemView.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                ((LinearLayout) mGender).addView(itemView);
                TextView view = new TextView(mParentActivity);
                view.setHeight(10);
                ((LinearLayout) mGender).addView(view);


                // Same reset as the male chip: gender returns to -1 in memory only, and storage
                // changes only when the user taps Done.
                itemView.setOnTouchListener(new RightDrawableOnTouchListener(itemView) {
                    @Override
                    public boolean onDrawableTouch(final MotionEvent event) {
                        contactFilter.setGender(-1);
                        ((LinearLayout) mGender).removeView(itemView);
                        return true;
                    }
                });
            }
        }
    }

    private void setSpecialityView(final TeleMedicineFilter contactFilter) {
        ((LinearLayout) mSpeciality).removeAllViews();
        // getSpeciality must not return null because equals is called on it; an empty string means
        // no restriction and leaves the row empty.
        String speciality = contactFilter.getSpeciality();
        final TextView itemView = new TextView(mParentActivity);
        if (speciality.equals("")) {
            //set "All" selected as it is by default
        } else {
            itemView.setText(speciality);
            itemView.setTextColor(getResources().getColor(R.color.contact_filter_color));
            itemView.setCompoundDrawablePadding(5);
            // Single line with an end ellipsis keeps a long speciality name to one chip row.
            itemView.setSingleLine(true);
            itemView.setEllipsize(TextUtils.TruncateAt.END);
            itemView.setBackgroundResource(R.drawable.contact_filter_border);
            itemView.setCompoundDrawablesWithIntrinsicBounds(null, null, mParentActivity.getResources().getDrawable(R.drawable.cross_icon), null);
            itemView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            ((LinearLayout) mSpeciality).addView(itemView);
            TextView view = new TextView(mParentActivity);
            view.setHeight(10);
            ((LinearLayout) mSpeciality).addView(view);


            // Clearing sets the speciality to "" and redraws the row by calling this method again,
            // which leaves the container empty.
            itemView.setOnTouchListener(new RightDrawableOnTouchListener(itemView) {
                @Override
                public boolean onDrawableTouch(final MotionEvent event) {
                    contactFilter.setSpeciality("");
                    setSpecialityView(contactFilter);
                    return true;
                }
            });
        }
    }

    private void setLanguageView(final TeleMedicineFilter contactFilter) {
        ((LinearLayout) mLanguage).removeAllViews();
        // Same contract as the speciality row: the value must be non-null, and an empty string
        // means any language.
        String language = contactFilter.getLanguage();
        final TextView itemView = new TextView(mParentActivity);
        if (language.equals("")) {
            //set "All" selected as it is by default
        } else {
            itemView.setText(language);
            itemView.setTextColor(getResources().getColor(R.color.contact_filter_color));
            itemView.setCompoundDrawablePadding(5);
            itemView.setSingleLine(true);
            itemView.setEllipsize(TextUtils.TruncateAt.END);
            itemView.setBackgroundResource(R.drawable.contact_filter_border);
            itemView.setCompoundDrawablesWithIntrinsicBounds(null, null, mParentActivity.getResources().getDrawable(R.drawable.cross_icon), null);
            itemView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            ((LinearLayout) mLanguage).addView(itemView);
            TextView view = new TextView(mParentActivity);
            view.setHeight(10);
            ((LinearLayout) mLanguage).addView(view);


            // Clearing re-enters setLanguageView with "", so the row ends with no chip.
            itemView.setOnTouchListener(new RightDrawableOnTouchListener(itemView) {
                @Override
                public boolean onDrawableTouch(final MotionEvent event) {
                    contactFilter.setLanguage("");
                    setLanguageView(contactFilter);
                    return true;
                }
            });
        }
    }


    /**
     * Builds a new bottom popup over the candidate list. Clicks index into result by position, so
     * the adapter must show result in list order.
     */
    private void showLanguagePopup(final ArrayList<String> result) {

        LayoutInflater layoutInflater = (LayoutInflater) mParentActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final View view = layoutInflater.inflate(R.layout.cont_filter_selection_screen, null);
        // The last argument makes the popup focusable; the background drawable together with
        // outside-touchable lets a tap outside close it.
        mLanguagePopup = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mLanguagePopup.setBackgroundDrawable(new BitmapDrawable());
        mLanguagePopup.setOutsideTouchable(true);
        mLanguagePopup.showAtLocation(view, Gravity.BOTTOM, 0, 0);

        mLanguageHeader = (TextView) view.findViewById(R.id.header_text);
        mLanguageHeader.setText(R.string.lbl_select_language);
        mAllLanguageList = (ListView) view.findViewById(R.id.filter_list);

        mLanguageAdapter = new MCLanguageAdapter(mParentActivity, result);
        mAllLanguageList.setAdapter(mLanguageAdapter);
        mAllLanguageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                MCUtil.performClickVibrate();
                // For example, with result ["English","Spanish"], a tap on row 1 sets the language
                // to "Spanish", replaces any earlier chip and closes the popup.
                String language = result.get(position);
                mPhysicianFilterSetting.setLanguage(language);
                setLanguageView(mPhysicianFilterSetting);
                mLanguagePopup.dismiss();
            }
        });

        // Done closes the popup without touching the filter.
        mLanguageSelectionDone = (TextView) view.findViewById(R.id.filter_selection_done);
        mLanguageSelectionDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MCUtil.performClickVibrate();
                mLanguagePopup.dismiss();
            }
        });
    }

    /**
     * Same steps as showLanguagePopup, with the speciality header, adapter and filter field.
     */
    private void showSpecialityPopup(final ArrayList<String> result) {

        LayoutInflater layoutInflater = (LayoutInflater) mParentActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final View view = layoutInflater.inflate(R.layout.cont_filter_selection_screen, null);
        mSpecialityPopup = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mSpecialityPopup.setBackgroundDrawable(new BitmapDrawable());
        mSpecialityPopup.setOutsideTouchable(true);
        mSpecialityPopup.showAtLocation(view, Gravity.BOTTOM, 0, 0);

        mSpecialityHeader = (TextView) view.findViewById(R.id.header_text);
        mSpecialityHeader.setText(R.string.lbl_select_speciality);
        mSpecialityList = (ListView) view.findViewById(R.id.filter_list);

        mSpecialityAdapter = new MCSpecialityAdapter(mParentActivity, result);
        mSpecialityList.setAdapter(mSpecialityAdapter);
        mSpecialityList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                MCUtil.performClickVibrate();
                // For example, with result ["Cardiology","Dermatology"], row 0 sets the speciality
                // to "Cardiology" and redraws that row before closing.
                String speciality = result.get(position);
                mPhysicianFilterSetting.setSpeciality(speciality);
                setSpecialityView(mPhysicianFilterSetting);
                mSpecialityPopup.dismiss();
            }
        });

        mSpecialitySelectionDone = (TextView) view.findViewById(R.id.filter_selection_done);
        mSpecialitySelectionDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MCUtil.performClickVibrate();
                mSpecialityPopup.dismiss();
            }
        });
    }

    /**
     * Same popup steps, fed the two gender labels built in onClick.
     */
    private void showGenderPopup(final String[] result) {

        LayoutInflater layoutInflater = (LayoutInflater) mParentActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final View view = layoutInflater.inflate(R.layout.cont_filter_selection_screen, null);
        mGenderPopup = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mGenderPopup.setBackgroundDrawable(new BitmapDrawable());
        mGenderPopup.setOutsideTouchable(true);
        mGenderPopup.showAtLocation(view, Gravity.BOTTOM, 0, 0);

        mGenderHeader = (TextView) view.findViewById(R.id.header_text);
        mGenderHeader.setText(R.string.lbl_select_gender);
        mGenderList = (ListView) view.findViewById(R.id.filter_list);

        mGenderAdapter = new MCAvailabilityAdapter(mParentActivity, result);
        mGenderList.setAdapter(mGenderAdapter);
        mGenderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                MCUtil.performClickVibrate();
                // The code is chosen by comparing the tapped label with the male and female
                // strings, not by position; both cases run the same mapping. So a row holding the
                // female label sets 1, and a label matching neither leaves gender unchanged while
                // the row is still redrawn.
                String gender = result[position];
                switch (position) {
                    case 0:
                        if (gender.equals(getString(R.string.lbl_male))) {
                            mPhysicianFilterSetting.setGender(0);
                        } else if (gender.equals(getString(R.string.lbl_female))) {
                            mPhysicianFilterSetting.setGender(1);
                        }
                        setGenderView(mPhysicianFilterSetting);
                        break;
                    case 1:
                        if (gender.equals(getString(R.string.lbl_male))) {
                            mPhysicianFilterSetting.setGender(0);
                        } else if (gender.equals(getString(R.string.lbl_female))) {
                            mPhysicianFilterSetting.setGender(1);
                        }
                        setGenderView(mPhysicianFilterSetting);
                        break;
                }
                mGenderPopup.dismiss();
            }
        });

        mGenderSelectionDone = (TextView) view.findViewById(R.id.filter_selection_done);
        mGenderSelectionDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MCUtil.performClickVibrate();
                mGenderPopup.dismiss();
            }
        });
    }

    /**
     * Loads all specialities from storage and offers those not already chosen. If storage is
     * unavailable or the list is null or empty, the tap has no visible effect.
     */
    private void showSpecialityList() {
        ArrayList<String> result = null;
        try {
            result = MobileCare.getMCStorage().fetchSpecialityList();
        } catch (UnavailableStorageException e) {
            LogAdapter.debug(TAG, "fetchSpecialityList");
        }

        if (result != null && result.size() > 0) {
            String current_speciality = mPhysicianFilterSetting.getSpeciality();
            // Each stored entry that equals the current value ignoring case adds one copy of the
            // current value, and remove then drops one element per copy by exact equals. For
            // example, with current "Cardiology" and list ["Cardiology","Dermatology"], the popup
            // gets ["Dermatology"]. With no speciality chosen, the current value is "" and only
            // empty entries match.
            ArrayList<String> current_speciality_list = new ArrayList<String>();
            for (int i = 0; i < result.size(); i++) {
                if (current_speciality.equalsIgnoreCase(result.get(i))) {
                    current_speciality_list.add(current_speciality);
                }
            }
            Collections.sort(current_speciality_list);
            Collections.reverse(current_speciality_list);
            for (String speciality : current_speciality_list) {
                result.remove(speciality);
            }
            // When nothing is left, for example when storage held only the current speciality, a
            // toast is shown instead of an empty popup.
            if (result.size() > 0) {
                showSpecialityPopup(result);
            } else {
                Toast.makeText(mParentActivity, R.string.lbl_no_speciality_left, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Same steps as showSpecialityList, applied to the stored language list and the current
     * language.
     */
    private void showLanguageList() {
        ArrayList<String> result = null;
        try {
            result = MobileCare.getMCStorage().fetchLanguageList();
        } catch (UnavailableStorageException e) {
            LogAdapter.debug(TAG, "fetchLanguageList");
        }

        if (result != null && result.size() > 0) {
            String current_language = mPhysicianFilterSetting.getLanguage();
            ArrayList<String> current_language_list = new ArrayList<String>();
            for (int i = 0; i < result.size(); i++) {
                if (current_language.equalsIgnoreCase(result.get(i))) {
                    current_language_list.add(current_language);
                }
            }
            Collections.sort(current_language_list);
            Collections.reverse(current_language_list);
            for (String language : current_language_list) {
                result.remove(language);
            }
            if (result.size() > 0) {
                showLanguagePopup(result);
            } else {
                Toast.makeText(mParentActivity, R.string.lbl_no_language_left, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Stores the filter, then shows the toast and notifies the listener. If storage is
     * unavailable, the failure is only logged: no toast, no listener call, and the in-memory
     * filter keeps its edits.
     */
    private void setPhysicianFilter(TeleMedicineFilter physicianFilterSetting) {
        try {
            MobileCare.getMCStorage().insertTeleMedicineFilter(physicianFilterSetting);
            Toast.makeText(mParentActivity, R.string.lbl_filter_updated, Toast.LENGTH_SHORT).show();
            if (onTeleMedFilterSetListener != null) {
                onTeleMedFilterSetListener.onPhysicianFilterSet(physicianFilterSetting);
            }
        } catch (UnavailableStorageException e) {
            LogAdapter.debug(TAG, "insertTeleMedicineFilter");
        }
    }

}
