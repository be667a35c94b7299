/*
 * Binds a list of BTDevice entries to rows that show a name, an address and one action button, and
 * forwards button taps to a DeviceActionListener. The label and the callback come from the same
 * two checks, bond state first and then isConnected. Unbonded gives Pair, bonded and connected
 * gives Disconnect, and bonded but not connected gives Connect. The adapter keeps the caller's
 * list instance, so changes the owner makes show up after it notifies the adapter.
 */
package com.draderen.stc.ui.adapters;

import android.bluetooth.BluetoothDevice;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.draderen.stc.R;
import com.draderen.stc.data.pojo.BTDevice;

import java.util.List;

public class DevicesAdapter extends RecyclerView.Adapter<DevicesAdapter.ViewHolder> {

    private final List<BTDevice> lstDevices;
    private final DeviceActionListener deviceActionListener;

    public DevicesAdapter(List<BTDevice> lstDevices, DeviceActionListener listener){
        this.lstDevices = lstDevices;
        this.deviceActionListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_paired_device_item,parent,false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.setData(lstDevices.get(position));
    }

    @Override
    public int getItemCount() {
        return lstDevices.size();
    }

    /**
     * Non-static so each holder can reach the adapter's deviceActionListener.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        private TextView deviceName, deviceAddress;
        private Button btnConnect;
        /**
         * The device from the last bind; onClick reads it, so a tap acts on whatever row this
         * recycled holder currently shows.
         */
        private BTDevice device;

        public ViewHolder(View itemView) {
            super(itemView);

            deviceName = itemView.findViewById(R.id.device_name);
            deviceAddress = itemView.findViewById(R.id.device_address);

            btnConnect = itemView.findViewById(R.id.btnConnect);
            btnConnect.setOnClickListener(this);
        }

        public void setData(BTDevice btDevice){
            device = btDevice;
            String name = device.getBluetoothDevice().getName();
            // TextUtils.isEmpty treats null as empty, so a device with a null or empty name shows
            // UN_KNOWN.
            deviceName.setText(TextUtils.isEmpty(name)?"UN_KNOWN":name);
            deviceAddress.setText(device.getBluetoothDevice().getAddress());

            if(device.getBluetoothDevice().getBondState()== BluetoothDevice.BOND_BONDED) {
                if(device.isConnected){
                    btnConnect.setText("Disconnect");
                } else {
                    btnConnect.setText("Connect");
                }
            } else {
                btnConnect.setText("Pair");
            }
        }

        @Override
        public void onClick(View view) {
            // Bond state is read again at tap time instead of reusing the label. If it changed
            // since binding, the callback can differ from the text shown.
            if(device.getBluetoothDevice().getBondState()==BluetoothDevice.BOND_BONDED) {
                if(device.isConnected){
                    deviceActionListener.onDisconnectClicked(device);
                } else {
                    deviceActionListener.onConnectClicked(device);
                }
            } else {
                deviceActionListener.onPairClicked(device);
            }
        }
    }

    public interface DeviceActionListener {
        void onConnectClicked(BTDevice device);
        void onDisconnectClicked(BTDevice device);
        void onPairClicked(BTDevice device);
    }
}
