/*
 * Supplies the rows of an Android patient list. It is a BaseAdapter that inflates or reuses a row
 * layout, keeps that row's child views in a holder stored as the view's tag, and fills the row
 * from the EChartPatient at that position. Which icons, tags and click handlers a row gets depends
 * on license checks, the selection mode string given at construction and the source string. A row
 * click either opens a patient screen, reports to a callback, or toggles the patient in the static
 * selection lists on PatientListFragment. A nested Filter narrows the shown list by name and swaps
 * it into mData, and a static helper colours workflow status tags for this and other views.
 */
package com.fenranex.aconyx.mc.view.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenranex.aconyx.mc.MCLicenseManager;
import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.util.MCPatientAvatarDownloader;
import com.fenranex.aconyx.mc.util.MCStaticClasses;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.view.MCPatientHomeScreen;
import com.fenranex.aconyx.mc.view.MCPatientVitalSigns;
import com.fenranex.aconyx.mc.view.fragments.PatientListFragment;
import com.fenranex.aconyx.mcf.echart.EChartPatient;

import java.util.ArrayList;

/**
 * This adapter used to show data in list format.
 */
public class MCPatientListAdapter extends BaseAdapter implements Filterable {

    /**
     * Held per instance. Each constructor binds it to the inflater of the activity it was given.
     */
    private LayoutInflater inflater = null;
    /**
     * Used for resources, strings, starting activities and hiding the keyboard, so the adapter
     * must be given a live Activity, not just a Context.
     */
    private final Activity mActivity;
    /**
     * A shared singleton: each constructor sets its placeholder again, so the placeholder applies
     * to every adapter that uses the downloader.
     */
    private final MCPatientAvatarDownloader patientAvtarDownloader;
    private String mSearchText;
    /**
     * Receives flag and favourite icon clicks; both click handlers check it for null, so without
     * it those icons only vibrate.
     */
    private PatientListFragment.OnPatientRowClickListener mPatientFavoriteCallBack;
    /**
     * The list currently displayed; getCount, getView and bindView all index into it, and
     * publishResults replaces it with the filtered list.
     */
    private ArrayList<EChartPatient> mData;
    /**
     * In normal browsing mode, a null value makes a row click open patient screens directly
     * instead of reporting the selection.
     */
    private PatientListeners.OnPatientSelectedListener mPatientSelCallback;
    private boolean isGroupSelected;
    private boolean isFromSearch;
    /**
     * When true and no selection type is set, row clicks follow the message-attachment path
     * instead of normal navigation.
     */
    private boolean isMsgAttachment;
    private PatientFilter filter;
    /**
     * The unfiltered list that the filter searches. Filtering builds a new list from it and never
     * changes it, so each search starts from the full set again.
     */
    private ArrayList<EChartPatient> orig;
    /**
     * Only the second constructor sets this; the value "StaffAssignmentFragment" hides the flag
     * and favourite icons and marks launched screens as staff assignment.
     */
    private String source;
    /**
     * Holder for the row currently being bound by getView; it is reassigned on every call and only
     * used within that call.
     */
    private MCStaticClasses.PatientListHolder listRowHolder;
    /**
     * Selection mode: null means normal browsing, "PATIENT_SELECTION_STAFF" toggles
     * multi-selection, "PATIENT_SELECTION_WORKFLOW" shows workflow tags and reports clicks, and
     * "PATIENT_STAFF_SELECTED" rows get no click listener from this adapter. Only the first
     * constructor sets it.
     */
    private String patientSelectionType;
    /**
     * Notified with the clicked patient in the staff and workflow selection modes.
     */
    public interface OnAdapterRowClickedListener{
        void onAdapterRowClick(EChartPatient patient);
    }


