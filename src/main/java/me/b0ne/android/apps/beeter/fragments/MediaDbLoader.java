package me.b0ne.android.apps.beeter.fragments;

import com.activeandroid.ActiveAndroid;

import java.util.List;

import me.b0ne.android.apps.beeter.models.BTStatus;

import rx.Observable;

/**
 * Reads the statuses saved for the fragment's tlType, oldest statusId first, and passes the whole
 * list to onNext before calling onCompleted.
 */
final class MediaDbLoader implements Observable.OnSubscribe {

  final UserMediaFragment fragment;

  MediaDbLoader(UserMediaFragment fragment) {
    this.fragment = fragment;
  }

  @Override public final void call(Object o) {
    rx.Subscriber subscriber = (rx.Subscriber) o;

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

    subscriber.onNext(statusList);
    subscriber.onCompleted();
  }
}
