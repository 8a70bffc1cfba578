package com.fenranex.aconyx.mc.util;

import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;
import com.fenranex.aconyx.mc.view.ExpandableHeightListView;

/**
 * View holders and small value holders shared by the list adapters.
 */
public class MCStaticClasses {

    // ---- Onboarding ----

    /** A row of the configuration list: logo on the left, hospital name in the middle. */
    public static class ListRowHolder {
        public ImageView leftImage;
        public TextView middleText;
    }

    // ---- Directory and contacts ----

    /** A row of the user search drop-downs: name, number, presence icon and client type. */
    public static class UserListRowHolder {
        public TextView userName;
        public TextView number;
        public ImageView icon;
        public TextView clientType;
        public ImageView sendMessage;
    }

    /** A row with a single name: department, practice, speciality, language or filter value. */
    public static class DepartmentListRowHolder {
        public TextView departmentName;
    }

    /** A department row of the locate-doctors list: name and icon. */
    public static class DepartmentListHolder {
        public TextView departmentName;
        public ImageView departmentIcon;
    }

    /** A contact row of the directory and recipient lists. */
    public static class MyContactListHolder {
        public ImageView profilePic;
        public ImageView userLink;
        public TextView contactFullName;
        public TextView role;
        public TextView contactDepartment;
        public ImageView mcStatusPic;
        public TextView clientTypeView;
        public ImageView contactOnCallPic;
        public LinearLayout contactRowParentLayout;
        public LinearLayout contactRightLayout;
        public ImageView mcFavorite;
        public View listDivider;
    }

    /** A group row: name, the row itself and its selection box. */
    public static class MyGroupListHolder {
        public TextView groupName;
        public LinearLayout groupRow;
        public CheckBox groupCheckbox;
    }

    /** A label row of the directory's label tab: name, colour, message button and separator. */
    public static class ContactLabelListRowHolder {
        public TextView labelName;
        public ImageView labelColor;
        public ImageView labelMsg;
        public FrameLayout msgFrame;
        public View separator;
    }

    /** A label row of the label picker: name, colour and delete button. */
    public static class LabelListRowHolder {
        public TextView labelName;
        public ImageView labelColor;
        public ImageView labelDelete;
    }

    /** A phone-book contact row: photo, name and number. */
    public static class PhoneBookContactHolder {
        public ImageView contactPic;
        public TextView contactName;
        public TextView contactNumber;
    }

    // ---- Secure messaging ----

    /** A message bubble of a conversation, with its attachment, reply, report and response views. */
    public static class MessageRowHolder {
        public TextView userFullNameText;
        public TextView groupPolicyIndicationTv;
        public LinearLayout replyDetailsLayout;
        public TextView replyUserName;
        public TextView replyMsg;
        public TextView repliedMessageDateTime;
        public ImageView messagePriority;
        public TextView messageTagText;
        public TextView messageBodyText;
        public ImageView imgAttachment;
        public LinearLayout imageLayout;
        public TextView downloadImgAttachment;
        public RelativeLayout reportLayout;
        public TextView patientName;
        public TextView reportName;
        public RelativeLayout mediaPlayerLayout;
        public ToggleButton audioPlayPauseImage;
        public ProgressBar audioProgressBarMore;
        public ToggleButton bluetoothImageMore;
        public ToggleButton speakerImageMore;
        public Chronometer audioTimerMore;
        public TextView audioMsgLimitMore;
        public LinearLayout accdecLayout;
        public ImageView accept;
        public ImageView decline;
        public TextView messageTimeText;
        public TextView pagerStatusText;
        public LinearLayout statusLayout;
        public ImageView meetingJoinText;
    }

    /** A recipient row of a message's delivery report. */
    public static class MessageReportListHolder {
        public ImageView profilePic;
        public TextView contactFullName;
        public ImageView msgStatusPic;
        public ImageView onCallStatusPic;
        public TextView acceptedDeclined;
        public TextView report;
        public TextView localReportRread;
        public TextView reportReadTime;
        public TextView reportTime;
        public TextView clientType;
    }

    // ---- SIP calling, call logs and IM chat ----

    /** A row of the chat list (message_list_row). */
    public static class MessageListRowHolder {
        public TextView messageTimeTextOne;
        public TextView messageTimeTextTwo;
        public ImageView iconAttachment;
        public ImageView iconEscalation;
        public ImageView iconImportance;
        public TextView senderName;
        public LinearLayout labelLayout;
        public ImageView onCallStatusPic;
        public ImageView msgStatusPic;
        public TextView messageText;
    }

