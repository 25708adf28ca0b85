/*
 * Orders Twitter4J statuses by ascending id. Ids are compared directly rather than subtracted,
 * because a long difference cannot be returned as an int without overflow.
 */
package me.b0ne.android.apps.beeter.models;

import java.util.Comparator;

import twitter4j.Status;

final class StatusIdComparator implements Comparator {
    @Override
    public int compare(Object lhs1, Object rhs1) {
        Status lhs = (Status) lhs1;
        Status rhs = (Status) rhs1;
        return lhs.getId() > rhs.getId() ? 1 : (lhs.getId() == rhs.getId() ? 0 : -1);
    }
}
