/*
 * Shows a list of option strings as rows of a RecyclerView, each row a text view inflated from the
 * patient home row layout. All holders share the single click listener given to the adapter. A tap
 * on a row's text vibrates, then passes only the tapped view to that listener, so the listener
 * must tell rows apart from the view alone.
 */
package com.fenranex.aconyx.mc.view.helper;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.util.MCUtil;

import java.util.ArrayList;

/**
 * Adapter for the patient oriented features
 */

public class PatientHomeAdapter extends RecyclerView.Adapter<PatientHomeAdapter.PatientHomeViewHolder> {

    /**
     * The caller's list is stored as given, so changes the caller makes to it show up once the
     * adapter is notified.
     */
    private final ArrayList<String> patientOptionsList;
    private final PatientListeners.OnRecyclerClickListener onRecyclerClickListener;

    public PatientHomeAdapter(ArrayList<String> patientOptionsList, PatientListeners.OnRecyclerClickListener onRecyclerClickListener) {
        this.patientOptionsList = patientOptionsList;
        this.onRecyclerClickListener = onRecyclerClickListener;
    }

    @NonNull
    @Override
    public PatientHomeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.patient_home_screen_row, parent, false);
        return new PatientHomeViewHolder(view, onRecyclerClickListener);
    }

    @Override
    public void onBindViewHolder(@NonNull PatientHomeViewHolder holder, int position) {
        // Holders are reused across rows, so the text is set again on every bind, with position
        // indexing straight into the list.
        holder.patientOptions.setText(patientOptionsList.get(position));
    }

    @Override
    public int getItemCount() {
        return this.patientOptionsList.size();
    }

    public static class PatientHomeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        final TextView patientOptions;
        final PatientListeners.OnRecyclerClickListener onRecyclerClickListener;

        public PatientHomeViewHolder(View itemView, PatientListeners.OnRecyclerClickListener onRecyclerClickListener) {
            super(itemView);
            this.onRecyclerClickListener = onRecyclerClickListener;
            patientOptions = (TextView) itemView.findViewById(R.id.patient_options);
            // Only the text view listens for clicks, not the whole row view, so taps on the row
            // outside that text do nothing.
            patientOptions.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            //Vibrate on user interaction
            MCUtil.performClickVibrate();
            onRecyclerClickListener.onRecyclerClick(view);
        }
    }
}
