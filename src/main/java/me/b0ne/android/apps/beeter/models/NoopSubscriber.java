/*
 * Observer that ignores every value, completion and error; it is used where only a call's side
 * effects matter.
 */
package me.b0ne.android.apps.beeter.models;

import rx.Observer;

final class NoopSubscriber implements Observer {
    @Override
    public void onNext(Object o) {

    }

    @Override
    public void onCompleted() {

    }

    @Override
    public void onError(Throwable throwable) {

    }
}
