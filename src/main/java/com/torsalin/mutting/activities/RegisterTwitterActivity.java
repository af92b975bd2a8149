/*
 * Registration step that verifies the phone number through the Digits sign-in button, stores it
 * under U_phone, and then moves on to RegisterActivity. If a non-empty number is already stored,
 * the step goes straight to RegisterActivity. bContinuar only forwards its click to the Digits
 * button, so both buttons start the same verification.
 */
package com.torsalin.mutting.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.torsalin.mutting.R;
import com.torsalin.mutting.data.DSEnum;
import com.torsalin.mutting.data.DataStore;
import com.torsalin.mutting.utils.Utils;
import com.digits.sdk.android.AuthCallback;
import com.digits.sdk.android.DigitsAuthButton;
import com.digits.sdk.android.DigitsException;
import com.digits.sdk.android.DigitsSession;
import com.twitter.sdk.android.core.TwitterAuthToken;

public class RegisterTwitterActivity extends AppCompatActivity {

    private Button bContinuar;
    private AuthCallback mAuthCallback;
    private DigitsAuthButton mDigitsButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_twitter_activity);

        // finish() does not end onCreate, so the buttons below are still set up on a screen that
        // is closing.
        if (DataStore.existsData(DSEnum.U_phone, this) && !DataStore.getDataString(DSEnum.U_phone, this).equals("")) {
            Intent intent = new Intent(this, RegisterActivity.class);
            startActivity(intent);
            finish();
        }
        bContinuar = (Button) findViewById(R.id.bContinuar);
        mDigitsButton = (DigitsAuthButton) findViewById(R.id.dabTwitterRegister);
        mDigitsButton.setAuthTheme(R.style.CustomDigitsTheme);
        mDigitsButton.setText(R.string.btn_register);
        mDigitsButton.setBackgroundColor(getResources().getColor(R.color.bg_boton_registro_twitter));
        mDigitsButton.setTextColor(getResources().getColor(R.color.colorPrimary));


        mAuthCallback = new AuthCallback() {
            @Override
            public void success(DigitsSession session, String phoneNumber) {
                // Only a session that holds a TwitterAuthToken stores the number and moves on;
                // with any other session the user stays here, and the log line below runs either
                // way.
                if (session.getAuthToken() instanceof TwitterAuthToken) {
                    // The number is normalized by Utils.checkNumber and turned into a String by
                    // concatenation before it is saved.
                    DataStore.saveData(DSEnum.U_phone, "" + Utils.checkNumber(session.getPhoneNumber(), RegisterTwitterActivity.this), RegisterTwitterActivity.this);

                    Intent intent = new Intent(getApplicationContext(), RegisterActivity.class);
                    startActivity(intent);
                    finish();
                }
                Log.i(getClass().getSimpleName(), "Phone number: " + session.getPhoneNumber());

            }

            // A failed verification does nothing and leaves the user on this screen to try again.
            @Override
            public void failure(DigitsException exception) {
            }
        };

        mDigitsButton.setCallback(mAuthCallback);
        bContinuar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // performClick runs the Digits button's own click handling, which starts the same
                // flow with the callback set above.
                mDigitsButton.performClick();
            }
        });

    }

}
