/*
 * Account screen that links to the tutorial, FAQ and terms pages, stores the SMS-alert switch, and
 * lets a registered user unregister. Unregistering runs from a confirmation dialog into darBajaWS,
 * which sends the stored phone number through WSConnectionImpl.darBaja. On success a worker thread
 * clears the stored account keys, stops any running background services, empties the cache
 * directory, deletes the Firebase instance ID and opens SplashActivity. Back and the action-bar
 * home button both go through navegar to ConfiguracionActivity, while onResume and onPause keep
 * Utils.is_background matching whether this screen is in front.
 */
package com.torsalin.mutting.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.torsalin.mutting.R;
import com.torsalin.mutting.data.DSEnum;
import com.torsalin.mutting.data.DataStore;
import com.torsalin.mutting.request.BackendError;
import com.torsalin.mutting.request.HeaderHelper;
import com.torsalin.mutting.request.OnRequestDataListener;
import com.torsalin.mutting.request.RequestHelper;
import com.torsalin.mutting.request.WSConnectionImpl;
import com.torsalin.mutting.services.AppService;
import com.torsalin.mutting.services.BeaconMuttingService;
import com.torsalin.mutting.services.TareasBackService;
import com.torsalin.mutting.utils.ToastMessages;
import com.torsalin.mutting.utils.Utils;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.File;
import java.io.IOException;

