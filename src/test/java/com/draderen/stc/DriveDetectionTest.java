/*
 * Each update builds an ActivityRecognitionResult, sends it to ActivityRecognisedReceiver and
 * reports whether ActivityRecognitionService was started as a result. Because the started-service
 * queue is drained before each test and one entry is taken per update, every single update's
 * outcome is checked, including those that start nothing.
 */
package com.draderen.stc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.draderen.stc.activityrecognition.ActivityRecognisedReceiver;
import com.draderen.stc.activityrecognition.ActivityRecognitionService;
import com.draderen.stc.data.DataStore;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;

/** Plays Google Play services' part: it sends the app's receiver each activity update. */
public class DriveDetectionTest extends AppTest {

    /**
     * Both arrays lead with UNKNOWN and differ only in the moving confidences: 15 + 5 = 20 here
     * against 19 below. The voting test shows that this one counts as a driving vote and the other
     * does not.
     */
    private static final DetectedActivity[] PROBABLY_DRIVING = {
            new DetectedActivity(DetectedActivity.UNKNOWN, 60),
            new DetectedActivity(DetectedActivity.IN_VEHICLE, 15),
            new DetectedActivity(DetectedActivity.ON_BICYCLE, 5)};
    private static final DetectedActivity[] PROBABLY_NOT = {
            new DetectedActivity(DetectedActivity.UNKNOWN, 70),
            new DetectedActivity(DetectedActivity.IN_VEHICLE, 19)};

    @Before
    public void noServiceStartedYet() {
        forgetServiceCalls();
    }

    /** Whether the update started the automatic connection (which starts the monitoring service). */
    private boolean update(DetectedActivity... activities) {
        // Both 1000 values are the result's time fields.
        ActivityRecognitionResult result = new ActivityRecognitionResult(Arrays.asList(activities), 1000L, 1000L);
        Intent intent = new Intent(app, ActivityRecognisedReceiver.class)
                .putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT", result);
        // An explicit broadcast addressed to the receiver class.
        app.sendBroadcast(intent);
        // Runs the receiver and whatever it posts before the started service is checked.
        idle();
        // Takes only the next started service; an update that started nothing leaves null.
        Intent started = shadowOf(app).getNextStartedService();
        return started != null && ActivityRecognitionService.class.getName().equals(started.getComponent().getClassName());
    }

    @Test
    public void drivingStartsTheAutomaticConnection() throws Exception {
        BluetoothDevice stereo = device("00:11:22:33:44:55", "Car Kit", BluetoothDevice.BOND_BONDED);
        bond(stereo);

        // A 75% IN_VEHICLE result starts the connection on its own, with no vote.
        assertTrue(update(new DetectedActivity(DetectedActivity.IN_VEHICLE, 75)));
        // The stereo is the only bonded device, so it must be the one connected.
        waitUntil(() -> a2dp.getConnectedDevices().size() == 1);
        assertEquals(stereo.getAddress(), a2dp.getConnectedDevices().get(0).getAddress());
    }

    @Test
    public void unknownResultsVoteOverTheLastThree() {
        // Votes run D, N, N, D, D; only the fifth update has two driving results among its last
        // three.
        assertFalse(update(PROBABLY_DRIVING));
        assertFalse(update(PROBABLY_NOT));
        assertFalse(update(PROBABLY_NOT));
        // The first vote has left the last three
        assertFalse(update(PROBABLY_DRIVING));
        assertTrue(update(PROBABLY_DRIVING));
    }

    @Test
    public void walkingStartsNothingAndClearsTheVotes() {
        assertFalse(update(PROBABLY_DRIVING));
        // ON_FOOT clears the earlier driving vote, so the next PROBABLY_DRIVING is again a lone
        // vote.
        assertFalse(update(new DetectedActivity(DetectedActivity.ON_FOOT, 90)));
        assertFalse(update(PROBABLY_DRIVING));
    }

    @Test
    public void updatesAreIgnoredWhileSnoozed() {
        // While snoozed, even a 90% IN_VEHICLE result starts nothing.
        DataStore.snooze();
        assertFalse(update(new DetectedActivity(DetectedActivity.IN_VEHICLE, 90)));
        DataStore.clearSnooze();
        // Once the snooze is cleared, ON_BICYCLE at 60 starts the connection, so cycling counts
        // like a vehicle here.
        assertTrue(update(new DetectedActivity(DetectedActivity.ON_BICYCLE, 60)));
    }
}
