/*
 * Drives HomeActivity through its scan button and the row buttons of its device list, feeding
 * found devices as ACTION_FOUND broadcasts. Results shown in the UI are read from the button text,
 * the bottom sheet's state and the latest alert dialog. Outcomes that come from worker threads are
 * awaited with waitUntil, while timed steps such as the scan duration are stepped through task by
 * task. One test swaps in RefusingAdapterShadow so that enabling the radio fails.
 */
package com.draderen.stc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.SystemClock;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import com.draderen.stc.data.DataStore;
import com.draderen.stc.stubs.CarStereoA2dpShadow;
import com.draderen.stc.ui.activity.HomeActivity;
import com.draderen.stc.ui.view.ScanView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.List;

public class HomeScreenTest extends AppTest {

    private HomeActivity activity;
    private Button scanButton;

    private void open() {
        activity = launch().get();
        // The button reads "Enable BT" while the radio is off, "Scan" when it is on, and "Stop"
        // during a scan.
        scanButton = activity.findViewById(R.id.btnStartStopScan);
    }

    private void found(BluetoothDevice device) {
        // idle delivers the broadcast and runs the list update it causes.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        idle();

    }

    private List<View> rows() {
        return rows((RecyclerView) activity.findViewById(R.id.btDevicesRecyclerView));
    }

    private int sheetState() {
        // The tests expect STATE_COLLAPSED during a scan, STATE_EXPANDED after it, and
        // STATE_HIDDEN once closed.
        return BottomSheetBehavior.from(activity.findViewById(R.id.bottomSheet)).getState();
    }

