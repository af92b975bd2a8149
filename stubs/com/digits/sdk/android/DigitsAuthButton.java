// Stand-in for the Digits sign-in button: a click asks for the phone number in a dialog and
// reports it to the callback. Nothing is verified.
package com.digits.sdk.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.twitter.sdk.android.core.TwitterAuthToken;

import java.util.UUID;

public class DigitsAuthButton extends Button {

    private AuthCallback callback;
    private int authTheme;

    public DigitsAuthButton(Context context) {
        this(context, null);
    }

    public DigitsAuthButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askPhone();
            }
        });
    }

    /**
     * The theme is only stored in this stub. Digits uses it to style its sign-in screens.
     */
    public void setAuthTheme(int theme) {
        authTheme = theme;
    }

    public void setCallback(AuthCallback callback) {
        this.callback = callback;
    }

    private void askPhone() {
        final EditText input = new EditText(getContext());
        input.setInputType(InputType.TYPE_CLASS_PHONE);
        new AlertDialog.Builder(getContext())
                .setTitle("Phone number")
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback == null) {
                            return;
                        }
                        String number = input.getText().toString().trim();
                        if (number.isEmpty()) {
                            callback.failure(new DigitsException("No phone number"));
                        } else {
                            // Random UUIDs here. Digits returns a token issued by its service
                            // after the number is confirmed.
                            TwitterAuthToken token = new TwitterAuthToken(UUID.randomUUID().toString(), UUID.randomUUID().toString());
                            callback.success(new DigitsSession(token, number), number);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
