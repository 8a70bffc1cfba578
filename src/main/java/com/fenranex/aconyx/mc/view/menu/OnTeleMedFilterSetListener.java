package com.fenranex.aconyx.mc.view.menu;

import com.fenranex.aconyx.mcf.telemedicine.TeleMedicineFilter;

/**
 * Told by the physician filter setting when the user applies a filter.
 */
public interface OnTeleMedFilterSetListener {
    void onPhysicianFilterSet(TeleMedicineFilter filter);
}
