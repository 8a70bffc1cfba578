/*
 * Shows a conference's participants as list rows and lets the user mute a party's microphone or
 * hearing, drop a party, and make or revoke a presenter. participantList builds the rows from a
 * ConferenceDetails snapshot and is called from the constructor, from updateParticipantList and
 * from the ShowParticipantsList task. getView reuses or inflates a row, and bindViews sets its
 * visibility, toggle states and listeners. Toggle listeners start AsyncTasks on the thread pool
 * that call MCController; their onPostExecute runs on the UI thread and enables the button again,
 * sends the request again on an "Invalid key" status, or refreshes the list. Presenter changes go
 * to the chat room with a screen share session id, and a new session is made when none is stored.
 * currentParticipantId, updatedFromServer and isManuallyClicked are shared by all rows and tasks.
 */
package com.fenranex.aconyx.mc.view.helper;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.fenranex.aconyx.mc.MCLicenseManager;
import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.util.MCStaticClasses;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.view.fragments.AudioCallScreenFragment;
import com.fenranex.aconyx.mcf.helper.MCFHelper;
import com.fenranex.aconyx.mcf.helper.MCFResponse;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.mmc.ConferenceDetails;
import com.fenranex.aconyx.mcf.mmc.MyMeetingsException;
import com.fenranex.aconyx.mcf.mmc.Participant;
import com.fenranex.aconyx.mcf.screenshare.AppCallback;
import com.fenranex.aconyx.mcf.screenshare.ScreenShareAdapter;
import com.fenranex.aconyx.mcf.screenshare.ScreenShareListener;
import com.fenranex.aconyx.mcf.sip.SipCall;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MCParticipantAdapter extends BaseAdapter {

  private static final String TAG = "ParticipantAdapter";
  /**
   * Pin the user joined with. It is compared with the conference's admin and party pins to choose
   * messages and controls, and it is sent with refresh and dial-out delete requests. It is trimmed
   * without a null check wherever it is read, so it must not be null.
   */
  private String conferencePin;
  /**
   * Latest snapshot passed in, replaced only by updateParticipantList. Its conf id goes with every
   * mute, listen, drop and refresh request. ShowParticipantsList rebuilds the rows without
   * replacing this field.
   */
  private ConferenceDetails conferenceDetails;
  /**
   * Used only by DeleteDialoutParty; the other requests take the id from
   * conferenceDetails.getConfId().
   */
  private String conferenceId;
  /**
   * Rows in display order; getView indexes it by list position.
   */
  private ArrayList<Participant> conferenceList;
  /**
   * Used to inflate rows, read strings and show toasts, so it must stay valid while tasks are
   * running.
   */
  private Activity activity;

  // Stores currentId of presenter.
  private String currentParticipantId;
  /**
   * True after the constructor or updateParticipantList; false after a local make or revoke. While
   * it is false, bindViews no longer copies the server's presenter flag into currentParticipantId,
   * so the local choice is kept until the next server update.
   */
  private boolean updatedFromServer;
  /**
   * Set by a touch on the presenter toggle or a click on its layout, and read by the presenter
   * listener.
   */
  private boolean isManuallyClicked;

  /**
   * conferenceDetails and conferencePin are assigned before participantList runs, because that
   * method reads both fields.
   */
  public MCParticipantAdapter(Activity activity, ConferenceDetails confDetails,
      String conferenceId, String conferencePin) {
    this.activity = activity;
    this.conferenceDetails = confDetails;
    this.conferenceId = conferenceId;
    this.conferencePin = conferencePin;
    conferenceList = participantList(confDetails);
    updatedFromServer = true;
  }

  /**
   * Builds the rows: the server's participants plus each non-null dial-out participant, sorted by
   * first name, with an organizer heading row put first when heading text was built. With no
   * organizer id and an empty server list, the heading is a "not joined" message for a non-admin
   * pin or a "not started" message for the admin pin. With an organizer id, the heading is the
   * organizer's name plus " (Organizer)". Example: first name "Ana" and last name "Unknown" give
   * "Ana (Organizer)". Null details give an empty list.
   */
  private ArrayList<Participant> participantList(ConferenceDetails details) {
    ArrayList<Participant> participantList = new ArrayList<>();
    if (details != null) {
      participantList = details.getParticipantList();
      StringBuffer organizerName = new StringBuffer();
      String orgId = details.getOrganizerId();
      String orgFisrtName = details.getOrganizerFirstName();
      String orgLastName = details.getOrganizerLastName();
      // With no organizer id, a heading is made only when the server list is empty. The pin
      // comparison ignores case and trims the joined pin; the admin pin is taken from the field,
      // not from the argument.
      if (orgId == null || orgId.trim().isEmpty()) {
        if (details.getParticipantList().size() == 0 && !conferencePin.trim()
            .equalsIgnoreCase(conferenceDetails.getAdminPin())) {
          organizerName.append(activity
              .getString(R.string.msg_organiser_not_joined));
        } else if (details.getParticipantList().size() == 0 && conferencePin.trim()
            .equalsIgnoreCase(conferenceDetails.getAdminPin())) {
          organizerName.append(activity
              .getString(R.string.conference_not_started));
        }
      } else {
        // Null, blank and "Unknown" name parts, in any case, are left out.
        if (orgFisrtName != null && !orgFisrtName.trim().isEmpty() && !orgFisrtName.trim()
            .equalsIgnoreCase("Unknown")) {
          organizerName.append(orgFisrtName);
        }
        if (orgLastName != null && !orgLastName.trim().isEmpty() && !orgLastName.trim()
            .equalsIgnoreCase("Unknown")) {
          organizerName.append(" " + orgLastName);
        }
        // The suffix is added only when some name part remained. showParticipantDetails later
        // recognises this row by the word "Organizer" in its first name.
        if (!organizerName.toString().isEmpty()) {
          organizerName.append(" (Organizer)");
        }
      }

      // Dial-out parties are added to the same list before sorting, so they are mixed in by first
      // name.
      ArrayList<Participant> dialoutParticipant = details.getDialOutParticipantList();
      if (dialoutParticipant != null && dialoutParticipant.size() > 0) {
        for (Participant participant : dialoutParticipant) {
          if (participant != null) {
            participantList.add(participant);
          }
        }
      }

      // Sort participants by first name; the organizer item is then put on top of the list.
      Collections.sort(participantList, new Comparator<Participant>() {
        @Override
        public int compare(Participant participant, Participant t1) {
          // Case is ignored, so "alice" sorts before "Bob".
          return participant.getFirstName().compareToIgnoreCase(t1.getFirstName());
        }
      });

      // Empty heading text adds no row. With an organizer id whose name parts are all blank or
      // "Unknown", the list therefore has no organizer row.
      if (!organizerName.toString().trim().equalsIgnoreCase("")) {
        Participant dummyParticipant = new Participant();
        dummyParticipant.setFirstName(organizerName.toString());
        // Inserted after sorting at index 0, so the heading stays on top whatever its text.
        participantList.add(0, dummyParticipant);
      }
    }
    return participantList;
  }

  /**
   * Entry point for new server data. The field is replaced before participantList runs because
   * that method reads the admin pin from the field. Resetting updatedFromServer lets the next bind
   * take the server's presenter again, and notifyDataSetChanged rebinds the visible rows.
   */
  public void updateParticipantList(ConferenceDetails details) {
    updatedFromServer = true;
    this.conferenceDetails = details;
    conferenceList = participantList(conferenceDetails);
    notifyDataSetChanged();
  }

  @Override public int getCount() {
    if (conferenceList != null) {
      return conferenceList.size();
    }
    return 0;
  }

  @Override public Object getItem(int i) {
    return i;
  }

  @Override public long getItemId(int i) {
    return i;
  }

  /**
   * Uses the holder stored as the row's tag, or makes one with initViews, which stores it. A null
   * list entry returns the row without binding it.
   */
  @Override public View getView(final int position, View convertView, ViewGroup viewGroup) {
    if (convertView == null) {
      convertView = LayoutInflater.from(activity).inflate(R.layout.participant_dialog_row, null);
    }
    final Participant participant = conferenceList.get(position);

    MCStaticClasses.ConferenceDetailsRowHolder holder =
        (MCStaticClasses.ConferenceDetailsRowHolder) convertView.getTag();
    if (holder == null) {
      holder = new MCStaticClasses.ConferenceDetailsRowHolder();
      initViews(holder, convertView);
    }
    if (participant != null) {
      bindViews(participant, holder);
    }
    return convertView;
  }

  /**
   * Sets up one row for one participant. Visibility is chosen first, then listeners are attached
   * that capture this participant. Last, the presenter toggle is set from currentParticipantId and
   * is usable only for "web" login devices. Every control is set here on each call because the row
   * may have shown another participant before.
   */
  private void bindViews(final Participant participant,
      final MCStaticClasses.ConferenceDetailsRowHolder conferenceDetailsRowHolder) {
    // Rows are recycled, so this layout and the presenter mark are hidden first and shown again
    // only by the branches below. The toggles' listeners are dropped too, so setting the toggles to
    // this participant's states sends nothing for the row's previous participant.
    conferenceDetailsRowHolder.removeDialoutLayout.setVisibility(View.GONE);
    conferenceDetailsRowHolder.presenterIcon.setVisibility(View.GONE);
    conferenceDetailsRowHolder.micToggle.setOnCheckedChangeListener(null);
    conferenceDetailsRowHolder.hearingToggle.setOnCheckedChangeListener(null);

    if (conferenceDetails.getOrganizerId() == null) {
      if (conferenceDetails.getParticipantList() != null && conferenceDetails.getParticipantList()
          .size() > 0) {
        conferenceDetailsRowHolder.participantName.setText(formatParticipantName(participant));
        // Rows with a participant id or SIP URI get the full per-row controls only when the native
        // dialer is enabled; other rows show just the name.
        if (MCLicenseManager.isNativeDialerEnabled() && (participant.getParticipantId() != null
            || participant.getSipUri() != null)) {
          showParticipantDetails(participant, conferenceDetailsRowHolder);
        } else {
          conferenceDetailsRowHolder.optionsLayout.setVisibility(View.GONE);
        }
      } else {
        // With an empty server list, the row shows its raw first name, such as a heading message,
        // and no controls.
        conferenceDetailsRowHolder.participantName.setText(participant.getFirstName());
        conferenceDetailsRowHolder.optionsLayout.setVisibility(View.GONE);
      }
    } else {
      showParticipantDetails(participant, conferenceDetailsRowHolder);
    }

    // With the party pin the per-row controls are hidden; the presenter's row shows the
    // presentation icon in its own view instead.
    if (conferencePin.trim().equalsIgnoreCase(conferenceDetails.getPartyPin())) {
      conferenceDetailsRowHolder.optionsLayout.setVisibility(View.GONE);
      if (participant.isPresenter()) {
        conferenceDetailsRowHolder.presenterIcon.setVisibility(View.VISIBLE);
      }
    }

    conferenceDetailsRowHolder.micToggle.setOnCheckedChangeListener(
        new CompoundButton.OnCheckedChangeListener() {
      @Override public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // The button stays disabled until the task's onPostExecute enables it. Checked sends
        // "Mute" and unchecked sends "UnMute".
        compoundButton.setEnabled(false);
        speakParticipant(b, compoundButton, participant.getParticipantId());
      }
    });

    // The surrounding frame passes taps to the toggle, so both go through the same listener.
    conferenceDetailsRowHolder.micLayout.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        MCUtil.performClickVibrate();
        conferenceDetailsRowHolder.micToggle.toggle();
      }
    });

    conferenceDetailsRowHolder.hearingLayout.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        MCUtil.performClickVibrate();
        conferenceDetailsRowHolder.hearingToggle.toggle();
      }
    });

    conferenceDetailsRowHolder.hearingToggle
        .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
          @Override public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            compoundButton.setEnabled(false);
            // Same pattern as the mic toggle, but for whether the party can hear.
            listenParticipant(b, compoundButton, participant.getParticipantId());
          }
        });

    conferenceDetailsRowHolder.remove.setOnCheckedChangeListener(
        new CompoundButton.OnCheckedChangeListener() {
      @Override public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Only a change to checked starts a drop; unchecking sends nothing.
        if (b) {
          compoundButton.setEnabled(false);
          // Regular parties are dropped by participant id; the dial-out toggle below uses the SIP
          // URI, which dropParticipant first looks up as a local call.
          dropParticipant(b, compoundButton, participant.getParticipantId(), participant.isPresenter());
        }
      }
    });

    conferenceDetailsRowHolder.removeLayout.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        MCUtil.performClickVibrate();
        conferenceDetailsRowHolder.remove.toggle();
      }
    });

    conferenceDetailsRowHolder.removeDialoutToggle
        .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
          @Override public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            if (b) {
              compoundButton.setEnabled(false);
              dropParticipant(b, compoundButton, participant.getSipUri(), participant.isPresenter());
            }
          }
        });

    conferenceDetailsRowHolder.removeDialoutLayout.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        MCUtil.performClickVibrate();
        conferenceDetailsRowHolder.removeDialoutToggle.toggle();
      }
    });

    conferenceDetailsRowHolder.presenterToggle
        .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
          @Override public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            // Calling setChecked during binding also fires this listener, so this flag lets only
            // touch- or click-driven changes send make or revoke presenter messages. It is cleared
            // after one change is handled and before the toggle is set on each bind.
            if (!isManuallyClicked) {
              return;
            }
            LogAdapter.debug(TAG, "onCheckedChanged() called with:  b = [" + b + "]");
            // Checking revokes any other current presenter before making this participant
            // presenter, so one presenter id is kept at a time. Example: with A as presenter,
            // checking B revokes A and then makes B. Unchecking revokes this participant.
            if (b) {
              if (currentParticipantId != null) {
                revokePresenter(currentParticipantId);
              }
              makePresenter(participant.getParticipantId());
            } else {
              revokePresenter(participant.getParticipantId());
            }
            isManuallyClicked = false;
          }
        });

    conferenceDetailsRowHolder.presenterToggle.setOnTouchListener(new View.OnTouchListener() {
      @Override public boolean onTouch(View view, MotionEvent motionEvent) {
        isManuallyClicked = true;
        // Returning false lets the touch go on to the toggle, which then changes state and calls
        // the listener with the flag set.
        return false;
      }
    });

    conferenceDetailsRowHolder.presenterToggleLayout.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        // The flag is set before toggle() so that the listener acts on this change.
        isManuallyClicked = true;
        conferenceDetailsRowHolder.presenterToggle.toggle();
      }
    });

    // Take the presenter reported by the server as current presenter.
    if (participant.isPresenter() && updatedFromServer) {
      currentParticipantId = participant.getParticipantId();
    }
    // Listeners are already set at this point, so setChecked fires the presenter listener; the
    // isManuallyClicked check keeps this from sending messages. A touch that ended without a click,
    // such as one that turned into a scroll, leaves the flag set, so it is cleared first.
    isManuallyClicked = false;
    if (currentParticipantId != null && currentParticipantId
        .equals(participant.getParticipantId())) {
      conferenceDetailsRowHolder.presenterToggle.setChecked(true);
    } else {
      conferenceDetailsRowHolder.presenterToggle.setChecked(false);
    }

    String loginDevice = participant.getLoginDevice();
    // Only participants whose login device is "web", in any case, get a usable presenter toggle;
    // other rows show the mask image in its place.
    if (loginDevice != null && loginDevice.equalsIgnoreCase("web")) {
      conferenceDetailsRowHolder.presenterToggle.setEnabled(true);
      conferenceDetailsRowHolder.presenterToggleLayout.setEnabled(true);
      conferenceDetailsRowHolder.presenterToggle.setVisibility(View.VISIBLE);
      conferenceDetailsRowHolder.presenterToggleMask.setVisibility(View.GONE);
    } else {
      conferenceDetailsRowHolder.presenterToggle.setEnabled(false);
      conferenceDetailsRowHolder.presenterToggleLayout.setEnabled(false);
      conferenceDetailsRowHolder.presenterToggle.setVisibility(View.GONE);
      conferenceDetailsRowHolder.presenterToggleMask.setVisibility(View.VISIBLE);
    }

  }

  /**
   * Picks the row's controls. The organizer heading row gets none. A row with a SIP URI is a
   * dial-out party with no mute controls, and it shows the dial-out remove button only when
   * AudioCallScreenFragment.isDialoutOrganizer accepts the URI. Other rows show mic and hearing
   * toggles set from the server's speak and listen states.
   */
  private void showParticipantDetails(Participant participant,
      MCStaticClasses.ConferenceDetailsRowHolder conferenceDetailsRowHolder) {
    if (participant != null) {
      // Matches the " (Organizer)" suffix that participantList adds. Any participant whose first
      // name contains "Organizer" is handled the same way.
      if (participant.getFirstName().contains("Organizer")) {
        conferenceDetailsRowHolder.optionsLayout.setVisibility(View.GONE);
        conferenceDetailsRowHolder.participantName.setText(participant.getFirstName());
      } else {
        conferenceDetailsRowHolder.participantName.setText(formatParticipantName(participant));
        if (participant.getSipUri() != null && !participant.getSipUri().isEmpty()) {
          if (AudioCallScreenFragment.isDialoutOrganizer(participant.getSipUri())) {
            conferenceDetailsRowHolder.removeDialoutLayout.setVisibility(View.VISIBLE);
          } else {
            conferenceDetailsRowHolder.removeDialoutLayout.setVisibility(View.GONE);
          }
          conferenceDetailsRowHolder.optionsLayout.setVisibility(View.GONE);
        } else {
          conferenceDetailsRowHolder.optionsLayout.setVisibility(View.VISIBLE);
          conferenceDetailsRowHolder.hearingLayout.setVisibility(View.VISIBLE);
          String speakState = participant.getSpeakState();
          // Checked means muted, so the next tap sends the opposite of the party's state.
          if (speakState != null && speakState.trim().equalsIgnoreCase("Mute")) {
            // bindViews has already cleared the toggle listeners, so this setChecked sends no
            // request.
            conferenceDetailsRowHolder.micToggle.setChecked(true);
            conferenceDetailsRowHolder.micToggle.setBackgroundResource(R.drawable.ic_mic_red_24dp);
          } else {
            conferenceDetailsRowHolder.micToggle.setChecked(false);
            conferenceDetailsRowHolder.micToggle.setBackgroundResource(R.drawable.ic_mic_white_24dp);
          }
          String listenState = participant.getListenState();
          // Same rule as the mic: checked and red when the listen state is "Mute", in any case.
          if (listenState != null && listenState.trim().equalsIgnoreCase("Mute")) {
            conferenceDetailsRowHolder.hearingToggle.setChecked(true);
            conferenceDetailsRowHolder.hearingToggle
                .setBackgroundResource(R.drawable.ic_hearing_red_24dp);
          } else {
            conferenceDetailsRowHolder.hearingToggle.setChecked(false);
            conferenceDetailsRowHolder.hearingToggle
                .setBackgroundResource(R.drawable.ic_hearing_white_24dp);
          }
        }
      }
    }
  }

  /**
   * Joins the first and last names, leaving out a null or "Unknown" part. Example: "Ana" and
   * "Unknown" give "Ana"; "Unknown" and "Ray" give " Ray", with the leading space kept.
   */
  private String formatParticipantName(Participant participant) {
    String firstName = participant.getFirstName();
    String lastName = participant.getLastName();
    MCLicenseManager.isNativeDialerEnabled();
    String name = "";
    if (firstName != null && !firstName.trim().equalsIgnoreCase("Unknown")) {
      name = participant.getFirstName();
    }
    if (lastName != null && !lastName.trim().equalsIgnoreCase("Unknown")) {
      name += " " + participant.getLastName();
    }
    return name;
  }

  /**
   * Starts one mic request with parameters in the order conf id, participant id, state. The task's
   * onPostExecute calls this method again on an "Invalid key" status.
   */
  private void speakParticipant(boolean b, CompoundButton buttonView, String participantId) {
    if (b) {
      SpeakParticipantTask task = new SpeakParticipantTask(b, buttonView);
      task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, conferenceDetails.getConfId(),
          participantId, "Mute");
    } else {
      SpeakParticipantTask task = new SpeakParticipantTask(b, buttonView);
      task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, conferenceDetails.getConfId(),
          participantId, "UnMute");
    }
  }

  /**
   * Same as speakParticipant, for the hearing state, through ListenParticipant.
   */
  private void listenParticipant(boolean b, CompoundButton buttonView, String participantId) {
    if (b) {
      ListenParticipant task = new ListenParticipant(b, buttonView);
      task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, conferenceDetails.getConfId(),
          participantId, "Mute");
    } else {
      ListenParticipant task = new ListenParticipant(b, buttonView);
      task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, conferenceDetails.getConfId(),
          participantId, "UnMute");
    }
  }

  /**
   * removeId is a SIP URI for dial-out rows and a participant id otherwise. When
   * AudioCallScreenFragment holds a call for it, that call is dropped and removed locally, and the
   * party is deleted on the server. Otherwise a DropParticipant task asks the server to drop it.
   * In both paths, dropping the current presenter also revokes it.
   */
  private void dropParticipant(boolean b, CompoundButton buttonView, String removeId,
      boolean isPresenter) {
    if (b) {
      SipCall sipCall = AudioCallScreenFragment.getCallObject(removeId);
      if (sipCall != null) {
        AudioCallScreenFragment.dropDialoutParticipant(sipCall);
        AudioCallScreenFragment.removeDialoutLocal(sipCall.mRemoteUri);
        removeDialoutFromList(removeId);
      } else {
        DropParticipant task = new DropParticipant(b, buttonView, isPresenter);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, conferenceDetails.getConfId(),
            removeId);
      }
    }
    if (isPresenter) {
      // The removed id is matched against the stored presenter id ignoring case, and
      // revokePresenter then clears it.
      if (currentParticipantId != null && currentParticipantId.equalsIgnoreCase(removeId)) {
        revokePresenter(currentParticipantId);
      }
    }
  }

  /**
   * Server-side delete of a dial-out party by SIP URI; a successful answer refreshes the list.
   */
  private void removeDialoutFromList(String removeId) {
    DeleteDialoutParty dialoutPartyTask = new DeleteDialoutParty(removeId);
    dialoutPartyTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * Asks the server for the current list. The task reads the conf id and pin from the fields, not
   * from these parameters.
   */
  private void refreshList() {
    ShowParticipantsList task = new ShowParticipantsList();
    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, conferenceDetails.getConfId(),
        conferencePin);
  }

  /**
   * Looks up each row view once and stores the holder as the row's tag, so getView finds it when
   * the row is reused.
   */
  private void initViews(MCStaticClasses.ConferenceDetailsRowHolder holder, View convertView) {
    holder.micToggle = (ToggleButton) convertView.findViewById(R.id.mic);
    holder.micLayout = (FrameLayout) convertView.findViewById(R.id.mic_layout);
    holder.hearingToggle = (ToggleButton) convertView.findViewById(R.id.hearing);
    holder.hearingLayout = (FrameLayout) convertView.findViewById(R.id.hearing_layout);
    holder.remove = (ToggleButton) convertView.findViewById(R.id.remove);
    holder.removeDialoutToggle = (ToggleButton) convertView.findViewById(R.id.remove_dialout);
    holder.removeLayout = (FrameLayout) convertView.findViewById(R.id.remove_layout);
    holder.removeDialoutLayout = (FrameLayout) convertView.findViewById(R.id.remove_dialout_layout);
    holder.participantName = (TextView) convertView.findViewById(R.id.participant_name);
    holder.optionsLayout = (LinearLayout) convertView.findViewById(R.id.options_layout);
    holder.presenterToggle = (ToggleButton) convertView.findViewById(R.id.presenter);
    holder.presenterToggleMask = (ImageView) convertView.findViewById(R.id.presenter_mask);
    holder.presenterToggleLayout = (FrameLayout) convertView.findViewById(R.id.presenter_layout);
    holder.presenterIcon = (ImageView) convertView.findViewById(R.id.presenter_icon);
    convertView.setTag(holder);
  }

  /**
   * Local state is changed and the rows redrawn before any message is sent, so the toggle shows
   * the choice at once. Setting updatedFromServer to false keeps a later bind from putting back
   * the server's earlier presenter. The id is cut down to its connection part, then sent with the
   * stored presenter session id, or with a new session when none is stored or it is blank.
   */
  private void makePresenter(String wsConnectionId) {
    // A participant without an id cannot be made presenter; nothing changes.
    if (wsConnectionId == null) return;

    currentParticipantId = wsConnectionId;
    updatedFromServer = false;
    notifyDataSetChanged();

    wsConnectionId = extractWSConnectionId(wsConnectionId);
    if (MCController.getInstance().getPresenterSessionId() == null
        || MCController.getInstance().getPresenterSessionId().trim().length() == 0) {

      MCController.getInstance().initScreenShare(false);
      makePresenterWithNewSession(wsConnectionId);

    } else {
      sendPresenterMsg(wsConnectionId, MCController.getInstance().getPresenterSessionId());
    }
  }

  /**
   * Clears the stored presenter and redraws before sending, for the same reasons as makePresenter.
   * A null id changes nothing.
   */
  private void revokePresenter(String chatId) {
    if (chatId == null) return;

    currentParticipantId = null;
    updatedFromServer = false;
    notifyDataSetChanged();

    chatId = extractWSConnectionId(chatId);
    LogAdapter.debug(TAG, "Revoking presenter " + chatId);
    MCController.getInstance().getChatRoom().sendRevokePresenterInfo(chatId);
    LogAdapter.debug(TAG, "Revoked presenter. " + chatId);
  }

  private void sendPresenterMsg(String wsConnectionId, String sessionId) {
    LogAdapter.debug(TAG, "Making presenter " + wsConnectionId + ": " + sessionId);
    MCController.getInstance().getChatRoom().sendMakePresenterInfo(wsConnectionId, sessionId);
    LogAdapter.debug(TAG, "Made presenter " + wsConnectionId + ": " + sessionId);
  }

  /**
   * Takes the text between the first ':' and the first '@'. Example: "u:abc123@host" gives
   * "abc123". Without a ':' the cut starts at index 0. The id must contain an '@' after its first
   * ':', or substring throws.
   */
  private String extractWSConnectionId(String chatId) {
    chatId = chatId.substring(chatId.indexOf(":") + 1, chatId.indexOf("@"));
    return chatId;
  }

  /**
   * Starts a screen share session under this device's id to get a session id. On success the id is
   * stored so later makePresenter calls reuse it, it is sent to the new presenter, and the session
   * is left. A null adapter sends nothing. On failure only a toast is shown.
   */
  private void makePresenterWithNewSession(String wsConnectionId) {
    final String presenterId = wsConnectionId;
    final ScreenShareAdapter ssAdapter = MCController.getInstance().initScreenShare(false);
    if (ssAdapter != null) {
      LogAdapter.debug(TAG, "Generating new Screen share session");
      ssAdapter.startScreenShare(MCFHelper.getDeviceId(MobileCare.app), new ScreenShareListener() {
        @Override public void onSuccess(String sessionId) {
          LogAdapter.debug(TAG, "New Screen share session generated " + sessionId);
          // Store the newly created session id as local presenter session id.
          MCController.getInstance().setPresenterSessionId(sessionId);
          sendPresenterMsg(presenterId, sessionId);

          // After sending the session information to the other clients, leave the session.
          ssAdapter.quitScreenShareSession(new AppCallback<Void>() {
            @Override public void onComplete(Void aVoid) {
              LogAdapter.debug(TAG, "End/left joined session successfully.");
            }

            @Override public void onFailed(String s) {
              LogAdapter.debug(TAG, "Session end/left failed. Error: " + s);
            }
          });
        }

        @Override public void onFailure(String error) {
          LogAdapter.debug(TAG, "Unable to generate new screen share session. " + error);
          Toast.makeText(activity,
              "Unable to make presenter. Screenshare session creation failed.", Toast.LENGTH_SHORT)
              .show();
        }
      });
    }
  }

  /**
   * Runs one mic request off the UI thread with parameters conf id, participant id and "Mute" or
   * "UnMute". The participant id is kept so onPostExecute can send the request again. A
   * MyMeetingsException leaves the result null, which is shown as a connection error.
   */
  private class SpeakParticipantTask extends AsyncTask<String, Void, ConferenceDetails> {

    private CompoundButton buttonView;
    private boolean isChecked;
    private ConferenceDetails confDetails;
    private String participantId;

    public SpeakParticipantTask(boolean isChecked, CompoundButton buttonView) {
      this.buttonView = buttonView;
      this.isChecked = isChecked;
    }

    @Override protected ConferenceDetails doInBackground(String... params) {
      participantId = params[1];
      try {
        confDetails = MCController.getInstance().speakParticipant(params[0], params[1], params[2]);
      } catch (MyMeetingsException e) {
        e.printStackTrace();
      }
      return confDetails;
    }

    /**
     * On success the icon follows the speak state of the first participant in the returned
     * details, not the toggle's own state.
     */
    @Override protected void onPostExecute(ConferenceDetails details) {
      super.onPostExecute(details);
      if (details == null) {
        Toast.makeText(activity,
            activity.getString(R.string.server_connection_error) + ". " + activity
                .getString(R.string.internet_down_msg), Toast.LENGTH_LONG).show();
        buttonView.setEnabled(true);
      } else if (details.getResponseStatus() != null) {
        if (details.getResponseStatus().startsWith("Invalid key")) {
          // The same state goes out again through speakParticipant, so the request repeats for as
          // long as the answer has this status.
          speakParticipant(isChecked, buttonView, participantId);
        } else {
          Toast.makeText(activity, details.getResponseStatus(), Toast.LENGTH_LONG).show();
          buttonView.setEnabled(true);
        }
      } else {
        Participant currentParticipant = details.getParticipantList().get(0);
        String micState = currentParticipant.getSpeakState();
        if (micState != null && micState.trim().equalsIgnoreCase("Mute")) {
          buttonView.setBackgroundResource(R.drawable.ic_mic_red_24dp);
        } else {
          buttonView.setBackgroundResource(R.drawable.ic_mic_white_24dp);
        }
        // The button is enabled again on every answer but "Invalid key", whose retry leaves it
        // disabled until the retry is answered.
        buttonView.setEnabled(true);
      }
    }
  }

  /**
   * Deletes a dial-out party on the server by SIP URI with conferenceId and conferencePin. Code
   * 200 refreshes the list, any other code shows the response message, and a null response does
   * nothing.
   */
  private class DeleteDialoutParty extends AsyncTask<Void, Void, MCFResponse> {
    private String sipUri;

    public DeleteDialoutParty(String removeId) {
      this.sipUri = removeId;
    }

    @Override protected MCFResponse doInBackground(Void... params) {
      return MCController.getInstance()
          .deleteDialoutParticipant(conferenceId, conferencePin, sipUri);
    }

    @Override protected void onPostExecute(MCFResponse mcfResponse) {
      super.onPostExecute(mcfResponse);
      if (mcfResponse != null) {
        if (mcfResponse.getCode() == 200) {
          refreshList();
        } else {
          Toast.makeText(activity, mcfResponse.getMessage(), Toast.LENGTH_LONG).show();
        }
      }
    }
  }

  /**
   * Same as SpeakParticipantTask, but sets the listen state and the hearing icon.
   */
  private class ListenParticipant extends AsyncTask<String, Void, ConferenceDetails> {

    CompoundButton buttonView;
    private boolean isChecked;
    private ConferenceDetails confDetails;
    private String participantId;

    public ListenParticipant(boolean isChecked, CompoundButton buttonView) {
      this.buttonView = buttonView;
      this.isChecked = isChecked;
    }

    @Override protected ConferenceDetails doInBackground(String... params) {
      participantId = params[1];
      try {
        confDetails =
            MCController.getInstance().listenParticipant(params[0], params[1], params[2]);
      } catch (MyMeetingsException e) {
        e.printStackTrace();
      }
      return confDetails;
    }

    @Override protected void onPostExecute(ConferenceDetails conferenceDetails) {
      super.onPostExecute(conferenceDetails);
      if (conferenceDetails == null) {
        Toast.makeText(activity,
            activity.getString(R.string.server_connection_error) + ". " + activity
                .getString(R.string.internet_down_msg), Toast.LENGTH_LONG).show();
        buttonView.setEnabled(true);
      } else if (conferenceDetails.getResponseStatus() != null) {
        if (conferenceDetails.getResponseStatus().startsWith("Invalid key")) {
          // Sent again with the same state and button, which stays disabled until an answer other
          // than "Invalid key" comes back.
          listenParticipant(isChecked, buttonView, participantId);
        } else {
          Toast.makeText(activity, conferenceDetails.getResponseStatus(), Toast.LENGTH_LONG).show();
          buttonView.setEnabled(true);
        }
      } else {
        Participant currentParticipant = conferenceDetails.getParticipantList().get(0);
        String listenState = currentParticipant.getListenState();
        if (listenState != null && listenState.trim().equalsIgnoreCase("Mute")) {
          buttonView.setBackgroundResource(R.drawable.ic_hearing_red_24dp);
        } else {
          buttonView.setBackgroundResource(R.drawable.ic_hearing_white_24dp);
        }
        buttonView.setEnabled(true);
      }
    }
  }

  /**
   * Drops one party by conf id and participant id. The returned participants are not read: success
   * enables the button again and refreshes the list. isPresenter is kept so a retry can revoke the
   * presenter as the first call did.
   */
  private class DropParticipant extends AsyncTask<String, Void, ConferenceDetails> {

    private ConferenceDetails confDetails;

    private String participantId;
    private CompoundButton buttonView;
    private boolean isChecked;
    private boolean isPresenter;

    public DropParticipant(boolean isChecked, CompoundButton buttonView, boolean isPresenter) {
      this.buttonView = buttonView;
      this.isChecked = isChecked;
      this.isPresenter = isPresenter;
    }

    @Override protected ConferenceDetails doInBackground(String... params) {
      participantId = params[1];
      try {
        confDetails = MCController.getInstance().dropParticipant(params[0], params[1]);
      } catch (MyMeetingsException e) {
        e.printStackTrace();
      }
      return confDetails;
    }

    @Override protected void onPostExecute(ConferenceDetails conferenceDetails) {
      super.onPostExecute(conferenceDetails);
      if (conferenceDetails == null) {
        Toast.makeText(activity,
            activity.getString(R.string.server_connection_error) + ". " + activity
                .getString(R.string.internet_down_msg), Toast.LENGTH_LONG).show();
        buttonView.setEnabled(true);
      } else if (conferenceDetails.getResponseStatus() != null) {
        if (conferenceDetails.getResponseStatus().startsWith("Invalid key")) {
          // The retry goes through dropParticipant, which checks again for a local call with this
          // id before asking the server.
          dropParticipant(isChecked, buttonView, participantId, isPresenter);
        } else {
          Toast.makeText(activity, conferenceDetails.getResponseStatus(), Toast.LENGTH_LONG).show();
          buttonView.setEnabled(true);
        }
      } else {
        buttonView.setEnabled(true);
        refreshList();
      }
    }
  }

  /**
   * Fetches the conference again with the fields' conf id and pin. On success it rebuilds the rows
   * and shows the drop message, while conferenceDetails and updatedFromServer stay as they were.
   */
  private class ShowParticipantsList extends AsyncTask<String, Void, ConferenceDetails> {

    private ConferenceDetails confDetails;

    @Override protected ConferenceDetails doInBackground(String... params) {
      try {
        confDetails = MCController.getInstance()
            .getCurrentConfList(conferenceDetails.getConfId(), conferencePin);
      } catch (MyMeetingsException e) {
        e.printStackTrace();
      }
      return confDetails;
    }

    @Override protected void onPostExecute(ConferenceDetails conferenceDetails) {
      super.onPostExecute(conferenceDetails);
      if (conferenceDetails == null) {
        Toast.makeText(activity,
            activity.getString(R.string.server_connection_error) + ". " + activity
                .getString(R.string.internet_down_msg), Toast.LENGTH_LONG).show();
      } else if (conferenceDetails.getResponseStatus() != null) {
        if (conferenceDetails.getResponseStatus().startsWith("Invalid key")) {
          // Unlike the other tasks, an "Invalid key" answer here is reported and not retried.
          Toast.makeText(activity, R.string.err_msg_invalid_key, Toast.LENGTH_LONG).show();
        } else {
          Toast.makeText(activity, conferenceDetails.getResponseStatus(), Toast.LENGTH_LONG).show();
        }
      } else {
        // participantList takes the admin pin from the conferenceDetails field, not from this new
        // snapshot.
        conferenceList = participantList(conferenceDetails);
        notifyDataSetChanged();
        if (conferenceDetails.getResponseStatus() != null) {
          Toast.makeText(activity, conferenceDetails.getResponseStatus(), Toast.LENGTH_LONG).show();
        } else {
          Toast.makeText(activity, R.string.msg_drop_participant, Toast.LENGTH_LONG).show();
        }
      }
    }
  }

}
