package com.torsalin.mutting.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torsalin.mutting.adapters.CallHistoryAdapter;
import com.torsalin.mutting.adapters.ContactoAdapter;
import com.torsalin.mutting.data.ContactCallLog;
import com.torsalin.mutting.data.Usuario;

import java.util.List;

/**
 * Base of the three tabs of MainActivity: inflates the tab's layout, then lets it find its views
 * and set its listeners. Holds the lists and adapters the tabs share.
 */
public abstract class BaseFragment extends Fragment {

    protected MainActivity activity;

    protected ContactoAdapter adapterContactos;
    protected ContactoAdapter adapterFavoritos;
    protected CallHistoryAdapter adapterCallHistory;

    protected List<Usuario> contactos;
    protected List<Usuario> favoritos;
    protected List<ContactCallLog> callLogs;

    // Verdaderos hasta la primera carga de cada lista
    protected boolean primera_carga_contactos = true;
    protected boolean primera_carga_favoritos = true;

    protected abstract int getFragmentLayout();

    protected abstract void initComponent(View view);

    protected abstract void setListeners();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getFragmentLayout(), container, false);
        initComponent(view);
        setListeners();
        return view;
    }
}