    /**
     * Null if no alert dialog has been shown.
     */
    private String dialogMessage() {
        return ShadowAlertDialog.getLatestAlertDialog() == null ? null
                : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Scans and finds the device, then taps its row's button, which must read the given text. */
    private void findAndTap(BluetoothDevice device, String buttonText) {
        scanButton.performClick();
        found(device);
        // Lets 300 ms of tasks run before the first row is read and its button tapped.
        idleFor(300);
        Button button = rows().get(0).findViewById(R.id.btnConnect);
        assertEquals(buttonText, button.getText());
        button.performClick();
    }

    @Test
    public void enableThenScanListsEachFoundDeviceOnce() throws Exception {
        open();
        // The adapter is off at launch, so the button offers to enable it.
        assertEquals("Enable BT", scanButton.getText());
        scanButton.performClick();
        // Enabling finishes on a worker thread, hence the wait.
        waitUntil(() -> "Scan".contentEquals(scanButton.getText()));
        assertTrue(adapter.isEnabled());

        scanButton.performClick();
        assertEquals("Stop", scanButton.getText());
        assertTrue(adapter.isDiscovering());
        assertTrue(((ScanView) activity.findViewById(R.id.scan_view)).isScanning());
        settle(activity);
        // The sheet is collapsed while the scan runs.
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheetState());

        BluetoothDevice stereo = device("00:11:22:33:44:55", "Car Kit", BluetoothDevice.BOND_NONE);
        BluetoothDevice headset = device("66:77:88:99:AA:BB", null, BluetoothDevice.BOND_BONDED);
        found(stereo);
        found(headset);
        // The stereo is found twice but listed once, so there are two rows.
        found(stereo);
        List<View> rows = rows();
        assertEquals(2, rows.size());
        assertEquals("Car Kit", text(rows.get(0), R.id.device_name));
        assertEquals("00:11:22:33:44:55", text(rows.get(0), R.id.device_address));
        // The row's button follows the bond state: BOND_NONE offers Pair, BOND_BONDED offers
        // Connect.
        assertEquals("Pair", text(rows.get(0), R.id.btnConnect));
        // A device with a null name is shown as "UN_KNOWN".
        assertEquals("UN_KNOWN", text(rows.get(1), R.id.device_name));
        assertEquals("Connect", text(rows.get(1), R.id.btnConnect));

        scanButton.performClick();
        assertEquals("Scan", scanButton.getText());
        assertFalse(adapter.isDiscovering());
        settle(activity);
        // Stopping the scan ends discovery and expands the sheet; close_text then hides it.
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheetState());
        activity.findViewById(R.id.close_text).performClick();
        settle(activity);
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheetState());
    }

    @Test
    public void scanEndsAfterTheDurationFromSettings() {
        // A 5000 ms scan; the adapter is enabled before open so the button reads "Scan" at once.
        DataStore.setBTScanDuration(app, 5000);
        adapter.enable();
        open();
        scanButton.performClick();
        long start = SystemClock.uptimeMillis();
        // Task by task: the scan animation's frames keep the looper busy
        runTasksUntil(start + 4900);
        assertEquals("Stop", scanButton.getText());
        // "Stop" at 4900 ms and "Scan" at 5100 ms show the scan ending at the 5 s mark.
        runTasksUntil(start + 5100);
        assertEquals("Scan", scanButton.getText());
        assertFalse(adapter.isDiscovering());
    }

    @Test
    public void enablingFailsWithoutAnAdapter() {
        // With no adapter supported, enabling fails with the dialog at once and the button still
        // offers to enable.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        open();
        scanButton.performClick();
        idle();
        assertEquals("Enabling bluetooth failed!!", dialogMessage());
        assertEquals("Enable BT", scanButton.getText());
    }

    /** A phone that refuses to switch its radio on. */
    @Implements(BluetoothAdapter.class)
    public static class RefusingAdapterShadow extends ShadowBluetoothAdapter {
        @Implementation
        @Override
        protected boolean enable() {
            return false;
        }
    }

    @Test
    @Config(shadows = RefusingAdapterShadow.class)
    public void refusedEnablingFailsOnceAndStopsWaiting() throws Exception {
        open();
        scanButton.performClick();
        // The app's waiting thread starts its clock once it has asked for Bluetooth
        waitUntil(() -> DataStore.isBluetoothStartedByApp(app));
        Thread.sleep(100);
        // Moves the clock 10 s so the deadline of the app's waiting thread passes.
        idleFor(10000);
        waitUntil(() -> "Enabling bluetooth failed!!".equals(dialogMessage()));
        // Real sleeps give the app's thread time to react, in case it were still watching for the
        // radio.
        Thread.sleep(600);
        // Bluetooth comes on late, once the app has given up
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        Thread.sleep(600);
        idle();
        // The late STATE_ON changes nothing: the button still offers to enable.
        assertEquals("Enable BT", scanButton.getText());
    }

    @Test
    public void scanViewUnderAnExactWidthKeepsItsOwnHeight() {
        ScanView scanView = new ScanView(app);
        // The view reports a height of 100 rather than taking the 800 limit offered.
        scanView.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        assertEquals(100, scanView.getMeasuredHeight());
    }

    @Test
    public void pairingEndsInItsDialog() throws Exception {
        adapter.enable();
        open();
        BluetoothDevice stereo = device("00:11:22:33:44:55", "Car Kit", BluetoothDevice.BOND_NONE);
        // Makes createBond return true for this device. The Speaker below lacks this, so
        // tryPairing fails at once without polling.
        shadowOf(stereo).setCreatedBond(true);
        findAndTap(stereo, "Pair");
        // The progress message shows while a worker thread does the pairing.
        assertEquals("Pairing...", text(activity.getWindow().getDecorView(), R.id.progress_message));
        waitUntil(() -> "Car Kit paired successfully".equals(dialogMessage()));
        assertEquals(BluetoothDevice.BOND_BONDED, stereo.getBondState());

        BluetoothDevice other = device("66:77:88:99:AA:BB", "Speaker", BluetoothDevice.BOND_NONE);
        findAndTap(other, "Pair");
        waitUntil(() -> "Pairing : Speaker Failed".equals(dialogMessage()));
    }

    @Test
    public void connectThenDisconnectTurnsBluetoothOff() throws Exception {
        adapter.enable();
        open();
        BluetoothDevice stereo = device("00:11:22:33:44:55", "Car Kit", BluetoothDevice.BOND_BONDED);
        findAndTap(stereo, "Connect");
        // The progress message shows while a worker thread waits for the connection.
        assertEquals("Connecting...", text(activity.getWindow().getDecorView(), R.id.progress_message));
        waitUntil(() -> "Car Kit Connected!!".equals(dialogMessage()));
        assertEquals(BluetoothProfile.STATE_CONNECTED, a2dp.getConnectionState(stereo));

        // Once connected, the row offers Disconnect.
        findAndTap(stereo, "Disconnect");
        // The radio goes off only if DataStore.disableBTAfterDisconnect is true; nothing in this
        // test sets it, so the test relies on its default being on.
        waitUntil(() -> !adapter.isEnabled());
        assertTrue(a2dp.getConnectedDevices().isEmpty());
    }

    @Test
    public void deviceRefusingTheLinkFailsToConnect() throws Exception {
        adapter.enable();
        open();
        BluetoothDevice stereo = device("00:11:22:33:44:55", "Car Kit", BluetoothDevice.BOND_BONDED);
        // The refused link makes the connector's wait run out after about 5 s of real time, within
        // waitUntil's limit of about 15 s.
        CarStereoA2dpShadow.refuse(stereo);
        findAndTap(stereo, "Connect");
        waitUntil(() -> "Failed to connect to Car Kit".equals(dialogMessage()));
    }
}
