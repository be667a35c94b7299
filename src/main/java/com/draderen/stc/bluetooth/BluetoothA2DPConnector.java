/*
 * getInstance hands out one shared connector. Its proxy field is filled by onServiceConnected
 * after getA2dp has asked the adapter for it, and waitForA2dp polls getA2dp until that happens.
 * Connecting and disconnecting send the request to the proxy, then poll its connected-device list
 * through waitForConnectionState; pairing polls the device's own bond state instead. Each try
 * method ends by posting one success-or-failure callback. The proxy field and its request flag are
 * touched both by callers and by the profile callbacks, so every method that reads or writes them
 * is synchronized.
 */
package com.draderen.stc.bluetooth;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.draderen.stc.data.DataStore;
import com.draderen.stc.data.pojo.BTDevice;

import java.util.ArrayList;
import java.util.List;

/*
 * Connects, disconnects and lists devices over the adapter's A2DP (media audio) profile proxy, which
 * is asked for once and kept while it stays connected. The try* methods run on a worker thread and
 * wait a bounded number of short sleeps (about 5 s) for the device to reach the state asked for;
 * every result reaches the listener on the main thread.
 */
public class BluetoothA2DPConnector implements BluetoothProfile.ServiceListener {

    /**
     * Number of polls in each wait loop; at WAIT_INTERVAL of 100 ms, 50 sleeps come to about 5 s.
     * waitForA2dp sleeps at most 50 times, while the <= loops in waitForConnectionState and
     * tryPairing check up to 51 times.
     */
    private static final int WAIT_COUNT = 50;
    private static final long WAIT_INTERVAL = 100;

    /**
     * Created on first use and kept, so the proxy it holds is shared by every caller instead of
     * being requested again.
     */
    private static BluetoothA2DPConnector instance;

    /**
     * Bound to the main looper, so the try methods' listener calls run there whatever thread did
     * the waiting.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Null until onServiceConnected delivers the proxy, and null again after
     * onServiceDisconnected.
     */
    private BluetoothA2dp bluetoothA2dp;
    /**
     * Set only when getProfileProxy accepts the request, so later calls made before
     * onServiceConnected do not ask again; if the request is refused, it stays false and the next
     * getA2dp call retries.
     */
    private boolean isProxyRequested;

    /**
     * Synchronized so that two threads racing on the first call cannot build two connectors, each
     * with its own proxy.
     */
    public static synchronized BluetoothA2DPConnector getInstance() {
        if (instance == null) {
            instance = new BluetoothA2DPConnector();
        }
        return instance;
    }

    /**
     * Does not wait for the proxy: if it has not arrived yet, or Bluetooth is off, the listener
     * gets an empty list and this call has only started the request. The listener runs on the
     * caller's thread, not through mainHandler.
     */
    public void getConnectedDevice(Context context, ConnectedDeviceListener connectedDeviceListener) {
        List<BTDevice> lst = new ArrayList<>();
        BluetoothA2dp a2dp = getA2dp(context);
        if (a2dp != null) {
            for (BluetoothDevice device : a2dp.getConnectedDevices()) {
                lst.add(new BTDevice(device));
            }
        }
        connectedDeviceListener.connectedDevices(lst);
    }

