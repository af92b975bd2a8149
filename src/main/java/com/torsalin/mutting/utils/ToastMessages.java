package com.torsalin.mutting.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Toasts and dialogs. Services and worker threads call the toasts, so they are posted to the main
 * thread.
 */
public class ToastMessages {

    public static void showToastMessage(Context context, int resId) {
        showToastInUiThread(context, context.getString(resId));
    }

    public static void showToastInUiThread(final Context context, final String text) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * A dialog with a title, a text and one button that closes it.
     */
    public static void showInformationDialog(Activity activity, int titleId, int textId, int buttonId) {
        new AlertDialog.Builder(activity)
                .setTitle(titleId)
                .setMessage(textId)
                .setPositiveButton(buttonId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
