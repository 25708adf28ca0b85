package me.b0ne.android.apps.beeter.fragments;

import com.activeandroid.ActiveAndroid;

import java.util.List;

import me.b0ne.android.apps.beeter.models.BTStatus;

import rx.d_2;

/**
 * Reads the statuses saved for the fragment's tlType, oldest statusId first, and passes the whole
 * list to a before calling h_.
 */
final class MediaDbLoader implements d_2.a_2 {

  final UserMediaFragment fragment;

  MediaDbLoader(UserMediaFragment fragment) {
    this.fragment = fragment;
  }

  @Override public final void a(Object j) {
    rx.j subscriber = (rx.j) j;

    // The transaction ends before restoreFields runs on each status.
    ActiveAndroid.beginTransaction();
    List<BTStatus> statusList = BTStatus.selectQuery()
        .where("tlType = ?", fragment.tlType).orderBy("statusId ASC")
        .execute();
    ActiveAndroid.setTransactionSuccessful();
    ActiveAndroid.endTransaction();

    for (BTStatus status : statusList) {
      status.restoreFields();
    }

    subscriber.a(statusList);
    subscriber.h_();
  }
}
