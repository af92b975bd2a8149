/*
 * Backs a RecyclerView list of Usuario contacts, drawing each row with name, state text and
 * colour, detail, and either a photo thumbnail or round initials. The adapter keeps two lists:
 * mContactList is the full set, and mFilteredContactList is what the rows actually show.
 * ContactoAdapterFilter searches a copy of the full list and hands its matches back through
 * addFilteredContactList. Each bind attaches fresh listeners: llInfo opens an options menu
 * (favourite toggle in the system contacts and UsuarioTable, WhatsApp, invite), llCall dials
 * through listaTelefonos, and llResto opens the system contact screen. State 2 adds a confirmation
 * dialog before calling or opening the contact.
 */
package com.torsalin.mutting.adapters;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.torsalin.mutting.R;
import com.torsalin.mutting.activities.MainActivity;
import com.torsalin.mutting.bd.UsuarioTable;
import com.torsalin.mutting.data.Usuario;
import com.torsalin.mutting.utils.UriToBitmapHelper;
import com.torsalin.mutting.utils.Utils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ContactoAdapter extends RecyclerView.Adapter<ContactoAdapter.ViewHolder> implements Filterable {
    /**
     * Stored but not read by any method shown here.
     */
    private final FragmentManager mFragmentManager;
    /**
     * Full, unfiltered list; filtering never changes it, and each getFilter call copies it as the
     * search source.
     */
    public List<Usuario> mContactList;
    /**
     * The list the rows are drawn from; getItemCount and onBindViewHolder read it, and
     * addFilteredContactList replaces its contents.
     */
    public List<Usuario> mFilteredContactList;
    private MainActivity mContext;
    /**
     * Chooses the llInfo menu: true shows the remove-from-favourites menu, false shows the
     * add-to-favourites menu.
     */
    private boolean esfavoritos;

    public ContactoAdapter(List<Usuario> contactList, FragmentManager fragmentManager, MainActivity context, boolean esfavoritos) {
        mFragmentManager = fragmentManager;
        mContext = context;
        // Both lists are new ArrayLists filled from the caller's list, so clearing the filtered
        // one later leaves mContactList and the caller's list untouched.
        mFilteredContactList = new ArrayList<Usuario>();
        mContactList = new ArrayList<Usuario>();
        mContactList.addAll(contactList);
        mFilteredContactList.addAll(contactList);
        this.esfavoritos = esfavoritos;
    }

    @Override
    public Filter getFilter() {
        // Builds a new filter on each call, holding its own copy of mContactList as it is now;
        // later changes to mContactList only reach filters created afterwards.
        return new ContactoAdapterFilter(this, mContactList);
    }

    @Override
    public ContactoAdapter.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.contacto_adapter, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // position indexes the filtered list, so after a search the same position can be a
        // different contact than in mContactList.
        final Usuario dato = mFilteredContactList.get(position);
        holder.mTvContactName.setText(dato.getNombre());
        // A null estado is shown as without mutting, like 0.
        final int estado = dato.getEstado() != null ? dato.getEstado() : 0;
        holder.mTvContactStatus.setText(getEstadoText(estado));
        holder.mTvContactStatus.setTextColor(getEstadoColor(estado));
        holder.mTvDetail.setText(dato.getDetail() != null ? dato.getDetail() : "");
        holder.mIvContactStatus.setImageDrawable(getEstadoDrawable(estado));

        Bitmap contactImage = null;
        // The thumbnail is only looked up for a non-empty imagen; the helper may still return
        // null, which also falls through to the initials.
        if (dato.getImagen() != null && !dato.getImagen().equals("")) {
            contactImage = UriToBitmapHelper.getThumbnailContactImage(mContext, dato.getImagen());
        }
        if (contactImage != null) {
            holder.mIvImageContact.setImageBitmap(contactImage);
        } else {
            // Clears any bitmap left from the holder's previous contact, so the initials
            // background set next is what shows.
            holder.mIvImageContact.setImageResource(android.R.color.transparent);
            holder.mIvImageContact.setBackgroundDrawable(
                    TextDrawable.builder()
                            .beginConfig()
                            .fontSize(mContext.getResources().getDimensionPixelSize(R.dimen.initials_font_size))
                            .endConfig()
                            .buildRound(getInitials(dato.getNombre()), (dato.getColor() == 0 ? mContext.getResources().getColor(R.color.contact_1) : dato.getColor()))
            );
        }
        // Holders are reused for other positions, so every bind replaces the listeners; each new
        // one captures this row's dato and estado.
        holder.llInfo.setOnClickListener(null);
        holder.llInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // These two objects go into both menu arrays, and the dialog handler compares the
                // chosen item against these same instances.
                SpannableString enviar_whatsapp = new SpannableString(Html.fromHtml("<font color='#3AAA35'>" + mContext.getString(R.string.opcion_enviar_whatsapp) + "</font>"));
                SpannableString invitar_a_mutting = new SpannableString(Html.fromHtml("<font color='#fe3823'>" + mContext.getString(R.string.opcion_invitar_a_mutting) + "</font>"));

                ArrayList<CharSequence> options_contactos_list = new ArrayList<>();
                ArrayList<CharSequence> options_favoritos_list = new ArrayList<>();

                options_contactos_list.add(mContext.getString(R.string.opcion_add_favoritos));
                options_contactos_list.add(enviar_whatsapp);

                options_favoritos_list.add(mContext.getString(R.string.opcion_delete_favoritos));
                options_favoritos_list.add(enviar_whatsapp);

                // The invite item is only offered when estado is 0, which includes a null state.
                // For example, state 1 in the contacts menu gives three items (add, WhatsApp,
                // cancel), and state 0 gives four.
                if (estado == 0) {
                    options_contactos_list.add(invitar_a_mutting);
                    options_favoritos_list.add(invitar_a_mutting);
                }
                options_contactos_list.add(mContext.getString(R.string.opcion_cancelar));
                options_favoritos_list.add(mContext.getString(R.string.opcion_cancelar));

                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                // Reads the raw state again, so the coloured title appears only for state 2.
                if (dato.getEstado() != null && dato.getEstado() == 2) {
                    builder.setTitle(Html.fromHtml("<font color='#fe3823'>" + mContext.getString(R.string.alert_opciones_title) + "</font>"));
                }

                // The array is final so the item listener below can index it with the tapped
                // position.
                final CharSequence[] options = (esfavoritos ? options_favoritos_list.toArray(new CharSequence[0]) : options_contactos_list.toArray(new CharSequence[0]));
                builder.setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        // Items are matched by content, not index, so the branches stay right
                        // whether or not the invite item shifted the cancel item's position.
                        if (options[item].equals(mContext.getString(R.string.opcion_add_favoritos))) {
                            ContentValues v = new ContentValues();
                            v.put(ContactsContract.Contacts.STARRED, 1);
                            // The star is set in the system contacts provider by matching the
                            // display name, so every contact sharing that name is updated.
                            mContext.getContentResolver().update(ContactsContract.Contacts.CONTENT_URI, v, ContactsContract.Contacts.DISPLAY_NAME + "=?", new String[]{dato.getNombre() + ""});
                            HashMap<String, String> params = new HashMap<String, String>();
                            params.put("favorito", "1");
                            // Then the local favourite flag is set, and a _CONTACTOS_ACTUALIZADOS
                            // broadcast tells receivers to reload.
                            UsuarioTable.updateParamsById(mContext, dato.getId(), params);
                            Intent bcintent = new Intent();
                            bcintent.setAction(Utils._CONTACTOS_ACTUALIZADOS);
                            mContext.sendBroadcast(bcintent);
                        } else if (options[item].equals(mContext.getString(R.string.opcion_delete_favoritos))) {
                            ContentValues v = new ContentValues();
                            v.put(ContactsContract.Contacts.STARRED, 0);
                            mContext.getContentResolver().update(ContactsContract.Contacts.CONTENT_URI, v, ContactsContract.Contacts.DISPLAY_NAME + "=?", new String[]{dato.getNombre() + ""});
                            HashMap<String, String> params = new HashMap<String, String>();
                            params.put("favorito", "0");
                            UsuarioTable.updateParamsById(mContext, dato.getId(), params);
                            Intent bcintent = new Intent();
                            bcintent.setAction(Utils._CONTACTOS_ACTUALIZADOS);
                            // Only removal adds actualiza_obligatorio; adding a favourite sends
                            // the broadcast without it.
                            bcintent.putExtra("actualiza_obligatorio", true);
                            mContext.sendBroadcast(bcintent);
                        } else if (options[item].equals(enviar_whatsapp)) {
                            // getTelefono holds several numbers joined by ';', and MainActivity
                            // receives them as an array.
                            String[] telefonos = dato.getTelefono().split(";");
                            mContext.openWhatsappContact(telefonos);
                        } else if (options[item].equals(invitar_a_mutting)) {
                            String[] telefonos = dato.getTelefono().split(";");
                            mContext.sendWhatsappMessage(telefonos);
                        } else if (options[item].equals(mContext.getString(R.string.opcion_cancelar))) {
                            dialog.dismiss();
                        }
                    }
                });
                builder.show();
            }
        });
        // Hidden on every bind, so a recycled row never keeps it visible.
        holder.llInvitar.setVisibility(View.GONE);
        holder.llInvitar.setOnClickListener(null);
        holder.llInvitar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] telefonos = dato.getTelefono().split(";");
                mContext.sendWhatsappMessage(telefonos);
            }
        });
        holder.llCall.setOnClickListener(null);
        holder.llCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For state 2 a warning dialog comes first; only its negative button goes on to
                // call.
                if (dato.getEstado() != null && dato.getEstado() == 2) {
                    // The dialog is skipped when the activity is finishing, so the tap then does
                    // nothing.
                    if (mContext != null && !mContext.isFinishing()) {
                        mContext.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                android.app.AlertDialog.Builder confirmDialog = new android.app.AlertDialog.Builder(mContext, android.app.AlertDialog.THEME_HOLO_LIGHT);
                                confirmDialog.setTitle(R.string.alert_conduciendo_title);
                                confirmDialog.setMessage(R.string.alert_conduciendo_texto);
                                confirmDialog.setPositiveButton(R.string.alert_conduciendo_boton_llamar_despues, new DialogInterface.OnClickListener() {
                                    // Empty handler: the positive button just closes the dialog
                                    // without calling.
                                    public void onClick(DialogInterface arg0, int arg1) {
                                    }
                                });
                                confirmDialog.setNegativeButton(R.string.alert_conduciendo_boton_llamar, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface arg0, int arg1) {
                                        listaTelefonos(dato);
                                    }
                                });
                                confirmDialog.setCancelable(true);
                                confirmDialog.show();
                            }
                        });
                    }
                } else {
                    listaTelefonos(dato);
                }
            }
        });
        holder.llResto.setOnClickListener(null);
        holder.llResto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // openContacto applies the same state-2 confirmation before opening the contact.
                openContacto(dato);
            }
        });
    }

    /**
     * Dials from getTelefono2 (not getTelefono), split on ';'. A null or empty value does nothing.
     * "600" calls 600 at once, and "600;700" shows a two-item picker and calls the chosen number.
     */
    public void listaTelefonos(final Usuario dato) {
        if (dato.getTelefono2() != null && !dato.getTelefono2().equals("")) {
            final CharSequence[] options = (dato.getTelefono2().split(";"));
            if (options.length == 1) {
                Utils.llamar2(options[0].toString(), mContext);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle(Html.fromHtml("<font color='#fe3823'>" + mContext.getString(R.string.alert_telefonos_title) + "</font>"));
                builder.setCancelable(true);
                builder.setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        Utils.llamar2(options[item].toString(), mContext);
                    }
                });
                builder.show();
            }
        }
    }

    @Override
    public int getItemCount() {
        return mFilteredContactList.size();
    }

    /**
     * Takes the first letter of the first two space-separated words, uppercased. "ana maria lopez"
     * gives "AM", "ana" gives "A", and " ana" gives "A" because the leading space yields an empty
     * first word. A null name gives "".
     */
    private String getInitials(String name) {
        String[] splitedName = (name != null ? name : "").split(" ");
        String[] letters = new String[2];
        for (int i = 0; i < 2; i++) {
            if (splitedName.length > i && splitedName[i].length() > 0) {
                letters[i] = splitedName[i].substring(0, 1);
            } else {
                letters[i] = "";
            }
        }
        return (letters[0] + letters[1]).toUpperCase();
    }

    /**
     * Values other than 1, 2 and 3 (0, or any unknown state) use status_without_mutting;
     * getEstadoDrawable and getEstadoText use the same cases and must stay in step.
     */
    private int getEstadoColor(int status) {
        int color;
        switch (status) {
            case 1:
                color = mContext.getResources().getColor(R.color.status_available);
                break;
            case 2:
                color = mContext.getResources().getColor(R.color.status_driving);
                break;
            case 3:
                color = mContext.getResources().getColor(R.color.status_unknown);
                break;
            default:
                color = mContext.getResources().getColor(R.color.status_without_mutting);
                break;
        }
        return color;
    }

    /**
     * Builds a plain colour fill for the small status circle, with the same mapping as
     * getEstadoColor.
     */
    private Drawable getEstadoDrawable(int status) {
        Drawable drawable;
        switch (status) {
            case 1:
                drawable = new ColorDrawable(mContext.getResources().getColor(R.color.status_available));
                break;
            case 2:
                drawable = new ColorDrawable(mContext.getResources().getColor(R.color.status_driving));
                break;
            case 3:
                drawable = new ColorDrawable(mContext.getResources().getColor(R.color.status_unknown));
                break;
            default:
                drawable = new ColorDrawable(mContext.getResources().getColor(R.color.status_without_mutting));
                break;
        }
        return drawable;
    }

    /**
     * Text for the state line, with the same mapping as the colour methods.
     */
    private String getEstadoText(int status) {
        String text;
        switch (status) {
            case 1:
                text = mContext.getResources().getText(R.string.contact_status_available).toString();
                break;
            case 2:
                text = mContext.getResources().getText(R.string.contact_status_driving).toString();
                break;
            case 3:
                text = mContext.getResources().getText(R.string.contact_status_unknown).toString();
                break;
            default:
                text = mContext.getResources().getText(R.string.contact_status_without_mutting).toString();
                break;
        }
        return text;
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses the same layout, so the default single view type is returned.
        return super.getItemViewType(position);
    }

    /**
     * Does not notify the RecyclerView; the filter's publishResults calls notifyDataSetChanged
     * right after.
     */
    public void addFilteredContactList(ArrayList<Usuario> contactList) {
        mFilteredContactList.clear();
        mFilteredContactList.addAll(contactList);
    }

    /**
     * Looks up the row's views once per inflated layout, so binds only set values and listeners.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView mTvContactName;
        private TextView mTvContactStatus;
        private CircleImageView mIvImageContact;
        private CircleImageView mIvContactStatus;
        private TextView mTvDetail;
        private LinearLayout llInfo;
        private LinearLayout llCall;
        private LinearLayout llInvitar;
        private LinearLayout llResto;

        public ViewHolder(View v) {
            super(v);
            mTvContactName = (TextView) v.findViewById(R.id.tvContactName);
            mTvContactStatus = (TextView) v.findViewById(R.id.tvContactStatus);
            mIvImageContact = (CircleImageView) v.findViewById(R.id.ivContact);
            mIvContactStatus = (CircleImageView) v.findViewById(R.id.ivContactStatus);
            mTvDetail = (TextView) v.findViewById(R.id.tvDetail);
            llInfo = (LinearLayout) v.findViewById(R.id.llInfo);
            llCall = (LinearLayout) v.findViewById(R.id.llCall);
            llInvitar = (LinearLayout) v.findViewById(R.id.llInvitar);
            llResto = (LinearLayout) v.findViewById(R.id.llResto);

            // The empty listener makes the row root clickable, so taps outside the four inner
            // layouts are taken without any action.
            v.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                }
            });
        }
    }

    /**
     * Opens the system contact for idagenda, appended to Contacts.CONTENT_URI. The result returns
     * to MainActivity under EDIT_CONTACT, and finishActivityOnSaveCompleted asks the contacts app
     * to close after saving. State 2 shows a confirmation first, and its positive button opens the
     * contact.
     */
    public void openContacto(final Usuario contacto) {
        if (contacto.getEstado() != null && contacto.getEstado() == 2) {
            if (mContext != null && !mContext.isFinishing()) {
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        android.app.AlertDialog.Builder confirmDialog = new android.app.AlertDialog.Builder(mContext, android.app.AlertDialog.THEME_HOLO_LIGHT);
                        confirmDialog.setTitle(R.string.alert_conduciendo_title);
                        confirmDialog.setMessage(R.string.alert_conduciendo_texto);
                        confirmDialog.setPositiveButton(R.string.alert_conduciendo_boton, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(contacto.getIdagenda()));
                                intent.setData(uri);
                                intent.putExtra("finishActivityOnSaveCompleted", true);
                                mContext.startActivityForResult(intent, MainActivity.EDIT_CONTACT);
                            }
                        });
                        confirmDialog.setCancelable(true);
                        confirmDialog.show();
                    }
                });
            }
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(contacto.getIdagenda()));
            intent.setData(uri);
            intent.putExtra("finishActivityOnSaveCompleted", true);
            mContext.startActivityForResult(intent, MainActivity.EDIT_CONTACT);
        }
    }
}
