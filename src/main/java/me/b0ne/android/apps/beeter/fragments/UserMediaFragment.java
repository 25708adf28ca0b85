/*
 * Shows a user's media as a grid and pages more items from the network. On start, MediaDbLoader
 * reads saved statuses on an IO thread, and the observer's onNext builds an adapter from them.
 * onCompleted then starts the first network load with maxId 0 on a fresh start. On recreation it
 * attaches that database-built adapter instead. Network pages go through UserMediaTimelineTask and
 * MediaLoadObserver, which shares this fragment's package-private fields (adapter, gridView,
 * tlType, loading, hasMore) and calls showContent and loadMediaData.
 */
package me.b0ne.android.apps.beeter.fragments;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

import me.b0ne.android.apps.beeter.R;
import me.b0ne.android.apps.beeter.adapters.MediaAdapter;
import me.b0ne.android.apps.beeter.models.BTStatus;
import me.b0ne.android.apps.beeter.models.BTTwApi;
import me.b0ne.android.apps.beeter.models.MediaEntity2;
import me.b0ne.android.apps.beeter.models.UserMediaTimelineTask;

import rx.Observable;
import rx.Observer;

public final class UserMediaFragment extends Fragment {

  Context context;
  MediaAdapter adapter;
  GridView gridView;
  private rx.Subscription subscription;
  long userId;
  private int firstVisibleItem = 0;

  /**
   * Key that MediaLoadObserver stores statuses under and MediaDbLoader filters on, so each
   * timeline type reads back only its own rows.
   */
  int tlType = 0;
  boolean loading = false;
  /**
   * Cleared by MediaLoadObserver when a page holds fewer than two statuses. Once false, scrolling
   * requests no more pages.
   */
  boolean hasMore = true;

  public static UserMediaFragment newInstance(int tlType, long userId) {
    final UserMediaFragment fragment = new UserMediaFragment();
    final Bundle bundle = new Bundle();
    // These argument keys are the ones read back in onActivityCreated.
    bundle.putInt("unique_tl_type", tlType);
    bundle.putLong("user_id", userId);
    fragment.setArguments(bundle);
    return fragment;
  }

  @Override public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final View view = inflater.inflate(R.layout.user_media_layout, container, false);
    gridView = (GridView) view.findViewById(R.id.grid_view);
    return view;
  }

  @Override public final void onActivityCreated(final Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    context = getActivity().getApplicationContext();

    userId = getArguments().getLong("user_id");

    ViewCompat.setNestedScrollingEnabled(gridView, true);

    tlType = getArguments().getInt("unique_tl_type");

    // On recreation the content is shown at once, and onCompleted puts the adapter built from the database
    // rows on the grid instead of loading from the network.
    if (savedInstanceState != null) {
      showContent();
    }

    gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
      @Override public void onScrollStateChanged(AbsListView view, int scrollState) {
      }

      @Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // loading stays true from a request until MediaLoadObserver's onNext(Object) clears it, so
        // scrolling starts at most one request at a time.
        if (loading) return;

        UserMediaFragment.this.firstVisibleItem = firstVisibleItem;
        // The extra 8 starts a load before the end is reached. With first 20, visible 12 and total
        // 39, lastInScreen is 40 > 39, so a load starts. With a total of 40 it does not.
        int lastInScreen = UserMediaFragment.this.firstVisibleItem + visibleItemCount + 8;
        // totalItemCount is nonzero only once an adapter with items is on the grid, so adapter can
        // be used below.
        if (totalItemCount != 0 && (lastInScreen > totalItemCount) && !loading && hasMore) {
          final int size = adapter.getCount();
          final long maxId;
          if (size == 0) {
            maxId = 0;
          } else {
            // The oldest loaded item's statusId is the paging cursor passed to loadMediaData.
            maxId = adapter.items.get(size - 1).status.statusId;
          }

          loading = true;
          loadMediaData(maxId);
        }
      }
    });

    Observer observer = new Observer() {
      @Override public void onCompleted() {
        if (savedInstanceState == null) {
          loading = true;
          loadMediaData(0);
        } else {
          gridView.setAdapter(adapter);
        }
      }

      // A failed database read goes on as if it had found nothing.
      @Override public void onError(Throwable e) {
        onCompleted();
      }

      @Override public void onNext(Object result) {
        List<BTStatus> statusList = (List<BTStatus>) result;
        List<MediaAdapter.MediaItem> mediaItems = new ArrayList<>();
        // Each media entity of a status becomes its own grid item. This follows the same mapping
        // as MediaLoadObserver so saved and fresh items look alike.
        for (int i = 0, listSize = statusList.size(); i < listSize; i++) {
          BTStatus status = statusList.get(i);
          List<MediaEntity2> entities = status.getMediaEntities();
          for (int j = 0; j < entities.size(); j++) {
            MediaEntity2 entity = entities.get(j);
            MediaAdapter.MediaItem item = new MediaAdapter.MediaItem();
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
              item.imageUrl = entity.mediaUrl;
            } else {
              item.imageUrl = entity.getCompatMediaUrl();
            }
            item.mediaIndex = j;
            item.status = status;
            item.videoUrl = status.getVideoUrl();
            mediaItems.add(item);
          }
        }

        // The adapter is only built here. onCompleted attaches it to the grid on recreation.
        adapter = new MediaAdapter(context, mediaItems);
      }
    };

    // The database read runs on an IO thread, and observer callbacks run on the main thread, so
    // they can touch views.
    subscription = Observable.create(new MediaDbLoader(this))
        .subscribeOn(rx.schedulers.Schedulers.io()).onBackpressureBuffer().observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
        .subscribe(observer);
  }

  final void showContent() {
    // getView() can be null before the view exists or after it is torn down. The progress view is
    // then skipped.
    if (getView() != null) {
      View progressView = getView().findViewById(R.id.progress);
      if (progressView != null) {
        progressView.setVisibility(View.GONE);
      }
    }
    gridView.setVisibility(View.VISIBLE);
  }

  void loadMediaData(long maxId) {
    // Kept in subscription (the database read has completed by now) so onDestroy unsubscribes it.
    subscription = Observable.create(new UserMediaTimelineTask(maxId, userId))
        .subscribeOn(rx.schedulers.Schedulers.io()).onBackpressureBuffer().observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
        .subscribe(new MediaLoadObserver(this, maxId));
  }

  @Override public final void onDestroy() {
    // Ends whichever subscription was stored last, either the database read or the latest network
    // load.
    BTTwApi.unsubscribe(subscription);
    super.onDestroy();
  }
}