public class CuentaActivity extends AppCompatActivity {
    private TextView tvTutorial, tvDarBaja, tvFaq;
    /**
     * Same object as this, so the anonymous listeners and the cleanup thread can reach the
     * activity without writing CuentaActivity.this.
     */
    private Activity activity;
    private SwitchCompat cbSMS;
    private TextView tvTerminos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cuenta_activity);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        activity = this;
        tvTutorial = (TextView) findViewById(R.id.tvTutorial);
        tvFaq = (TextView) findViewById(R.id.tvFaq);
        tvDarBaja = (TextView) findViewById(R.id.tvDarBaja);
        cbSMS = (SwitchCompat) findViewById(R.id.cbSMS);
        tvTerminos = (TextView) findViewById(R.id.tvTerminos);
        tvTutorial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CuentaActivity.this, TutorialActivity.class);
                startActivity(intent);
                overridePendingTransition(R.animator.fade_in, R.animator.fade_out);
                // Finishing here means leaving the tutorial does not return to this screen.
                finish();
            }
        });


        tvDarBaja.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The dialog appears only when a non-empty phone number is stored, because that
                // number is what darBajaWS sends; with no number the tap does nothing.
                if (DataStore.existsData(DSEnum.U_phone,activity) && !DataStore.getDataString(DSEnum.U_phone,activity).equals("")) {
                    AlertDialog.Builder confirmDialog = new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT);
                    confirmDialog.setTitle(R.string.alert_dar_baja_title);
                    confirmDialog.setMessage(R.string.alert_dar_baja_message);
                    confirmDialog.setPositiveButton(activity.getString(R.string.alert_dar_baja_ok), new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            // The dialog closes once the request has been started; the result
                            // comes back later through the listener in darBajaWS.
                            darBajaWS();
                            dialog.dismiss();
                        }

                    });
                    confirmDialog.setNegativeButton(activity.getString(R.string.alert_dar_baja_cancel), new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }

                    });
                    confirmDialog.setCancelable(true);
                    confirmDialog.show();

                }
            }
        });
        tvTerminos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i= new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(Utils._URL_TERMINOS_Y_CONDICIONES));
                startActivity(i);
            }
        });
        tvFaq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i= new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(Utils._URL_FAQ));
                startActivity(i);
            }
        });
        // A missing key counts as off, so a fresh install shows the switch unchecked.
        if(DataStore.existsData(DSEnum.sms_alerta_activada, activity) && DataStore.getDataBoolean(DSEnum.sms_alerta_activada, activity)) {
            cbSMS.setChecked(true);
        } else {
            cbSMS.setChecked(false);
        }
        // The listener is attached after the initial setChecked, so loading the stored value does
        // not write it back; each later toggle saves the new value at once.
        cbSMS.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    DataStore.saveData(DSEnum.sms_alerta_activada, true, activity);
                } else {
                    DataStore.saveData(DSEnum.sms_alerta_activada, false, activity);
                }

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        Utils.is_background = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        Utils.is_background = true;
    }

    @Override
    public void onBackPressed() {
        // super finishes this activity, then navegar opens ConfiguracionActivity, so back leads to
        // configuration rather than to whatever was below in the stack.
        super.onBackPressed();
        navegar();
    }

    public void navegar(){
        Intent intent = new Intent(CuentaActivity.this, ConfiguracionActivity.class);
        startActivity(intent);
        overridePendingTransition(R.animator.fade_in, R.animator.fade_out);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                navegar();
                break;
            // The tutorial item is consumed without doing anything.
            case R.id.iTutorial:
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Nothing is inflated, so this activity adds no items of its own to the options menu.
        return true;
    }

    public void darBajaWS(){
        // The connection is built with the shared request queue and a header helper for this
        // context.
        WSConnectionImpl wsc =new WSConnectionImpl(CuentaActivity.this, new RequestHelper(Utils.provideRequestQueue(CuentaActivity.this)), HeaderHelper.newInstance(CuentaActivity.this));
        wsc.darBaja(new OnRequestDataListener<String>() {
            @Override
            public void onResponse(String resp) {
                // Cleanup runs off the main thread because it deletes files and calls Firebase
                // deleteInstanceId, which blocks.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Removes the credentials, the tutorial, permission and configuration
                        // flags, and the mute, SMS and sync settings, so SplashActivity finds none
                        // of the previous account state.
                        DataStore.removeData(DSEnum.U_phone, CuentaActivity.this);
                        DataStore.removeData(DSEnum.U_token, CuentaActivity.this);
                        DataStore.removeData(DSEnum.U_password, CuentaActivity.this);
                        DataStore.removeData(DSEnum.tutorial_visto, CuentaActivity.this);
                        DataStore.removeData(DSEnum.permisos_aceptados, CuentaActivity.this);
                        DataStore.removeData(DSEnum.configuracion_estado, CuentaActivity.this);
                        DataStore.removeData(DSEnum.mutting_activado, CuentaActivity.this);
                        DataStore.removeData(DSEnum.sms_alerta_activada, CuentaActivity.this);
                        DataStore.removeData(DSEnum.sync_mi_estado, CuentaActivity.this);
                        // Each service is stopped only when Utils reports it running under its
                        // configured name.
                        if(Utils.isMyServiceRunning(activity, activity.getString(R.string.service_name_beacon))){
                            activity.stopService(new Intent(activity, BeaconMuttingService.class));
                        }
                        if(Utils.isMyServiceRunning(activity, activity.getString(R.string.service_name))){
                            activity.stopService(new Intent(activity, AppService.class));
                        }
                        if(Utils.isMyServiceRunning(activity, activity.getString(R.string.service_name_tareas))){
                            activity.stopService(new Intent(activity, TareasBackService.class));
                        }
                        deleteCache(activity);
                        try {
                            // A failure here is only logged, so the switch to SplashActivity still
                            // happens.
                            FirebaseInstanceId.getInstance().deleteInstanceId();
                        } catch (IOException e){
                            e.printStackTrace();
                        }
                        Intent i = new Intent(activity,SplashActivity.class);
                        startActivity(i);
                        finish();
                    }
                }).start();
            }

            @Override
            public void onError(BackendError error, String message) {
                // On failure no stored data is touched; the user sees a connection toast and the
                // screen closes.
                ToastMessages.showToastMessage(CuentaActivity.this, R.string.error_conexion_servidor);
                finish();
            }
        } ,DataStore.getDataString(DSEnum.U_phone, CuentaActivity.this));

    }
    /**
     * Exceptions are swallowed so that a failed cache wipe does not stop the rest of the cleanup
     * in darBajaWS.
     */
    public static void deleteCache(Context context) {
        try {
            File dir = context.getCacheDir();
            if (dir != null && dir.isDirectory()) {
                deleteDir(dir);
            }
        } catch (Exception e) {}
    }

    /**
     * Depth-first delete: children go before their directory because File.delete fails on a
     * non-empty directory. For example, cache/a/b.txt is removed as b.txt, then a, then cache. The
     * method stops at the first failure and returns false, leaving the remaining entries in place.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }

        // A plain file skips the loop and is deleted directly; for a directory this runs after all
        // its children are gone.
        return dir.delete();
    }
}
