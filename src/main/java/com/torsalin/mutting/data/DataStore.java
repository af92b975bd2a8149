/*
 * Wraps Android SharedPreferences in static helpers keyed by DSEnum constant names. Scalars are
 * stored directly, and lists and maps are stored as Gson JSON strings in the file named by
 * R.string.preference_file. Each getter returns a type default when the context is null or the key
 * is absent. Each saver writes synchronously with commit and returns the result. Up to three
 * Bluetooth name and MAC pairs live in a separate DM_USER_DATA file, chosen by a slot index from 0
 * to 2. clearData empties only the main file, so saved devices survive it.
 */
package com.torsalin.mutting.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.torsalin.mutting.R;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataStore {

    /**
     * This sentinel is returned for unset Bluetooth entries and written by resetPreference, so a
     * device really named "empty" cannot be told apart from no device.
     */
    public static final String DEFAULT_VALUE_STRING = "empty";

    /**
     * Names a second preference file, separate from R.string.preference_file, that holds only the
     * six Bluetooth keys below, one name and MAC pair per slot.
     */
    public static final String DM_USER_DATA = "dataManagerUserData";
    public static final String DM_USER_BLUETOOTH_DEVICE_NAME = "dataManagerUserBluetoothDeviceName1";
    public static final String DM_USER_BLUETOOTH_DEVICE_MAC = "dataManagerUserBluetoothDeviceMac1";
    public static final String DM_USER_BLUETOOTH_DEVICE_NAME_2 = "dataManagerUserBluetoothDeviceName2";
    public static final String DM_USER_BLUETOOTH_DEVICE_MAC_2 = "dataManagerUserBluetoothDeviceMac2";
    public static final String DM_USER_BLUETOOTH_DEVICE_NAME_3 = "dataManagerUserBluetoothDeviceName3";
    public static final String DM_USER_BLUETOOTH_DEVICE_MAC_3 = "dataManagerUserBluetoothDeviceMac3";

    /*
     *  Devuelve el dato de tipo String que está guardado con la llave "dataType"
     */
    public static String getDataString(DSEnum dataType, Context context) {
        // A null context gives "", the same as a missing key, so callers cannot tell the two cases
        // apart.
        String dato = "";
        if (context != null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.preference_file), Context.MODE_PRIVATE);
            // The key is the DSEnum constant's name, so renaming a constant strands values stored
            // under the old name. A key that holds a non-String value makes getString throw
            // ClassCastException.
            dato = sharedPreferences.getString(dataType.toString(), "");
        }
        return dato;
    }

    /*
     *  Limpia todos los datos guardados en el almacenamiento
     */
    public static boolean clearData(Context context) {
        // Unlike the getters, this method has no null check, so context must be non-null. Only the
        // main file is cleared, and the DM_USER_DATA Bluetooth entries stay intact.
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.preference_file), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        // commit writes synchronously and returns false if writing to storage failed.
        return editor.commit();
    }

    /*
     *  Devuelve el dato de tipo Long que está guardado con la llave "dataType"
     */
    public static Long getDataLong(DSEnum dataType, Context context) {
        // A boxed 0L comes back both for a null context and for an absent key, so use existsData
        // to tell a stored 0 from no value.
        Long dato = 0L;
        if (context != null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.preference_file), Context.MODE_PRIVATE);
            dato = sharedPreferences.getLong(dataType.toString(), 0);
        }
        return dato;
    }

    /*
     *  Devuelve el dato de tipo boolean que está guardado con la llave "dataType"
     */
    public static boolean getDataBoolean(DSEnum dataType, Context context) {
        boolean dato = false;
        if (context != null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.preference_file), Context.MODE_PRIVATE);
            // A false result covers a null context, a missing key and a stored false alike.
            dato = sharedPreferences.getBoolean(dataType.toString(), false);
        }
        return dato;
    }

    /*
     *  Devuelve el dato de tipo Float que está guardado con la llave "dataType"
     */
    public static Float getDataFloat(DSEnum dataType, Context context) {
        Float dato = 0f;
        if (context != null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.preference_file), Context.MODE_PRIVATE);
            dato = sharedPreferences.getFloat(dataType.toString(), 0);
        }
        return dato;
    }

    /*
     *  Devuelve el dato de tipo int que está guardado con la llave "dataType"
     */
    public static Integer getDataInt(DSEnum dataType, Context context) {
        Integer dato = 0;
        if (context != null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.preference_file), Context.MODE_PRIVATE);
            dato = sharedPreferences.getInt(dataType.toString(), 0);
        }
        return dato;
    }

    /*
     *  Devuelve el dato de tipo List que está guardado con la llave "dataType"
     */
    public static List<String> getDataList(DSEnum dataType, Context context) {
        List<String> dato;
        if (context != null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.preference_file), Context.MODE_PRIVATE);
            Gson gson = new Gson();
            // A missing key yields "", which Gson parses to null, so this method returns null
            // rather than an empty list unless the context itself is null.
            String serilizedObject = sharedPreferences.getString(dataType.toString(), "");
            // The raw List.class target relies on the stored JSON being an array of strings, as
            // the List overload of saveData writes it, for the unchecked List<String> result to
            // hold.
            dato = gson.fromJson(serilizedObject, List.class);
        } else {
            dato = new ArrayList<>();
        }
        return dato;
    }

    /*
     *  Devuelve el dato de tipo Map que está guardado con la llave "dataType"
     */
    public static Map<String, String> getDataMap(DSEnum dataType, Context context) {
        Map<String, String> dato;
        if (context != null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.preference_file), Context.MODE_PRIVATE);
            Gson gson = new Gson();
            String serilizedObject = sharedPreferences.getString(dataType.toString(), "");
            // As in getDataList, an absent key gives null here. The raw HashMap.class target
            // relies on the JSON being a string-to-string object, as the Map overload of saveData
            // writes it.
            dato = gson.fromJson(serilizedObject, HashMap.class);
        } else {
            dato = new HashMap<>();
        }
        return dato;
    }

    /*
     *  Verifica si existe o no un dato con una llave determinada
     */
    public static boolean existsData(DSEnum dataType, Context context) {
        boolean existe = false;
        if (context != null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.preference_file), Context.MODE_PRIVATE);
            // contains is true for any stored type, including values equal to the getters'
            // defaults such as 0, false or "".
            existe = sharedPreferences.contains(dataType.toString());
        }
        return existe;
    }

    /*
     *  Elimina el dato con la llave desada.
     */
    public static boolean removeData(DSEnum dataType, Context context) {
        boolean existe = false;
        if (context != null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.preference_file), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.remove(dataType.toString());
            // The result is commit's success flag, not whether the key existed, so removing an
            // absent key still returns true once the write succeeds.
            existe = editor.commit();
        }
        return existe;
    }

    /*
     *  Guarda un dato de tipo String con la llave especificada
     */
    public static boolean saveData(DSEnum dataType, String dato, Context context) {
        boolean guardado = false;
        // A null value is refused: the method writes nothing and returns false, so saving null
        // never erases a key.
        if (context != null && dato != null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.preference_file), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(dataType.toString(), dato);
            guardado = editor.commit();
        }
        return guardado;
    }

    /*
     *  Guarda un dato de tipo Float con la llave especificada
     */
    public static boolean saveData(DSEnum dataType, Float dato, Context context) {
        boolean guardado = false;
        if (context != null && dato != null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.preference_file), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Because SharedPreferences keeps the stored type, this key must be read with
            // getDataFloat, and getDataInt or getDataLong on it would throw ClassCastException.
            editor.putFloat(dataType.toString(), dato);
            guardado = editor.commit();
        }
        return guardado;
    }

    /*
     *  Guarda un dato de tipo Int con la llave especificada
     */
    public static boolean saveData(DSEnum dataType, Integer dato, Context context) {
        // Seven overloads accept a reference as dato, so a bare null argument must be cast. An int
        // literal autoboxes to this overload and a long literal to the Long one.
        boolean guardado = false;
        if (context != null && dato != null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.preference_file), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt(dataType.toString(), dato);
            guardado = editor.commit();
        }
        return guardado;
    }

    /*
     *  Guarda el valor "boolean" del dato pasado por parametro
     */

    public static boolean saveData(DSEnum dataType, Boolean dato, Context context) {
        boolean guardado = false;
        if (context != null && dato != null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.preference_file), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(dataType.toString(), dato);
            guardado = editor.commit();
        }
        return guardado;
    }

    /*
     *  Guarda un dato de tipo Long con la llave especificada
     */
    public static boolean saveData(DSEnum dataType, Long dato, Context context) {
        boolean guardado = false;
        if (context != null && dato != null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.preference_file), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong(dataType.toString(), dato);
            guardado = editor.commit();
        }
        return guardado;
    }

    /*
     *  Guarda un dato de tipo List con la llave especificada
     */
    public static boolean saveData(DSEnum dataType, List<String> dato, Context context) {
        boolean guardado = false;
        if (context != null && dato != null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.preference_file), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();

            Gson gson = new Gson();
            // The list is stored as a JSON array string such as ["a","b"], so getDataString on the
            // same key returns that raw JSON.
            String serilaizedObject = gson.toJson(dato);
            editor.putString(dataType.toString(), serilaizedObject);
            guardado = editor.commit();
        }
        return guardado;
    }

    /*
     *  Guarda un dato de tipo Map con la llave especificada
     */
    public static boolean saveData(DSEnum dataType, Map<String, String> dato, Context context) {
        boolean guardado = false;
        if (context != null && dato != null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.preference_file), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();

            Gson gson = new Gson();
            // The map is stored as a JSON object such as {"k":"v"}, which getDataMap parses back
            // into a HashMap.
            String serilaizedObject = gson.toJson(dato);
            editor.putString(dataType.toString(), serilaizedObject);
            guardado = editor.commit();
        }
        return guardado;
    }

    /**
     * Stores a device's name and MAC in slot pref (0, 1 or 2), and any other pref writes nothing.
     * Passing null for nombre or mac removes that key, which getBluetoothDevice then reports as
     * "empty".
     */
    public static void setBluetoothDevice(Context context, String nombre, String mac, int pref) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                DM_USER_DATA, context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        switch (pref) {
            case 0:
                editor.putString(DM_USER_BLUETOOTH_DEVICE_NAME, nombre);
                editor.putString(DM_USER_BLUETOOTH_DEVICE_MAC, mac);
                editor.commit();
                break;
            case 1:
                editor.putString(DM_USER_BLUETOOTH_DEVICE_NAME_2, nombre);
                editor.putString(DM_USER_BLUETOOTH_DEVICE_MAC_2, mac);
                editor.commit();
                break;
            case 2:
                editor.putString(DM_USER_BLUETOOTH_DEVICE_NAME_3, nombre);
                editor.putString(DM_USER_BLUETOOTH_DEVICE_MAC_3, mac);
                editor.commit();
                break;
            default:
                break;
        }

    }


    /**
     * Returns {name, mac} for slot pref, with unset entries as DEFAULT_VALUE_STRING. A pref
     * outside 0 to 2 returns two nulls rather than the sentinel.
     */
    public static String[] getBluetoothDevice(Context context, int pref) {
        SharedPreferences sharedPref = context.getApplicationContext().getSharedPreferences(DM_USER_DATA, context.MODE_PRIVATE);
        String[] datos = new String[2];
        switch (pref) {
            case 0:
                datos[0] = sharedPref.getString(DM_USER_BLUETOOTH_DEVICE_NAME, DEFAULT_VALUE_STRING);
                datos[1] = sharedPref.getString(DM_USER_BLUETOOTH_DEVICE_MAC, DEFAULT_VALUE_STRING);
                break;
            case 1:
                datos[0] = sharedPref.getString(DM_USER_BLUETOOTH_DEVICE_NAME_2, DEFAULT_VALUE_STRING);
                datos[1] = sharedPref.getString(DM_USER_BLUETOOTH_DEVICE_MAC_2, DEFAULT_VALUE_STRING);
                break;
            case 2:
                datos[0] = sharedPref.getString(DM_USER_BLUETOOTH_DEVICE_NAME_3, DEFAULT_VALUE_STRING);
                datos[1] = sharedPref.getString(DM_USER_BLUETOOTH_DEVICE_MAC_3, DEFAULT_VALUE_STRING);
                break;
            default:
                break;
        }

        return datos;
    }

    /**
     * Blanks all three slots by writing the "empty" sentinel instead of removing the keys, so
     * afterwards getBluetoothDevice returns the same pair as for a never-saved slot.
     */
    public static void resetPreference(Context context) {
        SharedPreferences sharedPref = context.getApplicationContext().getSharedPreferences(DM_USER_DATA, context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(DM_USER_BLUETOOTH_DEVICE_NAME, DEFAULT_VALUE_STRING);
        editor.putString(DM_USER_BLUETOOTH_DEVICE_MAC, DEFAULT_VALUE_STRING);
        editor.putString(DM_USER_BLUETOOTH_DEVICE_NAME_2, DEFAULT_VALUE_STRING);
        editor.putString(DM_USER_BLUETOOTH_DEVICE_MAC_2, DEFAULT_VALUE_STRING);
        editor.putString(DM_USER_BLUETOOTH_DEVICE_NAME_3, DEFAULT_VALUE_STRING);
        editor.putString(DM_USER_BLUETOOTH_DEVICE_MAC_3, DEFAULT_VALUE_STRING);
        editor.commit();
    }
}
