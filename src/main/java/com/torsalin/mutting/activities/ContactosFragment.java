/*
 * Shows the stored contacts in a list that MainActivity's search box filters, and keeps that list
 * in step with the database. getContactos reads UsuarioTable on a background thread and passes the
 * rows to setAdapter, which swaps them into the adapter on the main thread. It runs from
 * onViewCreated, from onResume and from ContactosReceiver while the fragment is resumed. When
 * nothing is stored on the first load, it asks AppService to read the phone agenda instead. Pull
 * to refresh runs the same agenda read, plus a status update when the stored check time is missing
 * or older than 30 seconds.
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

public class ContactosFragment extends BaseFragment{
	private LinearLayoutManager mLayoutManager;
	private RecyclerView rvContactos;
	private ImageView mIvEmpty;
	private ProgressBar mPbLoading;
	public ContactosReceiver rcv;
	/**
	 * Set while UsuarioTable.getAll runs, so a getContactos call arriving meanwhile skips its own
	 * read and only shows the list already held.
	 */
	public boolean flag_getallcontactos;
	private SwipeRefreshLayout srlUpdate;

	@Override
	protected int getFragmentLayout() {
		return R.layout.contactos_fragment;
	}

	@Override
	protected void initComponent(View v) {
		activity = (MainActivity) getActivity();

		srlUpdate = (SwipeRefreshLayout) v.findViewById(R.id.srlUpdate);
		mIvEmpty = (ImageView) v.findViewById(R.id.ivEmpty);
		rvContactos = (RecyclerView) v.findViewById(R.id.rvContactos);
		mPbLoading = (ProgressBar) v.findViewById(R.id.pbLoading);

		rvContactos.setHasFixedSize(true);
		mLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
		rvContactos.setLayoutManager(mLayoutManager);

		mIvEmpty.setVisibility(View.GONE);
	}

	@Override
	protected void setListeners() {
		// Each keystroke reapplies the adapter's filter. Before the first list arrives the adapter
		// is null and the text is ignored; getContactos makes up for this by reassigning the text.
		activity.etSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				Log.d("LOGER", s.length() + "");
				if (adapterContactos != null) {
					adapterContactos.getFilter().filter(s);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		srlUpdate.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				if (!Utils.isMyServiceRunning(activity, activity.getString(R.string.service_name))) {
					activity.startService(new Intent(activity, AppService.class));

				}

				// The agenda read runs off the main thread, and its toast appears only when the
				// read returns, while the toast below shows at once.
				new Thread(new Runnable() {
					@Override
					public void run() {
						AppService.getContactosFromAgenda(activity);
						ToastMessages.showToastMessage(activity, R.string.toast_contactos_actualizados);
					}

				}).start();

				ToastMessages.showToastMessage(activity, R.string.toast_actualizando_contactos);
				long time = System.currentTimeMillis();
				// The update runs if no time was ever stored or the last one is more than 30000 ms
				// old: a time stored 20000 ms ago skips it, and one stored 45000 ms ago runs it.
				if (!DataStore.existsData(DSEnum.timeUltCompEstados, HeaderHelper.context) || time - DataStore.getDataLong(DSEnum.timeUltCompEstados, HeaderHelper.context) > 30 * 1000) { //30 segundos
					activity.updateEstadosContactos();
				}

				// The spinner stops right away; the background read reports only through its
				// toast.
				srlUpdate.setRefreshing(false);
			}
		});
	}

	/**
	 * Posts to the main looper because getContactos calls this from a worker thread. A null or
	 * empty list does nothing, so the progress bar stays visible.
	 */
	public void setAdapter(final List<Usuario> data) {
		if (data != null && data.size() > 0) {
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The adapter is reused only when it is still attached to this RecyclerView.
					// After the view is rebuilt the new RecyclerView has no adapter, so a new one
					// is created and set.
					if (adapterContactos != null && rvContactos.getAdapter() != null) {
						adapterContactos.mContactList = data;
						adapterContactos.notifyDataSetChanged();
					} else {
						adapterContactos = new ContactoAdapter(data, getFragmentManager(), activity, false);
						rvContactos.setAdapter(adapterContactos);
					}
					mPbLoading.setVisibility(View.GONE);
				}
			});
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		activity = (MainActivity) getActivity();


		getContactos(primera_carga_contactos);
	}

	/**
	 * actualiza_obligatorio forces a database read even when a list is already held; without it, a
	 * non-empty list is shown again as it is.
	 */
	public void getContactos(final boolean actualiza_obligatorio) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				if ((actualiza_obligatorio || contactos == null || contactos.size() <= 0) && !flag_getallcontactos) {
					flag_getallcontactos = true;
					contactos = UsuarioTable.getAll(activity);
					flag_getallcontactos = false;
				}

				//noinspection ConstantConditions
				if (contactos != null && contactos.size() > 0) {
					setAdapter(contactos);
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Setting the same text fires onTextChanged, so the current search
							// filter is applied to the list just loaded.
							activity.etSearch.setText(activity.etSearch.getText().toString());
						}
					});
					// Once a list has been shown, later calls from onViewCreated neither force a
					// reread nor fall back to the agenda.
					primera_carga_contactos = false;

				} else if (primera_carga_contactos) {
					// With no contacts stored, the phone agenda is read instead, after AppService
					// is started if it is not running. Only on the first load: an agenda with no
					// contacts would otherwise be read again on each broadcast the read sends.
					primera_carga_contactos = false;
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
		// Rereads on every resume because the receiver is unregistered while paused, so broadcasts
		// sent in that time are missed.
		getContactos(true);
		IntentFilter filter = new IntentFilter(Utils._CONTACTOS_ACTUALIZADOS);
		rcv = new ContactosReceiver();
		activity.registerReceiver(rcv, filter);

	}

	@Override
	public void onPause() {
		super.onPause();
		if (rcv != null) {
			activity.unregisterReceiver(rcv);
		}
	}

	/**
	 * Forces a database reread on each contacts-updated broadcast that arrives while the fragment
	 * is resumed.
	 */
	public class ContactosReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			getContactos(true);
		}

	}
}
