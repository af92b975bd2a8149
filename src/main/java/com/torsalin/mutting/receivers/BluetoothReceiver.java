/*
 * Reacts to Bluetooth ACL link broadcasts by switching muting on when one of three saved devices
 * connects, and off when it disconnects or asks to disconnect. Nothing happens unless the intent
 * carries extras and the stored BT_service_activo flag both exists and is true. The device's
 * address from EXTRA_DEVICE is compared, ignoring case, with the address slot of saved entries 0,
 * 1 and 2. Any match calls Utils.activarMutting or Utils.desactivarMutting with true.
 */
package com.torsalin.mutting.receivers;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.torsalin.mutting.data.DSEnum;
import com.torsalin.mutting.data.DataStore;
import com.torsalin.mutting.utils.Utils;

public class BluetoothReceiver extends BroadcastReceiver {

    private static final String TAG = "BluetoothReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "BluetoothReceiver is calling");

        Bundle bundle = intent.getExtras();
        if(bundle != null) {
            // Both checks must pass, so a flag that was never saved counts as off here.
            if (DataStore.existsData(DSEnum.BT_service_activo, context)
                    && DataStore.getDataBoolean(DSEnum.BT_service_activo, context)) {
                String action = intent.getAction();
                if(action.equals("android.bluetooth.device.action.ACL_CONNECTED")){
                    BluetoothDevice bluetoothDevice = (BluetoothDevice) bundle.get(BluetoothDevice.EXTRA_DEVICE);
                    Log.d("RECEIVE", bluetoothDevice.getAddress());
                    // Index 1 of each stored device entry holds its address
                    if(DataStore.getBluetoothDevice(context, 0)[1].equalsIgnoreCase(bluetoothDevice.getAddress())
                            || DataStore.getBluetoothDevice(context, 1)[1].equalsIgnoreCase(bluetoothDevice.getAddress())
                            || DataStore.getBluetoothDevice(context, 2)[1].equalsIgnoreCase(bluetoothDevice.getAddress())){
                        Utils.activarMutting(context, true);
                    }
                } else if(action.equals("android.bluetooth.device.action.ACL_DISCONNECTED") || action.equals("android.bluetooth.device.action.ACL_DISCONNECT_REQUESTED")){
                    // Disconnected and disconnect-requested are handled alike, so muting can be
                    // switched off before the link has actually dropped.
                    BluetoothDevice bluetoothDevice = (BluetoothDevice) bundle.get(BluetoothDevice.EXTRA_DEVICE);
                    Log.d("RECEIVE", bluetoothDevice.getAddress());
                    // This is the same three-slot address match as in the connect branch, so a
                    // change to the number of saved devices has to be made in both places.
                    if(DataStore.getBluetoothDevice(context, 0)[1].equalsIgnoreCase(bluetoothDevice.getAddress())
                            || DataStore.getBluetoothDevice(context, 1)[1].equalsIgnoreCase(bluetoothDevice.getAddress())
                            || DataStore.getBluetoothDevice(context, 2)[1].equalsIgnoreCase(bluetoothDevice.getAddress())){
                        Utils.desactivarMutting(context, true);
                    }
                }
            }
        }
    }
}
