/*
 * Builds a multi-choice list of the paired Bluetooth devices, pre-checks the ones whose MAC is
 * stored in DataStore's device slots, and keeps the number checked at MAX_DISPOSITIVOS or fewer.
 * Each entry of dispositivos is read as name at index 0 and MAC at index 1, and row i of the list
 * is entry i, so the checked state maps straight back to the array. Saving rewrites every slot,
 * sets the mode in DataStore and stops ActividadService when Utils.isMyServiceRunning finds it.
 */
package com.torsalin.mutting.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.torsalin.mutting.R;
import com.torsalin.mutting.data.DSEnum;
import com.torsalin.mutting.data.DataStore;
import com.torsalin.mutting.services.ActividadService;
import com.torsalin.mutting.utils.BluetoothTools;
import com.torsalin.mutting.utils.ToastMessages;
import com.torsalin.mutting.utils.Utils;

import java.util.ArrayList;

/**
 * Lists the paired devices. The ones picked, up to three, are the car's: connecting one turns
 * mutting on. Saving switches the app to the Bluetooth mode.
 */
public class BluetoothDevicesActivity extends Activity {

    /**
     * Number of DataStore slots, indexed 0 to 2; the pre-check loop and the clearing loop in
     * guardar both run up to this bound.
     */
    private static final int MAX_DISPOSITIVOS = 3;

    private ListView lvDispositivos;
    private Button bGuardar;
    private ArrayList<String[]> dispositivos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bluetooth_devices_activity);

        lvDispositivos = (ListView) findViewById(R.id.lvDispositivos);
        bGuardar = (Button) findViewById(R.id.bGuardar);

        // Bluetooth is switched on first when BluetoothTools reports it off, and only then is the
        // paired list read.
        if (!BluetoothTools.isEnabled()) {
            BluetoothTools.forceEnableBluetooth();
        }
        dispositivos = BluetoothTools.getPairDevices();
        // An empty list only shows a toast; the screen stays open, and saving with nothing checked
        // clears all three slots.
        if (dispositivos.isEmpty()) {
            ToastMessages.showToastMessage(this, R.string.toast_bluetooth_ninguno);
        }

        ArrayList<String> nombres = new ArrayList<>();
        for (String[] d : dispositivos) {
            // Label is the name, or the MAC when the name is null, with the MAC on a second line;
            // an unnamed device shows its MAC twice.
            nombres.add((d[0] != null ? d[0] : d[1]) + "\n" + d[1]);
        }
        lvDispositivos.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        lvDispositivos.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, nombres));

        // Marca los dispositivos ya guardados
        for (int pref = 0; pref < MAX_DISPOSITIVOS; pref++) {
            // equalsIgnoreCase returns false for a null argument, so an empty slot checks no row,
            // and a stored lower-case MAC still matches an upper-case one.
            String mac = DataStore.getBluetoothDevice(this, pref)[1];
            for (int i = 0; i < dispositivos.size(); i++) {
                if (dispositivos.get(i)[1].equalsIgnoreCase(mac)) {
                    lvDispositivos.setItemChecked(i, true);
                }
            }
        }

        lvDispositivos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click has already toggled the row, so a count above the limit means this
                // click made the fourth check; unchecking that same position undoes it, while
                // unchecking clicks lower the count and never reach this branch.
                if (lvDispositivos.getCheckedItemCount() > MAX_DISPOSITIVOS) {
                    lvDispositivos.setItemChecked(position, false);
                    ToastMessages.showToastMessage(BluetoothDevicesActivity.this, R.string.toast_bluetooth_max);
                }
            }
        });

        bGuardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                guardar();
            }
        });
    }

    /**
     * Slots are filled from 0 in list order, so gaps close up: with rows 1 and 4 checked, row 1
     * goes to slot 0, row 4 to slot 1, and slot 2 is emptied.
     */
    private void guardar() {
        int pref = 0;
        for (int i = 0; i < dispositivos.size(); i++) {
            if (lvDispositivos.isItemChecked(i)) {
                DataStore.setBluetoothDevice(this, dispositivos.get(i)[0], dispositivos.get(i)[1], pref++);
            }
        }
        // Los huecos que quedan se vacían
        for (; pref < MAX_DISPOSITIVOS; pref++) {
            DataStore.setBluetoothDevice(this, null, null, pref);
        }

        DataStore.saveData(DSEnum.configuracion_estado, "bluetooth", this);
        DataStore.saveData(DSEnum.BT_service_activo, true, this);
        if (Utils.isMyServiceRunning(this, getString(R.string.service_name_api_recognition))) {
            stopService(new Intent(this, ActividadService.class));
        }
        finish();
    }
}
