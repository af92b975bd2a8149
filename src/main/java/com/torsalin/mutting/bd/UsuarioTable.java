/*
 * Static helpers keep the local SQLite table of contacts (Usuario rows) in step with lists
 * received from elsewhere, and answer lookups on it. Each method opens its own connection with
 * abrirConexion, gets the table name from a string resource, and closes the connection with
 * cerrarConexion before returning. If abrirConexion gives null, no method touches the database:
 * writes do nothing and reads return 0, an empty list or a blank Usuario. Every read that builds
 * full contacts turns each cursor row into a Usuario through getEntidad. The bulk writers run
 * inside a single transaction, so a batch is either applied entirely or rolled back.
 */
package com.torsalin.mutting.bd;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;

import com.torsalin.mutting.R;
import com.torsalin.mutting.data.Usuario;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class UsuarioTable extends BaseModel {

    /**
     * Makes the table match the given list: rows whose id is in the list are updated or inserted,
     * and rows whose id is not in the list are deleted. Example: table ids 1,2,3 and list ids 2,4
     * gives 2 updated, 4 inserted, and 1 and 3 deleted. Only SQLiteDatabaseLockedException is
     * caught; any other exception still propagates after the connection is closed.
     */
    public static void updateContactos(Context context, List<Usuario> contactos) {

        SQLiteDatabase db = abrirConexion(context, 1);
        if (db != null) {
            try {
                db.beginTransaction();

                // obtengo lista de ids de contacto para borrar
                ArrayList<Integer> ids_contacts_borrar = new ArrayList<Integer>();
                // Every current id starts as a deletion candidate. Ids still in this list after
                // the loop below are the ones missing from the new list.
                Cursor cursor = db.rawQuery("select * from "
                        + context.getString(R.string.BDTablaUsuario), null);
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        ids_contacts_borrar.add(cursor.getInt(cursor.getColumnIndex(context.getString(R.string.usuarioId))));
                        cursor.moveToNext();
                    }
                }
                cursor.close();

                for (Usuario u : contactos) {
                    // remuevo el contacto de lista a borrar
                    ids_contacts_borrar.remove((Integer) u.getId());

                    // estado, num_llamadas, sync and detail are not written here, so existing rows
                    // keep their values. Inserted rows get whatever the table defines for those
                    // columns.
                    ContentValues cv = new ContentValues();
                    cv.put("nombre", u.getNombre());
                    cv.put("email", u.getEmail());
                    cv.put("telefono", u.getTelefono());
                    cv.put("telefono2", u.getTelefono2());
                    cv.put("imagen", u.getImagen());
                    cv.put("idagenda", u.getIdagenda());
                    cv.put("favorito", u.getFavorito());
                    cv.put("color", u.getColor());
                    cv.put("idservidor", u.getIdservidor());
                    cv.put("idagenda", u.getIdagenda());
                    int numrows = db.update(context.getString(R.string.BDTablaUsuario), cv, "id=" + u.getId(), null);
                    // An update that touches no rows means no row has this id yet, so the same
                    // values are inserted with the id added.
                    if(numrows <= 0){
                        cv.put("id", u.getId());
                        db.insert(context.getString(R.string.BDTablaUsuario), null, cv);
                    }
                }

                // borro todos los contactos que no vienen en la lista recibida
                for(int id_contact : ids_contacts_borrar) {
                    db.delete(context.getString(R.string.BDTablaUsuario), "id = ?", new String[] { String.valueOf(id_contact) });
                }


                // Reached only if every update, insert and delete ran without throwing, so a
                // failure leaves the table as it was before the call.
                db.setTransactionSuccessful();

            } catch (SQLiteDatabaseLockedException e) {
                e.printStackTrace();
            } finally {
                // Also ends the transaction: committed when marked successful, else rolled back.
                cerrarConexion(db);
            }
        }
    }

    /**
     * Copies estado and detail onto stored rows, matching each contact by phone number rather than
     * by id. All updates share one transaction.
     */
    public static void updateEstadoContactos(Context context, List<Usuario> contactos) {

        SQLiteDatabase db = abrirConexion(context, 1);
        if (db != null) {
            try {
                db.beginTransaction();

                for (Usuario u : contactos) {
                    // Contacts with a null phone, or one of 6 characters or fewer, are skipped.
                    // Because the match below is a substring match, a very short number would hit
                    // many unrelated rows.
                    if(u.getTelefono() != null && u.getTelefono().length() > 6) {
                        ContentValues cv = new ContentValues();
                        cv.put("estado", u.getEstado());
                        cv.put("detail", u.getDetail());
                        // The pattern %number% also matches rows whose telefono holds several
                        // ';'-separated numbers. For example, 5551234 matches the stored value
                        // 5551234;5559999. One contact can therefore update several rows.
                        db.update(context.getString(R.string.BDTablaUsuario), cv, "telefono LIKE ?", new String[] { "%" + u.getTelefono() + "%" });
                    }
                }
                db.setTransactionSuccessful();

            } catch (SQLiteDatabaseLockedException e) {
                e.printStackTrace();
            } finally {
                // Also ends the transaction: committed when marked successful, else rolled back.
                cerrarConexion(db);
            }
        }
    }

    /**
     * Inserts one row with the caller's id and returns the new rowid narrowed to int. The result
     * is -1 when SQLite rejects the insert, for example because the id already exists, and 0 when
     * no connection was opened.
     */
    public static int insert(Context context, Usuario p){

        int id = 0;
        SQLiteDatabase db = abrirConexion(context, 1);
        if(db!=null) {
            ContentValues cv = new ContentValues();
            cv.put("id", p.getId());
            cv.put("idagenda", p.getIdagenda());
            cv.put("nombre", p.getNombre());
            // estado, favorito and detail are added only when non-null, so a missing value falls
            // back to the column default instead of being stored as NULL.
            if(p.getEstado()!=null) {
                cv.put("estado", p.getEstado());
            }
            cv.put("telefono", p.getTelefono());
            cv.put("telefono2", p.getTelefono2());
            cv.put("email", p.getEmail());
            if(p.getFavorito()!=null){
                cv.put("favorito", p.getFavorito());
            }
            cv.put("imagen", p.getImagen());
            cv.put("color", p.getColor());
            cv.put("num_llamadas", p.getNum_llamadas());
            cv.put("idservidor", p.getIdservidor());
            cv.put("sync", p.getSync());
            if(p.getDetail()!=null) {
                cv.put("detail", p.getDetail());
            }
            id = (int) db.insert(context.getString(R.string.BDTablaUsuario),null, cv);
            cerrarConexion(db);
        }
        return id;
    }

    /**
     * Inserts every contact with each column set, nulls included. There is no transaction, so each
     * insert commits on its own. A row that fails, such as one with a duplicate id, is skipped
     * because insert returns -1 rather than throwing, and the loop continues.
     */
    public static void insertAll(Context context, List<Usuario> usuarios){

        SQLiteDatabase db = abrirConexion(context, 1);
        if(db!=null){

            Iterator<Usuario> iterator = usuarios.iterator();
            while (iterator.hasNext()){
                Usuario p = iterator.next();
                ContentValues cv = new ContentValues();
                cv.put("id", p.getId());
                cv.put("idagenda", p.getIdagenda());
                cv.put("nombre", p.getNombre());
                cv.put("estado", p.getEstado());
                cv.put("telefono", p.getTelefono());
                cv.put("telefono2", p.getTelefono2());
                cv.put("email", p.getEmail());
                cv.put("favorito", p.getFavorito());
                cv.put("imagen", p.getImagen());
                cv.put("color", p.getColor());
                cv.put("num_llamadas", p.getNum_llamadas());
                cv.put("idservidor", p.getIdservidor());
                cv.put("sync", p.getSync());
                cv.put("detail", p.getDetail());
                db.insert(context.getString(R.string.BDTablaUsuario),null, cv);
            }
            cerrarConexion(db);
        }
    }

    /**
     * Inserts the list in one transaction, replacing rows that clash. With CONFLICT_REPLACE,
     * SQLite deletes the clashing row before inserting. Columns not set here (estado,
     * num_llamadas, idservidor, sync, detail) therefore get their defaults rather than keeping the
     * old row's values.
     */
    public static void insertAllWithConflict(Context context, List<Usuario> usuarios){

        SQLiteDatabase db = abrirConexion(context, 1);
        if(db!=null){

            try {
                db.beginTransaction();

                Iterator<Usuario> iterator = usuarios.iterator();
                while (iterator.hasNext()){
                    Usuario p = iterator.next();
                    ContentValues cv = new ContentValues();
                    cv.put("id", p.getId());
                    cv.put("idagenda", p.getIdagenda());
                    cv.put("nombre", p.getNombre());
                    cv.put("telefono", p.getTelefono());
                    cv.put("telefono2", p.getTelefono2());
                    cv.put("email", p.getEmail());
                    cv.put("favorito", p.getFavorito());
                    cv.put("imagen", p.getImagen());
                    cv.put("color", p.getColor());
                    db.insertWithOnConflict(context.getString(R.string.BDTablaUsuario),null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                }

                db.setTransactionSuccessful();

            }
            catch (SQLiteDatabaseLockedException e){
                e.printStackTrace();
            }
            finally {
                // Also ends the transaction: committed when marked successful, else rolled back.
                cerrarConexion(db);
            }
        }
    }

    /**
     * Returns the largest stored id. The aggregate query always yields exactly one row, so the
     * loop runs once.
     */
    public static int getMaxId(Context context){

        Integer max_id = 0;
        SQLiteDatabase db = abrirConexion(context, 0);

        if(db != null)
        {
            Cursor cursor = db.rawQuery("SELECT MAX(id) AS max_id from " + context.getString(R.string.BDTablaUsuario), null);

            if(cursor.moveToFirst()) {
                while(!cursor.isAfterLast()) {

                    max_id = cursor.getInt(cursor.getColumnIndex("max_id"));

                    cursor.moveToNext();
                }
            }
            cursor.close();
            cerrarConexion(db);
        }
        return max_id;
    }

    /**
     * Builds one Usuario per phone number, with only telefono set, for a status check. The other
     * fields stay at whatever a new Usuario holds.
     */
    public static List<Usuario> getForCheckStatus(Context context){

        SQLiteDatabase db = abrirConexion(context, 0);
        List<Usuario> usuarios = new ArrayList<Usuario>();
        if(db != null)
        {

            Cursor cursor = db.rawQuery("select * from "+context.getString(R.string.BDTablaUsuario),null);
            if(cursor.moveToFirst()) {
                while(!cursor.isAfterLast()) {

                    String aux = cursor.getString(cursor.getColumnIndex(context.getString(R.string.usuarioTelefono)));
                    // un contacto puede guardar varios telefonos separados por ';'
                    if(aux != null && !aux.equals("")) {
                        // For example, 555;666 becomes two entries. split drops trailing empty
                        // pieces, so 555; gives one entry, but a leading ';' yields an
                        // empty-string phone.
                        String[] telefonos = aux.split(";");
                        for (String t : telefonos) {
                            Usuario p = new Usuario();
                            p.setTelefono(t);
                            usuarios.add(p);
                        }
                    }

                    cursor.moveToNext();
                }
            }
            cursor.close();
            cerrarConexion(db);

        }

        return usuarios;

    }

    /**
     * Returns all contacts sorted by name. COLLATE LOCALIZED is Android's collator for the device
     * locale, so accents and case sort as the user expects rather than by byte value.
     */
    public static List<Usuario> getAll(Context context){

        SQLiteDatabase db = abrirConexion(context, 0);
        List<Usuario> usuarios = new ArrayList<Usuario>();
        if(db != null)
        {

            String orderby = "nombre";
            Cursor cursor = db.rawQuery("select * from "+context.getString(R.string.BDTablaUsuario)+" ORDER BY " +orderby+ " COLLATE LOCALIZED ASC" ,null);
            if(cursor.moveToFirst()) {
                while(!cursor.isAfterLast()) {
                    Usuario p = getEntidad(cursor, context);
                    usuarios.add(p);
                    cursor.moveToNext();
                }
            }
            cursor.close();
            cerrarConexion(db);

        }

        return usuarios;

    }

    public static List<Usuario> getFavoritos(Context context){

        SQLiteDatabase db = abrirConexion(context, 0);
        List<Usuario> usuarios = new ArrayList<Usuario>();
        if(db != null)
        {

            String orderby = "nombre";
            // Keeps only rows whose favorito equals 1, sorted by name like getAll.
            Cursor cursor = db.rawQuery("select * from "+context.getString(R.string.BDTablaUsuario)+" WHERE favorito='1' ORDER BY " +orderby+ " COLLATE LOCALIZED ASC" ,null);
            if(cursor.moveToFirst()) {
                while(!cursor.isAfterLast()) {
                    Usuario p = getEntidad(cursor, context);
                    usuarios.add(p);
                    cursor.moveToNext();
                }
            }
            cursor.close();
            cerrarConexion(db);

        }

        return usuarios;

    }

    /**
     * Returns the row with this id. If no row matches, the result is a freshly constructed
     * Usuario, not null, so callers must tell a blank object from a real contact.
     */
    public static Usuario getById(int id, Context context) {

        SQLiteDatabase db = abrirConexion(context, 0);
        Usuario p = new Usuario();
        if(db != null)
        {

            Cursor cursor = db.rawQuery("select * from "+context.getString(R.string.BDTablaUsuario)+" WHERE id=?", new String[]{String.valueOf(id)});
            if(cursor.moveToFirst()) {
                // If several rows match, each overwrites p and the last one read is returned.
                while(!cursor.isAfterLast()) {

                    p = getEntidad(cursor, context);
                    cursor.moveToNext();
                }
            }
            cursor.close();
            cerrarConexion(db);

        }

        return p;

    }

    /**
     * Looks up by idagenda and returns a blank Usuario when nothing matches. There is no ORDER BY,
     * so if several rows share the value, SQLite's scan order decides which one is returned.
     */
    public static Usuario getByIdagenda(int idagenda, Context context) {

        SQLiteDatabase db = abrirConexion(context, 0);
        Usuario p = new Usuario();
        if(db != null)
        {

            Cursor cursor = db.rawQuery("select * from "+context.getString(R.string.BDTablaUsuario)+" WHERE idagenda=?", new String[]{String.valueOf(idagenda)});
            if(cursor.moveToFirst()) {
                while(!cursor.isAfterLast()) {

                    p = getEntidad(cursor, context);
                    cursor.moveToNext();
                }
            }
            cursor.close();
            cerrarConexion(db);

        }

        return p;

    }


    /**
     * The telefono LIKE %value% match returns a row whose phone list merely contains the given
     * text. When several rows match, the last one read wins, and no match gives a blank Usuario.
     */
    public static Usuario getByTelefono(String telefono, Context context) {

        SQLiteDatabase db = abrirConexion(context, 0);
        Usuario p = new Usuario();
        if(db != null)
        {

            Cursor cursor = db.rawQuery("select * from "+context.getString(R.string.BDTablaUsuario)+" WHERE telefono LIKE ?", new String[]{"%"+telefono+"%"});
            if(cursor.moveToFirst()) {
                while(!cursor.isAfterLast()) {

                    p = getEntidad(cursor, context);
                    cursor.moveToNext();
                }
            }
            cursor.close();
            cerrarConexion(db);

        }

        return p;

    }

    /**
     * Returns the highest id by sorting rows rather than aggregating. On an empty table the cursor
     * has no row, so the result stays 0.
     */
    public static int getLastId(Context context) {
        SQLiteDatabase db = abrirConexion(context, 0);
        int lastId = 0;
        if (db != null) {
            Cursor cursor = db.rawQuery("select * from " + context.getString(R.string.BDTablaUsuario) + " ORDER BY id DESC LIMIT 1", new String[]{});
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    lastId = cursor.getInt(cursor.getColumnIndex(context.getString(R.string.usuarioId)));
                    cursor.moveToNext();
                }
            }
            cursor.close();
            cerrarConexion(db);

        }

        return lastId;
    }

    /**
     * Writes each map entry as column = value on the row with this id. Keys must be existing
     * column names, and every value is stored as a string.
     */
    public static void updateParamsById(Context context, int id, HashMap<String, String> params) {

        SQLiteDatabase db = abrirConexion(context, 1);
        if (db != null) {

            ContentValues cv = new ContentValues();
            Iterator<Map.Entry<String, String>> it = params.entrySet().iterator();

            while(it.hasNext()) {
                Map.Entry<String, String> e = it.next();
                cv.put(e.getKey(), e.getValue());
            }

            db.update(context.getString(R.string.BDTablaUsuario), cv, "id="+id, null);
            cerrarConexion(db);

        }
    }

    /**
     * Like updateParamsById, but the substring match on telefono can change every row that
     * contains the given number.
     */
    public static void updateParamsByTelefono(Context context, String telefono, HashMap<String, String> params) {

        SQLiteDatabase db = abrirConexion(context, 1);
        if (db != null) {

            ContentValues cv = new ContentValues();
            Iterator<Map.Entry<String, String>> it = params.entrySet().iterator();

            while(it.hasNext()) {
                Map.Entry<String, String> e = it.next();
                cv.put(e.getKey(), e.getValue());
            }

            db.update(context.getString(R.string.BDTablaUsuario), cv, "telefono LIKE ?", new String[] { "%"+telefono+"%" });
            cerrarConexion(db);

        }
    }



    /**
     * Removes the row with this id, passing the id as a bound argument. A missing id deletes
     * nothing.
     */
    public static void eliminar(Context context, int id){

        SQLiteDatabase db = abrirConexion(context, 1);
        if(db != null)
        {
            db.delete(context.getString(R.string.BDTablaUsuario), "id = ?", new String[] { String.valueOf(id) });
            cerrarConexion(db);
        }

    }

    /**
     * Empties the whole table in a single statement without a transaction of its own.
     */
    public static void eliminarTodas(Context context){

        SQLiteDatabase db = abrirConexion(context, 1);
        if(db!=null){
            String sql = "DELETE FROM "+context.getString(R.string.BDTablaUsuario);
            db.execSQL(sql);
            cerrarConexion(db);
        }

    }

    /**
     * Maps the cursor's current row to a Usuario without moving the cursor, so the caller must
     * position it and step it forward. Column names come from string resources. Every one must be
     * present in the cursor, which the select * queries in this class satisfy; otherwise
     * getColumnIndex returns -1 and the read fails.
     */
    public static Usuario getEntidad(Cursor cursor, Context context) {

        int auxcol = 0;
        Usuario e = new Usuario();
        auxcol = cursor.getColumnIndex(context.getString(R.string.usuarioId));
        e.setId(cursor.getInt(auxcol));
        auxcol = cursor.getColumnIndex(context.getString(R.string.usuarioIdagenda));
        e.setIdagenda(cursor.getInt(auxcol));
        auxcol = cursor.getColumnIndex(context.getString(R.string.usuarioNombre));
        e.setNombre(cursor.getString(auxcol));
        auxcol = cursor.getColumnIndex(context.getString(R.string.usuarioEstado));
        // estado, favorito, color and the other numeric columns are read with getInt. A stored
        // NULL is therefore not passed on as null, unlike the null checks insert makes before
        // writing.
        e.setEstado(cursor.getInt(auxcol));
        auxcol = cursor.getColumnIndex(context.getString(R.string.usuarioTelefono));
        e.setTelefono(cursor.getString(auxcol));
        auxcol = cursor.getColumnIndex(context.getString(R.string.usuarioTelefono2));
        e.setTelefono2(cursor.getString(auxcol));
        auxcol = cursor.getColumnIndex(context.getString(R.string.usuarioEmail));
        e.setEmail(cursor.getString(auxcol));
        auxcol = cursor.getColumnIndex(context.getString(R.string.usuarioFavorito));
        e.setFavorito(cursor.getInt(auxcol));
        auxcol = cursor.getColumnIndex(context.getString(R.string.usuarioImagen));
        e.setImagen(cursor.getString(auxcol));
        auxcol = cursor.getColumnIndex(context.getString(R.string.usuarioColor));
        e.setColor(cursor.getInt(auxcol));
        auxcol = cursor.getColumnIndex(context.getString(R.string.usuarioNumLlamadas));
        e.setNum_llamadas(cursor.getInt(auxcol));
        auxcol = cursor.getColumnIndex(context.getString(R.string.bdIdservidor));
        e.setIdservidor(cursor.getInt(auxcol));
        auxcol = cursor.getColumnIndex(context.getString(R.string.bdSync));
        e.setSync(cursor.getInt(auxcol));
        auxcol = cursor.getColumnIndex(context.getString(R.string.usuarioDetail));
        e.setDetail(cursor.getString(auxcol));

        return e;

    }

}
