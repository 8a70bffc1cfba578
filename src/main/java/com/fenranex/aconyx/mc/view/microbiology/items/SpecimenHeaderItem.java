/*
 * Groupie header row that shows a specimen id and expands or collapses the ExpandableGroup it
 * heads. Groupie passes the group in through setExpandableGroup, and a tap anywhere on the row
 * calls the group's onToggleExpanded. Both the specimen and its parent report are kept in public
 * fields.
 */
package com.fenranex.aconyx.mc.view.microbiology.items;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mcf.microbiology.response.MicrobiologyReport;
import com.fenranex.aconyx.mcf.microbiology.response.SpecimenReport;
import com.xwray.groupie.ExpandableGroup;
import com.xwray.groupie.ExpandableItem;
import com.xwray.groupie.GroupieViewHolder;
import com.xwray.groupie.Item;

public class SpecimenHeaderItem extends Item<GroupieViewHolder> implements ExpandableItem {

    private static final String TAG = SpecimenHeaderItem.class.getSimpleName();
    private ExpandableGroup onToggleListener;
    public SpecimenReport specimenReport;
    public MicrobiologyReport parent;

    public SpecimenHeaderItem(SpecimenReport specimenReport, MicrobiologyReport report) {
        this.specimenReport = specimenReport;
        this.parent = report;
    }

    /**
     * Groupie supplies the group when this item is set as an ExpandableGroup's parent. A tap
     * before that throws, because the click handler calls the stored group without a null check.
     */
    @Override
    public void setExpandableGroup(ExpandableGroup onToggleListener) {
        this.onToggleListener = onToggleListener;
    }

    @Override
    public void bind(@NonNull GroupieViewHolder viewHolder, int position) {
        TextView testName = viewHolder.itemView.findViewById(R.id.test_name);
        testName.setText(specimenReport.getSpecimenId());

        // A new listener is set on every bind, so a recycled view always toggles the group of the
        // item bound to it at the moment.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onToggleListener.onToggleExpanded();
            }
        });
    }

    @Override
    public int getLayout() {
        // Shares the layout of MicroBiologyItem, so the header looks like a report row.
        return R.layout.micro_biology_item;
    }
}
