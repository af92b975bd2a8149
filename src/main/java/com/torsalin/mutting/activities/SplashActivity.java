/*
 * Routes at launch without any layout: PermisosActivity once tutorial_visto is stored and true,
 * otherwise TutorialActivity, then finishes so the back button does not return here.
 */
package com.torsalin.mutting.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.torsalin.mutting.data.DSEnum;
import com.torsalin.mutting.data.DataStore;

/**
 * Entry point: the tutorial until it has been seen, then the terms and permissions screen.
 */
public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent;
        // existsData is checked first, so a first launch with no stored key goes to the tutorial.
        if (DataStore.existsData(DSEnum.tutorial_visto, this) && DataStore.getDataBoolean(DSEnum.tutorial_visto, this)) {
            intent = new Intent(this, PermisosActivity.class);
        } else {
            intent = new Intent(this, TutorialActivity.class);
        }
        startActivity(intent);
        finish();
    }
}
