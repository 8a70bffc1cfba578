/*
 * Shows one tab of a patient's cold feed, either the patient's own list or the "Others" list,
 * chosen by IS_OTHERS_VIEW. It uses two ColdFeedViewModel instances. The one scoped to this
 * fragment loads and pages the list. The one scoped to the activity is shared with
 * ColdFeedFragment, and its isUpdated flag triggers a reload after an upload. Each posted list is
 * copied into coldFeedList, which the adapter reads by reference, and the observer switches
 * between the empty message, the progress bar and the list card.
 */
package com.fenranex.aconyx.mc.view.coldfeed;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.util.EndlessRecyclerViewScrollListener;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.view.MCImageViewer;
import com.fenranex.aconyx.mcf.coldfeed.ColdFeed;
import com.fenranex.aconyx.mcf.echart.EChartPatientDetails;
import com.fenranex.aconyx.mcf.logger.LogAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment representing a list of Items.
 */
public class ColdFeedItemFragment extends Fragment {
    /**
     * Argument key read in onCreate; when it is absent, getBoolean gives false and the patient's
     * own list is shown.
     */
    public static final String IS_OTHERS_VIEW = "IS_OTHERS_VIEW";
    public static String TAG = "ColdFeedItemFragment";
    private TextView noColdFeedView;
    private EndlessRecyclerViewScrollListener scrollListener;
    private ColdFeedViewModel coldFeedViewModel, parentFragmentViewModel;
    private EChartPatientDetails patientDetails;
    private CardView recyclerCardView;
    private ProgressBar progressBar;
    private boolean isFromOther;
    private ColdFeedItemAdapter adapter;
    private final ArrayList<ColdFeed> coldFeedList = new ArrayList<>();

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ColdFeedItemFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments patientDetails stays null, and neither the first load nor the update
        // reload runs.
        if (getArguments() != null) {
            patientDetails = getArguments().getParcelable("ECHART_DETAILS");
            isFromOther = getArguments().getBoolean(IS_OTHERS_VIEW);
        }
        // The view model from this provider is kept per tab fragment, so each tab keeps its own
        // list; the activity-scoped one below is shared by both tabs and the parent.
        coldFeedViewModel = new ViewModelProvider(this)
                .get(ColdFeedViewModel.class);
        parentFragmentViewModel = new ViewModelProvider(getActivity())
                .get(ColdFeedViewModel.class);
        if (patientDetails != null) {
            // getColdFeed loads only if no list has been posted yet, so a retained view model does
            // not fetch again when the fragment is recreated.
            coldFeedViewModel.getColdFeed(patientDetails, isFromOther);
        }
    }

    private void subscribe() {
        coldFeedViewModel.getTotalColdFeeds().observe(this, new Observer<List<ColdFeed>>() {
            @Override
            public void onChanged(List<ColdFeed> coldFeeds) {
                // A null or empty list shows the empty message and hides both the list card and
                // the progress bar.
                if (coldFeeds == null || coldFeeds.size() == 0) {
                    noColdFeedView.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    recyclerCardView.setVisibility(View.GONE);
                } else {
                    recyclerCardView.setVisibility(View.VISIBLE);
                    noColdFeedView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    // The list is cleared and refilled rather than replaced, because the adapter
                    // holds this same instance.
                    coldFeedList.clear();
                    coldFeedList.addAll(coldFeeds);
                    adapter.notifyDataSetChanged();
                }
            }
        });
        parentFragmentViewModel.getIsUpdated().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean aBoolean) {
                // Only a true value reloads. The flag is then set back to false so the same upload
                // does not cause another reload.
                if (aBoolean && patientDetails != null) {
                    coldFeedViewModel.update(patientDetails, isFromOther);
                    parentFragmentViewModel.getIsUpdated().setValue(false);
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.cold_feed_list, container, false);

        // Set the adapter
        Context context = view.getContext();
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        noColdFeedView = view.findViewById(R.id.no_cold_feed_view);
        recyclerCardView = view.findViewById(R.id.recycler_card_view);
        progressBar = view.findViewById(R.id.progressBar);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter gets coldFeedList itself, which the observer later refills in place.
        adapter = new ColdFeedItemAdapter(coldFeedList, new ColdFeedItemAdapter.OpenImageViewerListener() {
            @Override
            public void openImage(ColdFeed coldFeed) {
                MCImageViewer.actionMCImageViewer(context, coldFeed.getFileName(), 6);
            }
        });
        recyclerView.addOnScrollListener(
                (scrollListener =
                        new EndlessRecyclerViewScrollListener(layoutManager) {
                            @Override
                            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                                // Only fetch more when every loaded page of 15 was full
                                if (totalItemsCount == page * 15) {
                                    // With pages of 15, a call for page 2 with 30 items loaded
                                    // fetches again, while 27 items means a short page and stops
                                    // further requests.
                                    coldFeedViewModel.fetchNextColdFeeds();
                                }
                            }
                        }));
        recyclerView.setAdapter(adapter);

        // Without a connection the empty message shows at once; otherwise the progress bar stays
        // until the observer receives a list.
        if (!MCUtil.isInternetConnected()) {
            progressBar.setVisibility(View.GONE);
            noColdFeedView.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.VISIBLE);
            noColdFeedView.setVisibility(View.GONE);
        }

        // Called after all views are found, because both observers touch noColdFeedView,
        // progressBar, recyclerCardView and adapter.
        subscribe();
        LogAdapter.debug(TAG, "In ColdfeedItem Fragment");
        return view;
    }
}
