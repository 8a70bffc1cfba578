/*
 * Fills a list with one row per chat session, showing the recipient's name, presence icon and
 * contact labels, plus a preview and relative time taken from the session's last message. getView
 * recycles rows through a holder stored as the view tag, which initialiseView builds once per
 * inflated row. bindViews then rewrites the row's fields from the session. Because rows are
 * reused, bindViews first hides the optional icons and clears the label strip before filling them
 * again. Recipient details come from a ChatUtil lookup by user id, and presence comes from the
 * contact's status code.
 */
package com.fenranex.aconyx.mc.view.helper;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.util.MCStaticClasses;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mcf.addressbook.Address;
import com.fenranex.aconyx.mcf.addressbook.Contact;
import com.fenranex.aconyx.mcf.addressbook.ContactLabel;
import com.fenranex.aconyx.mcf.chat.ChatMessage;
import com.fenranex.aconyx.mcf.chat.ChatSession;
import com.fenranex.aconyx.mcf.chat.ChatUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MCChatListAdapter extends BaseAdapter {
/**
 * Holds its own copy of the caller's session references, so later additions to or removals from
 * the caller's list do not show until a new adapter is built.
 */
private List<ChatSession> mChatSession = new ArrayList<ChatSession>();
private LayoutInflater inflater = null;
private final Activity mActivity;
	

public MCChatListAdapter(List<ChatSession> list,Activity activity) {
	// ArrayList.addAll throws NullPointerException on a null list, so callers must pass a list,
	// even an empty one.
	mChatSession.addAll(list);

	this.mActivity = activity;
	inflater =  (LayoutInflater) activity
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
}
@Override
public int getCount() {
	if (mChatSession != null)
		return mChatSession.size();
	else
		return 0;
}

@Override
public Object getItem(int position) {
	return position;
}

@Override
public long getItemId(int position) {
	return position;
}

@Override
public View getView(int position, View convertView, ViewGroup parent) {
	ChatSession chatSession = mChatSession.get(position);

	if (convertView == null)
		convertView = inflater.inflate(R.layout.message_list_row, null);

	MCStaticClasses.MessageListRowHolder holder = (MCStaticClasses.MessageListRowHolder) convertView.getTag();

	// A null tag means the view was just inflated; initialiseView looks up the child views once
	// and stores the holder as the tag, so later recycles skip the findViewById calls.
	if (holder == null) {
		holder = new MCStaticClasses.MessageListRowHolder();
		initialiseView(holder, convertView);
	}

	// Binding runs on every call, fresh or recycled, so it must set every field the row shows, or
	// values from the session this view showed before remain.
	bindViews(holder, chatSession);

	return convertView;
}




// To bind view to all the items.

private void bindViews(MCStaticClasses.MessageListRowHolder holder, ChatSession chatSession) {

	holder.iconAttachment.setVisibility(View.GONE);
	holder.iconEscalation.setVisibility(View.GONE);
	holder.iconImportance.setVisibility(View.GONE);
	holder.onCallStatusPic.setVisibility(View.GONE);
	holder.msgStatusPic.setVisibility(View.VISIBLE);
	// setContactLabels adds labels as new child views, so clearing here keeps a recycled row from
	// piling the previous session's labels on top of this one's.
	holder.labelLayout.removeAllViews();

	setMessageTime(holder, chatSession);


	// Without a recipient, the status icon keeps whatever the row showed before.
	holder.senderName.setText("");
	if (null != chatSession.getRecipient()) {

		Contact recipientConatct = chatSession.getRecipient();
		setSenderStatus(holder,recipientConatct);
		// The name and labels appear only when ChatUtil returns an address for the recipient's
		// user id; otherwise the name stays empty from the reset above.
		Address recipientAddress = ChatUtil.getDBUserForId(recipientConatct.getUserId());
		if(recipientAddress != null){
			setContactLabels(holder, recipientAddress.getLabelList(), recipientAddress.getDepartment());
			holder.senderName.setText(ChatUtil.getRemoteUserName(recipientConatct));
		}


	}

	// The preview shows the last element of the message list. A session with no messages shows
	// an empty preview.
	if (null != chatSession.getIMMessages()
			&& 0 <chatSession.getIMMessages().size()) {
		holder.messageText.setEllipsize(TextUtils.TruncateAt.END);
		holder.messageText.setSingleLine(true);
		// Example: with three messages, the one at index 2, the last in the list, is shown on one
		// line and cut off with an ellipsis.
		holder.messageText.setText(chatSession.getIMMessages().get(chatSession.getIMMessages().size()-1).getMessage());
		setMessageTypeIcons(holder,chatSession);

	} else {
		holder.messageText.setText("");
	}

}


private void initialiseView(MCStaticClasses.MessageListRowHolder holder, View convertView) {
	holder.messageTimeTextOne = (TextView) convertView
			.findViewById(R.id.message_time_text_1);
	holder.messageTimeTextTwo = (TextView) convertView
			.findViewById(R.id.message_time_text_2);
	holder.iconAttachment = (ImageView) convertView
			.findViewById(R.id.img_attachment);
	holder.iconEscalation = (ImageView) convertView
			.findViewById(R.id.img_escalation);
	holder.iconImportance = (ImageView) convertView
			.findViewById(R.id.img_importance);
	holder.senderName = ((TextView) convertView
			.findViewById(R.id.user_name_text));
	holder.labelLayout = (LinearLayout) convertView
			.findViewById(R.id.chat_label_layout);
	holder.onCallStatusPic = ((ImageView) convertView
			.findViewById(R.id.call_status_icon));
	holder.msgStatusPic = ((ImageView) convertView
			.findViewById(R.id.msg_status_icon));

	holder.messageText = (TextView)convertView.findViewById(R.id.message_text);

	convertView.setTag(holder);
}

/**
 * Method to display time of message
 * 
 * @param holder
 * @param chatSession
 */
private void setMessageTime(MCStaticClasses.MessageListRowHolder holder,
		ChatSession chatSession) {
	final String[] messageTime;
	if (null != chatSession.getIMMessages()&& 0 < chatSession.getIMMessages().size()) {

		// getRelativeMessageTime returns two strings, shown in the two time text views; the
		// timestamp is taken from the same last message the preview text uses.
		messageTime = MCUtil.getRelativeMessageTime(mActivity.getBaseContext(), 
				chatSession.getIMMessages().get(chatSession.getIMMessages().size()-1).getTimestamp());
		// A first part of "0" is shown as "1", so a result of "0" with any second part appears as
		// "1" with that second part unchanged.
		if(messageTime[0].equals("0")){
			messageTime[0]="1";
		}
	}else{
		// With no messages, the current time is used instead, and the "0" to "1" change above is
		// not applied.
		messageTime = MCUtil.getRelativeMessageTime(mActivity.getBaseContext(), Calendar.getInstance().getTimeInMillis());
	}
	holder.messageTimeTextOne.setText(messageTime[0]);
	holder.messageTimeTextTwo.setText(messageTime[1]);

}




// Checks the first message's direction and the unread state; no icons are changed.

private void setMessageTypeIcons(MCStaticClasses.MessageListRowHolder holder ,ChatSession chatSession) {

	if(chatSession.getIMMessages().get(0).getDirection().
			compareTo(ChatMessage.MessageStatus.WAITING_MESSAGE) !=0){
		MCController.getInstance().getRecievedUnreadMsgsMap().containsKey(chatSession.getRecipient().getUserId());
	}
}

//To set sender status

private void setSenderStatus(MCStaticClasses.MessageListRowHolder holder, Contact contact){

	int ContactStatus = contact.getMCStatus();

	// Status codes 0, 3 and 4 show the gray icon, and 2 shows the red one. Code 1 depends on the
	// app mode. Any other code sets nothing, so the icon left from the row's previous use stays.
	switch (ContactStatus){


	case 1:
		// In unified mode, status 1 shares the gray icon with 0, 3 and 4; otherwise it gets the
		// call icon.
		if (MobileCare.getAppMode() == MobileCare.APP_MODE_UNIFY) {
			holder.msgStatusPic.setBackgroundResource(R.drawable.away_gray);
		} else {
			holder.msgStatusPic.setBackgroundResource(R.drawable.call_on);
		}
		break;
	case 0:
	case 3:
	case 4:
		holder.msgStatusPic.setBackgroundResource(R.drawable.away_gray);
		break;
	case 2:
		holder.msgStatusPic.setBackgroundResource(R.drawable.red_busy);
		break;

	}
}
/**
 * Method to set labels and department to the contacts in the message list
 * @param holder
 * @param label
 * @param department
 */

private void setContactLabels(MCStaticClasses.MessageListRowHolder holder, ArrayList<ContactLabel> label, String department) {
	// This one LayoutParams object is passed to every label view created in this call, so all
	// labels share the same weight and margins.
	LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	// A weight of 1 on each label lets them split the strip's spare width evenly; the -2 left
	// margin set in the loop pulls each label two pixels over its left neighbour.
	layoutParams.weight=1;

	// A null or empty list adds nothing, leaving the strip empty after the clear in bindViews.
	if(label !=null && label.size() >0){

		for(ContactLabel original : label){
			TextView labelView = new TextView(mActivity);
			labelView.setSingleLine(true);
			labelView.setEllipsize(TextUtils.TruncateAt.END);
			// Each label is a single line of at most 15 ems, cut with an ellipsis at the end.
			labelView.setMaxEms(15);
			labelView.setGravity(Gravity.CENTER);
			labelView.setPadding(MCUtil.LABEL_LEFT_PADDING, 0, 
					MCUtil.LABEL_RIGHT_PADDING, 0);
			labelView.setText(original.getLabelName());
			labelView.setId(original.getLabelId());
			setLabelBackGRound(original.getLabelColorId(), labelView);
			layoutParams.weight = 1;
			layoutParams.setMargins(-2, 0, 0, 0);
			labelView.setLayoutParams(layoutParams);
			holder.labelLayout.addView(labelView);

		}
	}
}

/**
 * Method to set label color background 
 * @param labelColorId
 * @param labelView
 */
private void setLabelBackGRound(int labelColorId, TextView labelView) {

	// Colour ids 0 to 8 each set a text colour and a box drawable; for example, id 6 gets orange
	// text on the yellow box. Any other id sets only the grey box and keeps the text colour the
	// TextView already has.
	switch (labelColorId){
	case 0:
		labelView.setTextColor(mActivity.getResources().getColor(R.color.green));
		labelView.setBackgroundResource(R.drawable.steel_green_box);
		break;

	case 1:
		labelView.setTextColor(mActivity.getResources().getColor(R.color.green));
		labelView.setBackgroundResource(R.drawable.green_box);
		break;

	case 2:
		labelView.setTextColor(mActivity.getResources().getColor(R.color.royal_blue));
		labelView.setBackgroundResource( R.drawable.royal_blue_box);

		break;

	case 3:
		labelView.setTextColor(mActivity.getResources().getColor(R.color.purple));
		labelView.setBackgroundResource(R.drawable.purple_box);

		break;

	case 4:
		labelView.setTextColor(mActivity.getResources().getColor(R.color.steel_blue));
		labelView.setBackgroundResource(R.drawable.steel_blue_box);
		break;

	case 5:
		labelView.setTextColor(mActivity.getResources().getColor(R.color.orange));
		labelView.setBackgroundResource(R.drawable.orange_box);
		break;

	case 6:
		labelView.setTextColor(mActivity.getResources().getColor(R.color.orange));
		labelView.setBackgroundResource(R.drawable.yellow_box);

		break;

	case 7:
		labelView.setTextColor(mActivity.getResources().getColor(R.color.red));
		labelView.setBackgroundResource(R.drawable.red_box);
		break;

	case 8:
		labelView.setTextColor(mActivity.getResources().getColor(R.color.grey));
		labelView.setBackgroundResource(R.drawable.grey_box);
		break;

	default:
		labelView.setBackgroundResource(R.drawable.grey_box);

	}


}
}
