/*
 * One field and one button: the click trims the typed text and hands it to Utils.llamar2 with this
 * activity as the context.
 */
package com.torsalin.mutting.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.torsalin.mutting.R;
import com.torsalin.mutting.utils.Utils;

/**
 * Marcador: calls the typed number. An empty field calls nothing.
 */
public class DialerActivity extends Activity {

    private EditText etNumero;
    private Button bLlamar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialer_activity);

        etNumero = (EditText) findViewById(R.id.etNumero);
        bLlamar = (Button) findViewById(R.id.bLlamar);
        bLlamar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming makes whitespace-only input count as empty; any other text goes on as
                // typed, without checkNumber, so spaces or a +34 inside it stay.
                String numero = etNumero.getText().toString().trim();
                if (!numero.equals("")) {
                    Utils.llamar2(numero, DialerActivity.this);
                }
            }
        });
    }
}
