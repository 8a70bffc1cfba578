package com.fenranex.aconyx.mc.view.menu;

import com.fenranex.aconyx.mcf.addressbook.AddressbookSearchFilter;

/**
 * Host of the contact filter menu: told once a filter has been saved, with the contact list type
 * it was set for, and when the phone-book contacts of a list type are chosen.
 */
public interface OnContactFilterSetListener {

	void onContactFilterSet(AddressbookSearchFilter filter, int contactType);

	void onPBContactSelected(int contactType);
}
