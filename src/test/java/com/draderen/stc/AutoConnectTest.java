/*
 * Exercises the automatic connection that BluetoothManager.checkAndInitiateBluetoothConnection
 * starts with the adapter off. The tests follow it to the connected list, the adapter's state, the
 * app's "started by app" mark and the snooze in DataStore. The last test reads DataStore's private
 * snoozeTime to check how the snooze length grows.
 */
package com.draderen.stc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;

import com.draderen.stc.bluetooth.BluetoothManager;
import com.draderen.stc.data.DataStore;
import com.draderen.stc.stubs.CarStereoA2dpShadow;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class AutoConnectTest extends AppTest {

    @Test
    public void refusingDeviceIsPassedOverForTheNextBondedOne() throws Exception {
        bond(device("00:11:22:33:44:55", "Car Kit", BluetoothDevice.BOND_BONDED),
                device("66:77:88:99:AA:BB", "Headset", BluetoothDevice.BOND_BONDED));
        // The app tries the bonded devices in the adapter's order
        BluetoothDevice first = adapter.getBondedDevices().iterator().next();
        CarStereoA2dpShadow.refuse(first);
        // Snoozed beforehand, so that the checks at the end show the snooze is gone after a
        // successful connection.
        DataStore.snooze();

        BluetoothManager.checkAndInitiateBluetoothConnection(app);
        waitUntil(() -> a2dp.getConnectedDevices().size() == 1);
        assertNotEquals(first.getAddress(), a2dp.getConnectedDevices().get(0).getAddress());
        // The adapter starts off in these tests, so it must be the app that turned it on.
        assertTrue(DataStore.isBluetoothStartedByApp(app));

        // Ten seconds of clock let any delayed step after the connection run before the final
        // checks.
        idleFor(10000);
        assertFalse(DataStore.isSnoozed());
        assertTrue(adapter.isEnabled());
    }

    @Test
    public void nothingConnectingTurnsBluetoothOffAndSnoozes() throws Exception {
        BluetoothDevice stereo = device("00:11:22:33:44:55", "Car Kit", BluetoothDevice.BOND_BONDED);
        bond(stereo);
        CarStereoA2dpShadow.refuse(stereo);

        BluetoothManager.checkAndInitiateBluetoothConnection(app);
        // Each check moves the clock by 1 s so the app's delayed steps fire, while waitUntil's
        // real sleeps let its worker thread poll the refused connection.
        waitUntil(() -> {
            idleFor(1000);
            return DataStore.isSnoozed();
        });
        // Bluetooth may go off in a later task than the one setting the snooze, so this is awaited
        // on its own.
        waitUntil(() -> !adapter.isEnabled());
        assertFalse(DataStore.isBluetoothStartedByApp(app));
    }

    @Test
    public void snoozeGrowsByFiveMinutesUpToThirty() {
        // Seven snoozes in a row expect 5, 10, 15, 20, 25, 30 and again 30 minutes.
        for (int times = 1; times <= 7; times++) {
            DataStore.snooze();
            long snoozeTime = ReflectionHelpers.getStaticField(DataStore.class, "snoozeTime");
            // snoozeTime is an absolute time in ms; rounding to whole minutes absorbs the few ms
            // between snooze and this read. For example, the third snooze gives about 900000 ms,
            // which is 15.
            long minutes = Math.round((snoozeTime - System.currentTimeMillis()) / 60000.0);
            assertEquals(Math.min(5 * times, 30), minutes);
        }
    }
}
