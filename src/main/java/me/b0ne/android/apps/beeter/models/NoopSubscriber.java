package me.b0ne.android.apps.beeter.models;

import rx.e_2;

/**
 * Ignores every value, completion and error.
 */
final class NoopSubscriber implements e_2 {
    NoopSubscriber(FriendshipActionTask owner) {
        this.owner = owner;
    }

    final FriendshipActionTask owner;

    @Override
    public void a(Object o) {

    }

    @Override
    public void h_() {

    }

    @Override
    public void a(Throwable throwable) {

    }
}
