/*
 * Runs the main tabbed screen. On creation it reads the installed version and asks a market lookup
 * for the published one. It re-registers the push token when no successful registration is stored
 * for today, starts or stops background services based on stored settings, and starts a
 * contact-state refresh. The pager's current page decides what the floating button does. A
 * receiver registered in onResume and unregistered in onPause repaints the status banner on each
 * status-change broadcast, and the shared Utils.is_background flag follows the same lifecycle.
 * Results of the call, contact and speech helpers come back through onActivityResult and
 * onRequestPermissionsResult.
 */
package com.torsalin.mutting.activities;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.speech.RecognizerIntent;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.torsalin.mutting.R;
import com.torsalin.mutting.adapters.MainFragmentAdapter;
import com.torsalin.mutting.data.DSEnum;
import com.torsalin.mutting.data.DataStore;
import com.torsalin.mutting.data.Usuario;
import com.torsalin.mutting.request.BackendError;
import com.torsalin.mutting.request.HeaderHelper;
import com.torsalin.mutting.request.OnRequestDataListener;
import com.torsalin.mutting.request.RequestHelper;
import com.torsalin.mutting.request.WSConnectionImpl;
import com.torsalin.mutting.services.ActividadService;
import com.torsalin.mutting.services.AppService;
import com.torsalin.mutting.services.BeaconMuttingService;
import com.torsalin.mutting.services.TareasBackService;
import com.torsalin.mutting.utils.ToastMessages;
import com.torsalin.mutting.utils.Utils;
import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class MainActivity extends AppCompatActivity {
    /**
     * Holds this activity so the anonymous listeners and worker threads below can use it as a
     * context.
     */
    private Activity activity;

    /**
     * When a result arrives with this code, the snackbar is shown whatever the result code is.
     */
    public static final int EDIT_CONTACT = 3;
    /**
     * Request code for the contact-insert form; only a RESULT_OK return with it reloads contacts.
     */
    private static final int PICK_CONTACT_REQUEST = 15;
    private FloatingActionButton fabTelefono;
    private ImageButton ibMicro;
    private ImageButton ibOpciones;
    public EditText etSearch;

    private ViewPager vpContainer;

    private MainFragmentAdapter adapter;

    /**
     * Index of the page selected last; starts at 0 and is updated on every page change.
     */
    private int lastPage;
    private static final int SPEECH_REQUEST_CODE = 1001;

    private RelativeLayout mRlSearchBox;

    private Snackbar snack;

    /**
     * A new instance is created on each resume and unregistered on pause.
     */
    public CambioEstadoReceiver rcv;

    private TextView tvMiEstado;

    /**
     * Keeps the number across a permission request so onRequestPermissionsResult can dial it once
     * CALL_PHONE is granted.
     */
    private String phoneNumber;

    /**
     * Stays empty if the package lookup fails, and jsonCallback then never prompts for an update.
     */
    String  version = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        activity = this;

        try {
            // If this lookup throws, the market request below is skipped, because it sits in the
            // same try block.
            version = this.getPackageManager().getPackageInfo("com.torsalin.mutting", 0).versionName;

            AQuery aq = new AQuery(this);
            String url = "https://androidquery.appspot.com/api/market?app=com.torsalin.mutting";
            // AQuery calls the handler method by the name given here, so renaming jsonCallback
            // breaks the reply silently.
            aq.ajax(url, JSONObject.class, this, "jsonCallback");
        } catch (PackageManager.NameNotFoundException  e) {
        }



        // Registers when no date is stored or the stored date is not today's yyyy-MM-dd. The date
        // is saved only on success, so a failed attempt is retried on the next creation.
        if (!DataStore.existsData(DSEnum.fechaUltCompRegistroNotif, this)
                ||
            !DataStore.getDataString(DSEnum.fechaUltCompRegistroNotif, this).equals(Utils.getFechaActual("yyyy-MM-dd"))) {
            String refreshedToken = FirebaseInstanceId.getInstance().getToken();
            notificationRegister(refreshedToken, this);
        }

        // The running check matches the service name from resources, so that string must match the
        // service's declared name.
        if (!Utils.isMyServiceRunning(activity, activity.getString(R.string.service_name_tareas))) {
            Intent serviceIntent = new Intent(activity, TareasBackService.class);
            activity.startService(serviceIntent);
        }

        // no arrancamos al servicio si tiene la opción de copiloto
        if (!(DataStore.existsData(DSEnum.configuracion_estado, this) && DataStore.getDataString(DSEnum.configuracion_estado, this).equals("copiloto"))) {
            // inicio servicio detectar actividad
            if (!Utils.isMyServiceRunning(this, getString(R.string.service_name_api_recognition))) {
                Intent serviceIntent = new Intent(this, ActividadService.class);
                this.startService(serviceIntent);
            }
        }

        // detengo servicio beacon si está arrancado
        if (Utils.isMyServiceRunning(activity, activity.getString(R.string.service_name_beacon))) {
            Intent serviceIntent = new Intent(activity, BeaconMuttingService.class);
            activity.stopService(serviceIntent);
        }

        tvMiEstado = (TextView) findViewById(R.id.tvMiEstado);
        // Starts AppService if needed and runs the state refresh on a new thread.
        updateEstadosContactos();

        // Views must be looked up before setAllListeners attaches handlers to them.
        initComponent();
        setAllListeners();
    }

    /**
     * Prompts only when both versions are known and differ. Installed "1.2" with market "1.3"
     * shows the dialog, and so would market "1.1", since any difference counts. A market value of
     * "null" or "" shows nothing.
     */
    public void jsonCallback(String url, JSONObject json, AjaxStatus status){
            boolean actualizar = false;
            if (json != null) {
                try {
                    // A reply without a "version" key throws JSONException, which is caught, so no
                    // dialog appears.
                    String version_gp = (String) json.get("version");
                    if (!version.equals("") && version_gp != null && !version_gp.equals("null") && !version_gp.equals(""))    {
                        if (!version_gp.equals(version)) {
                            actualizar = true;
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        if (actualizar) {
            ToastMessages.showInformationDialog(activity, R.string.dialog_actualizar_title,
                    R.string.dialog_actualizar_texto, R.string.dialog_actualizar_boton);
        }
    }


    /**
     * The flag counts as connected only when it is stored and true; a missing flag shows the
     * disconnected text and colour.
     */
    public void actualizarMiEstado() {
        if (DataStore.existsData(DSEnum.mutting_activado, activity)
                && DataStore.getDataBoolean(DSEnum.mutting_activado, activity)) {
            tvMiEstado.setText(getString(R.string.text_mi_estado) + ": " + getString(R.string.text_conf_conectado));
            tvMiEstado.setBackgroundColor(getResources().getColor(R.color.status_driving));
        } else {
            tvMiEstado.setText(getString(R.string.text_mi_estado) + ": " + getString(R.string.text_conf_desconectado));
            tvMiEstado.setBackgroundColor(getResources().getColor(R.color.status_available));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Other components read this static flag to tell whether the app is in the foreground.
        Utils.is_background = true;

        if (rcv != null)
            activity.unregisterReceiver(rcv);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.is_background = false;

        // Broadcasts sent while paused were missed, so the banner is refreshed right after
        // re-registering.
        IntentFilter filter = new IntentFilter(Utils._CAMBIO_ESTADO);
        rcv = new CambioEstadoReceiver();
        activity.registerReceiver(rcv, filter);
        actualizarMiEstado();
    }


    private void initComponent() {
        fabTelefono = (FloatingActionButton) findViewById(R.id.fabTelefono);
        ibMicro = (ImageButton) findViewById(R.id.ibMicro);
        ibOpciones = (ImageButton) findViewById(R.id.ibOpciones);
        etSearch = (EditText) findViewById(R.id.etSearch);

        adapter = new MainFragmentAdapter(getSupportFragmentManager(), getApplicationContext());
        vpContainer = (ViewPager) findViewById(R.id.vpContainer);
        vpContainer.setAdapter(adapter);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        // Tab titles and count come from the same adapter as the pages.
        tabLayout.setupWithViewPager(vpContainer);

        mRlSearchBox = (RelativeLayout) findViewById(R.id.rlSearchBox);
    }

    private void setAllListeners() {
        fabTelefono.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On the page at index 2 the button opens an empty contact-insert form; on every
                // other page it opens the dialer.
                if (vpContainer.getCurrentItem() == 2) {
                    openEditContact(null);
                }
                else {
                    openDialer();
                }
            }
        });

        vpContainer.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if (position == 0 && lastPage != 0) {
                } else if (position != 0 && lastPage == 0) {
                }

                // The icon swap must stay in step with the index check in the click handler.
                if (position == 2) {
                    fabTelefono.setImageResource(R.mipmap.ic_add_contact);
                } else {
                    fabTelefono.setImageResource(R.mipmap.ic_dialpad);
                }

                lastPage = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        ibMicro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displaySpeechRecognizer();
            }
        });

        ibOpciones.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, ConfiguracionActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Free-form recognition; the result comes back under SPEECH_REQUEST_CODE and fills the search
     * box.
     */
    private void displaySpeechRecognizer() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        startActivityForResult(intent, SPEECH_REQUEST_CODE);
    }

    /**
     * On Android 6.0 and later without CALL_PHONE, the call is deferred and the permission is
     * requested with code 2. The dial then happens in onRequestPermissionsResult. Otherwise the
     * number is dialled at once.
     */
    public void callTo(String phoneNumber) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                // se guarda el número para llamar cuando se conceda el permiso
                this.phoneNumber = phoneNumber;
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CALL_PHONE},
                        2);
            }
            else {
                this.phoneNumber = phoneNumber;
                // Concatenating with "" turns a null number into the text "null" instead of
                // passing null.
                Utils.llamar2("" + phoneNumber, this);
            }
        }
        else {
            this.phoneNumber = phoneNumber;
            Utils.llamar2("" + phoneNumber, this);
        }
    }

    /**
     * Tries the numbers in order, looking for a contacts data row whose DATA1 is the number plus
     * the messaging suffix. The first match opens that row and stops the loop. With no match, a
     * toast is shown and an SMS draft opens for the last number tried, or for "" when the array is
     * empty.
     */
    public void openWhatsappContact(String[] telefonos) {
        boolean encontrado = false;
        String phoneNumber = "";
        for (int j = 0; j < telefonos.length; j++) {
            phoneNumber = telefonos[j];
            Cursor c = getContentResolver().query(Data.CONTENT_URI, new String[]{Data._ID},
                    Data.DATA1 + "=?", new String[]{phoneNumber + "@s.whatsapp.net"},
                    null);
            // On an empty cursor moveToFirst fails, so getString(0) throws
            // CursorIndexOutOfBoundsException; catching it is how a missing row is detected.
            c.moveToFirst();

            Intent i = new Intent(Intent.ACTION_VIEW);
            try {
                i.setData(Uri.parse("content://com.android.contacts/data/" + c.getString(0)));
                encontrado = true;
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                break;
            } catch (CursorIndexOutOfBoundsException ex) {
                ex.printStackTrace();
            } finally {
                // Runs after the break as well, so each queried cursor is closed whether or not it
                // matched.
                c.close();
            }
        }

        if (!encontrado) {
            ToastMessages.showToastMessage(this, R.string.toast_sms_no_whatsapp);

            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.fromParts("sms", String.valueOf(phoneNumber), null));
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }
    }

    /**
     * Stops at the first number that has a matching data row, whether or not the messaging package
     * is installed. If the package is absent, encontrado stays false and the SMS fallback uses
     * that same number.
     */
    public void sendWhatsappMessage(String[] telefonos) {
        boolean encontrado = false;
        String phoneNumber = "";
        for (int j = 0; j < telefonos.length; j++) {
            phoneNumber = telefonos[j];
            Cursor c = getContentResolver().query(Data.CONTENT_URI, new String[]{Data._ID},
                    Data.DATA1 + "=?", new String[]{phoneNumber + "@s.whatsapp.net"},
                    null);
            c.moveToFirst();

            Intent i = new Intent(Intent.ACTION_SEND);
            try {
                i.setData(Uri.parse("content://com.android.contacts/data/" + c.getString(0)));
                if (whatsappInstalledOrNot("com.whatsapp")) {
                    encontrado = true;
                    String toNumber = phoneNumber;
                    // Strips the plus sign and spaces for the jid, so "+1 555 0100" becomes
                    // "15550100".
                    toNumber = toNumber.replace("+", "").replace(" ", "");
                    Intent sendIntent = new Intent("android.intent.action.MAIN");
                    sendIntent.putExtra("jid", toNumber + "@s.whatsapp.net"); //phone number without "+" prefix
                    sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.descarga_mutting));
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setPackage("com.whatsapp");
                    sendIntent.setType("text/plain");
                    startActivity(sendIntent);
                }
                break;
            } catch (CursorIndexOutOfBoundsException ex) {
                ex.printStackTrace();
            } finally {
                c.close();
            }
        }

        if (!encontrado) {
            ToastMessages.showToastMessage(this, R.string.toast_sms_no_whatsapp);

            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.fromParts("sms", String.valueOf(phoneNumber), null));
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }
    }

    /**
     * Treats a package as installed when the package lookup succeeds, and not installed when it
     * throws NameNotFoundException.
     */
    private boolean whatsappInstalledOrNot(String packageName) {
        PackageManager packageManager = getPackageManager();
        boolean app_installed;
        try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        }

        catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * Opens the system insert-contact form, prefilled with the phone when it is non-null. The save
     * result returns under PICK_CONTACT_REQUEST.
     */
    public void openEditContact(String phone) {
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        if (phone != null) {
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, phone);
        }

        // Build.VERSION.SDK is a string, so it is parsed; the return-after-save extra is added
        // only above API level 14.
        if(Integer.valueOf(Build.VERSION.SDK)  > 14)
            intent.putExtra("finishActivityOnSaveCompleted", true);

        startActivityForResult(intent, PICK_CONTACT_REQUEST);
    }

    private void openDialer() {
        Intent intent = new Intent(getApplicationContext(), DialerActivity.class);
        startActivity(intent);
    }

    /**
     * An inner, non-static receiver, because it repaints this activity's banner. Registered
     * without a handler, its onReceive runs on the main thread and can touch views.
     */
    public class CambioEstadoReceiver extends BroadcastReceiver {

        public CambioEstadoReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            actualizarMiEstado();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful recognition is used, and the first candidate, the best match, replaces
        // the search text.
        if (requestCode == SPEECH_REQUEST_CODE && resultCode == RESULT_OK) {
            List<String> results = data.getStringArrayListExtra(
                    RecognizerIntent.EXTRA_RESULTS);
            String spokenText = results.get(0);
            etSearch.setText(spokenText);
        }
        else if (requestCode == PICK_CONTACT_REQUEST && resultCode == RESULT_OK) {
            // The reload runs on a new thread so that reading the address book does not block the
            // main thread.
            if (!Utils.isMyServiceRunning(activity, activity.getString(R.string.service_name))) {
                Intent serviceIntent = new Intent(activity, AppService.class);
                activity.startService(serviceIntent);
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    AppService.getContactosFromAgenda(activity);
                }
            }).start();
        }
        else if (requestCode == EDIT_CONTACT) {
            // Back from the agenda's contact, which may have been edited there.
            showSnackBar();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Dials the number that callTo stored before requesting the permission.
                    if (this.phoneNumber != "") {
                        Utils.llamar2("" + this.phoneNumber, this);
                    }
                } else {
                    // A denied call permission shows a toast and closes the whole screen.
                    ToastMessages.showToastMessage(this, R.string.toast_permiso_llamar_denegado);
                    // Cerrar
                    finish();
                }
            }
        }
    }

    /**
     * Shows an indefinite snackbar. Its action starts AppService if needed and reloads contacts
     * from the address book on a background thread.
     */
    public void showSnackBar() {
        snack = Snackbar.make(vpContainer, R.string.toast_vuelve_detalle_contacto, Snackbar.LENGTH_INDEFINITE)
                .setActionTextColor(getResources().getColor(R.color.colorPrimary))
                .setAction(R.string.snackbar_action_text, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!Utils.isMyServiceRunning(activity, activity.getString(R.string.service_name))) {
                    Intent serviceIntent = new Intent(activity, AppService.class);
                    activity.startService(serviceIntent);
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        AppService.getContactosFromAgenda(activity);
                    }
                }).start();

            }
        });


        // The text view is found by the design library's id and set to white, wrapping to at most
        // five lines.
        TextView tv = (TextView) snack.getView().findViewById(R.id.snackbar_text);
        tv.setTextColor(Color.WHITE);
        tv.setMaxLines(5);

        if (!snack.isShown())
            snack.show();
    }

        public void updateEstadosContactos() {
        if (!Utils.isMyServiceRunning(activity, activity.getString(R.string.service_name))) {
            Intent serviceIntent = new Intent(activity, AppService.class);
            activity.startService(serviceIntent);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                AppService.actualizaEstadosContactos(activity);
            }
        }).start();
    }

        /**
         * A null context sends nothing. On success the token and today's date are stored, which
         * stops the daily check in onCreate from registering again today.
         */
        private void notificationRegister(final String identifier, final Context context) {
        if (context != null) {
            WSConnectionImpl wsc = new WSConnectionImpl(context,
                    new RequestHelper(Utils.provideRequestQueue(context)),
                    HeaderHelper.newInstance(context));
            wsc.addDeviceId(new OnRequestDataListener<Usuario>() {
                @Override
                public void onResponse(Usuario object) {
                    DataStore.saveData(DSEnum.N_deviceId, identifier, context);
                    DataStore.saveData(DSEnum.fechaUltCompRegistroNotif, Utils.getFechaActual("yyyy-MM-dd"), context);
                }

                @Override
                public void onError(BackendError error, String message) {
                    // The error callback may run on a thread without a Looper, and a Toast needs
                    // one on the calling thread.
                    if (Looper.myLooper() == null)
                        Looper.prepare();

                    Toast.makeText(context, R.string.no_recibira_notif, Toast.LENGTH_SHORT).show();
                }

            }, identifier);
        }

    }
}
