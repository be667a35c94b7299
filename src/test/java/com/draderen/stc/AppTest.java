/*
 * Base for the Robolectric tests. Before each test it grants permissions, builds a BluetoothA2dp
 * proxy that the shadow adapter hands to the app, calls CarStereoA2dpShadow.acceptAll, and resets
 * app statics that would otherwise carry state from one test into the next. Subclasses drive the
 * main looper by hand with idle, idleFor and runTasksUntil, which move Robolectric's clock only as
 * far as asked. They use waitUntil where the app's worker threads must run in real time alongside
 * the looper.
 */
package com.draderen.stc;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.draderen.stc.activityrecognition.ActivityRecognisedReceiver;
import com.draderen.stc.bluetooth.BluetoothA2DPConnector;
import com.draderen.stc.bluetooth.BluetoothManager;
import com.draderen.stc.data.DataStore;
import com.draderen.stc.data.datastructure.Pipe;
import com.draderen.stc.receivers.LocationProviderChangedReceiver;
import com.draderen.stc.stubs.CarStereoA2dpShadow;
import com.draderen.stc.ui.activity.HomeActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

/** The app under Robolectric, with the phone's radio and a car stereo (A2DP) standing by. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Application app;
    protected BluetoothAdapter adapter;
    protected BluetoothA2dp a2dp;

    @Before
    public void setUpPhone() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        adapter = BluetoothAdapter.getDefaultAdapter();
        // Built through ReflectionHelpers because BluetoothA2dp has no public constructor.
        a2dp = ReflectionHelpers.callConstructor(BluetoothA2dp.class,
                ClassParameter.from(Context.class, app), ClassParameter.from(BluetoothAdapter.class, adapter));
        // The app's getProfileProxy call receives this same object, so the tests read through a2dp
        // the very devices the app connected.
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp);
        CarStereoA2dpShadow.acceptAll();
        // The app's own statics outlive a test in Robolectric's class loader
        ReflectionHelpers.setStaticField(BluetoothA2DPConnector.class, "instance", null);
        ReflectionHelpers.setStaticField(BluetoothManager.class, "bluetoothScanReceiver", null);
        // Set to 0 so that the first location change in a test is not treated as coming within a
        // second of one from an earlier test.
        ReflectionHelpers.setStaticField(LocationProviderChangedReceiver.class, "lastTick", 0L);
        ((Pipe<?>) ReflectionHelpers.getStaticField(ActivityRecognisedReceiver.class, "detectionPipe")).clear();
        // A snooze left over from another test would make the app ignore activity updates.
        DataStore.clearSnooze();
    }

    /** Forgets the service starts and stops recorded so far, so a test sees only its own. */
    protected void forgetServiceCalls() {
        // Each getNext call removes one entry, and || stops at the first non-null, so started
        // services drain first and stopped ones after; the loop ends only when both queues give
        // null.
        while (shadowOf(app).getNextStartedService() != null || shadowOf(app).getNextStoppedService() != null) {
        }
    }

    protected ActivityController<HomeActivity> launch() {
        // The activity receives the intent the launcher would send; setup takes it through create,
        // start and resume to visible.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(HomeActivity.class, launcher).setup();
    }

    protected BluetoothDevice device(String address, String name, int bondState) {
        // The bond state set here is what the device reports; being listed among the adapter's
        // bonded devices is set separately by bond.
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(bondState);
        return device;
    }

    protected void bond(BluetoothDevice... devices) {
        // Replaces the whole bonded set, so a second call keeps only its own devices. The set's
        // iteration order need not match the argument order, which is why AutoConnectTest asks the
        // adapter which device comes first.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(devices)));
    }

    protected static void idle() {
        // Runs only tasks that are already due; delayed ones stay queued.
        runTasksUntil(SystemClock.uptimeMillis());
    }

    protected static void idleFor(long millis) {
        // Runs the tasks due within the next millis and leaves the clock that far ahead; for
        // example, idleFor(10000) fires a task posted with a 5 s delay.
        runTasksUntil(SystemClock.uptimeMillis() + millis);
    }

    /**
     * Runs the main looper's tasks one by one up to the given uptime. Robolectric's own idle() runs
     * animation frames on and on, each moving the clock, while an endless animation (ScanView's) runs.
     */
    protected static void runTasksUntil(long uptime) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        Duration next;
        // A zero time means the queue is empty. Tasks posted by a task that ran are picked up on a
        // later pass if they are due by uptime.
        while (!(next = looper.getNextScheduledTaskTime()).isZero() && next.toMillis() <= uptime) {
            looper.runOneTask();
        }
        // The clock ends at uptime exactly; Math.max keeps it from moving back when the tasks
        // already carried it past.
        ShadowSystemClock.advanceBy(Duration.ofMillis(Math.max(0, uptime - SystemClock.uptimeMillis())));
    }

    /** Lets a drawer or bottom sheet finish sliding: it moves as the screen is drawn. */
    protected static void settle(Activity activity) {
        // Three rounds of 500 ms, or 1.5 s of clock in all, each followed by a draw.
        for (int i = 0; i < 3; i++) {
            runTasksUntil(SystemClock.uptimeMillis() + 500);
            // Drawing onto a 1×1 bitmap is enough to make the view tree draw, and that is what
            // moves the sliding views.
            activity.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        }
    }

    /** Lays the list out and gives its rows. */
    protected List<View> rows(RecyclerView list) {
        // An exact 720×2000 px measure and layout make the RecyclerView create its rows; only rows
        // that fit in the 2000 px come back.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 2000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    protected static String text(View view, int id) {
        // The id must exist in view and belong to a TextView, or this throws.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Runs the main looper while the app's worker threads work, until the condition holds. */
    protected void waitUntil(Callable<Boolean> condition) throws Exception {
        // Up to 1500 rounds of 10 ms real sleep, about 15 s plus looper work, before the test
        // fails. The condition is checked right after idle, so a result a worker has posted is
        // seen in the same round; delayed tasks run only if the condition itself moves the clock.
        for (int i = 0; i < 1500; i++) {
            idle();
            if (condition.call()) {
                return;
            }
            // Real time, so the app's worker threads can progress between rounds.
            Thread.sleep(10);
        }
        fail("condition not reached");
    }
}
