/*
 * An Rx action that ignores its argument. On every call it records one tweet attempt for the
 * PickerItem's status, using the item's Context.
 */
package me.b0ne.android.apps.beeter.fragments;

import me.b0ne.android.apps.beeter.models.BTStatus;

/**
 * Records a tweet attempt for the picker item's status whenever it is invoked.
 */
final class TweetAttemptRecorder implements rx.functions.Action1 {
    final HashtagPickerDialog.PickerItem item;

    TweetAttemptRecorder(HashtagPickerDialog.PickerItem item) {
        this.item = item;
    }

    @Override
    public void call(Object o) {
        BTStatus.recordTweetAttempt(item.getContext(), item.statusId);
    }
}
