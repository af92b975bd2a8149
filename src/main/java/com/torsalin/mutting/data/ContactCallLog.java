/*
 * Holds one call-log entry as a contact. The constructor passes the contact fields on to Usuario
 * and keeps the call type, duration and date here, behind read-only getters.
 */
package com.torsalin.mutting.data;

public class ContactCallLog extends Usuario {

    /**
     * These are four call-type codes, but the constructor stores callType as given without
     * checking it against them.
     */
    public static final int INCOMING_TYPE = 1;
    public static final int OUTGOING_TYPE = 2;
    public static final int MISSED_TYPE = 3;
    public static final int VOICEMAIL_TYPE = 4;

    private Integer mCallType;
    private Long mDuration;
    private Long mDate;

    public ContactCallLog(Integer contactID,
                          String nombre,
                          String telefono,
                          Integer mutting,
                          String imagen_url,
                          Integer favorito,
                          Integer idUsuario,
                          Integer callType,
                          Long duration,
                          Long date,
                          Integer color,
                          Integer num_llamadas) {
        // The telefono argument fills two superclass slots, and the fixed values "", 0, 0 and null
        // fill four others.
        super(contactID, idUsuario, nombre, mutting, telefono, "", favorito, imagen_url, color, num_llamadas, 0, 0, telefono, null);

        this.mCallType = callType;
        this.mDuration = duration;
        this.mDate = date;
    }

    public Integer getCallType() {
        return mCallType;
    }

    public Long getDuration() {
        return mDuration;
    }

    public Long getDate() {
        return mDate;
    }
}
