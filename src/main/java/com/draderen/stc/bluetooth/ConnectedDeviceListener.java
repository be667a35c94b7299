/*
 * Receives a list of currently connected Bluetooth devices for a request.
 */
package com.draderen.stc.bluetooth;

import com.draderen.stc.data.pojo.BTDevice;

import java.util.List;

public interface ConnectedDeviceListener {
    void connectedDevices(List<BTDevice> lst);
}
