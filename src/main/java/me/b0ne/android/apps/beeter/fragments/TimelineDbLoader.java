/*
 * Reads the stored statuses for the fragment's timeline type synchronously, on whatever thread
 * subscribes. It then hands the rebuilt list to the subscriber as a single emission.
 */
package me.b0ne.android.apps.beeter.fragments;

import com.activeandroid.ActiveAndroid;

import java.util.List;

import me.b0ne.android.apps.beeter.models.BTStatus;

import rx.Observable;
import rx.Subscriber;

/**
 * Loads the stored statuses of the fragment's timeline type and emits them
 */
final class TimelineDbLoader implements Observable.OnSubscribe {

	/**
	 * tlType is read when call() runs, not when the loader is made, so each subscription uses the
	 * fragment's current type.
	 */
	final TimelineFragment fragment;

	TimelineDbLoader(final TimelineFragment fragment) {
		this.fragment = fragment;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void call(Object o) {
		// The raw OnSubscribe interface passes an Object, so this cast is unchecked, which is why
		// the warning is suppressed. The subscriber must accept a List of BTStatus.
		Subscriber<? super List<BTStatus>> subscriber = (Subscriber<? super List<BTStatus>>) o;

		// The query runs inside a transaction that is marked successful before it ends, so it
		// commits rather than rolls back.
		ActiveAndroid.beginTransaction();
		List<BTStatus> statuses = BTStatus.selectQuery()
				.where("tlType = ?", fragment.tlType)
				.orderBy("statusId ASC")
				.execute();
		ActiveAndroid.setTransactionSuccessful();
		ActiveAndroid.endTransaction();

		// Each status rebuilds its derived fields after loading; rows come oldest first by
		// statusId.
		for (BTStatus status : statuses) {
			status.restoreFields();
		}

		// Exactly one list is emitted, then completion; a query failure throws instead of calling
		// onError.
		subscriber.onNext(statuses);
		subscriber.onCompleted();
	}
}