    private OnAdapterRowClickedListener adapterRowClickedListener;
    /**
     * Full constructor used by selection workflows; it sets the selection type, the attachment
     * flag and both click listeners, but not source.
     */
    public MCPatientListAdapter(Activity activity, ArrayList<EChartPatient> data, boolean isGroupSelected,
                                boolean isSearchActive, String mSearchText, PatientListFragment.OnPatientRowClickListener mPatientFavoriteCallBack, PatientListeners.OnPatientSelectedListener mPatientSelCallback, String patientSelectionType,OnAdapterRowClickedListener clickedListener, boolean isMsgAttachment) {
        this.mPatientSelCallback = mPatientSelCallback;
        this.patientSelectionType = patientSelectionType;
        this.adapterRowClickedListener = clickedListener;
        this.isMsgAttachment = isMsgAttachment;
        // When data is given, mData and orig start as the same list object, so outside changes to
        // it show in both until a filter result replaces mData. A null list becomes two separate
        // empty lists.
        if (data != null) {
            this.mData = data;
            this.orig = data;
        } else {
            this.mData = new ArrayList<>();
            this.orig = new ArrayList<>();
        }
        this.isGroupSelected = isGroupSelected;
        this.isFromSearch = isSearchActive;
        this.mSearchText = mSearchText;
        this.mPatientFavoriteCallBack = mPatientFavoriteCallBack;
        this.mActivity = activity;
        // The inflater comes from the activity, so rows are inflated with the activity's context.
        inflater = (LayoutInflater) activity.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        patientAvtarDownloader = MCPatientAvatarDownloader.getInstance();
        // The avatar drawable is decoded on every construction and handed to the shared downloader
        // to show until a real avatar is available.
        patientAvtarDownloader.setPlaceholder(BitmapFactory.
                decodeResource(MobileCare.app.getResources(),
                        R.drawable.avatar));

        // One filter per adapter; getFilter returns this same instance every time.
        this.filter = new PatientFilter();
    }


    /**
     * Class Constuctor.
     *
     * @param activity      Current Activity instance
     * @param data          Data source containing all the patients to be shown in view
     * @param mPatientSelCallback
     */
    public MCPatientListAdapter(Activity activity, ArrayList<EChartPatient> data,
                                  PatientListeners.OnPatientSelectedListener mPatientSelCallback, String source) {

        // Leaves patientSelectionType null and isMsgAttachment false, so rows behave as normal
        // browsing; source decides the staff-assignment handling.
        this.source = source;
        if (data != null) {
            this.mData = data;
            this.orig = data;
        } else {
            this.mData = new ArrayList<EChartPatient>();
            this.orig = new ArrayList<EChartPatient>();
        }
        this.mPatientSelCallback = mPatientSelCallback;
        this.mActivity = activity;
        inflater = (LayoutInflater) activity.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        patientAvtarDownloader = MCPatientAvatarDownloader.getInstance();
        patientAvtarDownloader.setPlaceholder(BitmapFactory.
                decodeResource(MobileCare.app.getResources(),
                        R.drawable.avatar));

        this.filter = new PatientFilter();


    }

    /**
     * Class Constuctor.
     *
     * @param activity      Current Activity instance
     * @param data          Data source containing all the patients to be shown in view
     * @param isSearchActive true if this is used in case of search else false.
     */
    public MCPatientListAdapter(Activity activity, ArrayList<EChartPatient> data, boolean isSearchActive) {

        // Sets no callbacks, source or selection type, so a row click finds mPatientSelCallback
        // null and opens the vital signs or home screen directly.
        if (data != null) {
            this.mData = data;
            this.orig = data;
        } else {
            this.mData = new ArrayList<EChartPatient>();
            this.orig = new ArrayList<EChartPatient>();
        }
        this.isFromSearch = isSearchActive;
        this.mActivity = activity;
        inflater = (LayoutInflater) activity.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        patientAvtarDownloader = MCPatientAvatarDownloader.getInstance();
        patientAvtarDownloader.setPlaceholder(BitmapFactory.
                decodeResource(MobileCare.app.getResources(),
                        R.drawable.avatar));
        this.filter = new PatientFilter();
    }

