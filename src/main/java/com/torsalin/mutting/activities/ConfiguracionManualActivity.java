/*
 * Shows whether muting is on, from the stored DSEnum.mutting_activado flag, and lets the user
 * switch it by tapping the status image. A tap calls Utils.activarMutting or
 * Utils.desactivarMutting and at once redraws the text, its colour and the image. While resumed, a
 * CambioEstadoReceiver listens for Utils._CAMBIO_ESTADO broadcasts and redraws the same three
 * views from the activado extra.
 */
package com.torsalin.mutting.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.torsalin.mutting.R;
import com.torsalin.mutting.data.DSEnum;
import com.torsalin.mutting.data.DataStore;
import com.torsalin.mutting.utils.Utils;

/**
 * Actividad que muestra el estado de la app
 */

public class ConfiguracionManualActivity extends AppCompatActivity {

    private Button bCambiarEstado;
    private TextView tvEstado;
    private ImageView ivEstado;
    private Activity activity; // Actividad actual
    public CambioEstadoReceiver rcv;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.configuracion_manual_activity);

        activity = this;

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        /// Componentes
        bCambiarEstado = findViewById(R.id.bCambiarEstado);
        tvEstado = findViewById(R.id.tvEstado);
        ivEstado = findViewById(R.id.ivEstado);

        // Muestra si estaba activo anteriormente
        if (DataStore.existsData(DSEnum.mutting_activado, activity) && DataStore.getDataBoolean(DSEnum.mutting_activado, activity)) {
            tvEstado.setText(getString(R.string.text_conf_conectado));
            tvEstado.setTextColor(getResources().getColor(R.color.status_driving));
            ivEstado.setImageResource(R.drawable.conduciendo);
        } else {
            tvEstado.setText(getString(R.string.text_conf_desconectado));
            tvEstado.setTextColor(getResources().getColor(R.color.status_available));
            ivEstado.setImageResource(R.drawable.disponible);
        }

        /** Controla si se necesita iniciar el servicio de buscar conductas con Bluetooth o no */
        DataStore.saveData(DSEnum.BT_service_activo, true, activity);

        // Click Opciones --------------------------------------------------------------------------
        ivEstado.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Estaba activo
                if (DataStore.existsData(DSEnum.mutting_activado, activity) && DataStore.getDataBoolean(DSEnum.mutting_activado, activity)) {
                    // Desactivamos todo
                    Utils.desactivarMutting(activity, true);
                    // Actualizamos la vista
                    tvEstado.setText(getString(R.string.text_conf_desconectado));
                    tvEstado.setTextColor(getResources().getColor(R.color.status_available));
                    ivEstado.setImageResource(R.drawable.disponible);
                } else {
                    // Activamos todo
                    Utils.activarMutting(activity, true);
                    // Actualizamos la vista
                    tvEstado.setText(getString(R.string.text_conf_conectado));
                    tvEstado.setTextColor(getResources().getColor(R.color.status_driving));
                    ivEstado.setImageResource(R.drawable.conduciendo);
                }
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
        // Static flag in Utils: false while this screen is in the foreground, true once it is
        // paused.
        Utils.is_background = false;

        IntentFilter filtroContactos = new IntentFilter(Utils._CAMBIO_ESTADO);
        rcv = new CambioEstadoReceiver();
        // The receiver is registered only between onResume and onPause. Broadcasts sent while
        // paused aren't received, so the stored state is shown again here.
        activity.registerReceiver(rcv, filtroContactos);
        // Calling onReceive directly reuses the receiver's redraw, with an intent whose activado
        // extra is built from the stored flag.
        rcv.onReceive(activity, new Intent(Utils._CAMBIO_ESTADO).putExtra("activado",
                DataStore.existsData(DSEnum.mutting_activado, activity) && DataStore.getDataBoolean(DSEnum.mutting_activado, activity)));
    }

    @Override
    public void onPause() {
        super.onPause();
        Utils.is_background = true;
        if (rcv != null) {
            // Releases the receiver registered by the latest onResume, which creates a new one on
            // each resume.
            activity.unregisterReceiver(rcv);
        }
    }

    // Opciones menu app -----------------------------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation starts ConfiguracionActivity instead of only finishing; that
                // screen then restores the saved mode in its onCreate.
                Intent intent = new Intent(activity, ConfiguracionActivity.class);
                startActivity(intent);
                finish();
                break;

            case R.id.iTutorial:
                // The tutorial item is consumed here without opening anything.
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
     * Actualiza la vista si se activa o se desactiva mutting
     */
    public class CambioEstadoReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                              Intent intent) {
            // A broadcast without the activado extra falls back to false and shows the available
            // state.
            boolean activado = intent.getBooleanExtra("activado", false);
            if (activado) {
                tvEstado.setText(getString(R.string.text_conf_conectado));
                tvEstado.setTextColor(getResources().getColor(R.color.status_driving));
                ivEstado.setImageResource(R.drawable.conduciendo);
            } else {
                tvEstado.setText(getString(R.string.text_conf_desconectado));
                tvEstado.setTextColor(getResources().getColor(R.color.status_available));
                ivEstado.setImageResource(R.drawable.disponible);
            }
        }
    }
}
