/*
 * Static Bluetooth control for the app: switching the adapter on and off, listing bonded devices,
 * discovery, and connecting through BluetoothA2DPConnector. Blocking work runs on new threads.
 * Results for enabling, disabling and listing bonded devices come back through a Handler made on
 * the calling thread, so those methods need a thread with a Looper. The adapter is switched on as
 * needed before listing, connecting or scanning, and DataStore records whether the app switched it
 * on.
 */
package com.draderen.stc.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.SystemClock;

import com.draderen.stc.activityrecognition.ActivityRecognitionService;
import com.draderen.stc.data.DataStore;
import com.draderen.stc.data.pojo.BTDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class BluetoothManager {

    /**
     * Non-null only between registerScanReceiver and unRegisterScanReceiver; startScanning can
     * hand its listener over only in that window.
     */
    private static BluetoothScanReceiver bluetoothScanReceiver = null;
    /**
     * The polling loops and the failure timers both use this 10 second limit.
     */
    private static final long BLUETOOTH_STATE_CHANGE_TIMEOUT = 10000;

    public static boolean isBluetoothEnabled(){
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if(bluetoothAdapter != null) {
            return bluetoothAdapter.isEnabled();
        }
        return false;
    }

    public static void enableBluetooth(final Context context, final BluetoothInteractionListener bluetoothInteractionListener){
        // Created on the calling thread, so onEnabled and the timed-out onFailed both run there.
        final Handler handler = new Handler();
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            // Reported at once on the calling thread when there is no default adapter.
            bluetoothInteractionListener.onFailed(true);
        }else{
            if (!bluetoothAdapter.isEnabled()) {
                final Runnable failureRunnable = new Runnable() {
                    @Override
                    public void run() {
                        bluetoothInteractionListener.onFailed(true);
                    }
                };
                // Fires onFailed after 10 seconds unless the worker removes it first; when the
                // worker returns false it leaves the timer, so the timeout reports the failure.
                handler.postDelayed(failureRunnable, BLUETOOTH_STATE_CHANGE_TIMEOUT);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (!enableBluetoothInternal(context, bluetoothAdapter)) {
                            return;
                        }
                        handler.removeCallbacks(failureRunnable);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                bluetoothInteractionListener.onEnabled();
                            }
                        });
                    }
                }).start();
            }else{
                // Already on, so onEnabled is called synchronously and no thread is started.
                bluetoothInteractionListener.onEnabled();
            }
        }
    }

    // Waits as long as enableBluetooth does before it reports failure, then gives up
    private static boolean enableBluetoothInternal(Context context, BluetoothAdapter bluetoothAdapter){
        // Recorded before enabling, so checkAndInitiateBluetoothConnection later knows it may
        // switch Bluetooth off.
        DataStore.setBluetoothStartedByApp(context, true);
        bluetoothAdapter.enable();
        long giveUpTime = SystemClock.uptimeMillis() + BLUETOOTH_STATE_CHANGE_TIMEOUT;
        // Polls every 500 ms; an adapter that comes up after 1.2 s is seen at the check near 1.5
        // s. Interrupts are logged and the wait continues.
        while (!bluetoothAdapter.isEnabled() && SystemClock.uptimeMillis() < giveUpTime) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Checked once more, so an adapter that came up right at the deadline still counts.
        return bluetoothAdapter.isEnabled();
    }

    /**
     * Mirrors enableBluetooth; onFailed(false) marks the failure as a disable failure.
     */
    public static void disableBluetooth(final Context context, final BluetoothInteractionListener bluetoothInteractionListener){
        final Handler handler = new Handler();
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            bluetoothInteractionListener.onFailed(false);
        }else{
            if (bluetoothAdapter.isEnabled()) {
                final Runnable failureRunnable = new Runnable() {
                    @Override
                    public void run() {
                        bluetoothInteractionListener.onFailed(false);
                    }
                };
                handler.postDelayed(failureRunnable, BLUETOOTH_STATE_CHANGE_TIMEOUT);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (!disableBluetoothInternal(context, bluetoothAdapter)) {
                            return;
                        }
                        handler.removeCallbacks(failureRunnable);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                bluetoothInteractionListener.onDisabled();
                            }
                        });
                    }
                }).start();
            }else{
                bluetoothInteractionListener.onDisabled();
            }
        }
    }

    private static boolean disableBluetoothInternal(Context context, BluetoothAdapter bluetoothAdapter){
        DataStore.setBluetoothStartedByApp(context, false);
        bluetoothAdapter.disable();
        long giveUpTime = SystemClock.uptimeMillis() + BLUETOOTH_STATE_CHANGE_TIMEOUT;
        while (bluetoothAdapter.isEnabled() && SystemClock.uptimeMillis() < giveUpTime) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return !bluetoothAdapter.isEnabled();
    }

    /**
     * The worker can block for up to 10 seconds enabling the adapter before reading the bonded
     * set; the list is delivered on the calling thread.
     */
    public static void getBondedDevices(final Context context, final DeviceListListener listListener){
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Set<BluetoothDevice> bluetoothDevices = getBondedDevicesInternal(context);
                final List<BTDevice> lst = new ArrayList<>();
                // A null set, as when there is no adapter, gives an empty list.
                if(bluetoothDevices != null){
                    for(BluetoothDevice bluetoothDevice : bluetoothDevices){
                        BTDevice btDevice = new BTDevice(bluetoothDevice);
                        lst.add(btDevice);
                    }
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listListener.onListDevices(lst);
                    }
                });
            }
        }).start();
    }

    private static Set<BluetoothDevice> getBondedDevicesInternal(Context context){
        Set<BluetoothDevice> bluetoothDevices = null;
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if(bluetoothAdapter != null){
            if (!bluetoothAdapter.isEnabled()) {
                // The result is ignored; if enabling times out, the bonded set is still read.
                enableBluetoothInternal(context, bluetoothAdapter);
            }
            bluetoothDevices = bluetoothAdapter.getBondedDevices();
        }
        return bluetoothDevices;
    }

    /**
     * Runs off the calling thread and hands the listener to BluetoothA2DPConnector, which decides
     * when it is called.
     */
    public static void connectToDevice(final Context context, final BTDevice btDevice, final BluetoothInteractionListener bluetoothInteractionListener){
        new Thread(new Runnable() {
            @Override
            public void run() {
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if(bluetoothAdapter != null) {
                    // With no adapter nothing happens and no callback is made.
                    if (!bluetoothAdapter.isEnabled()) {
                        enableBluetoothInternal(context, bluetoothAdapter);
                    }
                    BluetoothA2DPConnector.getInstance().tryConnectUsingA2dp(context, btDevice, bluetoothInteractionListener);
                }
            }
        }).start();
    }

    public static void pairDevice(final BTDevice btDevice, final BluetoothInteractionListener bluetoothInteractionListener){
        new Thread(new Runnable() {
            @Override
            public void run() {
                BluetoothA2DPConnector.getInstance().tryPairing(btDevice, bluetoothInteractionListener);
            }
        }).start();
    }

    /**
     * Enabling happens synchronously here, so this call can block the calling thread for up to 10
     * seconds.
     */
    public static void startScanning(final Context context, BluetoothInteractionListener bluetoothInteractionListener){
        // Found devices reach the listener only if registerScanReceiver was called first.
        if(bluetoothScanReceiver != null) {
            bluetoothScanReceiver.setBluetoothInteractionListener(bluetoothInteractionListener);
        }
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!bluetoothAdapter.isEnabled()) {
            enableBluetoothInternal(context, bluetoothAdapter);
        }
        // Cancelling first restarts any discovery that was already running.
        bluetoothAdapter.cancelDiscovery();
        bluetoothAdapter.startDiscovery();
    }

    public static void stopScanning(){
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if(bluetoothAdapter.isDiscovering()){
            bluetoothAdapter.cancelDiscovery();
        }
    }

    /**
     * A second call while registered does nothing; the receiver hears only ACTION_FOUND.
     */
    public static synchronized void registerScanReceiver(Context context){
        if(bluetoothScanReceiver == null) {
            bluetoothScanReceiver = new BluetoothScanReceiver();
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            context.registerReceiver(bluetoothScanReceiver, filter);
        }
    }

    /**
     * Android requires unregistering through the same context that was used to register.
     */
    public static synchronized void unRegisterScanReceiver(Context context){
        if(bluetoothScanReceiver != null) {
            context.unregisterReceiver(bluetoothScanReceiver);
            bluetoothScanReceiver = null;
        }
    }

    public static void getConnectedDevice(Context context, ConnectedDeviceListener connectedDeviceListener){
        BluetoothA2DPConnector.getInstance().getConnectedDevice(context, connectedDeviceListener);
    }

    /**
     * Same pattern as connectToDevice, ending in an A2DP disconnect.
     */
    public static void disConnectFromDevice(final Context context, final BTDevice btDevice, final BluetoothInteractionListener bluetoothInteractionListener){
        new Thread(new Runnable() {
            @Override
            public void run() {
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if(bluetoothAdapter != null) {
                    if (!bluetoothAdapter.isEnabled()) {
                        enableBluetoothInternal(context, bluetoothAdapter);
                    }
                    BluetoothA2DPConnector.getInstance().tryDisConnectUsingA2dp(context, btDevice, bluetoothInteractionListener);
                }
            }
        }).start();
    }

    /**
     * Called when movement is detected. It makes sure the recognition service is started, then
     * tries bonded devices one at a time, and the listener moves on to the next device whenever a
     * connection fails. A timer of five seconds per bonded device then checks whether anything is
     * connected: with three bonded devices the check runs after 15000 ms, and with none as soon as
     * the handler runs it. If nothing is connected and the app switched Bluetooth on, Bluetooth is
     * turned off and a snooze is set. If a device is connected, any snooze is cleared.
     */
    public static void checkAndInitiateBluetoothConnection(final Context context){
        ActivityRecognitionService.startService(context);
        BluetoothManager.getBondedDevices(context, new DeviceListListener() {
            @Override
            public void onListDevices(final List<BTDevice> lst) {
                final BluetoothInteractionListener listener = new BluetoothInteractionListener() {
                    @Override
                    public void onEnabled() {

                    }

                    @Override
                    public void onDisabled() {

                    }

                    @Override
                    public void onConnected(BTDevice btDevice) {

                    }

                    @Override
                    public void onDisconnected(BTDevice btDevice) {

                    }

                    @Override
                    public void onFailed(boolean isEnableFailed) {

                    }

                    @Override
                    public void onConnectionFailed(BTDevice btDevice) {
                        // Same lock as the first connect below, so removing the head and starting
                        // the next attempt do not interleave with it.
                        synchronized (lst){
                            if(lst.size() > 0) {
                                // The head is the device that just failed; the next one becomes
                                // the head and is tried, and the chain ends when the list is
                                // empty.
                                lst.remove(0);
                                if (lst.size() > 0) {
                                    connectToDevice(context, lst.get(0), this);
                                }
                            }
                        }
                    }

                    @Override
                    public void onDeviceFound(BTDevice btDevice) {

                    }

                    @Override
                    public void onPairingCompleted(BTDevice btDevice) {

                    }

                    @Override
                    public void onPairingFailed(BTDevice btDevice) {

                    }
                };
                // Created on the thread that delivers onListDevices, which is the thread that
                // called this method.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getConnectedDevice(context, new ConnectedDeviceListener() {
                            @Override
                            public void connectedDevices(List<BTDevice> lst) {
                                // This lst is the connected-device list and shadows the bonded
                                // list.
                                if(lst.size() <= 0){
                                    if(DataStore.isBluetoothStartedByApp(context)) {
                                        BluetoothManager.disableBluetooth(context, listener);
                                        DataStore.snooze();
                                    }
                                }else{
                                    DataStore.clearSnooze();
                                }
                            }
                        });
                    }
                }, (lst.size() * 5000));
                synchronized (lst){
                    // With no bonded devices nothing is tried, and only the delayed check runs.
                    if(lst.size()>0){
                        connectToDevice(context, lst.get(0), listener);
                    }
                }
            }
        });
    }
}
