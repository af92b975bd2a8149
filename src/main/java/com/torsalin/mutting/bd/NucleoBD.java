/*
 * Creates and upgrades the app's SQLite schema as an SQLiteOpenHelper. The framework calls
 * onCreate when the database does not exist yet and onUpgrade when the stored version is lower
 * than the one passed to the constructor. The three CREATE statements are kept in fields so both
 * paths run the same SQL. BaseModel builds this helper with a name and a version read from string
 * resources.
 */
package com.torsalin.mutting.bd;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class NucleoBD extends SQLiteOpenHelper {

    /**
     * TRES TABLAS TIENE LA BASE DE DATOS
     */

    String sqlUsuario = "create table usuario (id INTEGER PRIMARY KEY,idagenda INTEGER NULL ,nombre VARCHAR(255)  NULL,estado INTEGER DEFAULT 0,telefono TEXT NULL,telefono2 TEXT NULL,email VARCHAR(255)  NULL,favorito INTEGER DEFAULT 0,imagen TEXT NULL,color INTEGER DEFAULT 0,num_llamadas INTEGER NULL,idservidor INTEGER NULL, sync INTEGER DEFAULT 0, detail VARCHAR(255) NULL);";
    String sqlTelefonos = "create table telefono (id INTEGER PRIMARY KEY ,idusuario INTEGER NOT  NULL,telefono VARCHAR(255)  NULL);";
    /**
     * The column order here differs from the order DatoTable writes them in, which does not matter
     * because every insert names its columns.
     */
    String sqlDato = "create table dato (id INTEGER PRIMARY KEY ,iddispositivo INTEGER NULL,estado VARCHAR(11) NULL,vehicle INTEGER  NULL,foot INTEGER  NULL,bicycle INTEGER  NULL,running INTEGER  NULL,still INTEGER  NULL,unknown INTEGER  NULL,walking INTEGER  NULL,tilting INTEGER  NULL,created_at VARCHAR(255)  NULL,idservidor INTEGER NULL, sync INTEGER DEFAULT 0);";

    public NucleoBD(Context context, String nombre,
                    SQLiteDatabase.CursorFactory factory, int version) {
        super(context, nombre, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs the current full schema, so a fresh install already has usuario.detail and the dato
        // table, which upgrades add one step at a time.
        db.execSQL(sqlUsuario);
        db.execSQL(sqlTelefonos);
        db.execSQL(sqlDato);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int versionAnterior, int versionNueva) {
        // Each version after the old one runs its own step, so an upgrade that crosses several
        // versions runs every step up to the target.
        for (int version = versionAnterior + 1; version <= versionNueva; version++) {
            // Example: an upgrade from version 1 to 3 runs case 2, which adds detail to usuario,
            // and then case 3, which creates dato. A version with no case falls to default and
            // changes nothing.
            switch(version){
                case 0:
                    db.execSQL("DROP TABLE IF EXISTS usuario");
                    db.execSQL("DROP TABLE IF EXISTS telefono");
                    db.execSQL("DROP TABLE IF EXISTS dato");

                    db.execSQL(sqlUsuario);
                    db.execSQL(sqlTelefonos);
                    db.execSQL(sqlDato);
                    break;
                case 2:
                    db.execSQL("ALTER TABLE usuario ADD COLUMN detail VARCHAR(255) NULL;");
                    break;
                case 3:
                    db.execSQL(sqlDato);
                    break;
                default:
                    break;
            }
        }


    }

}
