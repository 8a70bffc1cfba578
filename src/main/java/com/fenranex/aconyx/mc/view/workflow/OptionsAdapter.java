/*
 * Shows a list of strings as single-choice radio buttons and reports the chosen position to a
 * listener. The adapter holds the selection state: selectedItem, plus preSelectedOption from the
 * caller. Each bind reapplies that state, while each holder keeps two flags that decide when to
 * report. A pick is reported only when a check change and a user click both land on the same
 * holder, unless isPreSelectedSubmittable is 1, in which case every call to sendClick reports.
 */
package com.fenranex.aconyx.mc.view.workflow;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.recyclerview.widget.RecyclerView;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.util.MCUtil;

import java.util.List;

public class OptionsAdapter extends RecyclerView.Adapter<OptionsAdapter.VH> {

    private static final String TAG = "OptionsAdapter";
    private final optionClickListener listener;
    private final List<String> options;
    private final int isPreSelectedSubmittable;
    /**
     * -1 means nothing has been picked yet; since no row has position -1, bind never matches it.
     */
    private int selectedItem = -1;
    private int unSelectedItem = -1;
    private int oldSelectedItem;
    private int preSelectedOption;

    public OptionsAdapter(final List<String> options, int preSelectedOption, final optionClickListener listener, int isPreSelectedSubmittable) {
        this.options = options;
        this.listener = listener;
        this.preSelectedOption = preSelectedOption;
        this.isPreSelectedSubmittable = isPreSelectedSubmittable;
    }

    public OptionsAdapter(final List<String> options, int preSelectedOption, final optionClickListener listener) {
        // Defaults isPreSelectedSubmittable to 0, so only a real user pick is reported.
        this(options, preSelectedOption, listener, 0);
    }

    @Override
    public void onBindViewHolder(final VH holder, final int position) {
        String s = options.get(position);
        holder.radioButton.setText(s);
        // The flags are reset because a holder may be recycled from another row. setChecked below
        // can fire the check listener, but with the click flag cleared that alone does not report.
        holder.isOptionClicked = false;
        holder.isOptionChecked = false;
        if (selectedItem == position || preSelectedOption == position) {
            holder.radioButton.setChecked(true);
        } else {
            holder.radioButton.setChecked(false);
        }
    }

    @Override
    public VH onCreateViewHolder(final ViewGroup parent, final int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.question_radio_button, parent, false);
        return new VH(view);
    }

    @Override
    public int getItemCount() {
        return options.size();
    }

    public interface optionClickListener {
        void onOptionClick(int selectedItem);

        void onOptionsClick();
    }

    public class VH extends RecyclerView.ViewHolder {
        private final AppCompatRadioButton radioButton;
        private boolean isOptionChecked;
        private boolean isOptionClicked;

        public VH(final View itemView) {
            super(itemView);
            radioButton = (AppCompatRadioButton) itemView;
            radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                    // Rebinding the row that is already selected calls setChecked(true) on it, and
                    // this early return makes that a no-op.
                    if (selectedItem == getAdapterPosition()) {
                        return;
                    }
                    if (isChecked) {
                        if (selectedItem != -1) {
                            // The old row is refreshed, and its bind runs later, after the fields
                            // below have changed. It then matches neither selectedItem nor
                            // preSelectedOption and is unchecked. Example: moving from row 2 to
                            // row 4 rebinds row 2 as unchecked.
                            unSelectedItem = selectedItem;
                            notifyItemChanged(unSelectedItem);
                        }
                        {
                            selectedItem = getAdapterPosition();
                            preSelectedOption = selectedItem;
                            isOptionChecked = true;
                            sendClick();
                        }
                    }
                }
            });
            radioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    isOptionClicked = true;
                    MCUtil.performClickVibrate();
                    sendClick();
                }
            });
        }

        /**
         * A tap on an unchecked button runs the check listener first and the click listener
         * second. The second call therefore finds both flags set and reports, and clearing them
         * stops a later lone click or check from reporting again.
         */
        private void sendClick() {
            if ((isOptionChecked && isOptionClicked) || isPreSelectedSubmittable == 1) {
                listener.onOptionClick(selectedItem);
                isOptionChecked = false;
                isOptionClicked = false;
            }
        }
    }
}
