/*
 * Reads and writes rows of the dato table through static methods. Each method opens its own
 * connection with abrirConexion, runs one statement or query, and closes it with cerrarConexion,
 * so no handle or state is shared between calls. Writes copy Dato fields into ContentValues keyed
 * by literal column names. Reads turn each cursor row back into a Dato through getEntidad, which
 * finds columns by names held in string resources; both sets of names must match the schema that
 * NucleoBD creates. Methods that find nothing return a default: 0, an empty list, or a Dato from
 * the no-argument constructor.
 */
package com.torsalin.mutting.bd;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torsalin.mutting.R;
import com.torsalin.mutting.data.Dato;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DatoTable extends BaseModel{

    /**
     * Returns the new row id from SQLiteDatabase.insert, cast to int. That id is -1 when the
     * insert fails, and the method returns 0 only if no handle was obtained. The id column is
     * filled from p.getId() rather than left for SQLite to assign, so an id that already exists
     * breaks the primary key and the result is -1.
     */
    public static int insert(Context context, Dato p){
        SQLiteDatabase db = abrirConexion(context,1);
        int id = 0;
        if(db!=null){

            ContentValues cv = new ContentValues();

            cv.put("id",p.getId());
            cv.put("iddispositivo",p.getIddispositivo());
            cv.put("vehicle",p.getVehicle());
            // estado, still and created_at are left out when null, so those columns take their
            // schema default, which is NULL for all three.
            if(p.getEstado()!=null) {
                cv.put("estado", p.getEstado() );
            }
            cv.put("bicycle",p.getBicycle());
            cv.put("foot",p.getFoot());
            cv.put("running",p.getRunning());
            if(p.getStill()!=null){
                cv.put("still",p.getStill());
            }
            cv.put("unknown",p.getUnknown());
            cv.put("walking",p.getWalking());
            cv.put("tilting",p.getTilting());
            cv.put("idservidor",p.getIdservidor());
            cv.put("sync",p.getSync());
            if(p.getCreated_at()!=null){
                cv.put("created_at",p.getCreated_at());
            }

            id = (int)db.insert(context.getString(R.string.BDTablaDato),null,cv);

            cerrarConexion(db);
        }
        return id;
    }

    /**
     * Inserts each Dato in list order on a single connection, with no transaction around the loop.
     * A row that fails makes insert return -1 instead of throwing, so the rows before and after it
     * are still stored. Unlike insert, null fields are put as explicit NULLs, which gives the same
     * stored result for these columns. An empty list just opens and closes the connection.
     */
    public static void insertAll(Context context, List<Dato> datos){
        SQLiteDatabase db = abrirConexion(context,1);
        if(db!=null){
            Iterator<Dato> i = datos.iterator();
            while(i.hasNext()){
                Dato p = i.next();
                ContentValues cv = new ContentValues();

                cv.put("id",p.getId());
                cv.put("iddispositivo",p.getIddispositivo());
                cv.put("vehicle",p.getVehicle());
                cv.put("estado",p.getEstado() );
                cv.put("bicycle",p.getBicycle());
                cv.put("foot",p.getFoot());
                cv.put("running",p.getRunning());
                cv.put("still",p.getStill());
                cv.put("unknown",p.getUnknown());
                cv.put("walking",p.getWalking());
                cv.put("tilting",p.getTilting());
                cv.put("idservidor",p.getIdservidor());
                cv.put("sync",p.getSync());
                cv.put("created_at",p.getCreated_at());

                db.insert(context.getString(R.string.BDTablaDato),null,cv);
            }
            cerrarConexion(db);
        }
    }

    /**
     * Reads every row, ordered by vehicle under Android's LOCALIZED collation, which compares by
     * the device locale; rows with equal vehicle values come back in no set order. An empty table
     * gives an empty list.
     */
    public static List<Dato> getAll(Context context){
        SQLiteDatabase db = abrirConexion(context,0);

        List<Dato> datos = new ArrayList<>();

        if(db!=null){
            String orderby = "vehicle";

            String sql = "select * from " + context.getString(R.string.BDTablaDato) + " ORDER BY " + orderby + " COLLATE LOCALIZED ASC";

            Cursor cursor = db.rawQuery(sql,null);
            if(cursor.moveToFirst()){
                while(!cursor.isAfterLast()){
                    Dato p = getEntidad(cursor,context);
                    datos.add(p);
                    cursor.moveToNext();
                }
            }
            cursor.close();

            cerrarConexion(db);
        }

        return datos;
    }

    /**
     * Looks up one row by primary key; because id is unique, the loop body runs at most once. When
     * no row matches, the result is the Dato from the no-argument constructor, so callers can tell
     * "not found" only from its default field values.
     */
    public static Dato getById(int id, Context context){

        SQLiteDatabase db = abrirConexion(context,0);

        Dato p = new Dato();

        if(db!=null){

            String sql = "select * from " + context.getString(R.string.BDTablaDato)+ " WHERE id=?";

            Cursor cursor = db.rawQuery(sql,new String[]{String.valueOf(id)});
            if(cursor.moveToFirst()){
                while(!cursor.isAfterLast()){
                    p = getEntidad(cursor,context);
                    cursor.moveToNext();
                }
            }
            cursor.close();

            cerrarConexion(db);
        }

        return p;
    }

    /**
     * Finds the largest id by sorting in descending order and keeping one row, and returns 0 for
     * an empty table. For example, with ids 3, 7 and 5 the query yields the row with id 7, so the
     * result is 7.
     */
    public static int getLastId (Context context){
        int lastId=0;
        SQLiteDatabase db = abrirConexion(context,0);

        if(db!=null){

            String sql = "select * from " + context.getString(R.string.BDTablaDato)+ " ORDER BY id DESC LIMIT 1";

            Cursor cursor = db.rawQuery(sql,new String[]{});
            if(cursor.moveToFirst()){
                while(!cursor.isAfterLast()){
                    lastId = cursor.getInt(cursor.getColumnIndex(context.getString(R.string.datoId)));
                    cursor.moveToNext();
                }
            }
            cursor.close();

            cerrarConexion(db);
        }

        return lastId;
    }

    /**
     * Runs the same query as getLastId but maps the whole row; an empty table gives a
     * default-constructed Dato.
     */
    public static Dato getLast(Context context){

        SQLiteDatabase db = abrirConexion(context,0);

        Dato p = new Dato();

        if(db!=null){

            String sql = "select * from " + context.getString(R.string.BDTablaDato)+ " ORDER BY id DESC LIMIT 1";

            Cursor cursor = db.rawQuery(sql,new String[]{});
            if(cursor.moveToFirst()){
                if(!cursor.isAfterLast()){
                    p = getEntidad(cursor,context);
                    cursor.moveToNext();
                }
            }
            cursor.close();

            cerrarConexion(db);
        }

        return p;
    }

    /**
     * Each map entry becomes one column/value pair, with every value stored as a string. SQLite's
     * INTEGER affinity turns numeric text such as "1" back into an integer in integer columns. A
     * key that is not a real column makes the update throw, and an empty map leaves the
     * ContentValues empty, which SQLiteDatabase.update rejects.
     */
    public static void updateParamsById(Context context, int id, HashMap<String,String> params){
        SQLiteDatabase db = abrirConexion(context,1);
        if(db!=null){

            ContentValues cv = new ContentValues();
            Iterator<Map.Entry<String, String>> it = params.entrySet().iterator();
            while(it.hasNext()) {
                Map.Entry<String, String> e = it.next();
                cv.put(e.getKey(), e.getValue());
            }
            // id is an int, so the concatenated where clause holds only digits. Only that row
            // changes, and an id with no row updates nothing.
            db.update(context.getString(R.string.BDTablaDato),cv,"id="+id,null);

            cerrarConexion(db);
        }
    }

    /**
     * Deletes the row with the given id; an id with no row deletes nothing and raises no error.
     */
    public static void eliminar(Context context, int id){
        SQLiteDatabase db = abrirConexion(context,1);
        if(db!=null){
            db.delete(context.getString(R.string.BDTablaDato),"id = ?",new String[]{String.valueOf(id)});
            cerrarConexion(db);
        }
    }

    /**
     * Removes every row but keeps the table, so getLastId returns 0 until new rows are inserted.
     */
    public static void eliminarTodas(Context context){
        SQLiteDatabase db = abrirConexion(context,1);
        if(db!=null){
            String sql = "DELETE FROM " + context.getString(R.string.BDTablaDato);
            db.execSQL(sql);
            cerrarConexion(db);
        }
    }

    /**
     * Builds a Dato from the cursor's current row without moving the cursor, so callers must
     * position it first. Column indexes come from names held in string resources. A name that
     * matches no column gives index -1, and the read then throws. idservidor and sync take their
     * names from bd-prefixed resources, while the other columns use dato-prefixed ones.
     */
    public static Dato getEntidad(Cursor cursor, Context context){
        Dato e = new Dato();

        e.setId(cursor.getInt(cursor.getColumnIndex(context.getString(R.string.datoId))));
        e.setIddispositivo(cursor.getInt(cursor.getColumnIndex(context.getString(R.string.datoIddispositivo))));
        e.setVehicle(cursor.getInt(cursor.getColumnIndex(context.getString(R.string.datoVehicle))));
        e.setEstado(cursor.getString(cursor.getColumnIndex(context.getString(R.string.datoEstado))));
        e.setBicycle(cursor.getInt(cursor.getColumnIndex(context.getString(R.string.datoBicycle))));
        e.setFoot(cursor.getInt(cursor.getColumnIndex(context.getString(R.string.datoFoot))));
        e.setRunning(cursor.getInt(cursor.getColumnIndex(context.getString(R.string.datoRunning))));
        e.setStill(cursor.getInt(cursor.getColumnIndex(context.getString(R.string.datoStill))));
        e.setUnknown(cursor.getInt(cursor.getColumnIndex(context.getString(R.string.datoUnknown))));
        e.setWalking(cursor.getInt(cursor.getColumnIndex(context.getString(R.string.datoWalking))));
        e.setTilting(cursor.getInt(cursor.getColumnIndex(context.getString(R.string.datoTilting))));
        e.setIdservidor(cursor.getInt(cursor.getColumnIndex(context.getString(R.string.bdIdservidor))));
        e.setSync(cursor.getInt(cursor.getColumnIndex(context.getString(R.string.bdSync))));
        e.setCreated_at(cursor.getString(cursor.getColumnIndex(context.getString(R.string.datoCreated_at))));

        return e;
    }
}
