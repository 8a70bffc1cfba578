package com.fenranex.aconyx.mc.util;

import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mcf.addressbook.Address;
import com.fenranex.aconyx.mcf.addressbook.AddressbookAdapter;
import com.fenranex.aconyx.mcf.addressbook.AddressbookException;
import com.fenranex.aconyx.mcf.network.NetworkException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/*
 * This class is used to manage presence refresh by tracking the
 * last refresh time of a user from the application.This class 
 * contains a hashmap to track last refresh time corresponding 
 * to each user.
 *
 */
public class PresenceManager {

	private static final String TAG = "PresenceManager"; 

	/**
	 * Maps each user to the time of their last presence fetch, in milliseconds from
	 * System.currentTimeMillis.
	 */
	HashMap<String, Long> userMap = new HashMap<String, Long>();
	private String mServer;
	private String mAccountNo;
	private String mAppUser;
	private String mSessionId;
	private static PresenceManager manager;

	/**
	 * private constructor to prevent consumers from obtaining instances directly
	 */
	private PresenceManager() {

	}

	/**
	 * This Proivdes the model object
	 * @param server
	 * @param accountNo
	 * @param appUser
	 * @param sessionId
	 */
	private PresenceManager(String server,String accountNo,String appUser,String sessionId) {
		super();
		mServer = server;
		mAccountNo = accountNo;
		mAppUser = appUser;
		mSessionId = sessionId;
	}


	public static PresenceManager getInstance(String server,String accountNo,String appUser,String sessionId) {

		// Any change in the four session values replaces the instance and drops all recorded
		// refresh times. The stored values are compared with equals, so the values in use must be
		// non-null.
		if(manager == null || 
				!manager.mServer.equals(server) ||
				!manager.mAccountNo.equals(accountNo) ||
				!manager.mAppUser.equals(appUser) ||
				!manager.mSessionId.equals(sessionId)){
			manager = new PresenceManager(server, accountNo, appUser, sessionId);
		}

		return manager;
	}

	/**
	 * gets presence for the ArrayList entered as param.
	 * @param list
	 * @return
	 * @throws NetworkException
	 * @throws IOException
	 * @throws AddressbookException
	 */
	public ArrayList<Address> getPresence(ArrayList<String> list) throws NetworkException, IOException, AddressbookException{
		// The public overload always fetches every given user and ignores the refresh interval.
		return getPresence(list,true);
	}
	
	/**
	 *  method to fetch presence values from server.
	 *  
	 *  When refreshContacts is true all given users are fetched, otherwise only the users
	 *  whose last refresh time has exceeded the contact refresh interval
	 */
	public ArrayList<Address> getPresence(ArrayList<String> list,boolean refreshContacts) throws NetworkException, IOException, AddressbookException{
		
		ArrayList<String> tempList;
		if(refreshContacts){
			tempList = new ArrayList<String>(list);
		}else {
			tempList = new ArrayList<String>(filterUsers(list));
		}


		// Returns null rather than an empty list when no user is due, so callers must check for
		// null.
		if(tempList.size() == 0)
			return null ;
		
		ArrayList<Address> contactStatus = AddressbookAdapter.getInstance(mServer, mAccountNo, mAppUser)
				.getContactStatus(mAppUser, tempList); 

		// Timestamps are recorded only after getContactStatus returns. If it throws, no time is
		// updated and those users stay due.
		for(String str : tempList) {
			userMap.remove(str);
			userMap.put(str, System.currentTimeMillis());
		}

		return contactStatus;
	}

	/**
	 *  method to filter the basic presence values whose last refresh time have already exceeded
	 * contact refresh interval
	 * @param requestedUsers
	 * @return
	 */
	private ArrayList<String> filterUsers(ArrayList<String> requestedUsers){

		ArrayList<String> filterList = new ArrayList<String>();

		for(String user : requestedUsers) {
			if(userMap.containsKey(user)){
				Long timeStamp = userMap.get(user);

				// The comparison is strict. For example, with an interval of 60000, a user fetched
				// 70000 ms ago is included and one fetched exactly 60000 ms ago is not.
				if(System.currentTimeMillis() - timeStamp > MCController.getInstance()
						.getContactRefreshInterval()) {
					filterList.add(user);
				}
			}else
				filterList.add(user);
		}

		return filterList;
	}


}
