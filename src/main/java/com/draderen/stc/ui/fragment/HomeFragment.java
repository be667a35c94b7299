/*
 * Home screen that scans for Bluetooth devices, lists them in a bottom sheet, and runs pairing,
 * connecting and disconnecting through BluetoothManager, which reports back through the listener
 * interfaces implemented here. The scan button either enables Bluetooth, starts a timed scan or
 * stops one. Starting collapses the sheet and clears the list; stopping expands the sheet with the
 * results. While resumed, a handler runnable polls connected devices every 300 ms to refresh each
 * row's connected flag. Location permission is requested when the view is created: granting it
 * restarts ActivityRecognitionService and denying it finishes the activity.
 */
package com.draderen.stc.ui.fragment;

import android.Manifest;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draderen.stc.R;
import com.draderen.stc.activityrecognition.ActivityRecognitionService;
import com.draderen.stc.bluetooth.BluetoothInteractionListener;
import com.draderen.stc.bluetooth.BluetoothManager;
import com.draderen.stc.bluetooth.ConnectedDeviceListener;
import com.draderen.stc.core.BaseFragment;
import com.draderen.stc.data.DataStore;
import com.draderen.stc.data.pojo.BTDevice;
import com.draderen.stc.permission.PermissionRequester;
import com.draderen.stc.ui.adapters.DevicesAdapter;
import com.draderen.stc.ui.view.ScanView;
import com.draderen.stc.util.DialogHelper;

