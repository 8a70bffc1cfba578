// Stand-in for groupie (com.xwray.groupie): the header item of an ExpandableGroup.
package com.xwray.groupie;

import androidx.annotation.NonNull;

public interface ExpandableItem {

    /** Hands the header the group it toggles. */
    void setExpandableGroup(@NonNull ExpandableGroup onToggleListener);
}
