/*
 * Supplies chat participant entries, each shown by display name, with a fixed "To Everyone" entry
 * always first. The constructor copies the given participants behind that entry into the adapter's
 * own list, which getCount, getItem, getView and getDropDownView all read. Both views use one
 * layout and cache a MMCChatParticipantHolder in the view tag.
 */
package com.fenranex.aconyx.mc.view.helper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.util.MCStaticClasses.MMCChatParticipantHolder;
import com.fenranex.aconyx.mcf.mmcChat.ChatParticipant;

import java.util.ArrayList;

/**
 * Adapter for chat participants
 */
public class MMCChatParticipantAdapter  extends ArrayAdapter {
    
    private ArrayList<ChatParticipant> chatUserList;
    private Context actContext;
    LayoutInflater inflater;
    
    /**
     * The list passed to super is the caller's, but counts and items come from the adapter's own
     * copy. Positions are therefore shifted by one: position 0 is "To Everyone" and position 1 is
     * chatUsers.get(0).
     */
    public MMCChatParticipantAdapter(Context context, int textViewResourceId, ArrayList<ChatParticipant> chatUsers) {
        super(context, textViewResourceId, chatUsers);
        
        this.actContext = context;
        
        if(null == chatUserList) {
        	chatUserList = new ArrayList<ChatParticipant>();
        	chatUserList.add(0, new ChatParticipant("To Everyone", "To Everyone"));
        	
        	// A null participant list leaves just the "To Everyone" entry.
        	if(null != chatUsers) {
        		chatUserList.addAll(chatUsers);
        	}
        }
        else {
        	chatUserList = chatUsers;
        }
        inflater = (LayoutInflater) actContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount(){
    	if (chatUserList != null) {
			return chatUserList.size();
		}
    	return 0;
    }

    @Override
    public ChatParticipant getItem(int position){
    	if (chatUserList != null) {
			return chatUserList.get(position);
		}
    	return null;
    }

    @Override
    public long getItemId(int position){
		return position;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	
    	if(convertView == null) {
			convertView = inflater.inflate(R.layout.chat_participant_spinner, parent, false);
		}

    	MMCChatParticipantHolder mChatHolderData =(MMCChatParticipantHolder) convertView.getTag();
		ChatParticipant boardChatUserData = chatUserList.get(position);

		if (mChatHolderData == null) {
			mChatHolderData = new MMCChatParticipantHolder();
			initializeViews(mChatHolderData, convertView);
		}
		bindView(mChatHolderData, boardChatUserData);
		return convertView;
    }	

    /**
     * Builds each entry of the expanded list from the same layout as the closed view, but forces
     * the name text to black before binding.
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
    	
    	if(convertView == null) {
			convertView = inflater.inflate(R.layout.chat_participant_spinner, parent, false);
		}
		MMCChatParticipantHolder mChatHolderData =(MMCChatParticipantHolder) convertView.getTag();
		ChatParticipant boardChatUserData = chatUserList.get(position);
		
		if (mChatHolderData == null) {
			mChatHolderData = new MMCChatParticipantHolder();
			initializeViews(mChatHolderData, convertView);
		}
		mChatHolderData.userName.setTextColor(actContext.getResources().getColor(R.color.black));
		bindView(mChatHolderData, boardChatUserData);

		return convertView;
    }
	   
    private void bindView(MMCChatParticipantHolder mChatHolderData,ChatParticipant boardChatUserData) {
		mChatHolderData.userName.setText(boardChatUserData.getDisplayName());
	}
    
    /**
     * Looks up the name view once and keeps it in the tag, so later calls with this view reuse it.
     */
    private void initializeViews(MMCChatParticipantHolder mChatHolderData,View convertView) { 
    	mChatHolderData.userName = (TextView) convertView.findViewById(R.id.participant_name);
		convertView.setTag(mChatHolderData);
	}
}
