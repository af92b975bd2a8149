/*
 * Shows the terms and permissions screen and moves on once the terms are accepted and, on Android
 * 6.0 and later, contacts, call log, SMS and fine location are all granted. checkPermisos both
 * tests the state and, when everything is in place, navigates. requestPermisos asks only for the
 * first missing permission, and each grant runs the check again, so the permissions are asked for
 * one at a time in a fixed order. A denial stops this chain until accept is tapped again.
 */
package com.torsalin.mutting.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.torsalin.mutting.R;
import com.torsalin.mutting.data.DSEnum;
import com.torsalin.mutting.data.DataStore;
import com.torsalin.mutting.utils.ToastMessages;
import com.torsalin.mutting.utils.Utils;

public class PermisosActivity extends Activity {
    private TextView tvAceptar;
    private TextView tvCerrar;
    private TextView tvTerminos;
    private CheckBox cbTerminos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.permisos_activity);

        tvAceptar = (TextView) findViewById(R.id.tvAceptar);
        tvCerrar = (TextView) findViewById(R.id.tvCerrar);
        cbTerminos = (CheckBox)findViewById(R.id.cbTerminos);
        tvTerminos = (TextView) findViewById(R.id.tvTerminos);

        tvAceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acceptance is saved before the check so that checkPermisos can see it and
                // navigate.
                if (cbTerminos.isChecked()) {
                    DataStore.saveData(DSEnum.permisos_aceptados, true, PermisosActivity.this);
                    // With every permission already held, checkPermisos navigates at once.
                    if (!checkPermisos()) {
                        requestPermisos();
                    }
                }
                else {
                    ToastMessages.showToastMessage(PermisosActivity.this, R.string.toast_terminos_necesario);
                }
            }
        });

        tvCerrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the flag keeps the next launch from skipping this screen automatically.
                DataStore.removeData(DSEnum.permisos_aceptados, PermisosActivity.this);
                PermisosActivity.this.finish();
            }
        });

        tvTerminos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(Utils._URL_TERMINOS_Y_CONDICIONES));
                startActivity(i);
            }
        });

        // A returning user who has accepted and holds every permission is forwarded at once.
        // Otherwise nothing is requested until accept is tapped.
        checkPermisos();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Keeps the shared foreground flag in step with this screen's lifecycle, as MainActivity
        // does.
        Utils.is_background = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        Utils.is_background = true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only the first grant result is read. A grant re-runs the check, which either navigates
        // or requests the next missing permission. A denial or an empty result leaves the screen
        // as it is.
        if (grantResults.length >= 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            boolean ok = checkPermisos();
            if (!ok) {
                requestPermisos();
            }
        }
    }

    /**
     * A missing or empty token goes to the register screen with a fade, and a token goes to the
     * main screen. Both paths finish this activity, so Back does not return here.
     */
    public void navegar() {
        Intent intent;
        if (!DataStore.existsData(DSEnum.U_token, this)
                ||
                DataStore.getDataString(DSEnum.U_token, this).equals("")) {

            intent = new Intent(this, RegisterTwitterActivity.class);
            startActivity(intent);
            overridePendingTransition(R.animator.fade_in, R.animator.fade_out);
            this.finish();
        }
        else {
            intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            this.finish();
        }
    }

    /**
     * Returns false only on Android 6.0 and later when any of the four permissions is missing.
     * Navigation is a side effect that needs the stored acceptance, so with everything granted but
     * terms unaccepted it returns true and stays.
     */
    public boolean checkPermisos() {
        boolean ok = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permission_contacts = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
            int permission_calllog = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG);
            int permission_sms = ActivityCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS);
            int permission_location = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);

            if (!((permission_contacts == PackageManager.PERMISSION_GRANTED)
                    && (permission_calllog == PackageManager.PERMISSION_GRANTED)
                    && (permission_sms == PackageManager.PERMISSION_GRANTED)
                    && (permission_location == PackageManager.PERMISSION_GRANTED))) {
                ok = false;
            }
            else {
                if (DataStore.existsData(DSEnum.permisos_aceptados, this)
                        &&
                    DataStore.getDataBoolean(DSEnum.permisos_aceptados, this)) {
                    navegar();
                }
            }
        }
        else {
            if (DataStore.existsData(DSEnum.permisos_aceptados, this)
                    &&
                    DataStore.getDataBoolean(DSEnum.permisos_aceptados, this)) {
                navegar();
            }
        }
        return ok;
    }

    /**
     * Order is contacts, call log, SMS, location. With contacts granted and call log missing, only
     * call log is requested, and the rest follow through onRequestPermissionsResult.
     */
    public void requestPermisos() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permission_contacts = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
            int permission_calllog = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG);
            int permission_sms = ActivityCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS);
            int permission_location = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);

            // se pide un solo permiso cada vez; el resto se piden al recibir el resultado
            boolean resultado = true;

            if (resultado && permission_contacts != PackageManager.PERMISSION_GRANTED) {
                Utils.verifyContactsPermissions(this);
                resultado = false;
            }
            if (resultado && permission_calllog != PackageManager.PERMISSION_GRANTED) {
                Utils.verifyCallLogPermissions(this);
                resultado = false;
            }
            if (resultado && permission_sms != PackageManager.PERMISSION_GRANTED) {
                Utils.verifySMSPermissions(this);
                resultado = false;
            }
            if (resultado && permission_location != PackageManager.PERMISSION_GRANTED) {
                Utils.verifyLocationPermissions(this);
                resultado = false;
            }
        }
        else {
            // Before Android 6.0 permissions come with installation, so the user is forwarded
            // directly.
            navegar();
        }
    }
}
