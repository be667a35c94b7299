/*
 * Callbacks for Bluetooth enabling, disabling, connecting, pairing and scan results, passed into
 * the BluetoothManager methods that take this listener.
 */
package com.draderen.stc.bluetooth;

import com.draderen.stc.data.pojo.BTDevice;

public interface BluetoothInteractionListener {
    void onEnabled();
    void onDisabled();
    void onConnected(BTDevice btDevice);
    void onDisconnected(BTDevice btDevice);
    void onFailed(boolean isEnableFailed);
    void onConnectionFailed(BTDevice btDevice);
    void onDeviceFound(BTDevice btDevice);
    void onPairingCompleted(BTDevice btDevice);
    void onPairingFailed(BTDevice btDevice);
}
