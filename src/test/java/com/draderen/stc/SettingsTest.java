/*
 * Walks the Settings screen through each control. It checks the defaults, that every change is
 * written to DataStore at once, and that the drive monitoring boxes stop and start
 * ActivityRecognitionService. A fresh launch must then show the saved values.
 */
package com.draderen.stc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;
import android.widget.Spinner;

import com.draderen.stc.activityrecognition.ActivityRecognitionService;
import com.draderen.stc.data.DataStore;
import com.draderen.stc.ui.activity.HomeActivity;

import org.junit.Test;

public class SettingsTest extends AppTest {

    private HomeActivity activity;

    private void openSettings() {
        NavigationTest.openFromDrawer(activity, 2);
        // Waits 100 ms after opening so the fragment's views exist before they are looked up.
        idleFor(100);
    }

    private CheckBox box(int id) {
        return activity.findViewById(id);
    }

    /**
     * Takes the next recorded service start or stop and returns its class name.
     */
    private String nextServiceCall(boolean started) {
        return (started ? shadowOf(app).getNextStartedService() : shadowOf(app).getNextStoppedService())
                .getComponent().getClassName();
    }

    @Test
    public void showsTheDefaultsThenKeepsEachChange() {
        activity = launch().get();
        openSettings();
        Spinner scanDuration = activity.findViewById(R.id.scan_duration);
        // Spinner items are seconds. The default is 15, and at position 5 the item is 30, which is
        // stored as 30000 ms.
        assertEquals(15, scanDuration.getSelectedItem());
        assertTrue(box(R.id.enable_drive_monitoring).isChecked());
        assertFalse(box(R.id.show_drive_monitoring).isChecked());
        assertTrue(box(R.id.show_drive_monitoring).isEnabled());
        assertTrue(box(R.id.disable_bt_after_disconnect).isChecked());
        // Clears the service calls made so far, so the checks below see only those caused by each
        // click.
        forgetServiceCalls();

        scanDuration.setSelection(5);
        idleFor(100);
        assertEquals(30000, DataStore.getBTScanDuration(app));

        // Showing drive monitoring in the notification restarts the service: a stop, then a start.
        box(R.id.show_drive_monitoring).performClick();
        assertTrue(DataStore.showDriveMonitoringInNotification(app));
        assertEquals(ActivityRecognitionService.class.getName(), nextServiceCall(false));
        assertEquals(ActivityRecognitionService.class.getName(), nextServiceCall(true));

        // Turning monitoring off greys out the notification box and only stops the service.
        box(R.id.enable_drive_monitoring).performClick();
        assertFalse(DataStore.isDriveMonitoringEnabled(app));
        assertFalse(box(R.id.show_drive_monitoring).isEnabled());
        assertEquals(ActivityRecognitionService.class.getName(), nextServiceCall(false));
        assertNull(shadowOf(app).getNextStartedService());

        box(R.id.disable_bt_after_disconnect).performClick();
        assertFalse(DataStore.disableBTAfterDisconnect(app));

        // Turning monitoring back on starts the service. The second click leaves it off for the
        // relaunch check.
        box(R.id.enable_drive_monitoring).performClick();
        assertEquals(ActivityRecognitionService.class.getName(), nextServiceCall(true));
        box(R.id.enable_drive_monitoring).performClick();

        activity.finish();
        activity = launch().get();
        openSettings();
        // After relaunch, the notification box stays checked even though it is disabled, because
        // its saved value survives independently.
        assertEquals(30, ((Spinner) activity.findViewById(R.id.scan_duration)).getSelectedItem());
        assertFalse(box(R.id.enable_drive_monitoring).isChecked());
        assertTrue(box(R.id.show_drive_monitoring).isChecked());
        assertFalse(box(R.id.show_drive_monitoring).isEnabled());
        assertFalse(box(R.id.disable_bt_after_disconnect).isChecked());
    }
}
