/*
 * Watches phone-state broadcasts. On ringing, when the saved mutting_activado flag is on, it asks
 * Utils.checkNumber about the caller and passes any nonzero result to Utils.incomingCall. On idle
 * it calls Utils.getCallLog.
 */
package com.torsalin.mutting.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.torsalin.mutting.data.DSEnum;
import com.torsalin.mutting.data.DataStore;
import com.torsalin.mutting.utils.Utils;

public class MyCallReceiver extends BroadcastReceiver {
    private static final String TAG = "MyCallReceiver";

    public void onReceive(Context context, Intent intent) {

        Log.d(TAG, "BroadcastReceiver is calling");

        //Se obtiene el extra del telefono
        Bundle bundle = intent.getExtras();

        if(bundle != null) {
            // get incoming phone call and its state
            final String state = bundle.getString(TelephonyManager.EXTRA_STATE);
            final String phoneNumber = bundle
                    .getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
            //Obtenemos que opciones del mutting esta activo
            if (DataStore.existsData(DSEnum.mutting_activado, context)
                    && DataStore.getDataBoolean(DSEnum.mutting_activado, context)
                    && state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                long checkedNumber;
                // The result of checkNumber also works as a filter: zero means the caller is
                // skipped, and any other value is handed on.
                if((checkedNumber = Utils.checkNumber(phoneNumber,context)) != 0){
                    Utils.incomingCall(context, checkedNumber);
                }
            }
            // This check is independent of the flag above, so the call log is read on every idle
            // state even while mutting is switched off.
            if(state.equals(TelephonyManager.EXTRA_STATE_IDLE)){
                Utils.getCallLog(context);
            }
        }
    }
}
