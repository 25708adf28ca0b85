/*
 * Turns one page of statuses from the network into grid items for UserMediaFragment. onNext sets
 * the fragment's hasMore and loading flags and stores each status under the fragment's tlType,
 * which MediaDbLoader later reads back. It then either builds a new adapter (maxId 0) or appends
 * to the current one. After a nonempty first page it requests the next page at once.
 */
package me.b0ne.android.apps.beeter.fragments;

import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import me.b0ne.android.apps.beeter.adapters.MediaAdapter;
import me.b0ne.android.apps.beeter.models.BTStatus;
import me.b0ne.android.apps.beeter.models.MediaEntity2;

import rx.Observer;

final class MediaLoadObserver implements Observer {

  final long maxId;
  final UserMediaFragment fragment;

  MediaLoadObserver(UserMediaFragment fragment, long maxId) {
    this.fragment = fragment;
    this.maxId = maxId;
  }

  @Override public final void onCompleted() {
    //no-op
  }

  @Override public final void onError(Throwable e) {
    if (e != null) Log.e("ERROR", "loadMediaData : " + e.getMessage());
  }

  @Override public final void onNext(Object o) {
    List<BTStatus> result = (List<BTStatus>) o;
    fragment.hasMore = true;
    // A page of zero or one status ends paging, since a nonzero maxId skips index 0 and one status
    // would add nothing.
    if (result.size() < 2) fragment.hasMore = false;

    fragment.loading = false;

    List<MediaAdapter.MediaItem> mediaItems = new ArrayList<>();
    for (int i = maxId == 0 ? 0 : 1, listSize = result.size(); i < listSize; i++) {
      BTStatus status = result.get(i);
      status.tlType = fragment.tlType;
      status.saveStatus();

      List<MediaEntity2> mediaEntities = status.getMediaEntities();
      for (int j = 0; j < mediaEntities.size(); j++) {
        MediaEntity2 entity = mediaEntities.get(j);
        MediaAdapter.MediaItem item = new MediaAdapter.MediaItem();
        // API levels above LOLLIPOP use mediaUrl; LOLLIPOP and below use getCompatMediaUrl().
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
          item.imageUrl = entity.mediaUrl;
        } else {
          item.imageUrl = entity.getCompatMediaUrl();
        }
        // mediaIndex is the position within this status's own media list, so a status with three
        // images gives items 0, 1 and 2.
        item.mediaIndex = j;
        item.status = status;
        item.videoUrl = status.getVideoUrl();
        mediaItems.add(item);
      }
    }

    if (maxId == 0) {
      fragment.adapter = new MediaAdapter(fragment.context, mediaItems);
      fragment.gridView.setAdapter(fragment.adapter);
    } else {
      fragment.adapter.addAll(mediaItems);
      fragment.adapter.notifyDataSetChanged();
    }
    fragment.showContent();

    if (result.size() > 0 && maxId == 0) {
      //自動ロード
      final int size = fragment.adapter.getCount();
      final long maxId;
      if (size == 0) {
        maxId = 0;
      } else {
        // The last item's statusId becomes maxId for the next page. An adapter with no items gives
        // 0.
        maxId = fragment.adapter.items.get(size - 1).status.statusId;
      }

      fragment.loading = true;
      fragment.loadMediaData(maxId);
    }
  }
}
