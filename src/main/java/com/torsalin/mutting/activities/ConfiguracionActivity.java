/*
 * Lets the user choose how muting is triggered (automatic activity recognition, passenger mode,
 * iBeacon, Bluetooth devices or manual) and marks the current choice with icons and check marks.
 * The mode is held in tipo_estado_activado and saved under DSEnum.configuracion_estado, from which
 * onCreate restores it, with automatico as the default. Each tratar method starts or stops its own
 * service and then calls toggleEstado, which redraws the rows, saves the mode and stops the
 * services the new mode does not use. The Bluetooth, manual and account rows open other activities
 * and finish this one.
 */
package com.torsalin.mutting.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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
import com.torsalin.mutting.services.ActividadService;
import com.torsalin.mutting.services.BeaconMuttingService;
import com.torsalin.mutting.utils.ToastMessages;
import com.torsalin.mutting.utils.Utils;

/**
 * Actividad que muestra la info sobre la cuenta y personaliza el estado de la app
 */

public class ConfiguracionActivity extends AppCompatActivity {

    /**
     * Same object as this, kept so the anonymous listeners can pass the activity as a context.
     */
    private Activity activity;
    private ImageView ivAutomatico, ivCopiloto, ivBeacon, ivBluetooth, ivManual, ivCheckAutomatico, ivCheckCopiloto, ivCheckBeacon, ivCheckBluetooth;
    private LinearLayout llAutomatico, llCopiloto, llBeacon, llBluetooth, llManual;
    /**
     * Holds one of automatico, copiloto, ibeacon, bluetooth or manual, or null after a beacon
     * request is refused on Android below 4.3.
     */
    private String tipo_estado_activado;
    private TextView tvCuenta;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.configuracion_activity);

        activity = this;

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        /// Componentes
        //  Layouts clickables
        llAutomatico = findViewById(R.id.llAutomatico);
        llBeacon = findViewById(R.id.llBeacon);
        llBluetooth = findViewById(R.id.llBluetooth);
        llManual = findViewById(R.id.llManual);
        llCopiloto = findViewById(R.id.llCopiloto);
        tvCuenta = findViewById(R.id.tvCuenta);
        //  Icono layouts
        ivAutomatico = findViewById(R.id.ivAutomatico);
        ivCopiloto = findViewById(R.id.ivCopiloto);
        ivBeacon = findViewById(R.id.ivBeacon);
        ivBluetooth = findViewById(R.id.ivBluetooth);
        ivManual = findViewById(R.id.ivManual);
        ivCheckAutomatico = findViewById(R.id.ivCheckAutomatico);
        ivCheckCopiloto = findViewById(R.id.ivCheckCopiloto);
        ivCheckBeacon = findViewById(R.id.ivCheckBeacon);
        ivCheckBluetooth = findViewById(R.id.ivCheckBluetooth);
        tvCuenta = findViewById(R.id.tvCuenta);

        /** Controla si se necesita iniciar el servicio de buscar conductas con Bluetooth o no */
        DataStore.saveData(DSEnum.BT_service_activo, true, activity);

        /** Recoge el estado actual de la app */
        if (DataStore.existsData(DSEnum.configuracion_estado, this)) {
            tipo_estado_activado = DataStore.getDataString(DSEnum.configuracion_estado, this);
        } else {
            // No saved mode yet, as on first launch, so automatic is used and toggleEstado below
            // saves it.
            tipo_estado_activado = "automatico";
        }

        /** Activa el estado actual. No lo cambia */
        toggleEstado(tipo_estado_activado, true);

        // Click Opciones --------------------------------------------------------------------------
        llAutomatico.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Automatic mode needs confirmation: only the positive button calls
                // tratarAutomatico, and cancelling leaves the mode as it was.
                AlertDialog.Builder confirmDialog =
                        new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT);
                confirmDialog.setTitle(R.string.alert_aviso_automatico_title);
                confirmDialog.setMessage(R.string.alert_aviso_automatico_message);
                confirmDialog.setPositiveButton(activity.getString(R.string.alert_aviso_automatico_ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int id) {
                                tratarAutomatico();
                                dialog.dismiss();
                            }
                        });
                confirmDialog.setCancelable(true);
                confirmDialog.show();
            }
        });

        llCopiloto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tratarCopiloto();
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
                // The Bluetooth mode is picked on the device list screen, so no mode change is
                // made here before this screen finishes.
                final Intent intent = new Intent(activity, BluetoothDevicesActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
        });

        llManual.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Manual mode is shown and switched on its own screen, so toggleEstado is not
                // called here.
                Intent intent = new Intent(activity, ConfiguracionManualActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
        });

        tvCuenta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // CLEAR_TASK together with NEW_TASK empties the current task before CuentaActivity
                // starts, so Back cannot return to this screen.
                Intent intent = new Intent(ConfiguracionActivity.this, CuentaActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();   // IMPORTANTE EL FINISH
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Static flag shared through Utils; false while this screen is in the foreground, true
        // once it is paused.
        Utils.is_background = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        Utils.is_background = true;
    }

    // Opciones menu app -----------------------------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes this screen, the tutorial item opens TutorialActivity on top without
        // finishing, and any other item goes to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            case R.id.iTutorial:
                Intent intent = new Intent(activity, TutorialActivity.class);
                startActivity(intent);
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Metodos para el Tratamiento del cambio de estado de la app
     */
    // Tratar copiloto ----------------------
    public void tratarCopiloto() {
        // Runs only when copiloto is not already active, so a second tap does nothing; a null mode
        // counts as not active.
        if ((tipo_estado_activado == null) || (tipo_estado_activado != null && !tipo_estado_activado.equals("copiloto"))) {
            // Si esta activo el servicio lo parramos
            if (Utils.isMyServiceRunning(activity, activity.getString(R.string.service_name_api_recognition))) {
                activity.stopService(new Intent(activity, ActividadService.class));
            }
            // Si estaba conduciendo avisamos
            Utils.desactivarMutting(activity, false);
            // Controla el tiempo del mensaje de aviso
            DataStore.saveData(DSEnum.time_aviso_copiloto, System.currentTimeMillis(), activity);
            // Cambiamos el estado de la configuracion
            tipo_estado_activado = "copiloto";
            toggleEstado("copiloto", true);
        }
    }

    // Tratar automatico --------------------
    public void tratarAutomatico() {
        if ((tipo_estado_activado == null) || (tipo_estado_activado != null && !tipo_estado_activado.equals("automatico"))) {
            // Si el service no esta arrancado lo lanzamos
            if (!Utils.isMyServiceRunning(activity, activity.getString(R.string.service_name_api_recognition))) {
                // When the recognition service already runs it is not started again; its
                // recognition API is re-initialised instead.
                activity.startService(new Intent(activity, ActividadService.class));
            } else {
                // Actualizamos la API
                ActividadService.initializeRecognitionApi(activity);
            }
            // Resetea el tiempo del mensaje de aviso
            DataStore.removeData(DSEnum.time_aviso_copiloto, activity);
            // Cambiamos el estado de la configuracion
            tipo_estado_activado = "automatico";
            toggleEstado("automatico", true);
        }
    }

    // Tratar Beacon
    public void tratarBeacon() {
        // A tap while beacon mode is active turns it off: the flag is cleared, the beacon is
        // stopped, and toggleEstado with false saves manual as the mode and checks no row.
        if (tipo_estado_activado != null && tipo_estado_activado.equals("ibeacon")) {
            // Desactivamos el Beacon
            DataStore.saveData(DSEnum.beacon_activado, false, activity);
            // Paramos el service
            BeaconMuttingService.stopBeacon();
            tipo_estado_activado = null;
            toggleEstado("ibeacon", false);
        } else {
            // Guardamos su uso
            DataStore.saveData(DSEnum.beacon_activado, true, activity);
            // Tiene que ser API >= 18 (Android 4.3 o Superior)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // Lanzamos el service si no esta lanzado
                if (!Utils.isMyServiceRunning(activity, activity.getString(R.string.service_name_beacon))) {
                    activity.startService(new Intent(activity, BeaconMuttingService.class));
                } else {
                    // Ya lanzado
                    BeaconMuttingService.seteaBeacon(activity);
                }
                // Cambiamos el estado de la configuracion
                tipo_estado_activado = "ibeacon";
                toggleEstado("ibeacon", true);
            } else {
                // No tiene un API valida de Android
                DataStore.saveData(DSEnum.beacon_activado, false, activity);
                ToastMessages.showToastMessage(this, R.string.toast_beacon_version);
                // On an old device toggleEstado is not called, so the icons and the saved mode
                // keep their previous values while the field becomes null.
                tipo_estado_activado = null;
            }
        }
    }

    /**
     * Actualiza los iconos de los layouts y guarda el estado
     * @param estado estado a mostrar
     * @param transformar si se activa el estado o se pasa a manual
     */
    public void toggleEstado(String estado, boolean transformar) {
        // Resetea visto los LAyouts
        ivAutomatico.setImageResource(R.drawable.conductor);
        // Every row is first drawn inactive; the automatico and copiloto icons are the same in
        // both states, so only their check marks show which one is on.
        ivBeacon.setImageResource(R.drawable.beacon_deact);
        ivBluetooth.setImageResource(R.drawable.bluetooth_deact);
        ivCopiloto.setImageResource(R.drawable.acomp);

        ivCheckAutomatico.setVisibility(View.GONE);
        ivCheckCopiloto.setVisibility(View.GONE);
        ivCheckBeacon.setVisibility(View.GONE);
        ivCheckBluetooth.setVisibility(View.GONE);

        // A null estado only clears the icons and check marks; nothing is saved and no service is
        // touched.
        if (estado != null) {
            // With transformar false the mode saved is manual, and every case below then draws
            // nothing, so no row ends up checked.
            if (transformar == true) {
                tipo_estado_activado = estado;
            } else {
                tipo_estado_activado = "manual";
            }
            // Guardamos el estado en las preferencias
            DataStore.saveData(DSEnum.configuracion_estado, tipo_estado_activado, this);

            switch (estado) {
                case "automatico":
                    if (transformar) {
                        ivAutomatico.setImageResource(R.drawable.conductor);
                        ivCheckAutomatico.setVisibility(View.VISIBLE);
                    }
                    break;
                case "copiloto":
                    if (transformar) {
                        ivCopiloto.setImageResource(R.drawable.acomp);
                        ivCheckCopiloto.setVisibility(View.VISIBLE);
                    }
                    break;
                case "ibeacon":
                    if (transformar) {
                        ivBeacon.setImageResource(R.drawable.beacon);
                        ivCheckBeacon.setVisibility(View.VISIBLE);
                    }
                    break;
                case "bluetooth":
                    if (transformar) {
                        ivBluetooth.setImageResource(R.drawable.bluetooth);
                        ivCheckBluetooth.setVisibility(View.VISIBLE);
                    }
                    break;
                default:
                    break;
            }

            // Parra el servicio de actividades (automatico)
            if (!estado.equals("automatico") && Utils.isMyServiceRunning(activity, activity.getString(R.string.service_name_api_recognition))) {
                activity.stopService(new Intent(activity, ActividadService.class));
            }
            // Paramos el servicio Beacon
            if (!estado.equals("ibeacon")) {
                // Desactivamos el beacon
                DataStore.saveData(DSEnum.beacon_activado, false, activity);
                if (Utils.isMyServiceRunning(activity, activity.getString(R.string.service_name_beacon))) {
                    activity.stopService(new Intent(activity, BeaconMuttingService.class));
                }
            }
            // Desactivamos el servicio detector de conductas con el BT
            if (!estado.equals("bluetooth")) {
                // Runs for automatico, copiloto, ibeacon, manual and any other value, including
                // the restore in onCreate; only bluetooth keeps its preferences.
                DataStore.resetPreference(this);
            }
        }
    }
}
