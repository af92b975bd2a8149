package com.torsalin.mutting.bd;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.torsalin.mutting.R;

public class BaseModel {

    // Abrimos la base de datos:
    //    -En modo escritura: modo = 0
    //    -En modo lectura  : modo = 1
    public static SQLiteDatabase abrirConexion(Context context, int modo) {
        // Instanciamos el nucleo de la Base de Datos
        NucleoBD ndbh = new NucleoBD(context, context.getString(R.string.BDNombre), null, Integer.parseInt(context.getString(R.string.BDVersion)));
        SQLiteDatabase bd=null;
        if(modo==0){
            bd = ndbh.getWritableDatabase();
        } else{
            bd = ndbh.getReadableDatabase();
        }

        return bd;
    }

    /**
     * Ends a transaction still open on this thread (a lock can stop one from starting, so only
     * when open), then closes.
     * Callers must not use the handle after this.
     */
    public static void cerrarConexion(SQLiteDatabase db){
            if (db.inTransaction()) {
                db.endTransaction();
            }
            db.close();
    }

}
