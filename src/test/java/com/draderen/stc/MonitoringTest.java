/*
 * Drives ActivityRecognitionService from outside: the GPS provider is switched on the shadow
 * LocationManager, and the service itself is built with Robolectric. Results are read from
 * notification 7076, the titles of notifications, and the started- and stopped-service queues,
 * which are drained before each test. Boot is played by checking which receiver the manifest gives
 * for ACTION_BOOT_COMPLETED and then running the application's onCreate again.
 */
package com.draderen.stc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;

import com.draderen.stc.activityrecognition.ActivityRecognitionService;
import com.draderen.stc.data.DataStore;
import com.draderen.stc.receivers.BootCompleteReceiver;
import com.draderen.stc.ui.activity.HomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

/** Drive monitoring's service, its halt and resume with the location setting, and boot. */
public class MonitoringTest extends AppTest {

    /**
     * Compared with the class names in the components of recorded service intents.
     */
    private static final String SERVICE = ActivityRecognitionService.class.getName();
    private NotificationManager notifications;

    @Before
    public void noServiceCallsYet() {
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        forgetServiceCalls();
    }

    private void gps(boolean on) {
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        // idle delivers the provider-change broadcast to the app.
        idle();
    }

    private static String title(Notification notification) {
        // Reads the title the notification was built with.
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    @Test
    public void gpsOffHaltsMonitoringAndGpsOnResumesIt() throws Exception {
        gps(false);
        // Turning GPS off both posts the halt notification and stops the service.
        assertEquals("Drive Monitor Halted!!", title(shadowOf(notifications).getNotification(7076)));
        assertEquals(SERVICE, shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // A real second passes, so the next change does not fall within a second of this one.
        Thread.sleep(1000);
        gps(true);
        // Turning GPS back on removes the halt notification and starts the service again.
        assertNull(shadowOf(notifications).getNotification(7076));
        assertEquals(SERVICE, shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void withMonitoringOffLocationChangesStartNothing() throws Exception {
        // With monitoring off, neither change posts a notification or starts the service.
        DataStore.setDriveMonitoringEnabled(app, false);
        gps(false);
        assertNull(shadowOf(notifications).getNotification(7076));
        Thread.sleep(1000);
        gps(true);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aChangeWithinASecondOfTheLastIsIgnored() {
        gps(false);
        // The second change comes at once, so it is ignored: the halt notification stays and no
        // service starts.
        gps(true);
        assertEquals("Drive Monitor Halted!!", title(shadowOf(notifications).getNotification(7076)));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void serviceRunsInTheForegroundOnlyWhenAskedTo() {
        // Start flags 0 and start id 1.
        ServiceController<ActivityRecognitionService> service =
                Robolectric.buildService(ActivityRecognitionService.class).create().startCommand(0, 1);
        // With the setting off by default, the service does not go to the foreground.
        assertNull(shadowOf(service.get()).getLastForegroundNotification());
        service.destroy();

        // With the setting on, the foreground notification "Drive Monitor Running" appears, and
        // its tap intent opens HomeActivity.
        DataStore.setShowDriveMonitoringInNotification(app, true);
        service = Robolectric.buildService(ActivityRecognitionService.class).create().startCommand(0, 1);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Drive Monitor Running", title(notification));
        assertEquals(HomeActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        service.destroy();
    }

    @Test
    public void bootWakesTheAppWhichResumesMonitoringWhenOn() {
        List<ResolveInfo> receivers = app.getPackageManager()
                .queryBroadcastReceivers(new Intent(Intent.ACTION_BOOT_COMPLETED), 0);
        // Only the first receiver matching the boot broadcast is checked.
        assertEquals(BootCompleteReceiver.class.getName(), receivers.get(0).activityInfo.name);

        // The process Android starts for the broadcast creates the application again
        DataStore.setDriveMonitoringEnabled(app, false);
        // With monitoring off, onCreate starts no service.
        app.onCreate();
        assertNull(shadowOf(app).getNextStartedService());
        DataStore.setDriveMonitoringEnabled(app, true);
        app.onCreate();
        // With monitoring on, onCreate starts ActivityRecognitionService.
        assertEquals(SERVICE, shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
