/*
 * Stand-in for the car stereo at the far end of the A2DP link, on the test class path only.
 * Robolectric's ShadowBluetoothA2dp knows connected devices but not connect or disconnect: here
 * connect marks the device connected, as a stereo that accepts the link would, unless it was told to
 * refuse that device; disconnect drops it. The app's main code knows nothing of it.
 */
package com.draderen.stc.stubs;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothA2dp;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@Implements(BluetoothA2dp.class)
public class CarStereoA2dpShadow extends ShadowBluetoothA2dp {

    private static final Set<String> refusedAddresses = ConcurrentHashMap.newKeySet();

    public static void refuse(BluetoothDevice device) {
        refusedAddresses.add(device.getAddress());
    }

    public static void acceptAll() {
        refusedAddresses.clear();
    }

    // The app connects on a worker thread and lists on the main thread.
    @Implementation
    protected synchronized boolean connect(BluetoothDevice device) {
        if (refusedAddresses.contains(device.getAddress())) {
            return false;
        }
        addDevice(device, BluetoothProfile.STATE_CONNECTED);
        return true;
    }

    @Implementation
    protected synchronized boolean disconnect(BluetoothDevice device) {
        removeDevice(device);
        return true;
    }

    @Override
    @Implementation
    protected synchronized List<BluetoothDevice> getConnectedDevices() {
        return super.getConnectedDevices();
    }
}
