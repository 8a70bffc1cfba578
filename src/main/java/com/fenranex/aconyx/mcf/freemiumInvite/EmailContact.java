/*
 * Holds one address-book contact with its phone numbers, emails, name and photo URI; isSelected
 * starts true.
 */
package com.fenranex.aconyx.mcf.freemiumInvite;

import java.util.List;

public class EmailContact {

    public String contactId;
    public List<String> phoneNumberList;
    public List<String> emailList;
    public String name;
    public String photoUri;
    public boolean isSelected = true;
}
