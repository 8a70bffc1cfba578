/*
 * Groupie list row that shows a microbiology report's test name in the micro_biology_item layout.
 * The report is kept in a public field, so code that handles the row can read it back.
 */
package com.fenranex.aconyx.mc.view.microbiology.items;

import android.widget.TextView;

import androidx.annotation.NonNull;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mcf.microbiology.response.MicrobiologyReport;
import com.xwray.groupie.GroupieViewHolder;
import com.xwray.groupie.Item;

public class MicroBiologyItem extends Item<GroupieViewHolder> {

    public MicrobiologyReport microbiologyReport;
    private static final String TAG = MicroBiologyItem.class.getSimpleName();

    public MicroBiologyItem(MicrobiologyReport report) {
        this.microbiologyReport = report;
    }

    @Override
    public void bind(@NonNull GroupieViewHolder viewHolder, int position) {
        TextView testName = viewHolder.itemView.findViewById(R.id.test_name);
        testName.setText(microbiologyReport.getTestName());
    }

    @Override
    public int getLayout() {
        return R.layout.micro_biology_item;
    }
}
