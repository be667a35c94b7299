/*
 * Wraps a BluetoothDevice with the selected and connected flags used by the UI; two wrappers count
 * as equal when their hardware addresses match.
 */
package com.draderen.stc.data.pojo;

import android.bluetooth.BluetoothDevice;

public class BTDevice
{
	public boolean				isSelected;
	public boolean				isConnected;
	public BluetoothDevice		bluetoothDevice;

	public BTDevice(BluetoothDevice device)
	{
		this.bluetoothDevice = device;
	}

	public BluetoothDevice getBluetoothDevice()
	{
		return bluetoothDevice;
	}

	@Override
	public boolean equals(Object obj)
	{
		if(obj instanceof BTDevice)
		{
			BTDevice devObj = (BTDevice)obj;
			// Compares addresses ignoring case, so wrappers of the same device built at different
			// times are equal.
			return (devObj.bluetoothDevice.getAddress().equalsIgnoreCase(bluetoothDevice.getAddress()));
		}
		else
			return super.equals(obj);
	}

}
