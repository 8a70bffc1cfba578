// Stand-in for groupie (com.xwray.groupie): the click callback of a GroupAdapter's rows.
package com.xwray.groupie;

import android.view.View;

import androidx.annotation.NonNull;

public interface OnItemClickListener {

    void onItemClick(@NonNull Item item, @NonNull View view);
}
