/*
 * Feeds a RecyclerView with appointment time slots, one card per slot showing the slot text and
 * coloured by whether the slot is available. The caller supplies the list, a Context used only to
 * look up colours, and a listener that receives the TimeSlot of any tapped row.
 */
package com.fenranex.aconyx.mc.view.teleconsult_appointments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.fenranex.aconyx.mc.R;

import java.util.List;

public class TimeSlotViewAdapter extends RecyclerView.Adapter<TimeSlotViewAdapter.NotesViewHolder> {
    private List<TimeSlot> timeSlotArrayList;
    TimeSlotClickListener mTimeSlotClickListener;
    Context context;


    public TimeSlotViewAdapter(final Context context,
                               List<TimeSlot> timeSlotArrayList, final TimeSlotClickListener timeSlotClickListener) {
        this.timeSlotArrayList = timeSlotArrayList;
        this.mTimeSlotClickListener = timeSlotClickListener;
        this.context=context;
    }

    public class NotesViewHolder extends RecyclerView.ViewHolder {

        private CardView mCardView;
        private TextView mDateTime;
        private View view;

        /**
         * Looks up the card and text view once per inflated row, so binding does not search the
         * view tree again.
         */
        private NotesViewHolder(final View view) {
            super(view);
            this.view = view;
            mCardView = view.findViewById(R.id.cardView);
            mDateTime = view.findViewById(R.id.dateTime);

        }
    }


    @Override
    public NotesViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_row_time_slot, parent, false);

        return new NotesViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final TimeSlotViewAdapter.NotesViewHolder holder, final int position) {
        // The position indexes straight into the caller's list, so the list must not shrink
        // without the adapter being notified.
        final TimeSlot timeSlot = timeSlotArrayList.get(position);
        holder.mDateTime.setText(timeSlot.getTimeSlot());
        // A new listener is set on each bind so that a recycled row reports the slot it now shows.
        // Unavailable slots still forward the tap, and the listener decides what to do with it.
        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                mTimeSlotClickListener.onTimeSlotClickListener(timeSlot);
            }
        });

        // Both branches set both colours, because a recycled row keeps the colours of whatever
        // slot it showed before.
        if(timeSlot.isTimeSlotAvailable()){
            holder.mCardView.setCardBackgroundColor(context.getResources().getColor(R.color.call_bottom_bar));
            holder.mDateTime.setTextColor(context.getResources().getColor(R.color.header_bg));
        }else{
            holder.mCardView.setCardBackgroundColor(context.getResources().getColor(R.color.light_gray));
            holder.mDateTime.setTextColor(context.getResources().getColor(R.color.grey));
        }


    }

    @Override
    public int getItemCount() {
        return timeSlotArrayList.size();
    }

    public interface TimeSlotClickListener {
        void onTimeSlotClickListener(TimeSlot timeSlot);
    }
}
