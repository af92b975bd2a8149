/*
 * Binds a list of ContactCallLog entries to RecyclerView rows, each showing the name, a formatted
 * call date, a call-type icon, a status color dot, and either the contact photo or a round
 * initials badge. onBindViewHolder copies the phone, status, entry and MainActivity into each
 * ViewHolder. The holder's click listeners are registered once at construction, so they act on
 * whichever entry was bound last. The return-call button dials through MainActivity.callTo and
 * asks for confirmation first when the status is 2. The add-contact button is shown only when the
 * name equals the number, and opens MainActivity.openEditContact.
 */
package com.torsalin.mutting.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.provider.CallLog;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.torsalin.mutting.R;
import com.torsalin.mutting.activities.MainActivity;
import com.torsalin.mutting.data.ContactCallLog;
import com.torsalin.mutting.utils.UriToBitmapHelper;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CallHistoryAdapter extends RecyclerView.Adapter<CallHistoryAdapter.ViewHolder> {

    /**
     * The caller's list reference is kept as is; onBindViewHolder reads it by position and
     * getItemCount reports its size.
     */
    private List<ContactCallLog> mContactCallLogList;
    /**
     * Static, so every adapter instance shares it and each constructor call replaces the value for
     * all of them.
     */
    private static Context mContext;
    private FragmentManager mFragmentManager;
    private ArrayList<String> mKeys;

    private MainActivity ma;

    public CallHistoryAdapter(List<ContactCallLog> contactCallLogList,
                              Context context, FragmentManager fragmentManager, MainActivity ma) {
        mContactCallLogList = contactCallLogList;
        mContext = context;
        mFragmentManager = fragmentManager;
        mKeys = new ArrayList<>();
        this.ma = ma;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                         int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself; the parent is
        // still passed so the layout params resolve.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.call_history_adapter, parent, false);
        return new ViewHolder(v, mFragmentManager);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final ContactCallLog ccl = mContactCallLogList.get(position);
        holder.mTvContactName.setText(ccl.getNombre());

        // getDate is treated as milliseconds since the epoch and rendered in the default time zone
        // as day-month-year with a 24-hour clock.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        String datestr = simpleDateFormat.format(new Date(ccl.getDate()));

        holder.mTvLastCallDate.setText(datestr);
        // Holders are recycled, so these fields are overwritten on every bind; the click listeners
        // read them at click time, not when they were registered.
        holder.mPhone = ccl.getTelefono();
        holder.mStatus = ccl.getEstado();

        holder.ma = ma;
        holder.ccl = ccl;

        // Any type other than outgoing or missed falls through to the incoming icon, including
        // types not listed here.
        switch (ccl.getCallType()) {
            case CallLog.Calls.OUTGOING_TYPE:
                holder.mIvCallType.setImageResource(R.mipmap.ic_call_outgoing);
                break;
            case CallLog.Calls.MISSED_TYPE:
                holder.mIvCallType.setImageResource(R.mipmap.ic_call_missed);
                break;
            default:
                holder.mIvCallType.setImageResource(R.mipmap.ic_call_incoming);
                break;
        }

        holder.mIvContactStatus.setImageDrawable(getEstadoDrawable(ccl.getEstado()));
        // When the helper returns no bitmap for the entry's image, the row falls back to the
        // initials badge below.
        Bitmap contactImage = UriToBitmapHelper.getThumbnailContactImage(mContext, ccl.getImagen());
        if(contactImage != null){
            holder.mIvContact.setImageBitmap(contactImage);
        } else {
            // Clears the image so a recycled holder does not keep the previous contact's photo
            // over the badge drawn as background.
            holder.mIvContact.setImageDrawable(null);
            // A stored color of 0 counts as unset and is replaced by contact_1.
            holder.mIvContact.setBackgroundDrawable(
                TextDrawable.builder()
                    .beginConfig()
                    .fontSize(mContext.getResources().getDimensionPixelSize(R.dimen.initials_font_size))
                    .endConfig()
                    .buildRound(
                            getInitials(ccl.getNombre()),
                            ccl.getColor() == 0 ? mContext.getResources().getColor(R.color.contact_1) : ccl.getColor()
                    )
            );
        }


        // An entry whose name is just the number is not a saved contact yet; a contact may have no name
        String nameWithoutPlusSign = ccl.getNombre() != null ? ccl.getNombre().replace("+", "") : "";

        try {
            // Exact match after dropping '+' from the name only: name "+34600111222" with number
            // "34600111222" shows the button, but a number that itself contains '+' never matches.
            if(nameWithoutPlusSign.equals(ccl.getTelefono())){
                holder.showAddContact();
            } else {
                holder.hideAddContact();
            }
        } catch (NumberFormatException e) {
            holder.hideAddContact();
        }
    }

    @Override
    public int getItemCount() {
        return mContactCallLogList.size();
    }

    /**
     * Splits on single spaces and takes the first letter of the first two words, skipping words of
     * one character. For example, "ana maria lopez" gives "AM" and "J Smith" gives "S". A null or
     * empty name gives "+".
     */
    private String getInitials(String name){
        String res;
        if(name == null || name.equals("")){
            res = "+";
        } else {

            String[] splitedName = name.split(" ");
            String[] letters = new String[2];
            for(int i=0; i < 2; i++){
                if(splitedName.length > i && splitedName[i].length() > 1) // take the 2 first names
                    letters[i] = splitedName[i].substring(0,1);
                else
                    letters[i] = "";
            }

            res = (letters[0] + letters[1]).toUpperCase();
        }

        return res;
    }

    /**
     * Maps status 1, 2 and 3 to the available, driving and unknown colors; any other value maps to
     * the without-mutting color.
     */
    private int getEstadoColor(int status){
        int res;
        switch (status) {
            case 1:
                res = mContext.getResources().getColor(R.color.status_available);
                break;
            case 2:
                res = mContext.getResources().getColor(R.color.status_driving);
                break;
            case 3:
                res = mContext.getResources().getColor(R.color.status_unknown);
                break;
            default:
                res = mContext.getResources().getColor(R.color.status_without_mutting);
                break;
        }

        return res;
    }

    /**
     * Same status-to-color mapping as getEstadoColor, wrapped in a new ColorDrawable for the
     * status circle on each call.
     */
    private Drawable getEstadoDrawable(int status){
        Drawable res;
        switch (status) {
            case 1:
                res = new ColorDrawable(mContext.getResources().getColor(R.color.status_available));
                break;
            case 2:
                res = new ColorDrawable(mContext.getResources().getColor(R.color.status_driving));
                break;
            case 3:
                res = new ColorDrawable(mContext.getResources().getColor(R.color.status_unknown));
                break;
            default:
                res = new ColorDrawable(mContext.getResources().getColor(R.color.status_without_mutting));
                break;
        }

        return res;
    }

    /**
     * Looks up the row's child views once and holds the per-row state that the click listeners
     * need.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View mView;
        private TextView mTvContactName;
        private CircleImageView mIvContact;
        public CircleImageView mIvContactStatus;
        private ImageView mIvCallType;
        private TextView mTvLastCallDate;
        public ImageButton mIBtnReturnCall;
        private final ImageButton mIBtnAddContact;
        public TextView mTvDetails;
        private FragmentManager mFragmentManager;

        /**
         * Set only by onBindViewHolder, so mPhone stays null and mStatus stays 0 until the first
         * bind.
         */
        private String mPhone;
        private int mStatus;

        private ContactCallLog ccl;
        private MainActivity ma;


        public ViewHolder(View v, FragmentManager fragmentManager) {
            super(v);
            mView = v;

            mTvContactName = (TextView) v.findViewById(R.id.tvContactName);
            mIvContact = (CircleImageView) v.findViewById(R.id.ivContact);
            mIvContactStatus = (CircleImageView) v.findViewById(R.id.ivContactStatus);
            mIvCallType = (ImageView) v.findViewById(R.id.ivCallType);
            mTvLastCallDate = (TextView) v.findViewById(R.id.tvLastCallDate);
            mIBtnReturnCall = (ImageButton) v.findViewById(R.id.iBtnReturnCall);
            mIBtnAddContact = (ImageButton) v.findViewById(R.id.iBtnAddContact);
            mTvDetails = (TextView) v.findViewById(R.id.tvDetails);
            mFragmentManager = fragmentManager;

            // Registered once per holder; because the listeners read the mutable fields, they
            // always act on the latest bound entry.
            setAllListeners();
        }

        private void setAllListeners(){
            mIBtnReturnCall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Status 2: the contact is driving, ask before calling
                    if (mStatus == 2) {
                        // Uses MainActivity as the dialog context with the Holo light theme; the
                        // message is the contact name followed by the driving text.
                        AlertDialog.Builder confirmDialog = new AlertDialog.Builder(ma, AlertDialog.THEME_HOLO_LIGHT);
                        confirmDialog.setTitle(R.string.alert_conduciendo_title);
                        confirmDialog.setMessage(ccl.getNombre() + " " + ma.getString(R.string.currently_driving));
                        confirmDialog.setPositiveButton(ma.getString(R.string.call_now), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                // Spaces are stripped before dialing, so "600 111 222" becomes
                                // "600111222", the same as in the non-driving branch.
                                ma.callTo(mPhone.replace(" ", ""));
                                arg0.dismiss();
                            }
                        });
                        confirmDialog.setNegativeButton(ma.getString(R.string.call_later), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        // Back press or an outside tap dismisses the dialog without calling.
                        confirmDialog.setCancelable(true);
                        confirmDialog.show();
                    } else {
                        ma.callTo(mPhone.replace(" ", ""));
                    }
                }
            });

            mIBtnAddContact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                        // Passes the number exactly as stored, spaces included, unlike the call
                        // button.
                        ma.openEditContact(mPhone);
                }
            });
        }

        /**
         * GONE removes the button from the layout rather than only hiding it; onBindViewHolder
         * sets one state or the other on every bind so recycled rows stay correct.
         */
        void showAddContact(){
            mIBtnAddContact.setVisibility(View.VISIBLE);
        }

        void hideAddContact(){
            mIBtnAddContact.setVisibility(View.GONE);
        }
    }


}
