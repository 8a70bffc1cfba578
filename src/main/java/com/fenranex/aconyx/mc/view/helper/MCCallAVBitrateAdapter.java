/*
 * Shows one row per AVBitrateStats sample in the call bitrate row layout. Each row's four text
 * views are cached in a holder on the row's tag and refilled from the sample at that position on
 * every bind.
 */
package com.fenranex.aconyx.mc.view.helper;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenranex.aconyx.mc.AVBitrateStats;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.util.MCStaticClasses;

import java.util.List;

/**
 * Lists the stored bitrate samples of a call: time, upload and download bandwidth and loss.
 */
public class MCCallAVBitrateAdapter extends BaseAdapter {

	private final List<AVBitrateStats> mStats;
	private final LayoutInflater mInflater;

	public MCCallAVBitrateAdapter(Activity activity, List<AVBitrateStats> stats) {
		mStats = stats;
		mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		// A null sample list is shown as empty rather than failing in size().
		return mStats == null ? 0 : mStats.size();
	}

	@Override
	public Object getItem(int position) {
		return mStats.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflating with the parent but without attaching gives the row the parent's layout
			// parameters, while leaving the list view to add the row itself.
			convertView = mInflater.inflate(R.layout.call_av_bitrate_row, parent, false);
		}
		// The tag is null only on a row inflated just above, so the four lookups run once per row
		// view.
		MCStaticClasses.AVBitrateRowHolder holder = (MCStaticClasses.AVBitrateRowHolder) convertView.getTag();
		if (holder == null) {
			holder = new MCStaticClasses.AVBitrateRowHolder();
			holder.time = (TextView) convertView.findViewById(R.id.bitrate_time);
			holder.upload = (TextView) convertView.findViewById(R.id.bitrate_upload);
			holder.download = (TextView) convertView.findViewById(R.id.bitrate_download);
			holder.loss = (TextView) convertView.findViewById(R.id.bitrate_loss);
			convertView.setTag(holder);
		}
		AVBitrateStats stats = mStats.get(position);
		holder.time.setText(stats.getmBitrateTime());
		holder.upload.setText(stats.getUploadBitrate());
		holder.download.setText(stats.getDownloadBitrate());
		// The loss value is shown in its string form followed by a percent sign, so 2 shows as
		// "2%".
		holder.loss.setText(stats.getLossPercentage() + "%");
		return convertView;
	}
}
