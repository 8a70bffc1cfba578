/*
 * Loads a patient's cold-feed list in pages on AsyncTask's thread pool and publishes it through
 * totalColdFeeds; uploads go through ColdFeedUploadHelper. fetchColdFeed stores the last patient,
 * offset and flow, so fetchNextColdFeeds can continue the same query. A first load or an update
 * replaces latestColdFeeds, and a next-page load appends to it; every post publishes that same
 * list instance. A successful upload sets isUpdated to true, which observers use to start a
 * reload.
 */
package com.fenranex.aconyx.mc.view.coldfeed;

import android.os.AsyncTask;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.fenranex.aconyx.mcf.coldfeed.ColdFeed;
import com.fenranex.aconyx.mcf.coldfeed.ColdFeedListHelper;
import com.fenranex.aconyx.mcf.coldfeed.ColdFeedUploadHelper;
import com.fenranex.aconyx.mcf.echart.EChartPatientDetails;
import com.fenranex.aconyx.mcf.logger.LogAdapter;

import java.util.ArrayList;
import java.util.List;

public class ColdFeedViewModel extends ViewModel {
  private static final String TAG = "ColdFeedViewModel";
  private final MutableLiveData<List<ColdFeed>> totalColdFeeds = new MutableLiveData<>();
  /**
   * Accumulates all pages loaded so far; this one instance is what totalColdFeeds carries.
   */
  private final List<ColdFeed> latestColdFeeds = new ArrayList<>();
  private AsyncTask<Void, Void, List<ColdFeed>> coldFeedTask;
  private ColdFeedUploadHelper coldFeedUploadTask;

  /**
   * First-page offset; update() always restarts from 1.
   */
  private int startFrom = 1;
  private EChartPatientDetails patientDetails;
  private boolean isOthersFlow;
  private MutableLiveData<Boolean> isUpdated = new MutableLiveData<>();

  private void fetchColdFeed(final EChartPatientDetails patientDetails,
      final int offset, final boolean isOtherFlow, final boolean isNext) {
    this.patientDetails = patientDetails;
    this.startFrom = offset;
    this.isOthersFlow = isOtherFlow;
    coldFeedTask = new ColdFeedListHelper(patientDetails, offset,
        isOtherFlow ? 1 : 0,
        new ColdFeedListHelper.OnColdFeedListReceiveListener() {

          @Override
          public void onSuccess(List<ColdFeed> coldFeeds) {
            // A next-page result is appended to the list; any other result replaces it wholesale.
            if (isNext) {
              latestColdFeeds.addAll(coldFeeds);
            } else {
              latestColdFeeds.clear();
              latestColdFeeds.addAll(coldFeeds);
            }
            // postValue may be called from any thread and delivers the value on the main thread.
            totalColdFeeds.postValue(latestColdFeeds);
          }

          @Override public void onFailure(int errorCode) {
            // Only logs; nothing is posted, so observers keep whatever list they had.
            LogAdapter.debug(TAG, "onFailure: ");
          }
        });
    coldFeedTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  public void getColdFeed(EChartPatientDetails details, boolean isOtherFlow) {
    // Loads only when no list has been posted yet; later calls leave the current list alone.
    if (totalColdFeeds.getValue() == null) {
      update(details, isOtherFlow);
    }
  }

  public void update(final EChartPatientDetails details, final boolean isOtherFlow) {
    // Always offset 1 with isNext false, so the result replaces every page loaded before.
    fetchColdFeed(details, 1, isOtherFlow, false);
  }

  public void fetchNextColdFeeds() {
    // The next offset is the size of the posted list, for example 15 after one full page. It needs
    // an earlier successful load; otherwise getValue() returns null and size() throws
    // NullPointerException.
    int start = totalColdFeeds.getValue().size();
    fetchColdFeed(patientDetails, start, isOthersFlow, true);
  }

  public void uploadColdFeed(EChartPatientDetails details, String filePath,
      final ColdFeedUploadHelper.OnColdFeedUploadListener listener) {
    coldFeedUploadTask = new ColdFeedUploadHelper(filePath, details,
        new ColdFeedUploadHelper.OnColdFeedUploadListener() {
          @Override public void onSuccess() {
            // The flag is set before the caller's onSuccess, so observers of isUpdated learn of
            // the upload whatever the caller then does.
            isUpdated.setValue(true);
            listener.onSuccess();
          }

          @Override public void onFailure(int error) {
            listener.onFailure(error);
          }

          @Override public void uploading() {
            listener.uploading();
          }
        });
    coldFeedUploadTask.execute();
  }

  public MutableLiveData<List<ColdFeed>> getTotalColdFeeds() {
    return totalColdFeeds;
  }

  public MutableLiveData<Boolean> getIsUpdated(){
    return isUpdated;
  }
}