    /**
     * Blocks its thread for up to roughly 10 s: about 5 s waiting for the proxy, then about 5.1 s
     * for the device to show up as connected.
     */
    public void tryConnectUsingA2dp(Context context, final BTDevice btDevice, final BluetoothInteractionListener listener) {
        BluetoothA2dp a2dp = waitForA2dp(context);
        if (a2dp != null) {
            // The return value of connect is not used; the polling below alone decides success.
            a2dp.connect(btDevice.getBluetoothDevice());
        }
        // A null proxy makes the wait return false at once, so a missing proxy ends in
        // onConnectionFailed.
        final boolean connected = waitForConnectionState(a2dp, btDevice.getBluetoothDevice(), true);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (connected) {
                    listener.onConnected(btDevice);
                } else {
                    listener.onConnectionFailed(btDevice);
                }
            }
        });
    }

    /**
     * Same steps as tryConnectUsingA2dp, but here the wait is for the device to leave the
     * connected list.
     */
    public void tryDisConnectUsingA2dp(final Context context, final BTDevice btDevice, final BluetoothInteractionListener listener) {
        BluetoothA2dp a2dp = waitForA2dp(context);
        if (a2dp != null) {
            a2dp.disconnect(btDevice.getBluetoothDevice());
        }
        // A null proxy again gives false, so without a proxy the result is onConnectionFailed even
        // though nothing is connected.
        final boolean disconnected = waitForConnectionState(a2dp, btDevice.getBluetoothDevice(), false);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (disconnected) {
                    listener.onDisconnected(btDevice);
                    // Bluetooth is switched off only after onDisconnected has run, and only when
                    // the stored setting asks for it; the same listener is handed on to
                    // BluetoothManager.disableBluetooth.
                    if (DataStore.disableBTAfterDisconnect(context)) {
                        BluetoothManager.disableBluetooth(context, listener);
                    }
                } else {
                    listener.onConnectionFailed(btDevice);
                }
            }
        });
    }

    /**
     * Needs neither a Context nor the proxy: it works on the device directly.
     */
    public void tryPairing(final BTDevice btDevice, final BluetoothInteractionListener listener) {
        BluetoothDevice device = btDevice.getBluetoothDevice();
        boolean bonded = false;
        // If createBond returns false, no polling happens and the result is failure at once.
        if (device.createBond()) {
            for (int i = 0; i <= WAIT_COUNT && !bonded; i++) {
                bonded = device.getBondState() == BluetoothDevice.BOND_BONDED;
                if (!bonded) {
                    sleep();
                }
            }
        }
        // Copied into a final local so the anonymous Runnable can read it.
        final boolean paired = bonded;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (paired) {
                    listener.onPairingCompleted(btDevice);
                } else {
                    listener.onPairingFailed(btDevice);
                }
            }
        });
    }

    /**
     * Returns true as soon as the device's presence in the connected list matches the flag: listed
     * when connected is true, absent when it is false. For example, a device already gone at the
     * first check after a disconnect gives true without any sleep. A null proxy skips the loop and
     * gives false.
     */
    private boolean waitForConnectionState(BluetoothA2dp a2dp, BluetoothDevice device, boolean connected) {
        for (int i = 0; a2dp != null && i <= WAIT_COUNT; i++) {
            if (a2dp.getConnectedDevices().contains(device) == connected) {
                return true;
            }
            sleep();
        }
        return false;
    }

    /**
     * The first getA2dp call may only send the request; the later calls pick up the proxy once
     * onServiceConnected has stored it. If Bluetooth stays off, this returns null after 50 sleeps,
     * about 5 s.
     */
    private BluetoothA2dp waitForA2dp(Context context) {
        BluetoothA2dp a2dp = getA2dp(context);
        for (int i = 0; a2dp == null && i < WAIT_COUNT; i++) {
            sleep();
            a2dp = getA2dp(context);
        }
        return a2dp;
    }

    /**
     * The A2DP proxy once the profile has connected; until then it is asked for, once, and null
     * comes back. Null too while there is no adapter or it is off.
     */
    private synchronized BluetoothA2dp getA2dp(Context context) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            return null;
        }
        // The application context is passed so the proxy is not tied to the caller's Activity or
        // Service.
        if (bluetoothA2dp == null && !isProxyRequested) {
            isProxyRequested = bluetoothAdapter.getProfileProxy(context.getApplicationContext(), this, BluetoothProfile.A2DP);
        }
        // Still null right after a request, because the proxy only arrives later through
        // onServiceConnected.
        return bluetoothA2dp;
    }

    @Override
    public synchronized void onServiceConnected(int profile, BluetoothProfile proxy) {
        // The cast holds because the only proxy ever requested is for BluetoothProfile.A2DP; the
        // profile argument is not checked.
        bluetoothA2dp = (BluetoothA2dp) proxy;
    }

    @Override
    public synchronized void onServiceDisconnected(int profile) {
        // Clearing both fields lets the next getA2dp request a fresh proxy.
        bluetoothA2dp = null;
        isProxyRequested = false;
    }

    /**
     * An interrupt only ends this one sleep early; it is printed, and the calling loop goes on
     * counting.
     */
    private static void sleep() {
        try {
            Thread.sleep(WAIT_INTERVAL);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