import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends BaseFragment implements BluetoothInteractionListener, DevicesAdapter.DeviceActionListener, ConnectedDeviceListener, PermissionRequester.PermissionRequestListener {
    /**
     * Poll interval in milliseconds for the connected-device refresh loop.
     */
    private static final long TRACK_BLUETOOTH_CONNECTION_DELAY = 300;
    /**
     * Passed to hideProgress after each connect, disconnect or pairing result.
     */
    private static final long HIDE_PROGRESS_DELAY = 2500;

    private ScanView scanView;
    private Button btnStartStopScan;
    private RecyclerView btDevicesRecyclerView;
    private RelativeLayout bottomSheet;
    private BottomSheetBehavior<RelativeLayout> mBottomSheetBehavior;
    private DevicesAdapter devicesAdapter;
    private TextView closeText;

    /**
     * The same list instance is given to DevicesAdapter, so adding, clearing or updating entries
     * here changes what the adapter shows on its next refresh.
     */
    private List<BTDevice> lstDevices = new ArrayList<>();


    /**
     * Reposts itself after each poll, so it repeats every TRACK_BLUETOOTH_CONNECTION_DELAY until
     * onPause removes it; results arrive in connectedDevices.
     */
    private Runnable trackConnectionRunnable = new Runnable() {
        @Override
        public void run() {

            BluetoothManager.getConnectedDevice(getActivity(),HomeFragment.this);
            mHandler.postDelayed(this, TRACK_BLUETOOTH_CONNECTION_DELAY);
        }
    };

    /**
     * Posted with the stored scan duration so a scan ends by itself even without a Stop tap.
     */
    private Runnable stopScanningRunnable = new Runnable() {
        @Override
        public void run() {
            stopScanning();
        }
    };

    private PermissionRequester permissionRequester;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_home,container,false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        scanView = view.findViewById(R.id.scan_view);
        btnStartStopScan = view.findViewById(R.id.btnStartStopScan);
        closeText = view.findViewById(R.id.close_text);
        btDevicesRecyclerView = view.findViewById(R.id.btDevicesRecyclerView);

        btDevicesRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL,false));
        bottomSheet = view.findViewById(R.id.bottomSheet);
        mBottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
        // Hideable and starting hidden, the sheet only appears when a scan collapses it to the
        // peek height or a stop expands it.
        mBottomSheetBehavior.setSkipCollapsed(false);
        mBottomSheetBehavior.setHideable(true);
        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        mBottomSheetBehavior.setPeekHeight(getResources().getDimensionPixelSize(R.dimen.bottom_sheet_peek_height));

        // If location permission is missing, the request is made here and its result comes back
        // through onRequestPermissionsResult.
        checkForPermissions();
        btnStartStopScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With Bluetooth off, a tap enables it instead of scanning. The turn-on animation
                // runs until onEnabled, onDisabled or onFailed stops it.
                if (!BluetoothManager.isBluetoothEnabled()) {
                    scanView.startTurnOnAnimation();
                    BluetoothManager.enableBluetooth(getActivity(), HomeFragment.this);
                } else if (scanView.isScanning()) {
                    stopScanning();
                } else {
                    startScanning();
                }
            }
        });

        closeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            }
        });

        devicesAdapter = new DevicesAdapter(lstDevices,this);
        btDevicesRecyclerView.setAdapter(devicesAdapter);
    }

    private void checkForPermissions(){
        if(!PermissionRequester.hasPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)){
            permissionRequester = new PermissionRequester();
            permissionRequester.addRequest(Manifest.permission.ACCESS_FINE_LOCATION,"Auto bluetooth connector require location permission to search bluetooth devices");
            permissionRequester.setPermissionRequestListener(this);
            permissionRequester.triggerRequests(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        BluetoothManager.registerScanReceiver(getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        BluetoothManager.unRegisterScanReceiver(getActivity());
        // Ends any scan still running when the fragment leaves the screen; as a side effect the
        // sheet is expanded.
        stopScanning();
    }

    @Override
    public void onResume() {
        super.onResume();
        checkAndUpdateButton();
        mHandler.post(trackConnectionRunnable);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Without this removal, the self-reposting runnable would keep polling after the fragment
        // is paused.
        mHandler.removeCallbacks(trackConnectionRunnable);
    }

    private void stopScanning() {
        // Cancels the pending auto-stop so a manual stop is not followed by a second stop when the
        // timer fires.
        mHandler.removeCallbacks(stopScanningRunnable);
        scanView.stopScanAnimation();
       BluetoothManager.stopScanning();
        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        checkAndUpdateButton();
    }

    private void startScanning() {
        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        // Cleared before the scan starts so devices from the previous scan do not mix with new
        // results.
        lstDevices.clear();
        scanView.startScanAnimation();
        BluetoothManager.startScanning(getActivity(),this);
        checkAndUpdateButton();
        // Removing first makes a restart replace the old timer. postDelayed reads the stored
        // duration as milliseconds, so a stored 12000 stops the scan 12 s later.
        mHandler.removeCallbacks(stopScanningRunnable);
        mHandler.postDelayed(stopScanningRunnable, DataStore.getBTScanDuration(getActivity()));
    }

    /**
     * Bluetooth state is checked before scan state: off gives Enable BT, on and scanning gives
     * Stop, otherwise Scan.
     */
    private void checkAndUpdateButton() {
        if (!BluetoothManager.isBluetoothEnabled()) {
            btnStartStopScan.setText("Enable BT");
        } else {
            if (scanView.isScanning()){
                btnStartStopScan.setText("Stop");
            } else {
                btnStartStopScan.setText("Scan");
            }
        }
    }

    @Override
    public boolean isHomeFragment() {
        return true;
    }

    @Override
    public int getActionBarTitleStringResource() {
        return R.string.app_name;
    }

    @Override
    public void onEnabled() {
        scanView.stopTurnOnAnimation();
        checkAndUpdateButton();
    }

    @Override
    public void onDisabled() {
        scanView.stopTurnOnAnimation();
        checkAndUpdateButton();
    }

    @Override
    public void onConnected(BTDevice device) {
        hideProgress(HIDE_PROGRESS_DELAY);
        // After a connection the list is emptied and the sheet hidden, so the next use starts from
        // a new scan.
        lstDevices.clear();
        devicesAdapter.notifyDataSetChanged();
        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        DialogHelper.showDialog(getActivity(),device.getBluetoothDevice().getName()+" Connected!!");
    }

    @Override
    public void onDisconnected(BTDevice device) {
        hideProgress(HIDE_PROGRESS_DELAY);
    }

    @Override
    public void onFailed(boolean isEnablingFailed) {
        // The flag only selects the message; in both cases the turn-on animation stops and the
        // button label is refreshed.
        if(isEnablingFailed) {
            DialogHelper.showDialog(getActivity(),"Enabling bluetooth failed!!");
        } else {
            DialogHelper.showDialog(getActivity(),"Disabling bluetooth failed!!");
        }
        scanView.stopTurnOnAnimation();
        checkAndUpdateButton();
    }

    @Override
    public void onConnectionFailed(BTDevice device) {
        hideProgress(HIDE_PROGRESS_DELAY);
        DialogHelper.showDialog(getActivity(),"Failed to connect to "+device.getBluetoothDevice().getName());
    }

    @Override
    public void onDeviceFound(BTDevice device) {
        // Duplicates are found through BTDevice equality. A repeat report keeps the existing entry
        // and its isConnected flag, and only swaps in the new bluetoothDevice.
        int index = lstDevices.indexOf(device);
        if(index<0) {
            lstDevices.add(device);
        } else {
            BTDevice existingDevice = lstDevices.get(index);
            existingDevice.bluetoothDevice = device.bluetoothDevice;
        }
        devicesAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPairingCompleted(BTDevice device) {
        hideProgress(HIDE_PROGRESS_DELAY);
        String message = device.getBluetoothDevice().getName() + " paired successfully";
        lstDevices.clear();
        devicesAdapter.notifyDataSetChanged();
        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        DialogHelper.showDialog(getActivity(),message);
    }

    @Override
    public void onPairingFailed(BTDevice device) {
        hideProgress(HIDE_PROGRESS_DELAY);
        String message = "Pairing : " + device.getBluetoothDevice().getName() + " Failed";
        DialogHelper.showDialog(getActivity(),message);
    }

    @Override
    public void onConnectClicked(BTDevice device) {
        showProgress("Connecting...");
        // Stopping the scan also cancels its timer and expands the sheet before the connection
        // attempt.
        stopScanning();
        BluetoothManager.connectToDevice(getActivity(),device,HomeFragment.this);
    }

    @Override
    public void onDisconnectClicked(BTDevice device) {
        showProgress("Disconnecting...");
        stopScanning();
        BluetoothManager.disConnectFromDevice(getActivity(),device,HomeFragment.this);
    }

    @Override
    public void onPairClicked(BTDevice device) {
        // The scan is stopped before pairing starts, so discovery and the auto-stop timer are not
        // left running during pairing.
        stopScanning();
        showProgress("Pairing...");
        BluetoothManager.pairDevice(device,this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionRequester.onRequestPermissionsResult(requestCode,permissions,grantResults);
    }

    @Override
    public void connectedDevices(List<BTDevice> devices) {
        if(devicesAdapter!=null){

            for (BTDevice btDevice:lstDevices){
                // A listed device is marked connected exactly when the polled list contains it by
                // equality, so devices no longer reported revert to disconnected.
                btDevice.isConnected = devices.contains(btDevice);
            }
            devicesAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPermissionGranted(String permission) {
        // Stopping and then starting restarts the service now that location permission has been
        // granted.
        ActivityRecognitionService.stopService(getActivity());
        ActivityRecognitionService.startService(getActivity());
    }

    @Override
    public void onPermissionDenied(String permission) {
        getActivity().finish();
    }
}
