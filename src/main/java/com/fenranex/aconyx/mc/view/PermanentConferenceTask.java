/*
 * Fetches the permanent conference details in the background and acts on the response status on
 * the main thread. A status starting with "Invalid key" calls createPermanentConference. Any other
 * non-null status is shown as a toast, and the meeting is still saved. With no status the meeting
 * is saved silently, and a null result shows a connection-error toast.
 */
package com.fenranex.aconyx.mc.view;

import android.os.AsyncTask;
import android.widget.Toast;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.mmc.MyMeeting;
import com.fenranex.aconyx.mcf.network.NetworkException;

public class PermanentConferenceTask extends AsyncTask<Void, Void, MyMeeting> {

	private MyMeeting result;

	@Override
	protected MyMeeting doInBackground(Void... params) {

		try {
			MCController mobileCareInstance = MCController.getInstance();
			result = mobileCareInstance.permanentConference();
		} catch (NetworkException nex) {
			// A network error becomes a meeting whose status is "Error: " plus the error code
			// value, so onPostExecute toasts it and then saves that meeting.
			result = new MyMeeting();
			result.setResponseStatus("Error: " + nex.getNwErrorCode().getValue());
			LogAdapter.error("PermanentConferenceTask", nex.getNwErrorCode()
					.getValue());

		}

		return result;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(MyMeeting jsonObject) {
		super.onPostExecute(jsonObject);

		// Reached only when permanentConference() returned null without throwing.
		if (jsonObject == null) {
			Toast.makeText(MobileCare.app,
					MobileCare.app.getString(R.string.server_connection_error) + ". "
                            + MobileCare.app.getString(R.string.internet_down_msg),
					Toast.LENGTH_LONG).show();
		} else {

			if (jsonObject.getResponseStatus() != null ) {

				if(jsonObject.getResponseStatus().startsWith("Invalid key")){
					MCController mobileCareInstance = MCController.getInstance();
					mobileCareInstance.createPermanentConference();
				}else {

					Toast.makeText(MobileCare.app,
							jsonObject.getResponseStatus(),
							Toast.LENGTH_LONG).show();

					 MCController mobileCareInstance = MCController.getInstance();
					 mobileCareInstance.savePCRdetails(jsonObject);
					}

					} else {

						MCController mobileCareInstance = MCController.getInstance();
						mobileCareInstance.savePCRdetails(jsonObject);

					}
		}
	}

}
