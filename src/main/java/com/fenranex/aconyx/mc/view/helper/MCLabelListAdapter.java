/*
 * Shows the user's contact labels as list rows, each with its name, a colour swatch chosen by
 * colour id, and a delete icon. Tapping delete opens a Yes/No dialog. Yes starts DeleteLabel,
 * which asks MCController to delete the label and, only on a "success" reply, removes it from
 * MCStorage. If the stored search filter used that label, DeleteLabel also sends the updated
 * filter through SetContactFilter. Back on the UI thread, DeleteLabel removes the label from the
 * list it shares with this adapter and puts a new adapter on the same ListView.
 */
package com.fenranex.aconyx.mc.view.helper;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenranex.aconyx.mc.MCStorage;
import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.custom.view.MCCustomDialog;
import com.fenranex.aconyx.mc.util.MCStaticClasses.LabelListRowHolder;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mcf.addressbook.AddressbookSearchFilter;
import com.fenranex.aconyx.mcf.addressbook.ContactLabel;
import com.fenranex.aconyx.mcf.network.NetworkException;
import com.fenranex.aconyx.mcf.storage.sqlite.UnavailableStorageException;

import java.io.IOException;
import java.util.ArrayList;

public class MCLabelListAdapter extends BaseAdapter {

	/**
	 * The caller's list itself, not a copy, so rows removed by DeleteLabel also disappear from the
	 * caller's list.
	 */
	private final ArrayList<ContactLabel> mData;
	private final Activity mActivity;
	/**
	 * Each adapter holds an inflater taken from its own activity.
	 */
	private LayoutInflater inflater = null;
	/**
	 * Kept only so DeleteLabel can set a fresh adapter on this ListView after a deletion.
	 */
	private final ListView mList;

	public MCLabelListAdapter(Activity context, ArrayList<ContactLabel> data,
			ListView list) {
		mData = data;
		mActivity = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mList = list;
	}