    /**
     * Function to bind a particular Patient row with the view.
     */
    private void bindView(final MCStaticClasses.PatientListHolder holder, final int position, final EChartPatient listRowData) {
        // Read from mData by position; when called from getView this is the same object as
        // listRowData, and it is the one used for membership checks in the static selection lists.
        final EChartPatient patient = mData.get(position);
        String patientFullName = listRowData.getFullName();
        holder.patientFullName.setText(patientFullName);
        // Shows "age | gender", for example age "42" and gender "F" give "42 | F"; the field is
        // hidden when age is null or empty.
        if (listRowData.getAge() != null && !listRowData.getAge().isEmpty()) {
            String age_gender = listRowData.getAge() + " | " + listRowData.getGender();
            holder.patientAge.setText(age_gender);
            holder.patientAge.setVisibility(View.VISIBLE);
        } else {
            holder.patientAge.setVisibility(View.GONE);
        }
        // Patient location
        String location = MCUtil.formatPatientLocation(listRowData.getRoomLocationName(), listRowData.getRoomLocation(), listRowData.getRoomId(), listRowData.getBedId());

        // Patients already in the static uneditable list get the "already selected" label, lose
        // location, MRN and age, and have a greyed name; the click handler below will not toggle
        // them either.
        if (PatientListFragment.selectedUneditablePatients != null && PatientListFragment.selectedUneditablePatients.contains(patient)) {
            showAlreadySelected(holder, View.VISIBLE, View.GONE);
            holder.patientFullName
                    .setTextColor(mActivity.getResources().getColor(R.color.contact_filter_field_color));
        } else {
            // An empty location hides the field; any other value, including null, goes to the else
            // branch and is set as the text.
            if (location != null && location.equalsIgnoreCase("") ) {
                holder.patientLocation.setVisibility(View.GONE);
            } else {
                holder.patientLocation.setText(location);
                holder.patientLocation.setVisibility(View.VISIBLE);
            }
            // Rows are recycled, so this branch resets the label, MRN visibility and name colour
            // that the already-selected branch may have changed.
            holder.alreadySelected.setVisibility(View.GONE);
            holder.patientMRN.setVisibility(View.VISIBLE);
            holder.patientFullName.setTextColor(mActivity.getResources().getColor(R.color.black));
        }
        //Patient MRN
        holder.patientMRN.setText(mActivity.getString(R.string.mrn) + " " + listRowData.getPatientMRN());
        //Patient Gender Icon
        if (listRowData.getDeviceFlag() != null && listRowData.getDeviceFlag().equals("1")) {
            holder.patientGenderIcon.setImageBitmap(BitmapFactory
                    .decodeResource(mActivity.getResources(), R.drawable.ic_watch_black_24dp));
        } else {
            if (listRowData.getGender().equalsIgnoreCase("M")) {
                holder.patientGenderIcon.setImageBitmap(BitmapFactory
                        .decodeResource(mActivity.getResources(), R.drawable.ic_gender_male_blue_24dp));
            } else if (listRowData.getGender().equalsIgnoreCase("F")) {
                holder.patientGenderIcon.setImageBitmap(BitmapFactory
                        .decodeResource(mActivity.getResources(), R.drawable.ic_gender_female_pink_24dp));
            }
        }
        //handle visibility of confidential icon
        if (listRowData.getConfidential().equalsIgnoreCase("Y") || listRowData.getConfidential().equalsIgnoreCase("1")) {
            // A confidential value of "Y" or "1", in any case, shows the icon.
            holder.confidential.setVisibility(View.VISIBLE);
        } else {
            holder.confidential.setVisibility(View.GONE);
        }
        // The flag icon appears only when alerts are licensed and not expired, the selection type
        // is null or workflow, and the source is not staff assignment. Hidden icons also lose
        // their listener, so a recycled row cannot keep the handler of a patient it showed before.
        if (!MCLicenseManager.isAlertEnabled() || MCLicenseManager.isAlertsExpired()) {
            holder.flaggedPatient.setVisibility(View.GONE);
            holder.flaggedPatient.setOnClickListener(null);
        } else {
            if (patientSelectionType == null || patientSelectionType.equals("PATIENT_SELECTION_WORKFLOW")) {
                if (source != null && source.equalsIgnoreCase("StaffAssignmentFragment")) {
                    holder.flaggedPatient.setVisibility(View.GONE);
                    holder.flaggedPatient.setOnClickListener(null);
                } else {
                    holder.flaggedPatient.setVisibility(View.VISIBLE);


                    // A filled flag marks a flagged patient and a grey flag an unflagged one.
                    if(listRowData.isPatientFlagged())
                        holder.flaggedPatient.setImageResource(R.drawable.ic_content_flag);
                    else
                        holder.flaggedPatient.setImageResource(R.drawable.ic_content_flag_gray);

                    // A new listener is created on every bind and captures this call's
                    // listRowData, so a click reports the patient currently shown in the row.
                    holder.flaggedPatient.setOnClickListener( new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            MCUtil.performClickVibrate();
                            if (mPatientFavoriteCallBack != null)
                                mPatientFavoriteCallBack.setPatientFlagStatus(listRowData);
                        }
                    });
                }
            }
        }
        // Placeholder rows, whose last name matches one of the empty or not-found string
        // resources, keep only the name and hide every other part; real patients have their avatar
        // requested instead.
        if (listRowData.getLastName().equalsIgnoreCase(mActivity.getString(R.string.empty_patient)) ||
                listRowData.getLastName().equalsIgnoreCase(mActivity.getString(R.string.no_patient_found)) ||
                listRowData.getLastName().equalsIgnoreCase(mActivity.getString(R.string.empty_group_patient))) {
            holder.patientLocation.setVisibility(View.GONE);
            holder.patientAge.setVisibility(View.GONE);
            holder.patientMRN.setVisibility(View.GONE);
            holder.patientGenderIcon.setVisibility(View.GONE);
            holder.patientAvtar.setVisibility(View.GONE);
            holder.confidential.setVisibility(View.GONE);
            holder.favourite.setVisibility(View.GONE);
            holder.patientAvatarParent.setVisibility(View.GONE);
            holder.flaggedPatient.setVisibility(View.GONE);
        } else {
            // The downloader receives the patient id, avatar LUT value, target view and full name.
            patientAvtarDownloader.downloadPatientAvatar(listRowData.getPatientId(),
                    listRowData.getPatientAvatarLUT(),
                    holder.patientAvtar, listRowData.getFullName());
        }


        // Same rules as the flag icon but under the favourite license: any non-null selection type
        // other than workflow, or the staff assignment source, hides it and clears its listener.
        if(MCLicenseManager.isFavoritePatientEnabled() && !MCLicenseManager.isFavoritePatientExpired())
        {
            if (patientSelectionType != null && !patientSelectionType.equals("PATIENT_SELECTION_WORKFLOW")){
                holder.favourite.setVisibility(View.GONE);
                holder.favourite.setOnClickListener(null);
            }else {
                if (source != null && source.equalsIgnoreCase("StaffAssignmentFragment")) {
                    holder.favourite.setVisibility(View.GONE);
                    holder.favourite.setOnClickListener(null);
                } else {
                    holder.favourite.setVisibility(View.VISIBLE);

                    if (listRowData.isFavPatient())
                        holder.favourite.setImageResource(R.drawable.favorite);
                    else
                        holder.favourite.setImageResource(R.drawable.favourite_grey);

                    holder.favourite.setOnClickListener( new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            MCUtil.performClickVibrate();
                            if (mPatientFavoriteCallBack != null)
                                mPatientFavoriteCallBack.setPatientFavoriteStatus(listRowData);
                        }
                    });
                }
            }
        }
        // Only "PATIENT_STAFF_SELECTED" rows get no new click listener; every other type,
        // including null, gets the handler below.
        if (patientSelectionType == null || !patientSelectionType.equals("PATIENT_STAFF_SELECTED")){
            holder.parentView.setLongClickable(true);
            holder.parentView.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MCUtil.performClickVibrate();
                    MCUtil.hideKeyboard(mActivity, view);
                    // Records the clicked position in a static field on PatientListFragment so the
                    // fragment can read it.
                    PatientListFragment.mCurSelPosition = position;

                    // With no selection type, attachment mode on a tablet reports to
                    // mPatientSelCallback without a null check, so that callback is required
                    // there. On a phone, a device-flagged patient opens vital signs for a result
                    // with request code 1111, and any other patient opens the home screen.
                    if(patientSelectionType == null)
                    {
                        if(isMsgAttachment)
                        {
                            if (MobileCare.sIsTablet) {
                                mPatientSelCallback.onPatientSelected(listRowData.getPatientId(),
                                        listRowData.getPatientMRN(),listRowData.getDeviceFlag(),false,isMsgAttachment);
                            } else {
                                if (listRowData.getDeviceFlag() != null &&
                                        listRowData.getDeviceFlag().equals("1")) {
                                    // These extras mark the launch as a patient record attachment
                                    // and pass id, MRN and device flag.
                                    Intent intent = new Intent(mActivity,MCPatientVitalSigns.class);
                                    intent.putExtra("pat_rec_att",true);
                                    intent.putExtra("patient_id",listRowData.getPatientId());
                                    intent.putExtra("patient_mrn",listRowData.getPatientMRN());
                                    intent.putExtra("device_flag",listRowData.getDeviceFlag());
                                    mActivity.startActivityForResult(intent,1111);

                                } else {
                                    MCUtil.launchPatientHomeScreen(mActivity,
                                            listRowData.getPatientId(), listRowData.getPatientMRN());
                                }
                            }
                        }else {
                            // With no callback the row opens a screen itself: vital signs when the
                            // device flag is "1", otherwise the home screen, and in both cases
                            // staff assignment is true only for the "StaffAssignmentFragment"
                            // source.
                            if (mPatientSelCallback == null) {
                                boolean isStaffAssignment = false;
                                if (source != null && source.equalsIgnoreCase("StaffAssignmentFragment")) {
                                    isStaffAssignment = true;
                                }
                                if (listRowData.getDeviceFlag() != null && listRowData.getDeviceFlag().equals("1"))
                                    MCPatientVitalSigns.actionMCVisiPatientVitalSigns(mActivity, listRowData.getPatientId(), listRowData.getPatientMRN(), isMsgAttachment, isStaffAssignment, listRowData.getDeviceFlag());
                                else {
                                    MCPatientHomeScreen.actionMCPatientHomeScreen(mActivity,
                                            listRowData.getPatientId(), listRowData.getPatientMRN(), isStaffAssignment);
                                }
                            } else {
                                // The fourth argument is always false here, and isMsgAttachment is
                                // false on this branch.
                                mPatientSelCallback.onPatientSelected(
                                        listRowData.getPatientId(),
                                        listRowData.getPatientMRN(),listRowData.getDeviceFlag(),false,isMsgAttachment);
                            }
                        }
                    }else if(patientSelectionType.equals("PATIENT_SELECTION_STAFF")){
                        // Staff mode: patients in the uneditable list are ignored. Otherwise the
                        // first click adds the patient to selectedEditablePatients and highlights
                        // the clicked view, and a second click removes it and paints it white. The
                        // row listener is then notified, so adapterRowClickedListener must be set
                        // in this mode.
                        if(PatientListFragment.selectedUneditablePatients != null && !PatientListFragment.selectedUneditablePatients.contains(patient)){
                            if (PatientListFragment.selectedEditablePatients != null) {
                                if (PatientListFragment.selectedEditablePatients.contains(patient)) {
                                    PatientListFragment.selectedEditablePatients.remove(patient);
                                    view.setBackgroundColor(mActivity.getResources().getColor(R.color.white));
                                } else {
                                    PatientListFragment.selectedEditablePatients.add(patient);
                                    view.setBackgroundColor(mActivity.getResources().getColor(R.color.background_selected));
                                }
                            }
                            adapterRowClickedListener.onAdapterRowClick(patient);
                        }

                    }else if(patientSelectionType.equals("PATIENT_SELECTION_WORKFLOW"))
                    {
                        // Workflow mode changes no state here and only reports the clicked
                        // patient.
                        adapterRowClickedListener.onAdapterRowClick(patient);
                    }
                }
            });
        }


        String patientSelectionForStaff = patientSelectionType;

        // The background is recomputed on each bind in staff mode, so a recycled row shows the
        // selection state of its current patient and not the colour left from the previous one.
        if(patientSelectionForStaff != null && patientSelectionForStaff.equals("PATIENT_SELECTION_STAFF")){
            if((PatientListFragment.selectedEditablePatients != null) && PatientListFragment.selectedEditablePatients.contains(mData.get(position))){
                holder.parentView.setBackgroundColor(mActivity.getResources().getColor(R.color.background_selected));
            }else {
                holder.parentView.setBackgroundColor(mActivity.getResources().getColor(R.color.white));
            }
        }

        String patientSelectionForWorkflow = patientSelectionType;
        // Workflow mode shows the tag, and the helper below sets its colour and text.
        if(patientSelectionForWorkflow != null && patientSelectionForWorkflow.equals("PATIENT_SELECTION_WORKFLOW")) {
            holder.patientWorkFlowTag.setVisibility(View.VISIBLE);
            setWorkflowStatusBackground(mActivity, patient.getWorkFlowStatus(), holder.patientWorkFlowTag);
        }



        // Appending "" turns any value into text, so a null assignment becomes "null", which is
        // not equal to "1" and therefore counts as unassigned.
        String isAssignmentTagEnabled = listRowData.getIsAssigned()+"";
        if(MCLicenseManager.isSelfAssignmentEnabled() && !isAssignmentTagEnabled.equalsIgnoreCase("1"))
            holder.layoutSelfAssign.setVisibility(View.VISIBLE);
        else
            holder.layoutSelfAssign.setVisibility(View.GONE);


        // Sets the role text and the assign or de-assign icon. Its visibility choice is replaced
        // by the block after it, so the final visibility of layoutSelfAssign depends only on the
        // license and the assigned value.
        if(MCLicenseManager.isSelfAssignmentEnabled() && listRowData.getIsSelfAssigned() !=null && listRowData.getIsSelfAssigned().equalsIgnoreCase("1")) {
            // Appending "" shows a null role name as the text "null".
            holder.role.setText(listRowData.getClinicianRoleName() + "");
            holder.iconAssigned.setImageResource(R.drawable.self_deassign);
            holder.layoutSelfAssign.setVisibility(View.VISIBLE);
        }else {
            holder.iconAssigned.setImageResource(R.drawable.self_assign);
            holder.role.setText("");
            holder.layoutSelfAssign.setVisibility(View.GONE);
        }


        if(MCLicenseManager.isSelfAssignmentEnabled() && !isAssignmentTagEnabled.equalsIgnoreCase("1"))
            holder.layoutSelfAssign.setVisibility(View.VISIBLE);
        else
            holder.layoutSelfAssign.setVisibility(View.GONE);

    }

    /**
     * Callers pass the visibility for the label and the one applied together to location, MRN and
     * age, for example VISIBLE and GONE to show only the label.
     */
    private void showAlreadySelected(MCStaticClasses.PatientListHolder holder, int show, int hide) {
        holder.alreadySelected.setVisibility(show);
        holder.patientLocation.setVisibility(hide);
        holder.patientMRN.setVisibility(hide);
        holder.patientAge.setVisibility(hide);
    }

    /**
     * Returns 0 when mData is null, which happens after a filter run with a null constraint
     * publishes a result with no values.
     */
    public int getCount() {
        if (mData != null) {
            return mData.size();
        }
        return 0;
    }

    /**
     * Row ids are just positions, so ids change whenever filtering changes the list.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Returns the position boxed as an Integer, not the patient; callers that need the patient
     * must index the list themselves.
     */
    public Object getItem(int position) {
        return position;
    }

    /**
     * Reuses convertView when the list supplies one, takes its holder from the tag, and creates
     * and fills a holder only for a newly inflated view.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {

        if(convertView == null) {
            // Inflated without a parent; the holder is attached below, so the child view lookups
            // happen once per row view.
            convertView = inflater.inflate(R.layout.patient_list_row, null);
        }
        listRowHolder = (MCStaticClasses.PatientListHolder) convertView.getTag();

        if (listRowHolder == null) {
            listRowHolder = new MCStaticClasses.PatientListHolder();
            initializeView(listRowHolder, convertView);
        }

        convertView.setSelected(true);
        final EChartPatient listRowData = mData.get(position);
        bindView(listRowHolder, position, listRowData);
        return convertView;
    }

    /**
     * Initialises the UI views for an individual row.
     *
     * @param holder
     *
     */
    private void initializeView(MCStaticClasses.PatientListHolder holder, View convertView) {

        // Each lookup depends on these ids existing in patient_list_row; a missing id leaves the
        // holder field null and bindView would fail on it.
        holder.patientFullName = (TextView) convertView.findViewById(R.id.row_patient_full_name);
        holder.parentView = (RelativeLayout) convertView.findViewById(R.id.parent_view);
        holder.patientAvtar = (ImageView) convertView.findViewById(R.id.row_patient_avtar);
        holder.patientLocation = (TextView) convertView.findViewById(R.id.row_patient_location);
        holder.alreadySelected = (TextView) convertView.findViewById(R.id.row_patient_already_selected);
        holder.patientAge = (TextView) convertView.findViewById(R.id.row_patient_age);
        holder.patientMRN = (TextView) convertView.findViewById(R.id.row_patient_mrn);
        holder.patientGenderIcon = (ImageView) convertView.findViewById(R.id.row_patient_gender_icon);
        holder.confidential = (ImageView) convertView.findViewById(R.id.patient_list_conf_icon);
        holder.favourite = (ImageView) convertView.findViewById(R.id.patient_list_fav_icon);
        holder.flaggedPatient = (ImageView) convertView.findViewById(R.id.flagged_patient);
        holder.patientAvatarParent = (RelativeLayout) convertView.findViewById(R.id.patient_avtar_layout);
        holder.patientWorkFlowTag = (TextView) convertView.findViewById(R.id.work_flow_tag);
        holder.role = (TextView) convertView.findViewById(R.id.role);
        holder.iconAssigned = (ImageView) convertView.findViewById(R.id.icon_assigned);
        holder.layoutSelfAssign = (LinearLayout)convertView.findViewById(R.id.layout_self_assign);

        // Storing the holder as the tag lets the next getView with this recycled view skip every
        // findViewById call.
        convertView.setTag(holder);
    }

    /**
     * Returns the filter used to search through the patients.
     *
     */
    @Override
    public Filter getFilter() {
        // Returns the single instance made in the constructor, so all filter requests share one
        // Filter and its queued work.
        return filter;
    }

    /**
     * Filter used to search through a particular set of patients.
     *
     */
    private class PatientFilter extends Filter {

        /**
         * Constructor of filter class.
         */
        public PatientFilter() {
            super();
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Runs on a Filter worker thread; it only reads orig and builds a new list, leaving
            // the list swap to publishResults on the UI thread.
            FilterResults result = new FilterResults();
            ArrayList<EChartPatient> filteredList = new ArrayList<EChartPatient>();
            // Falls back to the current list when no original was kept.
            if (orig == null) {
                orig = mData;
            }

            // A null constraint leaves result.values null. An empty constraint keeps every
            // patient, because every string contains "".
            if (constraint != null) {
                if (orig != null && orig.size() > 0) {
                    for (EChartPatient patientObj : orig) {
                        // The match is a case-sensitive substring test on first or last name, so
                        // "Ann" matches "Anna" and "Joanne" but not "anna".
                        if (patientObj.getFirstName().contains(constraint)
                                || patientObj.getLastName().contains(constraint)) {
                            filteredList.add(patientObj);
                        }
                    }
                }
                result.values = filteredList;
            }
            return result;
        }

        @Override
        protected void publishResults(CharSequence constraint,
                                      FilterResults results) {
            // set filtered list as data to redraw UI
            mData = (ArrayList<EChartPatient>) results.values;
            // Tells the list the data changed, so it calls getCount and getView again against the
            // new mData.
            notifyDataSetChanged();
        }
    }


    /**
     * Appending "" turns a null status into "null", and both "null" and blank text hide the tag
     * with INVISIBLE, which keeps its space in the layout. Matching is case-insensitive after
     * trimming, so " assessed " gets the assessed background, and any unknown status falls back to
     * the undocumented background.
     */
    public static void setWorkflowStatusBackground(Context mActivity, String workflowStatus, TextView patientTagTextView) {
        String workFlowStatus = (workflowStatus+"").trim();

        if(!workFlowStatus.equalsIgnoreCase("null") && !workFlowStatus.equalsIgnoreCase("")) {
            patientTagTextView.setVisibility(View.VISIBLE);
            if (workFlowStatus.equalsIgnoreCase("Assessed"))
                patientTagTextView.setBackground(mActivity.getResources().getDrawable(R.drawable.assessed_background));
            else if (workFlowStatus.equalsIgnoreCase("UnDocumented"))
                patientTagTextView.setBackground(mActivity.getResources().getDrawable(R.drawable.undocumented_background));
            else  if (workFlowStatus.equalsIgnoreCase("Not Assessed"))
                patientTagTextView.setBackground(mActivity.getResources().getDrawable(R.drawable.not_assessed_background));
            else if (workFlowStatus.equalsIgnoreCase("incomplete"))
                patientTagTextView.setBackground(mActivity.getResources().getDrawable(R.drawable.incomplete_background));
            else
                patientTagTextView.setBackground(mActivity.getResources().getDrawable(R.drawable.undocumented_background));
        }else {
            patientTagTextView.setVisibility(View.INVISIBLE);
        }

        // The text is set from the untrimmed value, so a null status becomes the text "null" on
        // the hidden tag.
        patientTagTextView.setText(workflowStatus+"");

    }
}
