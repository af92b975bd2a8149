package com.torsalin.mutting.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.content.Context;
import android.util.Log;

import com.torsalin.mutting.data.DataStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

public class BluetoothTools {

    private static final String TAG = "BluetoothTools";

    /**
     * The service record's UUID: the well-known Serial Port Profile one, so that a peer can find it.
     */
    private static final UUID SERVICE_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Fetched once at class load; it stays null on a device without Bluetooth, so every method
     * here depends on that case.
     */
    private static BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    /**
     * Returns whether bluetooth is enabled or not
     * @return If bluetooth is enabled
     */
    public static boolean isEnabled() {
        boolean isBluetoothEnabled = false;
        // A null adapter surfaces as NullPointerException here, so a device without Bluetooth
        // reports false.
        try {
            isBluetoothEnabled = BluetoothTools.mBluetoothAdapter.isEnabled();
        } catch (NullPointerException e) {
            // No bluetooth adapter on this device
        }
        return isBluetoothEnabled;
    }

    /**
     * Enables bluetooth directly, without asking the user
     */
    public static void forceEnableBluetooth() {
        // enable() only starts switching the radio on and returns at once, so the adapter may
        // still be off right after this call.
        if (!mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.enable();
        }
    }

    /**
     * Return a list with the name and MAC of all the paired devices
     * @return List with the name and MAC of all the paired devices
     */
    public static ArrayList<String[]> getPairDevices() {
        ArrayList<String[]> total = new ArrayList<String[]>();
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

        // If there are paired devices
        if (pairedDevices.size() > 0) {

            for (BluetoothDevice device : pairedDevices) {
                // Each entry holds the name at index 0 and the MAC address at index 1.
                total.add(new String[]{device.getName(), device.getAddress()});
                Log.e(TAG, device.getName() + "\n" + device.getAddress());
            }
        }

        return total;
    }

    /**
     * Starts listening for a connection
     * @param context Context of use
     * @param device Reference of App's Device
     */
    public static void conectDevice(Context context, int device) {
        // The thread reference is not kept here, so listening ends only when accept() returns a
        // socket, which closes the server socket, or throws.
        AcceptThread at = new AcceptThread(context, device);
        at.start();
    }// conectDevice



    // Listens on an RFCOMM server socket until a connection is accepted
    private static class AcceptThread extends Thread {

        // The local server socket
        private final BluetoothServerSocket mmServerSocket;
        private Context mContext;

        public AcceptThread(Context context, int idDevice) {
            // Use a temporary object that is later assigned to mmServerSocket,
            // because mmServerSocket is final
            BluetoothServerSocket tmp = null;
            mContext = context;

            try {
                // The service name is the stored device's first field
                tmp = BluetoothTools.mBluetoothAdapter.listenUsingRfcommWithServiceRecord(
                        DataStore.getBluetoothDevice(mContext, idDevice)[0], SERVICE_UUID);
                Log.d("THREAD", SERVICE_UUID.toString());
            } catch (IOException e) { }
            // If listening could not start, this stays null and run() returns immediately.
            mmServerSocket = tmp;
        }

        @Override
        public void run() {
            if (mmServerSocket == null) {
                return;
            }
            // Keep listening until exception occurs or a socket is returned
            try {
                // accept() blocks until a client connects; close() in cancel() makes it throw,
                // which ends the loop.
                while (mmServerSocket.accept() == null) { }
            } catch (IOException e) { }
            // One connection is enough: the server socket is not left listening.
            cancel();
        }

        /* Shuts down the server socket */
        public void cancel() {
            try {
                Log.d("HHHHH", "SIIIIIII");
                mmServerSocket.close();
            } catch (IOException e) { }
        }
    }// AcceptThread

}
