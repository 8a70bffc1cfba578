/*
 * Checks in the background whether an e-chart patient matches a user in the server address book,
 * then reports either the matching Address or a failure message to a listener. The constructor
 * builds the patient name forms and the search filter. onPreExecute shows a progress dialog, and
 * doInBackground runs the server search and records errorCode and errorMessage. onPostExecute then
 * dismisses the dialog and compares names on the main thread, using the error fields as the only
 * state passed between the two threads. The static helpers start an audio call, video call or chat
 * with a matched Address, choosing the target by device type, contact type, app mode and tablet
 * flag.
 */
package com.fenranex.aconyx.mcf.echart;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.custom.view.MCCustomProgressDialog;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.view.MCCallScreen;
import com.fenranex.aconyx.mc.view.MCChatScreen;
import com.fenranex.aconyx.mc.view.MCConversationScreen;
import com.fenranex.aconyx.mc.view.tablet.MCTMessageContainer;
import com.fenranex.aconyx.mcf.addressbook.Address;
import com.fenranex.aconyx.mcf.addressbook.AddressbookException;
import com.fenranex.aconyx.mcf.addressbook.AddressbookSearchFilter;
import com.fenranex.aconyx.mcf.addressbook.Contact;
import com.fenranex.aconyx.mcf.network.NetworkException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class PatientAsContactChecker extends AsyncTask<Void, Void, ArrayList<Address>> {

    private Context actContext;
    /**
     * Holds one of the listener's REQUEST_FOR_* constants, and is read only to pick the not-found
     * message.
     */
    int requestFor;
    private PatientAsContactPresenceListener patientAsContactPresenceListener;
    private MCCustomProgressDialog addNoteDailog;
    /**
     * The spaced form becomes the server search string; the unspaced form is what server names are
     * compared against.
     */
    private String patientFullNameWithSpace = "";
    private String patientFullNameWithOutSpace = "";
    private AddressbookSearchFilter addressbookSearchFilter = new AddressbookSearchFilter();

    /**
     * 1 marks an address book failure and 0 marks a network or reachability failure. The code is
     * only read when errorMessage is non-null.
     */
    private int errorCode = 0; //0 means server is not reachable
    /**
     * Null means the search finished without a caught address book, IO or network error;
     * onPostExecute branches on it.
     */
    private String errorMessage = null;

    public PatientAsContactChecker(int requestFor, Context actContext, EChartPatient eChartPatient, PatientAsContactPresenceListener patientAsContactPresenceListener) {
        String firstName = eChartPatient.getFirstName();
        String lastName = eChartPatient.getLastName();
        // Name parts that are null, empty or the literal text "null" in any case are skipped.
        // First "Ann" and last "Lee" give "Ann Lee" and "AnnLee". A null first name with last
        // "Lee" gives " Lee" and "Lee".
        if (firstName != null && !firstName.equalsIgnoreCase("null") && !firstName.isEmpty()) {
            patientFullNameWithSpace += firstName;
            patientFullNameWithOutSpace += firstName;
        }
        if (lastName != null && !lastName.equalsIgnoreCase("null") && !lastName.isEmpty()) {
            patientFullNameWithSpace += " " + lastName;
            patientFullNameWithOutSpace += lastName;
        }
        // Removes spaces inside the names too, so "Mary Ann" plus "Lee" becomes "MaryAnnLee".
        // Server names are flattened the same way in onPostExecute.
        patientFullNameWithOutSpace = patientFullNameWithOutSpace.replaceAll(" ", "");
        addressbookSearchFilter.setSearchString(patientFullNameWithSpace);
        this.actContext = actContext;
        this.patientAsContactPresenceListener = patientAsContactPresenceListener;
        this.requestFor = requestFor;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Avoids opening a second dialog if this task's dialog is already showing.
        if (addNoteDailog != null && addNoteDailog.isShowing())
            return;
        addNoteDailog = new MCCustomProgressDialog(actContext, false, R.string.msg_check_patient_as_contact_dialog);
        addNoteDailog.show();
    }

    @Override
    protected ArrayList<Address> doInBackground(Void... voids) {
        // Starts as an empty list so a non-null list is returned even when the search throws.
        ArrayList<Address> addressList = new ArrayList<>();
        try {
            addressList = MCController.getInstance().searchServerUsers(addressbookSearchFilter);
        } catch (AddressbookException exception) {
            errorCode = 1;
            errorMessage = "Internal server error.";
            exception.printStackTrace();
        } catch (IOException exception) {
            errorCode = 0;
            errorMessage = "Either server or network is not reachable.";
            exception.printStackTrace();
        } catch (NetworkException exception) {
            exception.printStackTrace();
            errorCode = 0;
            errorMessage = "Network error";
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return addressList;
    }

    @Override
    protected void onPostExecute(ArrayList<Address> addressArrayList) {
        super.onPostExecute(addressArrayList);
        if (addNoteDailog != null && addNoteDailog.isShowing()) {
            addNoteDailog.dismiss();
        }
        // When an error was recorded, no name matching happens. A positive code gives the
        // contact-fetch message and 0 gives the server connection message.
        if (errorMessage != null) {
            if (errorCode > 0) {
                patientAsContactPresenceListener.onContactNotPresence(actContext.getString(R.string.contact_fetch_error));
            } else {
                patientAsContactPresenceListener.onContactNotPresence(actContext.getString(R.string.server_connection_error));
            }
        } else {
            boolean isFound = false;
            // Each address's first and last names are joined with the same null and "null"
            // filtering and spaces removed, then compared case-insensitively. Server "ann" and
            // "lee" give "annlee", which matches "AnnLee". Only the first match is reported,
            // through a single onContactPresence call.
            if (addressArrayList != null && addressArrayList.size() > 0) {
                for (Address addressObj : addressArrayList) {
                    String serverContactName = "";
                    String firstName = addressObj.getFirstName();
                    String lastName = addressObj.getLastName();
                    if (firstName != null && !firstName.equalsIgnoreCase("null") && !firstName.isEmpty()) {
                        serverContactName += firstName;
                    }
                    if (lastName != null && !lastName.equalsIgnoreCase("null") && !lastName.isEmpty()) {
                        serverContactName += lastName;
                    }
                    serverContactName = serverContactName.replaceAll(" ", "");
                    if (serverContactName.equalsIgnoreCase(patientFullNameWithOutSpace)) {
                        isFound = true;
                        patientAsContactPresenceListener.onContactPresence(addressObj);
                        break;
                    }
                }
            }
            // Audio and video calls share one message. A requestFor value other than 1, 2 or 3
            // gets no callback at all when nothing matches.
            if (!isFound) {
                if (requestFor == PatientAsContactPresenceListener.REQUEST_FOR_AUDIO_CALL) {
                    patientAsContactPresenceListener.onContactNotPresence(actContext.getString(R.string.call_cant_not_be_completed));
                } else if (requestFor == PatientAsContactPresenceListener.REQUEST_FOR_VIDEO_CALL) {
                    patientAsContactPresenceListener.onContactNotPresence(actContext.getString(R.string.call_cant_not_be_completed));
                } else if (requestFor == PatientAsContactPresenceListener.REQUEST_FOR_MESSAGE) {
                    patientAsContactPresenceListener.onContactNotPresence(actContext.getString(R.string.message_can_not_be_send_at_this_time));
                }
            }
        }

    }

    /**
     * Callers pass one of these constants as requestFor and receive exactly one of the two
     * callbacks, except in the unmatched-request case above.
     */
    public interface PatientAsContactPresenceListener {
        int REQUEST_FOR_AUDIO_CALL = 1;
        int REQUEST_FOR_VIDEO_CALL = 2;
        int REQUEST_FOR_MESSAGE = 3;

        void onContactPresence(Address addressObj);

        void onContactNotPresence(String msg);
    }

    /**
     * A login device type of 1 dials only when web calling is enabled; otherwise a toast is shown
     * instead. In both device branches, contact type "1" dials the phone number and any other or
     * null type dials the user id.
     */
    public static void makeAudioCall(Context activity, Address addressObj) {
        if (addressObj.getLoginDeviceType() == 1) {
            if (MCController.getInstance().isWebCallingEnabled()) {
                if (addressObj.getContactType() != null
                        && addressObj.getContactType().equals("1")) {
                    MCCallScreen.actionOutgoingCall(activity, false, addressObj.getFullName(),
                            addressObj.getPhoneNumber());
                } else {
                    MCCallScreen.actionOutgoingCall(activity, false, addressObj.getFullName(),
                            addressObj.getUserId());
                }
            } else {
                Toast.makeText(activity, R.string.msg_we_calling_enabled, Toast.LENGTH_SHORT)
                        .show();
            }
        } else {
            if (addressObj.getContactType() != null
                    && addressObj.getContactType().equals("1")) {
                MCCallScreen.actionOutgoingCall(activity, false, addressObj.getFullName(), addressObj.getPhoneNumber());
            } else {
                MCCallScreen.actionOutgoingCall(activity, false, addressObj.getFullName(), addressObj.getUserId());
            }
        }
    }

    /**
     * A video call always targets the user id, behind the same web-calling check for device type
     * 1.
     */
    public static void makeVideoCall(Activity activity, Address addressObj) {
        if (addressObj.getLoginDeviceType() == 1) {
            if (MCController.getInstance().isWebCallingEnabled()) {
                MCCallScreen.actionOutgoingCall(activity, true, addressObj.getFullName(),
                        addressObj.getUserId());
            } else {
                Toast.makeText(activity, R.string.msg_we_calling_enabled, Toast.LENGTH_SHORT)
                        .show();
            }
        } else {
            MCCallScreen.actionOutgoingCall(activity, true, addressObj.getFullName(), addressObj.getUserId());
        }
    }

    /**
     * App mode 1 opens the chat screen with a Contact built from the address. Its user id is
     * adjusted by getUserFromMultipleDomainUser and its status is converted by getUserAwayStatus.
     * Other modes open the tablet or phone message composer.
     */
    public static void makeChatRequest(Activity activity, Address addressObj) {
        if (MobileCare.getAppMode() == 1) {
            Contact toContact = new Contact();
            toContact.setFirstName(addressObj.getFirstName());
            toContact.setLastName(addressObj.getLastName());
            String adjustedUserId = MCController.getInstance().getUserFromMultipleDomainUser(addressObj.getUserId());
            toContact.setUserId(adjustedUserId);
            toContact.setTitle(addressObj.getTitle());
            toContact.setMCStatus(MCUtil.getUserAwayStatus(addressObj.getMCStatus()));
            toContact.setSipStatus(addressObj.getSipStatus());

            MCChatScreen.actionViewChat(activity, toContact, toContact.getUserId());
        } else {
            if (MobileCare.sIsTablet) {
                String tagMessage = null;
                // When isCovering007 is true, messaging one's own user id is refused with a toast.
                // Otherwise a tag "type::VU-" is built from the getUser007 first and last names
                // joined without a space.
                if (addressObj.isCovering007()) {
                    if (addressObj.getUserId().equalsIgnoreCase(MobileCare.getAppUser().getUserId())) {
                        Toast.makeText(activity, activity.getString(R.string.self_message_error),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    String firstName = addressObj.getUser007().getFirstName();
                    String lastName = addressObj.getUser007().getLastName();
                    tagMessage = "type::VU-" + firstName + lastName;
                }

                // The tablet path passes the raw MCStatus, while the phone path passes it through
                // getUserAwayStatus.
                Contact contactUser = new Contact(
                        addressObj.getUserId(), addressObj.getTitle(),
                        addressObj.getFirstName(), addressObj.getLastName(),
                        addressObj.getMCStatus(),
                        addressObj.getSipStatus());

                if (tagMessage != null) {
                    // if tag msg exists
                    MCTMessageContainer.actionMCNewTagMsg(activity,
                            tagMessage, contactUser);
                } else {
                    MCTMessageContainer.actionMCNewMsg(activity, contactUser);
                }
            } else {
                // The phone path makes the same self-message check and builds the same tag inline.
                if (addressObj.isCovering007()) {
                    if (addressObj.getUserId().equalsIgnoreCase(MobileCare.getAppUser().getUserId())) {
                        Toast.makeText(activity, activity.getString(R.string.self_message_error),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    MCConversationScreen.actionComposeNewTagMessage(activity,
                            "type::VU-" + addressObj.getUser007().getFirstName()
                                    + addressObj.getUser007().getLastName(),
                            addressObj.getUserId(), addressObj.getTitle(),
                            addressObj.getFirstName(), addressObj.getLastName(),
                            false, MCUtil.getUserAwayStatus(addressObj.getMCStatus()));
                } else {
                    MCConversationScreen.actionComposeNewMessage(activity,
                            addressObj.getUserId(), addressObj.getTitle(),
                            addressObj.getFirstName(), addressObj.getLastName(), false,
                            MCUtil.getUserAwayStatus(addressObj.getMCStatus()));
                }
            }
        }
    }
}
