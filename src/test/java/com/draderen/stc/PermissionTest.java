/*
 * Exercises HomeActivity's request for fine location, which each test starts without. The test
 * catches the request intent that the launch sends, then replays the system's answer through
 * receiveResult after a chosen delay. It checks the app's branches. A grant restarts
 * ActivityRecognitionService and a denial finishes the activity. A denial that comes back at once
 * offers the app's settings page instead. Refusing the rationale dialog finishes the activity.
 */
package com.draderen.stc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.draderen.stc.activityrecognition.ActivityRecognitionService;
import com.draderen.stc.ui.activity.HomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class PermissionTest extends AppTest {

    private static final String LOCATION = Manifest.permission.ACCESS_FINE_LOCATION;
    private HomeActivity activity;

    @Before
    public void withoutLocation() {
        shadowOf(app).denyPermissions(LOCATION);
    }

    private Intent launchAndAsk() {
        activity = launch().get();
        // The permission request is recorded as an activity started for a result, and its first
        // requested name must be fine location.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(LOCATION, request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)[0]);
        return request;
    }

    /** The system's answer, some time after the request (the app reads the wall clock). */
    private void answer(Intent request, boolean granted, long afterMillis) throws InterruptedException {
        Thread.sleep(afterMillis);
        // The names and results arrays pair up by index, as the platform delivers them.
        Intent result = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {LOCATION})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[] {granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
        idle();
    }

    @Test
    public void grantingRestartsDriveMonitoring() throws Exception {
        Intent request = launchAndAsk();
        // Drops earlier service records, such as the start at app creation, so the next stop and
        // start come from the grant.
        forgetServiceCalls();
        // Grants in the shadow as well, so the app's own permission checks agree with the result
        // it receives.
        shadowOf(app).grantPermissions(LOCATION);
        // A 600 ms delay makes the answer arrive after the 500 ms window that the quick-denial
        // test relies on.
        answer(request, true, 600);

        // A stop followed by a start means the drive monitoring service was restarted, not merely
        // started.
        assertEquals(ActivityRecognitionService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(ActivityRecognitionService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void denyingFinishes() throws Exception {
        // With the same 600 ms delay, a denial ends the activity.
        answer(launchAndAsk(), false, 600);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void denialBackAtOnceOffersTheSettingsScreen() throws Exception {
        launch(); // a first start loads the classes, so that this one answers within 500 ms
        // With no delay, the denial arrives inside 500 ms, so the app keeps running and shows a
        // dialog instead.
        answer(launchAndAsk(), false, 0);
        assertFalse(activity.isFinishing());

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Settings", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent opens the details page of this app's own package.
        assertEquals("package:com.draderen.stc", settings.getDataString());
    }

    @Test
    public void notNowOnTheRationaleFinishes() {
        // When a rationale is due, a dialog explaining the need comes before any request.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(LOCATION, true);
        activity = launch().get();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals("Auto bluetooth connector require location permission to search bluetooth devices\n",
                shadowOf(dialog).getMessage());
        // The negative choice on the rationale ends the activity without requesting the
        // permission.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }
}
