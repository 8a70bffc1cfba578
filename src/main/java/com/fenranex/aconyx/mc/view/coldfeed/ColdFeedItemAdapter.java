/*
 * Binds a list of ColdFeed entries to rows that show a formatted upload time and the first name,
 * and reports row taps through OpenImageViewerListener. The list is stored by reference, so the
 * owning fragment changes it in place and then calls notifyDataSetChanged.
 */
package com.fenranex.aconyx.mc.view.coldfeed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mcf.coldfeed.ColdFeed;
import com.fenranex.aconyx.mcf.helper.MCFHelper;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link ColdFeed}.
 *
 */
public class ColdFeedItemAdapter extends RecyclerView.Adapter<ColdFeedItemAdapter.ViewHolder> {
  private final List<ColdFeed> mValues;
  private final OpenImageViewerListener listener;
  private Context context;
  private View view;


  /**
   * The caller's list is kept, not copied; later changes to it show up once the adapter is
   * notified.
   */
  public ColdFeedItemAdapter(List<ColdFeed> coldFeeds, OpenImageViewerListener openImageViewerListener) {
    mValues = coldFeeds;
    this.listener = openImageViewerListener;
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.cold_feed_item, parent, false);
    return new ViewHolder(view);
  }

  @Override
  public void onBindViewHolder(final ViewHolder holder, int position) {
    final ColdFeed coldFeed = mValues.get(position);
    holder.mItem = coldFeed;
      String timestamp = coldFeed.getUploadTime();
      // getUploadTime must return a decimal number; Long.parseLong throws NumberFormatException
      // for anything else, null included, which would stop the bind.
      long timeStamp = Long.parseLong(timestamp);

      // The raw millisecond count is replaced by the text MCFHelper.getColdFeedTime returns, and
      // that text is what the row shows.
      timestamp = MCFHelper.getInstance(context).getColdFeedTime(timeStamp);
    holder.coldFeedDate.setText(timestamp);
    holder.coldFeedPatientName.setText(coldFeed.getFirstName());
    // A new listener is set on each bind and captures this position's entry, so a recycled row
    // opens the entry it currently shows.
    holder.mView.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                  listener.openImage(coldFeed);
              }
          });
  }

  @Override
  public int getItemCount() {
    return mValues.size();
  }

  public class ViewHolder extends RecyclerView.ViewHolder {
    public final View mView;
    public final TextView coldFeedDate;
    public final TextView coldFeedPatientName;
    /**
     * Reassigned on each bind to the entry the row shows.
     */
    public ColdFeed mItem;

    public ViewHolder(View view) {
      super(view);
      mView = view;
      coldFeedDate = view.findViewById(R.id.cold_feed_date);
      coldFeedPatientName = view.findViewById(R.id.cold_feed_patient);

    }

    @Override
    public String toString() {
      return super.toString() + " '" + coldFeedPatientName.getText() + "'";
    }
  }
  /**
   * Implemented by ColdFeedItemFragment, which opens the tapped entry's file in MCImageViewer.
   */
  public interface OpenImageViewerListener {
      void openImage(ColdFeed coldFeed);
  }
}
