/*
 * Shows the phone's paired Bluetooth devices in a vertical list and lets the user connect,
 * disconnect or pair each one through BluetoothManager. Each action shows a progress message, and
 * the matching Bluetooth callback hides it again after HIDE_PROGRESS_DELAY. While the fragment is
 * resumed, a self-reposting runnable on mHandler keeps asking for the connected devices and marks
 * each listed entry as connected or not. The list is a single lstDevices instance shared with the
 * adapter, so every refresh changes it in place and then notifies the adapter.
 */
package com.draderen.stc.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.draderen.stc.R;
import com.draderen.stc.bluetooth.BluetoothInteractionListener;
import com.draderen.stc.bluetooth.BluetoothManager;
import com.draderen.stc.bluetooth.ConnectedDeviceListener;
import com.draderen.stc.bluetooth.DeviceListListener;
import com.draderen.stc.core.BaseFragment;
import com.draderen.stc.data.pojo.BTDevice;
import com.draderen.stc.ui.adapters.DevicesAdapter;

import java.util.ArrayList;
import java.util.List;

public class PairedDevicesFragment extends BaseFragment implements DevicesAdapter.DeviceActionListener, BluetoothInteractionListener, DeviceListListener, ConnectedDeviceListener {

    private RecyclerView pairedDevicesRecyclerView;
    /**
     * Created once and never replaced, because the adapter holds this same reference; swapping in
     * a new list would leave the adapter showing stale rows.
     */
    private List<BTDevice> lstDevices = new ArrayList<>();
    private DevicesAdapter devicesAdapter;
    private static final long HIDE_PROGRESS_DELAY = 2500;
    private static final long TRACK_BLUETOOTH_CONNECTION_DELAY = 300;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_paired_devices, container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        pairedDevicesRecyclerView = view.findViewById(R.id.pairedDevicesRecyclerView);
        pairedDevicesRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        devicesAdapter = new DevicesAdapter(lstDevices, this);
        pairedDevicesRecyclerView.setAdapter(devicesAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The bonded list is fetched first, then polling starts at once via post; onPause removes
        // the runnable so polling stops while the fragment is not visible.
        getBondedDevices();
        mHandler.post(trackConnectionRunnable);
    }

    @Override
    public void onPause() {
        super.onPause();
        mHandler.removeCallbacks(trackConnectionRunnable);
    }

    private void getBondedDevices() {
        showProgress("Fetching Paired Devices");
        // Clearing and notifying here empties the visible list while the request runs; the fresh
        // list arrives later in onListDevices.
        lstDevices.clear();
        devicesAdapter.notifyDataSetChanged();
        BluetoothManager.getBondedDevices(getActivity(), this);
    }

    @Override
    public int getActionBarTitleStringResource() {
        return R.string.paired_devices;
    }


    @Override
    public void onConnectClicked(BTDevice btDevice) {
        showProgress("Connecting...");
        BluetoothManager.connectToDevice(getActivity(), btDevice, this);
    }

    @Override
    public void onDisconnectClicked(BTDevice btDevice) {
        showProgress("Disconnecting...");
        BluetoothManager.disConnectFromDevice(getActivity(), btDevice, this);
    }

    @Override
    public void onPairClicked(BTDevice btDevice) {
        showProgress("Pairing...");
        BluetoothManager.pairDevice(btDevice, this);
    }

    @Override
    public void onEnabled() {
        hideProgress(HIDE_PROGRESS_DELAY);
    }

    @Override
    public void onDisabled() {
        hideProgress(HIDE_PROGRESS_DELAY);
    }

    @Override
    public void onConnected(BTDevice btDevice) {
        hideProgress(HIDE_PROGRESS_DELAY);
    }

    @Override
    public void onDisconnected(BTDevice btDevice) {
        hideProgress(HIDE_PROGRESS_DELAY);
    }

    @Override
    public void onFailed(boolean isEnableFailed) {
        hideProgress(HIDE_PROGRESS_DELAY);
    }

    @Override
    public void onConnectionFailed(BTDevice btDevice) {
        hideProgress(HIDE_PROGRESS_DELAY);
    }

    @Override
    public void onDeviceFound(BTDevice btDevice) {

    }

    @Override
    public void onPairingCompleted(BTDevice btDevice) {
        hideProgress(HIDE_PROGRESS_DELAY);
    }

    @Override
    public void onPairingFailed(BTDevice btDevice) {
        hideProgress(HIDE_PROGRESS_DELAY);
    }


    @Override
    public void onListDevices(List<BTDevice> lst) {
        // Replaces the contents in place instead of assigning lst, keeping the adapter's reference
        // valid.
        hideProgress(HIDE_PROGRESS_DELAY);
        lstDevices.clear();
        lstDevices.addAll(lst);
        devicesAdapter.notifyDataSetChanged();
    }

    @Override
    public void connectedDevices(List<BTDevice> lst) {
        // Skips the update if the adapter has not been created yet.
        if(devicesAdapter != null) {
            for(BTDevice btDevice: lstDevices) {
                // Membership uses List.contains, so it depends on BTDevice.equals; a device absent
                // from lst is marked not connected, and an empty lst clears every flag.
                btDevice.isConnected = lst.contains(btDevice);
            }
            devicesAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Polls connected devices, then reposts itself after TRACK_BLUETOOTH_CONNECTION_DELAY, so it
     * repeats until onPause removes it.
     */
    private Runnable trackConnectionRunnable = new Runnable() {
        @Override
        public void run() {
            BluetoothManager.getConnectedDevice(getActivity(), PairedDevicesFragment.this);
            mHandler.postDelayed(this, TRACK_BLUETOOTH_CONNECTION_DELAY);
        }
    };
}
