/*
 * Checks, under Robolectric, that CDialogFragment reports button and list-item clicks to the
 * activity hosting it through CDialogListener, passing the fragment's tag. Host records every
 * callback as a string in events, so each test can compare the whole sequence in order.
 * shownDialog drains the main looper so that a pending show or recreate has run before the dialog
 * is looked up by tag.
 */
package me.b0ne.android.orcommon;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CDialogFragmentTest {

    public static class Host extends FragmentActivity implements CDialogFragment.CDialogListener {
        final List<String> events = new ArrayList<>();

        @Override
        public void onPositiveBtnClick(String tag) { events.add("positive:" + tag); }

        @Override
        public void onNeutralBtnClick(String tag) { events.add("neutral:" + tag); }

        @Override
        public void onNegativeBtnClick(String tag) { events.add("negative:" + tag); }

        /**
         * The index is part of the event, so a click on item 1 of the dialog tagged t is recorded
         * as "item1:t".
         */
        @Override
        public void onItemsClick(String tag, int which) { events.add("item" + which + ":" + tag); }

        @Override
        public void onDialogCancel(String tag) { events.add("cancel:" + tag); }

        @Override
        public void onDialogDismiss(String tag) { events.add("dismiss:" + tag); }
    }

    private static AlertDialog shownDialog(Host host, String tag) {
        // show() commits its fragment transaction asynchronously, so without idling here
        // findFragmentByTag could return null.
        shadowOf(getMainLooper()).idle();
        return (AlertDialog) ((CDialogFragment) host.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    @Test
    public void buttonReachesRecreatedHostWithTag() {
        ActivityController<Host> controller = Robolectric.buildActivity(Host.class).setup();
        CDialogFragment dialog = CDialogFragment.newInstance();
        dialog.setMessage("Delete?");
        dialog.setNegativeBtnText("No");
        dialog.setPositiveBtnText("Yes");
        dialog.show(controller.get().getSupportFragmentManager(), "delete_confirm_dialog");
        shadowOf(getMainLooper()).idle();

        // Recreating destroys the first Host and restores the dialog fragment from saved state, so
        // the click must reach the new Host from controller.get(), not the one the dialog was
        // shown from.
        controller.recreate();
        Host host = controller.get();
        AlertDialog alert = shownDialog(host, "delete_confirm_dialog");
        assertEquals("Delete?", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();

        // The click also dismisses the dialog, so the dismiss event must follow the positive one,
        // in that order.
        assertEquals(Arrays.asList("positive:delete_confirm_dialog", "dismiss:delete_confirm_dialog"), host.events);
    }

    @Test
    public void itemClickReachesHostWithIndex() {
        Host host = Robolectric.setupActivity(Host.class);
        CDialogFragment dialog = CDialogFragment.newInstance();
        dialog.setItems(new String[]{"c", "b", "a"});
        dialog.show(host.getSupportFragmentManager(), "recent_search_list_dialog");

        AlertDialog alert = shownDialog(host, "recent_search_list_dialog");
        // Position 1 is "b", and the listener is expected to receive which = 1.
        alert.getListView().performItemClick(null, 1, 1);
        shadowOf(getMainLooper()).idle();

        assertEquals(Arrays.asList("item1:recent_search_list_dialog", "dismiss:recent_search_list_dialog"), host.events);
    }
}
