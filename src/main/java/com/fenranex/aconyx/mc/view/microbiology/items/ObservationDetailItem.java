/*
 * Groupie list row showing one observation line: the specimen name, its result and its abnormal
 * flag, each set into its own TextView. The row also keeps a reference to the date-wise details it
 * belongs to.
 */
package com.fenranex.aconyx.mc.view.microbiology.items;

import android.widget.TextView;

import androidx.annotation.NonNull;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mcf.microbiology.response.ObservationDatewiseDetails;
import com.fenranex.aconyx.mcf.microbiology.response.ObservationDetailsList;
import com.xwray.groupie.GroupieViewHolder;
import com.xwray.groupie.Item;

public class ObservationDetailItem extends Item<GroupieViewHolder> {

    public ObservationDetailsList detailsList;
    public ObservationDatewiseDetails parent;
    private static final String TAG = MicroBiologyItem.class.getSimpleName();

    /**
     * The parent links this row back to the observation date it was listed under.
     */
    public ObservationDetailItem(ObservationDetailsList report, ObservationDatewiseDetails parent) {
        this.detailsList = report;
        this.parent = parent;
    }

    @Override
    public void bind(@NonNull GroupieViewHolder viewHolder, int position) {
        TextView testName = viewHolder.itemView.findViewById(R.id.test_name);
        TextView result = viewHolder.itemView.findViewById(R.id.result);
        TextView abnormalFlag = viewHolder.itemView.findViewById(R.id.abnormalFlag);


        // The specimen name fills the view with the test_name id, the same view id the other
        // microbiology rows use for their main label.
        testName.setText(detailsList.getSpecimenName());
        result.setText(detailsList.getSpecimenResult());
        // The flag text is shown as given, with no mapping or styling.
        abnormalFlag.setText(detailsList.getAbnormalFlag());
    }

    @Override
    public int getLayout() {
        return R.layout.micro_biology_observation_details_item;
    }
}
