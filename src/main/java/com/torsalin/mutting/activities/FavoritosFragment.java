/*
 * Shows the favourite contacts in a RecyclerView through ContactoAdapter, filtered live by the
 * host MainActivity's search field. getContactos reads UsuarioTable.getFavoritos on a worker
 * thread, and setAdapter posts the list to the main looper to create or update the adapter.
 * Loading runs on view creation, on every resume, and whenever a Utils._CONTACTOS_ACTUALIZADOS
 * broadcast arrives while the receiver registered in onResume is active. Pull-to-refresh re-reads
 * the phone agenda through AppService and refreshes contact states only after 30 seconds have
 * passed.
 */
package com.torsalin.mutting.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.torsalin.mutting.R;
import com.torsalin.mutting.adapters.ContactoAdapter;
import com.torsalin.mutting.bd.UsuarioTable;
import com.torsalin.mutting.data.DSEnum;
import com.torsalin.mutting.data.DataStore;
import com.torsalin.mutting.data.Usuario;
import com.torsalin.mutting.request.HeaderHelper;
import com.torsalin.mutting.services.AppService;
import com.torsalin.mutting.utils.ToastMessages;
import com.torsalin.mutting.utils.Utils;

import java.util.List;

public class FavoritosFragment extends BaseFragment{
    private RecyclerView rvContactos;
    private ProgressBar mPbLoading;
    private ImageView mIvEmpty;
    private LinearLayoutManager mLayoutManager;
    private SwipeRefreshLayout srlUpdate;
    /**
     * actualiza_lista_vacia lets setAdapter accept a null or empty list once, so the display can
     * be cleared, and is reset after use; flag_getallcontactos is set during a database read so
     * overlapping getContactos threads skip a second read.
     */
    public boolean actualiza_lista_vacia, flag_getallcontactos;
    public ContactosReceiver rcv;
    @Override
    protected int getFragmentLayout() {
        return R.layout.contactos_fragment;
    }
    @Override
    protected void initComponent(View view) {
        // Casting the host to MainActivity is needed for etSearch and updateEstadosContactos.
        activity= (MainActivity) getActivity();
        srlUpdate = (SwipeRefreshLayout) view.findViewById(R.id.srlUpdate);
        mIvEmpty = (ImageView) view.findViewById(R.id.ivEmpty);
        rvContactos = (RecyclerView) view.findViewById(R.id.rvContactos);
        mPbLoading = (ProgressBar) view.findViewById(R.id.pbLoading);
        rvContactos.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        rvContactos.setLayoutManager(mLayoutManager);
        mIvEmpty.setVisibility(View.GONE);
    }

    @Override
    protected void setListeners() {
        activity.etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.d("LOGER","" + s.length());
                    // Filtering only happens once an adapter exists; text typed earlier is
                    // reapplied when getContactos sets the search text again.
                    if(adapterFavoritos != null) {
                        adapterFavoritos.getFilter().filter(s);
                    }

            }
            @Override
            public void afterTextChanged(Editable s) {}
        });
        srlUpdate.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // AppService is started first if it isn't already running, before the agenda is
                // read.
                if (!Utils.isMyServiceRunning(activity, activity.getString(R.string.service_name))) {
                    activity.startService(new Intent(activity, AppService.class));
                }
                // Reading the agenda runs on a worker thread; the "updated" toast follows once it
                // finishes, while the "updating" toast below shows right away.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        AppService.getContactosFromAgenda(activity);
                        ToastMessages.showToastMessage(activity, R.string.toast_contactos_actualizados);
                    }
                }).start();

                ToastMessages.showToastMessage(activity, R.string.toast_actualizando_contactos);
                // Example: if the stored timeUltCompEstados is 25000 ms old, the update is
                // skipped; at 31000 ms, or with no timestamp stored, updateEstadosContactos runs.
                long time = System.currentTimeMillis();
                // Only refresh contact states if the last check is older than 30 seconds
                if(!DataStore.existsData(DSEnum.timeUltCompEstados, HeaderHelper.context) || (time - DataStore.getDataLong(DSEnum.timeUltCompEstados, HeaderHelper.context) > 30000)) {
                    activity.updateEstadosContactos();
                }
                // The spinner stops at once, even though the agenda read may still be running.
                srlUpdate.setRefreshing(false);
            }
        });
    }

    /**
     * Called from worker threads, so all view work is posted to the main looper. A null or empty
     * list is ignored unless actualiza_lista_vacia is set, which keeps the current list on screen
     * instead of blanking it.
     */
    public void setAdapter(List<Usuario> data){
        if((data != null && data.size() > 0) || actualiza_lista_vacia) {
            actualiza_lista_vacia = false;
            Handler handler = new Handler(Looper.getMainLooper());
            final List<Usuario> finalData = data;
            handler.post(new Runnable() {
                                             public void run() {
                                                 // The existing adapter is reused by swapping its
                                                 // list and notifying it; a new one is built when
                                                 // none exists or the RecyclerView has no adapter
                                                 // attached, as after the view is recreated.
                                                 if (adapterFavoritos != null && rvContactos.getAdapter() != null) {
                                                     adapterFavoritos.mContactList = finalData;
                                                     adapterFavoritos.notifyDataSetChanged();
                                                 } else {
                                                     adapterFavoritos = new ContactoAdapter(finalData, getFragmentManager(), activity, true);
                                                     rvContactos.setAdapter(adapterFavoritos);
                                                 }
                                                 mPbLoading.setVisibility(View.GONE);
                                             }
                                         }
        );
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity= (MainActivity) getActivity();
        // The first load uses primera_carga_favoritos to decide whether the database read is
        // forced.
        getContactos(primera_carga_favoritos);
    }
    public void getContactos(boolean actualiza_obligatorio){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The database is read when forced or when the cached list is null or empty, and
                // only if no other read is in progress.
                if ((actualiza_obligatorio || favoritos == null || favoritos.size() <= 0) && !flag_getallcontactos) {
                    flag_getallcontactos = true;
                    favoritos = UsuarioTable.getFavoritos(activity);
                    flag_getallcontactos = false;
                }
                if (favoritos != null && favoritos.size() >= 0) {
                    setAdapter(favoritos);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Re-apply the current search text so the filter runs on the new list
                            activity.etSearch.setText(activity.etSearch.getText().toString());
                        }
                    });
                    // After a successful load, a later onViewCreated no longer forces the read.
                    primera_carga_favoritos = false;
                } else {
                    // When favoritos is still null, the agenda is read directly on this worker
                    // thread instead.
                    if (!Utils.isMyServiceRunning(activity, activity.getString(R.string.service_name))) {
                        activity.startService(new Intent(activity, AppService.class));
                    }
                    AppService.getContactosFromAgenda(activity);

                }
            }
        }).start();
    }
    @Override
    public void onResume() {
        super.onResume();
        // Every resume forces a fresh database read.
        getContactos(true);
        IntentFilter filter = new IntentFilter(Utils._CONTACTOS_ACTUALIZADOS);
        rcv = new ContactosReceiver();
        // A new receiver is registered on each resume and paired with the unregister in onPause,
        // so broadcasts are handled only while the fragment is resumed.
        activity.registerReceiver(rcv, filter);

    }

    @Override
    public void onPause() {
        super.onPause();
        if (rcv != null) {
            activity.unregisterReceiver(rcv);
        }

    }

    public class ContactosReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent !=null){
                // A missing extra counts as false, so only senders that set actualiza_obligatorio
                // let an empty result clear the list.
                actualiza_lista_vacia = intent.getBooleanExtra("actualiza_obligatorio", false);
            }
            getContactos(true);
        }
    }

}
