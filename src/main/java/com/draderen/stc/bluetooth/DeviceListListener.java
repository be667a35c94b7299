/*
 * Receives bonded devices as BTDevice objects, empty when there is no adapter.
 */
package com.draderen.stc.bluetooth;

import com.draderen.stc.data.pojo.BTDevice;

import java.util.List;

public interface DeviceListListener {
    void onListDevices(List<BTDevice> lst);
}
