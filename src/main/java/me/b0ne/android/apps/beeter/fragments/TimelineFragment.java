/*
 * Shows a timeline of BTStatus rows whose type and ad flag come from the fragment arguments. A
 * TimelineDbLoader observable reads the statuses on the io scheduler and delivers them on the main
 * thread. onNext builds the adapter, and onCompleted wires the click handling, appends a progress
 * footer row on first creation, and attaches the adapter with dividers. removeFooter strips that
 * footer once it is the last row. onDestroy unsubscribes both this load and the adapter's own
 * subscription.
 */
package me.b0ne.android.apps.beeter.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import me.b0ne.android.apps.beeter.R;
import me.b0ne.android.apps.beeter.activities.StatusDetailActivity;
import me.b0ne.android.apps.beeter.adapters.TimelineAdapter;
import me.b0ne.android.apps.beeter.models.BTStatus;
import me.b0ne.android.apps.beeter.models.BTTwApi;
import me.b0ne.android.apps.beeter.models.DividerDecoration;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Timeline fragment class
 */
public final class TimelineFragment extends Fragment {

	// RecyclerView
	private RecyclerView recyclerView;
	// Context
	private Context context;
	// TimelineAdapter
	public TimelineAdapter timelineAdapter;
	// Timeline type
	int tlType = 0;

	// Subscription
	private Subscription subscription;
	// Refresh layout
	private SwipeRefreshLayout refreshLayout;

	/**
	 * Create instance of this fragment
	 *
	 * @param timelineType Current timeline type
	 * @param showAd Display ads in timeline
	 * @return New instance of this fragment
	 */
	public static TimelineFragment newInstance(final int timelineType, final boolean showAd) {
		Bundle args = new Bundle();
		args.putInt("unique_tl_type", timelineType);
		args.putBoolean("is_show_ads", showAd);
		TimelineFragment fragment = new TimelineFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// inflate adapter
		final View v = inflater.inflate(R.layout.common_recyclerview_layout, container, false);
		// There is no loading spinner: the list is shown at once and pull-to-refresh is disabled.
		v.findViewById(R.id.progress).setVisibility(View.GONE);
		// Resources
		refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.refresh_layout);
		refreshLayout.setVisibility(View.VISIBLE);
		refreshLayout.setEnabled(false);
		recyclerView = (RecyclerView) v.findViewById(R.id.recyclerview);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		recyclerView.setHasFixedSize(true);

		return v;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Set context
		context = getActivity().getApplicationContext();

		// get arguments
		tlType = getArguments().getInt("unique_tl_type");
		// Declared final so the observer below can capture it.
		final boolean displayAd = getArguments().getBoolean("is_show_ads");

		// initialize
		Observer<List<BTStatus>> subscriber = new Observer<List<BTStatus>>() {
			// Relies on onNext having already set timelineAdapter; a completion without any onNext
			// would find it null.
			@Override
			public void onCompleted() {
				// Create adapter
				timelineAdapter.highlightMentions = false;
				timelineAdapter.statusClickListener = new TimelineAdapter.OnStatusClickListener() {
					@Override
					public void onStatusClick(BTStatus status) {
						StatusDetailActivity.start(context, status.statusId);
					}
				};
				timelineAdapter.statusLongClickListener = new TimelineAdapter.OnStatusLongClickListener() {

				};

				// Append progress footer
				if (savedInstanceState == null) {
					// viewType 2 marks the footer row that removeFooter looks for; it is added
					// only on fresh creation.
					BTStatus footer = new BTStatus();
					footer.viewType = 2;
					timelineAdapter.addStatus(footer);
				}

				// Set adapter
				recyclerView.setAdapter(timelineAdapter);

				// Add divider
				recyclerView.addItemDecoration(new DividerDecoration(context));
			}

			@Override
			public void onNext(List<BTStatus> btStatuses) {
				// Each onNext replaces the adapter, so the last emitted list is the one shown.
				timelineAdapter = new TimelineAdapter(
						getActivity(),
						getFragmentManager(),
						btStatuses
				);
				timelineAdapter.showAd = displayAd;
			}

			// A failed database read goes on as if it had found nothing.
			@Override
			public void onError(Throwable throwable) {
				onNext(new ArrayList<BTStatus>());
				// Needed because Rx delivers no onCompleted after onError, so without this call
				// the adapter would never be attached.
				onCompleted();
			}
		};

		// subscribe
		subscription = Observable.create(new TimelineDbLoader(this))
				.subscribeOn(Schedulers.io())
				.onBackpressureBuffer()
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(subscriber);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The type is also kept in the arguments, and onActivityCreated reads it from there.
		outState.putInt("unique_tl_type", tlType);
	}

	public void removeFooter() {
		// The adapter is null until the load delivers it; the count check keeps lastPosition from
		// being -1.
		if (timelineAdapter != null && timelineAdapter.getItemCount() != 0) {
			final int lastPosition = timelineAdapter.getItemCount() - 1;
			BTStatus status = timelineAdapter.statuses.get(lastPosition);
			// progress footer
			if (status.viewType == 2) {
				// Only a footer in the last row is removed, so a second call leaves the real
				// statuses alone.
				timelineAdapter.removeStatusAt(lastPosition);
			}
		}
	}

	@Override
	public void onDestroy() {
		if(timelineAdapter != null) {
			// The adapter keeps its own subscription, which has to be released separately from the
			// load subscription.
			BTTwApi.unsubscribe(timelineAdapter.subscription);
		}
		BTTwApi.unsubscribe(subscription);
		super.onDestroy();
	}
}
