/*
 * Drives the services tab end to end through the running app and a test server: adding reminder
 * types, editing their time and distance thresholds, deleting them, and viewing one type's service
 * history. Most tests start from withReminders, which leaves a position in Cache carrying two
 * reminder configs; row 0 is Air filter and row 1 is Engine oil. Results are checked both on
 * screen and in Cache.devicePosition().getPmconfigs(), so each edit has to reach the cached
 * position before the next step reads it.
 */
package ir.selnora.selnora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import ir.selnora.selnora.core.Cache;
import ir.selnora.selnora.core.SocketController;
import ir.selnora.selnora.ui.LaunchActivity;
import ir.selnora.selnora.ui.component.ServiceSwitchItem;
import ir.selnora.selnora.ui.fragment.DashboardFragment;
import ir.selnora.selnora.ui.fragment.ManageServicesFragment;
import ir.selnora.selnora.ui.fragment.ServicesFragment;
import ir.selnora.selnora.ui.fragment.ShowServicesFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The services tab. */
public class ServicesTest extends AppTestCase {

    /** Reminder types air filter and engine oil added, and a position that carries them. */
    private void withReminders() throws Exception {
        // Saving with nothing ticked must be refused first; after that both boxes are ticked
        // through their parent rows, since the clicks go to the rows rather than to the check
        // boxes.
        live();
        click(main, R.id.servicesTab);
        click(main, R.id.addServicesFragment);
        click(main, R.id.save_btn);
        assertEquals("Select at least one service", toast());
        ((View) main.findViewById(R.id.oilCheckBox).getParent()).performClick();
        ((View) main.findViewById(R.id.airfilterCheckBox).getParent()).performClick();
        click(main, R.id.save_btn);
        // The confirm dialog warns that added types are permanent, and the reminders are only sent
        // once yes is pressed.
        assertEquals("Added services can't be deleted", title(dialog()));
        press(dialog(), R.id.yesbtn);
        waitFor(() -> "Service reminders added".equals(toast()));
        waitForScreen(main, ServicesFragment.class);
        // A position report is needed because the reminder configs are read from the cached
        // position; the wait below only passes once that position lists both added types.
        server.report(imei, 35.7, 51.4, 0, 0, 12.5f, 0, 0);
        waitFor(() -> Cache.devicePosition() != null && Cache.devicePosition().getPmconfigs().size() == 2);
    }

    /**
     * Rows of the manage list are read straight from scroll_layout by index, so row(1) is the
     * second reminder in the order the screen lays them out.
     */
    private ServiceSwitchItem row(int index) {
        return (ServiceSwitchItem) ((ViewGroup) main.findViewById(R.id.scroll_layout)).getChildAt(index);
    }

