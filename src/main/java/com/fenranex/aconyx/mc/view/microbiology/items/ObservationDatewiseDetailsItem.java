/*
 * Groupie list row for one observation date of a specimen. It keeps both the date-wise details and
 * the owning SpecimenReport in public fields, and shows the date formatted by
 * MCFHelper.getDateWithTime.
 */
package com.fenranex.aconyx.mc.view.microbiology.items;

import android.widget.TextView;

import androidx.annotation.NonNull;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mcf.helper.MCFHelper;
import com.fenranex.aconyx.mcf.microbiology.response.ObservationDatewiseDetails;
import com.fenranex.aconyx.mcf.microbiology.response.SpecimenReport;
import com.xwray.groupie.GroupieViewHolder;
import com.xwray.groupie.Item;

public class ObservationDatewiseDetailsItem extends Item<GroupieViewHolder> {

    public ObservationDatewiseDetails details;
    public SpecimenReport parent;
    private static final String TAG = MicroBiologyItem.class.getSimpleName();

    public ObservationDatewiseDetailsItem(ObservationDatewiseDetails report, SpecimenReport parent) {
        this.details = report;
        this.parent = parent;
    }

    @Override
    public void bind(@NonNull GroupieViewHolder viewHolder, int position) {
        TextView testName = viewHolder.itemView.findViewById(R.id.test_name);
        // The observation date is stored as text and must hold a whole number, which is parsed to
        // a long; any other text throws NumberFormatException during bind.
        testName.setText(MCFHelper.getDateWithTime(Long.parseLong(details.getObservationDate())));
    }

    @Override
    public int getLayout() {
        return R.layout.observation_datewise_item;
    }
}
