/*
 * Lists configuration entries, each row showing a logo fetched through ImageDownloader and one
 * line of text from an MCConfigDataHolder. Rows are recycled through a holder kept as the view
 * tag, which is built only when a row is inflated.
 */
package com.fenranex.aconyx.mc.view.helper;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.util.ImageDownloader;
import com.fenranex.aconyx.mc.util.MCStaticClasses;

import java.util.ArrayList;

public class MCConfigAdapter extends BaseAdapter{


	/**
	 * Static, so every adapter shares one inflater, and each new adapter replaces it with one from
	 * its own activity.
	 */
	private static LayoutInflater inflater=null;
	private final ArrayList<MCConfigDataHolder> mData;
	private final Activity mActivity;
	private final ImageDownloader imageDownloader;


	public MCConfigAdapter(Activity a,ArrayList<MCConfigDataHolder> mP) { 
		// A null list is replaced by an empty one, so getCount and getView never see null.
		if(mP != null)
			mData = mP;
		else
			mData = new ArrayList<MCConfigDataHolder>();
		mActivity = a;
		inflater =  (LayoutInflater) mActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageDownloader = ImageDownloader.getInstance();
		// The transparent placeholder is set on the ImageDownloader returned by getInstance, which
		// this adapter then uses for every row.
		imageDownloader.setPlaceholder(android.R.color.transparent);

	}
	public int getCount() {
		if(mData!=null)
			return mData.size();
		else
			return 0;

	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {

		final MCConfigDataHolder dataHolder= mData.get(position);
		MCStaticClasses.ListRowHolder vholder;
		if (convertView == null){
			convertView = inflater.inflate(R.layout.config_list_row, null);
			vholder = new MCStaticClasses.ListRowHolder();
			convertView.setTag(vholder);
			vholder.leftImage =(ImageView) convertView.findViewById(R.id.row_left_image);
			vholder.middleText = (TextView) convertView.findViewById(R.id.row_middle_text);

		}
		else
			vholder = (MCStaticClasses.ListRowHolder) convertView.getTag();


		// The logo is requested on every bind, so a recycled row's image view is handed this
		// entry's logo URL and name.
		imageDownloader.downloadImage(dataHolder.getLogoUrl(), dataHolder.getLogoName(), vholder.leftImage);
		vholder.middleText.setText(dataHolder.getCentreMiddleText());
		return convertView;
	}


}