    /** A row of the call-log threads list (call_log_list_row). */
    public static class CallLogRowHolder {
        public ImageView avatar;
        public TextView name;
        public ImageView callTypeIcon;
        public TextView callTime;
        public ImageView statusIcon;
    }

    /** A call of a call-log thread (call_detail_row). */
    public static class CallDetailRowHolder {
        public ImageView callTypeIcon;
        public TextView callType;
        public TextView callTime;
        public TextView callDuration;
    }

    /** A bitrate sample of the call diagnostics list (call_av_bitrate_row). */
    public static class AVBitrateRowHolder {
        public TextView time;
        public TextView upload;
        public TextView download;
        public TextView loss;
    }

    /** A message of the IM chat (chat_row_received / chat_row_sent). */
    public static class ChatRowHolder {
        public TextView sender;
        public TextView message;
        public TextView time;
        public TextView status;
    }

    // ---- Meetings & conferencing ----

    /**
     * Row of the conference participant list: name and the speak, listen, drop, dial-out drop and
     * presenter controls.
     */
    public static class ConferenceDetailsRowHolder {
        public TextView participantName;
        public LinearLayout optionsLayout;
        public ToggleButton micToggle;
        public FrameLayout micLayout;
        public ToggleButton hearingToggle;
        public FrameLayout hearingLayout;
        public ToggleButton remove;
        public FrameLayout removeLayout;
        public ToggleButton removeDialoutToggle;
        public FrameLayout removeDialoutLayout;
        public ToggleButton presenterToggle;
        public ImageView presenterToggleMask;
        public FrameLayout presenterToggleLayout;
        public ImageView presenterIcon;
    }

    /**
     * Row of the meeting chat: the own-message and other-message halves.
     */
    public static class MMCChatRowHolder {
        public LinearLayout parentMine;
        public TextView userNameMine;
        public TextView messageMine;
        public TextView recipientNameMine;
        public LinearLayout parentOther;
        public TextView userNameOther;
        public TextView messageOther;
        public TextView recipientNameOther;
    }

    /**
     * Row of the meeting chat recipient picker.
     */
    public static class MMCChatParticipantHolder {
        public TextView userName;
    }

    /**
     * Row of the meetings dashboard.
     */
    public static class MeetingDashboardRowHolder {
        public TextView title;
        public TextView dateTime;
        public TextView organizer;
    }

    // ---- Patient chart (eChart) ----

    /** A row of a patient's lab result list: time and description. */
    public static class LabResultHolder {
        public LinearLayout labResultRow;
        public TextView observationTime;
        public TextView resultdescription;
    }

    /**
     * A component row of a lab result: name, value, unit, range, flag and time, and its history
     * list that expands under the row.
     */
    public static class LabResultDetailHolder {
        public TextView name;
        public TextView value;
        public TextView unit;
        public TextView range;
        public TextView flag;
        public TextView time;
        public LinearLayout timeValueLayout;
        public ExpandableHeightListView trendingDetailsList;
        public ImageView arrowExpand;
        public TextView referenceRange;
        public View rowView;
    }

    /** A history row (or group header) of a lab result component. */
    public static class LabResultDetailsListHolder {
        public TextView listheader;
        public TextView observationTime;
        public TextView observationValue;
        public TextView abnormalFlag;
        public TextView referenceRange;
    }

    /** A clinical note row: preview, and the full text (plain or HTML) when expanded. */
    public static class ClinicalNotesHolder {
        public RelativeLayout clinicalNotesLayout;
        public TextView observerdoctor;
        public TextView observationType;
        public TextView notes_status;
        public TextView observationTime;
        public TextView clinicalNotesPeview;
        public TextView clinicalNotesDetail;
        public WebView clinicalNotesDetailWeb;
        public Button clinicalNotesMore;
    }

    /** A row of a vital sign's table: time, value and the device icon. */
    public static class VitalTableHolder {
        public TextView observationTime;
        public TextView observationvalue;
        public ImageView deviceType;
    }

    /** A row of a patient's imaging procedures. */
    public static class ImagingReportHolder {
        public TextView procedure;
    }

    /** A report row of one imaging procedure. */
    public static class ImagingGroupHolder {
        public TextView orderDate;
        public TextView orderNo;
        public TextView reportStatus;
        public TextView urgency;
    }

    /** A medication row. */
    public static class MedicationHolder {
        public TextView medName;
        public TextView medDose;
        public TextView medFrequency;
        public TextView medPeriod;
    }

    // ---- Patient lists, care team and workflows ----

