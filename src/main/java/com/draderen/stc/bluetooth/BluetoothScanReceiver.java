package com.draderen.stc.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.draderen.stc.data.pojo.BTDevice;

public class BluetoothScanReceiver extends BroadcastReceiver {

    private BluetoothInteractionListener bluetoothInteractionListener;

    public void setBluetoothInteractionListener(BluetoothInteractionListener bluetoothInteractionListener) {
        this.bluetoothInteractionListener = bluetoothInteractionListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        // Registered on start, so a device can be found before a scan of ours has set a listener
        if (device != null && bluetoothInteractionListener != null) {
            bluetoothInteractionListener.onDeviceFound(new BTDevice(device));
        }
    }
}