	@Override
	public int getCount() {
		if (mData != null) {
			return mData.size();
		} else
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

	public View getView(int position, View convertView, ViewGroup parent) {
		// Final so the delete listener below captures the label bound now; a listener is set on
		// every bind, so a recycled row always deletes the label it currently shows.
		final ContactLabel labelRowData = mData.get(position);
		View vi = convertView;
		if (vi == null)
			vi = inflater.inflate(R.layout.filter_level_list_row, null);

		LabelListRowHolder holder = (LabelListRowHolder) vi.getTag();

		// The holder is null only for a newly inflated row; initializeView stores it as the view's
		// tag, so reused rows skip the findViewById lookups.
		if (holder == null) {
			holder = new LabelListRowHolder();
			initializeView(holder, vi);
		}

		bindView(holder, labelRowData);

		holder.labelDelete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				MCUtil.performClickVibrate();
				// Yes dismisses the dialog and starts the deletion, while No only dismisses it, so
				// nothing changes until the user confirms.
				final MCCustomDialog alertDialog = new MCCustomDialog(
						mActivity, 3003, false,
						R.string.title_delete_label, R.string.msg_delete_label);
				alertDialog.setConfirmationText(R.string.yes);
				alertDialog.setCancelText(R.string.no);
				alertDialog
						.setOnConfirmationListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								MCUtil.performClickVibrate();
								alertDialog.dismiss();
								// The label object is passed as the task's only parameter;
								// DeleteLabel later finds the row to remove by that object's
								// identity.
								new DeleteLabel()
										.executeOnExecutor(
												AsyncTask.THREAD_POOL_EXECUTOR,
												labelRowData);
							}
						});

				alertDialog.setOnCancelListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						MCUtil.performClickVibrate();
						alertDialog.dismiss();
					}
				});
				alertDialog.show();

			}
		});
		return vi;

	}

	private void bindView(LabelListRowHolder holder, ContactLabel dataObject) {
		holder.labelName.setText(dataObject.getLabelName());

		// Colour ids 0 to 8 each select one drawable, for example 5 gives orange_label; any other
		// id sets nothing, so the view keeps whatever background it last had.
		switch (dataObject.getLabelColorId()) {
		case 0:
			holder.labelColor.setBackgroundResource(R.drawable.steel_green_label);
			break;
		case 1:
			holder.labelColor.setBackgroundResource(R.drawable.green_label);
			break;
		case 2:
			holder.labelColor.setBackgroundResource(R.drawable.royal_blue_label);
			break;
		case 3:
			holder.labelColor.setBackgroundResource(R.drawable.purple_label);
			break;
		case 4:
			holder.labelColor.setBackgroundResource(R.drawable.steel_blue_label);
			break;
		case 5:
			holder.labelColor.setBackgroundResource(R.drawable.orange_label);
			break;
		case 6:
			holder.labelColor.setBackgroundResource(R.drawable.yellow_label);
			break;
		case 7:
			holder.labelColor.setBackgroundResource(R.drawable.red_label);
			break;
		case 8:
			holder.labelColor.setBackgroundResource(R.drawable.grey_label);
			break;
		default:
			break;
		}
		// The label named exactly "Favorite" cannot be deleted from here; INVISIBLE keeps the
		// icon's space so rows stay aligned, and the else branch is needed because recycled rows
		// may arrive hidden.
		if (dataObject.getLabelName().equals("Favorite")) {
			holder.labelDelete.setVisibility(View.INVISIBLE);
		} else {
			holder.labelDelete.setVisibility(View.VISIBLE);
		}
	}

	private void initializeView(LabelListRowHolder holder, View vi) {
		holder.labelName = (TextView) vi.findViewById(R.id.label_name);
		holder.labelColor = (ImageView) vi.findViewById(R.id.label_color);
		holder.labelDelete = (ImageView) vi.findViewById(R.id.label_delete);
		vi.setTag(holder);

	}

	/**
	 * Its fields are filled in doInBackground and read in onPostExecute to build the toast and
	 * find the row to remove.
	 */
	public class DeleteLabel extends AsyncTask<ContactLabel, Void, String> {
		String status;
		String labelName;
		ContactLabel deletedLabel;

		@Override
		protected String doInBackground(ContactLabel... params) {
			labelName = params[0].getLabelName();
			deletedLabel = params[0];
			try {
				status = MCController.getInstance().deleteLabel(params[0]);
				// Only the literal reply "success" counts; on any other reply nothing is removed
				// locally, so storage and the list still show the label.
				if (status != null && status.equals("success")) {
					MCStorage dbAdapter = MobileCare.getMCStorage();
					dbAdapter.deleteLabel(params[0].getLabelId());

					// removeLabelFilter reports whether the saved search filter referred to this
					// label; only then is the changed filter from getSearchFilter sent to the
					// server.
					boolean filterChanged = dbAdapter.removeLabelFilter(params[0]
							.getLabelId());

					if (filterChanged) {
						SetContactFilter filterTask = new SetContactFilter();
						// Passed on so a failed filter update can name the label in its toast.
						filterTask.labelName = labelName;
						filterTask
								.executeOnExecutor(
										AsyncTask.THREAD_POOL_EXECUTOR,
										dbAdapter.getSearchFilter());
					}

				}

			} catch (NetworkException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (UnavailableStorageException e) {
				e.printStackTrace();
				// A storage failure resets status so the user is told the deletion failed even
				// when the server accepted it; if deleteLabel itself throws, status stays null.
				status = null;
			}
			return status;
		}

		protected void onPostExecute(String status) {
			super.onPostExecute(status);
			if (status != null && status.equals("success")) {
				Toast.makeText(
						mActivity,
						mActivity.getString(R.string.label) + " "
								+ labelName + " "
								+ mActivity.getString(R.string.trash),
						Toast.LENGTH_SHORT).show();
				// Finds the row to remove by matching it against the deleted label itself.
				int index = -1;
				for (int i = 0; i < mData.size(); i++) {
					if (mData.get(i) == deletedLabel) {
						index = i;
						break;
					}
				}
				// The index stays -1 when mData no longer holds that exact object, and then
				// nothing is removed.
				if (index >= 0)
					mData.remove(index);
				// The ListView gets a new adapter over the same list instead of a change
				// notification, so every row is rebuilt.
				mList.setAdapter(new MCLabelListAdapter(mActivity, mData, mList));
			} else {
				Toast.makeText(
						mActivity,
						mActivity.getString(R.string.label_not_deleted) + " "
								+ labelName, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Sends the given search filter to MCController and, on a "success" reply, also saves it to
	 * MCStorage; the result is reported by toast.
	 */
	public class SetContactFilter extends
			AsyncTask<AddressbookSearchFilter, Void, String> {
		String status;
		String labelName;

		@Override
		protected String doInBackground(AddressbookSearchFilter... params) {
			try {
				status = MCController.getInstance().setSearchFilter(params[0]);
				// The filter is stored locally only after the server accepts it.
				if (status.equals("success")) {
					MCStorage dbAdapter = MobileCare.getMCStorage();
					dbAdapter.insertSearchFilter(params[0]);
				}
			} catch (NetworkException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (UnavailableStorageException e) {
				e.printStackTrace();
				status = null;
			}
			return status;
		}

		protected void onPostExecute(String status) {
			super.onPostExecute(status);
			if (status != null && status.equals("success")) {
				Toast.makeText(mActivity, R.string.lbl_filter_updated,
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(
						mActivity,
						mActivity.getString(R.string.filter_not_updated) + " "
								+ labelName, Toast.LENGTH_SHORT).show();
			}
		}
	}

}
