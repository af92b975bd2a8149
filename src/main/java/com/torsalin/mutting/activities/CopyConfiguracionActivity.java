/*
 * Lets the user pick the mode stored under configuracion_estado (beacon, Bluetooth devices or
 * manual) and opens the account screen. onCreate restores the stored mode through toggleEstado,
 * which lights only the icon of the active mode and switches off what belongs to the other modes.
 * The beacon row toggles BeaconMuttingService in place. The Bluetooth, manual and account rows
 * open their own screens and close this one.
 */
package com.torsalin.mutting.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsalin.mutting.R;
import com.torsalin.mutting.data.DSEnum;
import com.torsalin.mutting.data.DataStore;
import com.torsalin.mutting.services.BeaconMuttingService;
import com.torsalin.mutting.utils.ToastMessages;
import com.torsalin.mutting.utils.Utils;

public class CopyConfiguracionActivity extends AppCompatActivity {

    private Activity activity;
    private LinearLayout llAutomatico, llBeacon, llBluetooth, llManual;
    private ImageView ivAutomatico, ivBeacon, ivBluetooth, ivManual;
    private ImageView ivCheckAutomatico, ivCheckBeacon, ivCheckBluetooth;
    private TextView tvCuenta;
    /**
     * The active mode: "ibeacon", "bluetooth", "automatico", "manual", or null when none is
     * stored. tratarBeacon reads it to decide whether a tap turns the beacon on or off.
     */
    private String tipo_estado_activado;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.configuracion_activity);
        activity = this;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        llAutomatico = (LinearLayout) findViewById(R.id.llAutomatico);
        llBeacon = (LinearLayout) findViewById(R.id.llBeacon);
        llBluetooth = (LinearLayout) findViewById(R.id.llBluetooth);
        llManual = (LinearLayout) findViewById(R.id.llManual);
        tvCuenta = (TextView) findViewById(R.id.tvCuenta);

        ivAutomatico = (ImageView) findViewById(R.id.ivAutomatico);
        ivBeacon = (ImageView) findViewById(R.id.ivBeacon);
        ivBluetooth = (ImageView) findViewById(R.id.ivBluetooth);
        ivManual = (ImageView) findViewById(R.id.ivManual);

        ivCheckAutomatico = (ImageView) findViewById(R.id.ivCheckAutomatico);
        ivCheckBeacon = (ImageView) findViewById(R.id.ivCheckBeacon);
        ivCheckBluetooth = (ImageView) findViewById(R.id.ivCheckBluetooth);
        tvCuenta = (TextView) findViewById(R.id.tvCuenta);

        // Saved as true each time this screen opens, whichever mode is restored below.
        DataStore.saveData(DSEnum.BT_service_activo, true, activity);

        // With nothing stored, toggleEstado gets null, which only resets the icons and saves
        // nothing.
        tipo_estado_activado = DataStore.existsData(DSEnum.configuracion_estado, this) ? DataStore.getDataString(DSEnum.configuracion_estado, this) : null;
        toggleEstado(tipo_estado_activado, true);

        llAutomatico.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                tratarAutomatico();

            }
        });
        llBeacon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                tratarBeacon();
            }
        });
        llBluetooth.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Bluetooth mode is set up on the device list screen. This screen closes without
                // calling toggleEstado.
                Intent intent = new Intent(activity, BluetoothDevicesActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
        });
        llManual.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, ConfiguracionManualActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
        });
        tvCuenta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent i = new Intent(CopyConfiguracionActivity.this, CuentaActivity.class);
                // CLEAR_TASK together with NEW_TASK empties the current task, so CuentaActivity
                // becomes its only activity and back does not return here.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // After super finishes this screen, MainActivity is started explicitly, so back always
        // lands there even if this screen began a new task.
        super.onBackPressed();
        Intent i = new Intent(this, MainActivity.class);
        startActivity(i);
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean r = true;
        switch (item.getItemId()) {
            // Home only finishes the screen, without the explicit MainActivity launch that the
            // back key does.
            case android.R.id.home:
                finish();
                break;
            case R.id.iTutorial:
                Intent i = new Intent(activity, TutorialActivity.class);
                startActivity(i);

                break;
            default:
                r = super.onOptionsItemSelected(item);

        }
        return r;

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    public void tratarAutomatico() {
    }

    /**
     * A tap on the beacon row flips beacon mode. If beacon mode is active, the flag is cleared,
     * the beacon is stopped, and toggleEstado("ibeacon", false) then records "manual" as the mode.
     * Otherwise the flag is set, and on API 18 or later the service is started, or reconfigured
     * through seteaBeacon if it is already running. toggleEstado then stores "ibeacon" and calls
     * DataStore.resetPreference, because the mode is not Bluetooth.
     */
    public void tratarBeacon() {
        if (tipo_estado_activado != null && tipo_estado_activado.equals("ibeacon")) { // Desactiva el service
            DataStore.saveData(DSEnum.beacon_activado, false, activity);
            BeaconMuttingService.stopBeacon();
            tipo_estado_activado = null;
            toggleEstado("ibeacon", false);

        } else { // Activa el service y lo inicializa

            DataStore.saveData(DSEnum.beacon_activado, true, activity);
            // Below API 18 the flag is set back to false and a toast is shown; the icons and the
            // stored mode stay as they were.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {

                if (!Utils.isMyServiceRunning(activity, activity.getString(R.string.service_name_beacon))) {
                    activity.startService(new Intent(activity, BeaconMuttingService.class));
                } else {
                    BeaconMuttingService.seteaBeacon(activity);
                }
                tipo_estado_activado = "ibeacon";
                toggleEstado("ibeacon", true);

            } else {
                DataStore.saveData(DSEnum.beacon_activado, false, activity);
                ToastMessages.showToastMessage(this, R.string.toast_beacon_version);
                tipo_estado_activado = null;
            }
        }
    }

    /**
     * All three icons are first reset to their inactive look, so at most one is lit afterwards.
     * With activar false, the mode saved is "manual" and no icon is lit.
     */
    public void toggleEstado(String estado, boolean activar) {
        ivAutomatico.setImageResource(R.drawable.auto_deact);
        ivBeacon.setImageResource(R.drawable.beacon_deact);
        ivBluetooth.setImageResource(R.drawable.bluetooth_deact);
        ivCheckAutomatico.setVisibility(View.GONE);
        ivCheckBeacon.setVisibility(View.GONE);
        ivCheckBluetooth.setVisibility(View.GONE);

        if (estado != null) {
            if (activar) {
                tipo_estado_activado = estado;
            } else {
                tipo_estado_activado = "manual";
            }

            DataStore.saveData(DSEnum.configuracion_estado, tipo_estado_activado, this);
            // A stored "manual" matches no case, so every icon stays off.
            switch (estado) {
                case "automatico":
                    if (activar) {
                        ivAutomatico.setImageResource(R.drawable.auto);
                        ivCheckAutomatico.setVisibility(View.VISIBLE);
                    }
                    break;
                case "ibeacon":
                    if (activar) {
                        ivBeacon.setImageResource(R.drawable.beacon);
                        ivCheckBeacon.setVisibility(View.VISIBLE);
                    }
                    break;
                case "bluetooth":
                    if (activar) {
                        ivBluetooth.setImageResource(R.drawable.bluetooth);
                        ivCheckBluetooth.setVisibility(View.VISIBLE);
                    }
                    break;
            }

            if (!estado.equals("automatico")) {
            }

            // Any mode other than beacon clears the beacon flag and stops the beacon, so restoring
            // "bluetooth" or "manual" in onCreate stops a beacon left running.
            if (!estado.equals("ibeacon")) {

                DataStore.saveData(DSEnum.beacon_activado, false, activity);
                BeaconMuttingService.stopBeacon();
            }

            // Every mode other than Bluetooth calls DataStore.resetPreference, including the
            // beacon mode.
            if (!estado.equals("bluetooth")) {

                DataStore.resetPreference(this);
            }

        }
    }
}