    /** A row of the patient lists (patient_list_row). */
    public static class PatientListHolder {
        public RelativeLayout parentView;
        public TextView patientFullName;
        public ImageView patientAvtar;
        public RelativeLayout patientAvatarParent;
        public TextView patientLocation;
        public TextView alreadySelected;
        public TextView patientAge;
        public TextView patientMRN;
        public ImageView patientGenderIcon;
        public ImageView confidential;
        public ImageView favourite;
        public ImageView flaggedPatient;
        public TextView patientWorkFlowTag;
        public TextView role;
        public ImageView iconAssigned;
        public LinearLayout layoutSelfAssign;
    }

    /** A row of the flagged patient settings: name and flag check box. */
    public static class FlaggedPatientHolder {
        public TextView patientName;
        public CheckBox flagged;
    }

    // ---- Alerts, on-call schedule and notifications ----

    /** A row of a patient's alerts (alert_details_list_row). */
    public static class AlertRowHolder {
        public View view;
        public LinearLayout labUserDetailsLayout;
        public TextView alertCategoryText;
        public ImageView ipbxCallImage;
        public TextView alertTimeText;
        public TextView alertText;
        public ImageView labUserAvtarImage;
        public TextView userNameText;
        public TextView userDepartment;
        public TextView userRoleText;
        public FrameLayout audioCallImage;
        public FrameLayout videoCallImage;
        public FrameLayout messageImage;
        public LinearLayout labResultAttachmentLayout;
        public TextView labResultReportName;
        public LinearLayout labReportPatientLayout;
        public TextView labReportPatient;
        public ImageView alertCriticality;
        public LinearLayout acceptLayout;
        public ImageView accept;
        public ImageView decline;
        public TextView alertStatusText;
        public ImageView messageStatusImage;
        public ImageView onCallStatusImage;
        public TextView clientType;
        public ImageView resolved;
        public TextView occurredTime;
    }

    /** A row of the alert threads (alert_list_row): the latest alert of one patient. */
    public static class AlertListRowHolder {
        public ImageView patientAvatar;
        public TextView patientName;
        public TextView patientLocation;
        public TextView alertText;
        public TextView alertTime;
        public TextView alertCategory;
        public ImageView alertCriticality;
        public ImageView archiveAction;
    }

    /** A row of the home screen's notification list (notification_list_row and its unify variant). */
    public static class NotificationListHolder {
        public ImageView notificationTypeIcon;
        public ImageView senderPic;
        public TextView senderName;
        public TextView notificationText;
        public TextView notificationType;
        public TextView notificationTime;
        public ImageView onCallStatusPic;
        public ImageView msgStatusPic;
        public TextView clientType;
        public TextView notificationUnseenCount;
        public ImageView notificationCriticality;
        public RelativeLayout notificationContent;
    }

    /** A row of the user's on-call shifts (oncall_list_row). */
    public static class OnCallListHolder {
        public TextView onCallShiftName;
        public TextView onCallScheduleStart;
        public TextView onCallScheduleEnd;
        public TextView onCallSwitchStatus;
        public TextView onCallSwitchOption;
    }

    /** A row of the on-call switch requests (on_call_pending_list_row). */
    public static class OnCallPendingScheduleHolder {
        public ImageView onCallProfilePic;
        public TextView onCallFullName;
        public TextView onCallDepartment;
        public TextView onCallRole;
        public ImageView onCallMcStatus;
        public ImageView OnCallOnCallPic;
        public TextView onCallShiftName;
        public TextView onCallScheduleStart;
        public TextView onCallScheduleEnd;
        public ImageView onCallAccept;
        public ImageView onCallDecline;
        public TextView onCallStatus;
        public TextView clientType;
    }

    // ---- Settings, profile, telemedicine and support ----

    /** A row of the settings list: the item and its description. */
    public static class SettingListRowHolder {
        public TextView setingItem;
        public TextView setingDesc;
    }

    /** A row of the message alert interval chooser. */
    public static class MessageIntervalListHolder {
        public RadioButton rad;
        public TextView notificationType;
        public TextView notificationDetails;
        public RelativeLayout msgIntervalParent;
    }

    /**
     * A row of the user settings screen: the name on the left and, by display type, a value, a
     * text field, a toggle or a drop-down on the right. The editable type (1 text field, 2 toggle,
     * 3 drop-down) and the parameter key tell the save which widget holds the value.
     */
    public static class SettingListHolder {
        public TextView lefttext;
        public TextView rightText;
        public ToggleButton rightToggleButton;
        public EditText rightTextField;
        public Spinner rightSpnner;
        private int editableType;
        private String mainKey;

        public int getEditableType() {
            return editableType;
        }

        public void setEditableType(int editableType) {
            this.editableType = editableType;
        }

        public String getMainKey() {
            return mainKey;
        }

        public void setMainKey(String mainKey) {
            this.mainKey = mainKey;
        }
    }
}
