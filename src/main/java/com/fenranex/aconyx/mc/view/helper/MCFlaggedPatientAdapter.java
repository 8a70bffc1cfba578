package com.fenranex.aconyx.mc.view.helper;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.util.MCStaticClasses;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mcf.alerts.PatientDetails;

import java.util.ArrayList;

/**
 * Rows of the flagged patient settings: the patient's name and a check box for its flag. Ticking
 * or clearing the box sets the flag on the PatientDetails itself, which marks it changed; the
 * screens read the edits back through getData() when they save.
 */
public class MCFlaggedPatientAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final ArrayList<PatientDetails> mData;

    public MCFlaggedPatientAdapter(Activity activity, ArrayList<PatientDetails> data) {
        this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mData = data != null ? data : new ArrayList<PatientDetails>();
    }

    /**
     * The live list shown, with the user's flag edits.
     */
    public ArrayList<PatientDetails> getData() {
        return mData;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MCStaticClasses.FlaggedPatientHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_row_flagged_patient, parent, false);
            holder = new MCStaticClasses.FlaggedPatientHolder();
            holder.patientName = (TextView) convertView.findViewById(R.id.flagged_patient_name);
            holder.flagged = (CheckBox) convertView.findViewById(R.id.flagged_patient_check);
            convertView.setTag(holder);
        } else {
            holder = (MCStaticClasses.FlaggedPatientHolder) convertView.getTag();
        }

        final PatientDetails details = mData.get(position);
        holder.patientName.setText(details.getPatientName());
        // The listener is cleared first so that binding a recycled row does not count as an edit.
        holder.flagged.setOnClickListener(null);
        holder.flagged.setChecked(details.isFlagged());
        holder.flagged.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MCUtil.performClickVibrate();
                details.setFlagged(((CheckBox) view).isChecked());
            }
        });
        return convertView;
    }
}