    /**
     * Sends only a down event at (1,1) with no matching up. The threshold checks below show that
     * this is enough to step a value: one touch gives 30, two give 60.
     */
    private static void touch(View button) {
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    @Test
    public void reminderThresholdsAreEditedAndKept() throws Exception {
        withReminders();
        click(main, R.id.manageServicesFragment);
        waitForScreen(main, ManageServicesFragment.class);
        assertEquals("Air filter", ((TextView) row(0).findViewById(R.id.name)).getText().toString());
        row(1).findViewById(R.id.name).performClick();
        Dialog config = dialog();
        assertEquals("Set when Engine oil is due", ((TextView) config.findViewById(R.id.text_dialog)).getText().toString());
        press(config, R.id.btn_dialog);
        assertEquals("Set a time or a distance", toast());
        // Child 0 of dialog_layout is the time block and child 1 is the distance block; a block's
        // value can only change after its switch is turned on.
        View time = ((ViewGroup) config.findViewById(R.id.dialog_layout)).getChildAt(0);
        time.findViewById(R.id.switchCompat).performClick();
        touch(time.findViewById(R.id.upBtn));
        touch(time.findViewById(R.id.upBtn));
        // Two touches from an empty value give 60, so the second config (Engine oil) must store a
        // time threshold of 60.
        press(config, R.id.btn_dialog);
        waitFor(() -> "Changes saved".equals(toast()));
        waitFor(() -> Cache.devicePosition().getPmconfigs().get(1).getTimethreshold() == 60);
        // the dialog opens again with the kept value
        row(1).findViewById(R.id.name).performClick();
        // The reopened dialog must read its value back from the kept config instead of starting
        // again from zero.
        View again = ((ViewGroup) dialog().findViewById(R.id.dialog_layout)).getChildAt(0);
        assertEquals("60", ((TextView) again.findViewById(R.id.valueEditText)).getText().toString());
    }

    @Test
    public void reminderAddedFromManagementIsStoredWithItsThresholds() throws Exception {
        // No reminders are added first, so the new type becomes the only config at index 0.
        live();
        server.report(imei, 35.7, 51.4, 0, 0, 12.5f, 0, 0);
        waitFor(() -> Cache.devicePosition() != null);
        click(main, R.id.servicesTab);
        click(main, R.id.manageServicesFragment);
        waitForScreen(main, ManageServicesFragment.class);
        click(main, R.id.add_service_btn);
        AlertDialog types = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Finds Air filter by its label rather than by position, because the order of the offered
        // types isn't fixed by this test.
        for (int i = 0; i < types.getListView().getAdapter().getCount(); i++)
            if (types.getListView().getAdapter().getItem(i).equals("Air filter"))
                shadowOf(types).clickOnItem(i);
        waitFor(() -> row(0) != null);
        View time = ((ViewGroup) dialog().findViewById(R.id.dialog_layout)).getChildAt(0);
        time.findViewById(R.id.switchCompat).performClick();
        touch(time.findViewById(R.id.upBtn));
        press(dialog(), R.id.btn_dialog);
        waitFor(() -> "Changes saved".equals(toast()));
        // One touch on the time block stores 30, and the key asserted next shows the label "Air
        // filter" maps to the key "airfilter".
        waitFor(() -> Cache.devicePosition().getPmconfigs().size() == 1 && Cache.devicePosition().getPmconfigs().get(0).getTimethreshold() == 30);
        assertEquals("airfilter", Cache.devicePosition().getPmconfigs().get(0).getPmkey());
    }

    @Test
    public void onlyTheMasterDeletesAndTheTypeCanBeAddedAgain() throws Exception {
        withReminders();
        click(main, R.id.manageServicesFragment);
        waitForScreen(main, ManageServicesFragment.class);
        // The master flag is a string; while it is "false" the remove tap only shows a toast and
        // deletes nothing.
        Cache.defaultDevice.setIsmaster("false");
        row(1).findViewById(R.id.remove).performClick();
        assertEquals("Only the master user can do this", toast());
        Cache.defaultDevice.setIsmaster("true");
        row(1).findViewById(R.id.remove).performClick();
        assertEquals("Delete this service reminder?", title(dialog()));
        press(dialog(), R.id.yesbtn);
        waitFor(() -> ((ViewGroup) main.findViewById(R.id.scroll_layout)).getChildCount() == 1);
        assertEquals(1, Cache.devicePosition().getPmconfigs().size());
        click(main, R.id.add_service_btn);
        AlertDialog types = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView list = types.getListView();
        boolean offered = false;
        // Any one match makes offered true; Engine oil was the deleted row 1, so the type must be
        // offered again once its config is gone.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            offered |= list.getAdapter().getItem(i).equals("Engine oil");
        assertTrue(offered);
    }

    @Test
    public void remindersAddedWhileTheUserLeft() throws Exception {
        live();
        click(main, R.id.servicesTab);
        click(main, R.id.addServicesFragment);
        ((View) main.findViewById(R.id.oilCheckBox).getParent()).performClick();
        click(main, R.id.save_btn);
        // Both taps run while this test holds the server's monitor. The checks after the block
        // need the reminders toast to show and the dashboard to stay current even though the tab
        // changed while the save was pending.
        synchronized (server) {
            press(dialog(), R.id.yesbtn);
            click(main, R.id.dashboardTab);
        }
        waitFor(() -> "Service reminders added".equals(toast()));
        settle();
        assertTrue(current(main) instanceof DashboardFragment);
    }

    @Test
    public void reminderDeletedWhileThePositionCameBySms() throws Exception {
        live();
        server.report(imei, 35.7, 51.4, 0, 0, 12.5f, 0, 0);
        // the position of an SMS answer, with the socket down, carries no reminders
        receiveSms("+9830000001", server.receiveSms("+989121234567", "12345678 getgps"));
        // The intent returned by nextScreen() is delivered to the running activity, and the socket
        // is then closed, so the later add and delete run while only the SMS position is known.
        controller.pause().newIntent(nextScreen()).resume();
        SocketController.getInstance().closeSocket();
        click(main, R.id.servicesTab);
        click(main, R.id.manageServicesFragment);
        click(main, R.id.add_service_btn);
        // Takes whichever type is listed first; this test only needs one reminder row to exist.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        waitFor(() -> row(0) != null);
        // The threshold dialog that opens after adding is dismissed unsaved, and deleting the row
        // must still empty the list.
        dialog().dismiss();
        row(0).findViewById(R.id.remove).performClick();
        press(dialog(), R.id.yesbtn);
        waitFor(() -> ((ViewGroup) main.findViewById(R.id.scroll_layout)).getChildCount() == 0);
    }

    @Test
    public void serviceHistoryOfOneType() throws Exception {
        withReminders();
        click(main, R.id.manageServicesFragment);
        waitForScreen(main, ManageServicesFragment.class);
        row(0).findViewById(R.id.name).performClick();
        // Sets a distance threshold on Air filter (row 0), leaving its time unset.
        View distance = ((ViewGroup) dialog().findViewById(R.id.dialog_layout)).getChildAt(1);
        distance.findViewById(R.id.switchCompat).performClick();
        touch(distance.findViewById(R.id.upBtn));
        press(dialog(), R.id.btn_dialog);
        waitFor(() -> "Changes saved".equals(toast()));
        main.onBackPressed();
        click(main, R.id.viewServicesFragment);
        ViewGroup types = main.findViewById(R.id.scroll_layout);
        // The history screen lists one entry per added type, so two here.
        assertEquals(2, types.getChildCount());
        types.getChildAt(0).performClick();
        waitForScreen(main, ShowServicesFragment.class);
        waitFor(() -> ((ViewGroup) main.findViewById(R.id.scroll_layout)).getChildCount() == 1);
        View service = ((ViewGroup) main.findViewById(R.id.scroll_layout)).getChildAt(0);
        // The single history entry's time_label is expected to show "98 9121234567", and the
        // button then carries the type's name.
        assertEquals("98 9121234567", ((TextView) service.findViewById(R.id.time_label)).getText().toString());
        assertEquals("Air filter", ((Button) main.findViewById(R.id.add_service_btn)).getText().toString());
    }

    @Test
    public void manageEntryIsForTheMasterOnly() throws Exception {
        main = dashboard();
        click(main, R.id.servicesTab);
        // The manage entry is hidden once the user isn't master; the tab has to be left and
        // entered again before the new flag shows.
        assertEquals(View.VISIBLE, main.findViewById(R.id.manageServicesLayout).getVisibility());
        Cache.defaultDevice.setIsmaster("false");
        click(main, R.id.dashboardTab);
        click(main, R.id.servicesTab);
        assertEquals(View.GONE, main.findViewById(R.id.manageServicesLayout).getVisibility());
    }
}
