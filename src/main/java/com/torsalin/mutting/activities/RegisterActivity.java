/*
 * registrar drives the single request: it puts the screen in its progress state, builds a
 * WSConnectionImpl over the shared request queue and sends registerInServer with the phone stored
 * as U_phone. Success saves the token and replaces this screen with MainActivity; an error
 * switches the screen to its retry state, whose button runs registrar again.
 */
package com.torsalin.mutting.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torsalin.mutting.R;
import com.torsalin.mutting.data.DSEnum;
import com.torsalin.mutting.data.DataStore;
import com.torsalin.mutting.request.BackendError;
import com.torsalin.mutting.request.HeaderHelper;
import com.torsalin.mutting.request.OnRequestDataListener;
import com.torsalin.mutting.request.RequestHelper;
import com.torsalin.mutting.request.WSConnectionImpl;
import com.torsalin.mutting.utils.Utils;

import org.json.JSONObject;

/**
 * Registers the stored phone with the backend and keeps the token it answers as U_token, then
 * opens the main screen. On an error a button tries again.
 */
public class RegisterActivity extends Activity {

    private ProgressBar pbRegistro;
    private TextView tvRegistro;
    private Button bReintentar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_activity);

        pbRegistro = (ProgressBar) findViewById(R.id.pbRegistro);
        tvRegistro = (TextView) findViewById(R.id.tvRegistro);
        bReintentar = (Button) findViewById(R.id.bReintentar);
        bReintentar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                registrar();
            }
        });
        // The first attempt starts at once, with no user action.
        registrar();
    }

    /**
     * Each attempt hides the retry button first, so it cannot be tapped again while a request is
     * pending.
     */
    private void registrar() {
        pbRegistro.setVisibility(View.VISIBLE);
        tvRegistro.setText(R.string.registrando);
        bReintentar.setVisibility(View.GONE);

        WSConnectionImpl wsc = new WSConnectionImpl(this, new RequestHelper(Utils.provideRequestQueue(this)), HeaderHelper.newInstance(this));
        wsc.registerInServer(new OnRequestDataListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject usuario) {
                // optString gives an empty string when the reply has no token key, and that empty
                // value is still saved before MainActivity opens.
                DataStore.saveData(DSEnum.U_token, usuario.optString("token"), RegisterActivity.this);
                startActivity(new Intent(RegisterActivity.this, MainActivity.class));
                finish();
            }

            @Override
            public void onError(BackendError error, String message) {
                // Back to the retry state: progress hidden, failure text shown, button visible.
                pbRegistro.setVisibility(View.GONE);
                tvRegistro.setText(R.string.error_conexion_servidor);
                bReintentar.setVisibility(View.VISIBLE);
            }
        }, DataStore.getDataString(DSEnum.U_phone, this));
    }
}
