/*
 * Shows notes in a RecyclerView, one row per note with its text and its already formatted
 * date-time. The adapter keeps the caller's list object rather than a copy, so the owner changes
 * that list and then calls notifyDataSetChanged to refresh. Each inflated row looks up its two
 * text views once in the holder, and binding only sets their text.
 */
package com.fenranex.aconyx.mc.view.feature_monitor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenranex.aconyx.mc.R;

import java.util.List;

public class NotesViewAdapter extends RecyclerView.Adapter<NotesViewAdapter.NotesViewHolder> {

    private List<Notes> mNotesList;


   public NotesViewAdapter(Context context, List<Notes> notesList) {
        // Only the reference is kept, and getItemCount and onBindViewHolder read it live, so a
        // null list throws a NullPointerException as soon as the RecyclerView asks for the count.
        mNotesList = notesList;
    }

    @Override
    public NotesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing parent with attachToRoot false gives the row its layout params from the
        // RecyclerView and leaves attaching the row to the RecyclerView.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.notes_list_row, parent, false);
        NotesViewHolder viewHolder = new NotesViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(NotesViewHolder holder, int position) {

        Notes notes = mNotesList.get(position);
        holder.notes.setText(notes.getNote());
        // The date string is shown as stored, so each note needs getFormatedDateTime filled in
        // before the list is displayed.
        holder.dateTime.setText(notes.getFormatedDateTime());

    }

    @Override
    public int getItemCount() {
        return mNotesList.size();
    }

    public class NotesViewHolder extends RecyclerView.ViewHolder {
        private TextView notes;
        private TextView dateTime;

        private NotesViewHolder(View view) {
            super(view);
            notes = (TextView) view.findViewById(R.id.notes);
            dateTime = (TextView) view.findViewById(R.id.dateTime);

        }

    }
}
