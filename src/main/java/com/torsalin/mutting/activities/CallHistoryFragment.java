/*
 * Shows the device call log in a vertical RecyclerView and keeps it current while the fragment is
 * visible. Each onResume reads the log through Utils.getCallLog and registers a ContactosReceiver
 * for the Utils._CONTACTOS_ACTUALIZADOS broadcast, and each such broadcast reloads the log and
 * builds a fresh CallHistoryAdapter. onPause unregisters the receiver, so changes broadcast while
 * paused are picked up by the reload on the next resume.
 */
package com.torsalin.mutting.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.torsalin.mutting.R;
import com.torsalin.mutting.adapters.CallHistoryAdapter;
import com.torsalin.mutting.data.ContactCallLog;
import com.torsalin.mutting.utils.Utils;

import java.util.List;

public class CallHistoryFragment extends BaseFragment {

    private ImageView mIvEmpty;
    private RecyclerView mRvContactList;
    private LinearLayoutManager mLayoutManager;
    private MainActivity activity;
    public ContactosReceiver rcv;


    // Layout file
    @Override
    protected int getFragmentLayout() {
        return R.layout.call_history_view;
    }

    @Override
    protected void initComponent(View view) {
        // The cast throws ClassCastException if the host is not a MainActivity; the stored
        // activity is passed to the adapter and used to register and unregister the receiver.
        activity = (MainActivity)getActivity();
        mIvEmpty = view.findViewById(R.id.ivEmpty);
        mRvContactList = view.findViewById(R.id.rvContactList);
        mRvContactList.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(
                getActivity().getApplicationContext());
        mRvContactList.setLayoutManager(mLayoutManager);

    }

    @Override
    protected void setListeners() {

    }



    public void setAdapter(List<ContactCallLog> data){
        // A null or empty list sets no adapter, so whatever list was shown before stays on screen.
        if(data!=null && data.size()>0) {
            adapterCallHistory = new CallHistoryAdapter(data, getActivity().getApplicationContext(), getFragmentManager(), activity);
            mRvContactList.setAdapter(adapterCallHistory);
        }
    }

    // Overrides method
    @Override
    public void onViewCreated(View view,
                              Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        callLogs = Utils.getCallLog(activity);
        setAdapter(callLogs);
        IntentFilter filtroContactos = new IntentFilter(Utils._CONTACTOS_ACTUALIZADOS);
        // A new receiver is built on every resume and released by the matching unregister in
        // onPause.
        rcv = new ContactosReceiver();
        activity.registerReceiver(rcv, filtroContactos);
    }


    @Override
    public void onPause() {
        super.onPause();
        if (rcv != null) {
            activity.unregisterReceiver(rcv);
        }
    }


    /**
     * Actualiza la lista de contactos
     */
    public class ContactosReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                              Intent intent) {
            callLogs = Utils.getCallLog(activity);
            setAdapter(callLogs);
        }
    }
}
