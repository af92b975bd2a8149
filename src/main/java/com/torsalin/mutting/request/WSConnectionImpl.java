/*
 * Client for the backend web service. Each public call builds a BackendRequest for one endpoint
 * under _URL_WS, fills in its headers through HeaderHelper and its JSON body, and enqueues it
 * through RequestHelper. Replies arrive as text and pass through an inner String listener, which
 * parses them and forwards either the result or a BackendError to the caller's listener. The
 * helpers at the end map between Usuario objects and JSON. Calls return at once, and results come
 * back through the listeners.
 */
package com.torsalin.mutting.request;

import android.content.Context;

import com.torsalin.mutting.data.DSEnum;
import com.torsalin.mutting.data.DataStore;
import com.torsalin.mutting.data.Usuario;
import com.torsalin.mutting.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WSConnectionImpl {
    private RequestHelper mRequestHelper;
    private HeaderHelper mHeaderHelper;
    /**
     * Every endpoint path is appended directly to this base, which the system property
     * mutting.ws.url can point at another server.
     */
    private String _URL_WS = System.getProperty("mutting.ws.url", "https://ws.example:2021");
    private Context mContext;


    public WSConnectionImpl(Context context, RequestHelper requestHelper, HeaderHelper headerHelper){
        mRequestHelper=requestHelper;
        mHeaderHelper=headerHelper;
        mContext=context;
    }


    /**
     * Sends a POST to /users with phone, auth token and JSON content-type headers. The body lists
     * the contacts' phones, and the reply is read as a JSON array of users.
     */
    public void checkMuttingStatus(final OnRequestDataListListener<Usuario> listener, List<Usuario> contactList) {
        String url = _URL_WS + "/users";
        BackendRequest checkMuttingRequest=
                new BackendRequest<>(CustomRequestMethod.POST, url, new OnRequestDataListener<String>(){

                    public void onResponse(String response) {
                        try {
                            listener.onResponse(parseContactList(response));
                        } catch (JSONException e) {
                            // A reply that is not a JSON array, or that holds an element that is
                            // not an object, fails the whole list and reaches the caller as
                            // UNK_001.
                            onError(BackendError.UNK_001, e.getMessage());
                        }
                    }

                    public void onError(BackendError error, String message) {
                        listener.onError(error, message);
                    }
                });

        // The Content-Type placed here is moved out of the map by BackendRequest.setHeaders and
        // sent as the body type.
        HashMap<String, String> mapHeaders = new HashMap<>();
        mHeaderHelper.putPhone(mapHeaders);
        mHeaderHelper.putAuthToken(mapHeaders);
        mHeaderHelper.putContentType(mapHeaders);
        checkMuttingRequest.setHeaders(mapHeaders);
        checkMuttingRequest.setBody(parseContactListToString(contactList));

        // The request is queued only after its headers and body are set, since the queue may send
        // it at once.
        mRequestHelper.addRequest(checkMuttingRequest);
    }

    /**
     * Sends a POST to /iamdriving announcing the given phone. The reply body is ignored, and the
     * caller's onResponse receives null.
     */
    public void iAmDriving(final OnRequestDataListListener<Usuario> listener, long phone){
        String url=_URL_WS + "/iamdriving";
        BackendRequest iAmDrivingRequest = new BackendRequest<>(CustomRequestMethod.POST,
                url,
                new OnRequestDataListener<String>() {

                    public void onResponse(String user) {
                        listener.onResponse(null);
                    }

                    public void onError(BackendError error, String message) {
                        listener.onError(error, message);
                    }
                });

        HashMap<String, String> mapHeaders = new HashMap<>();
        mHeaderHelper.putPhone(mapHeaders);
        mHeaderHelper.putAuthToken(mapHeaders);
        mHeaderHelper.putContentType(mapHeaders);
        iAmDrivingRequest.setHeaders(mapHeaders);

        JSONObject iAmDrivingRequestJSON = new JSONObject();
        try {
            // The number is sent as a JSON string, so 12345 goes out as {"phone":"12345"}.
            iAmDrivingRequestJSON.put("phone", String.valueOf(phone));
            iAmDrivingRequest.setBody(iAmDrivingRequestJSON.toString());
        } catch (JSONException e) {
            // If building the JSON fails, no body is set, so getBody returns null and the request
            // is still sent.
            System.err.println(e.getMessage());
        }

        mRequestHelper.addRequest(iAmDrivingRequest);
    }

    /**
     * Sends a POST to /user to register a phone. Only the content-type header is sent, and the
     * phone travels in the body instead of a header.
     */
    public void registerInServer(final OnRequestDataListener<JSONObject> listener, String phone){
        String url=_URL_WS + "/user";
        BackendRequest registerRequest = new BackendRequest<>(CustomRequestMethod.POST,
                                                                        url,
                                                                        new OnRequestDataListener<String>() {

                                                                            public void onResponse(String user) {
                                                                                try {
                                                                                    // A reply that is not a JSON object reaches the
                                                                                    // listener's onError with code UNK_001.
                                                                                    listener.onResponse(new JSONObject(user));
                                                                                } catch (JSONException e) {
                                                                                    onError(BackendError.UNK_001, e.getMessage());
                                                                                }
                                                                            }

                                                                            public void onError(BackendError error, String message) {
                                                                                listener.onError(error, message);
                                                                            }
                                                                        });

        HashMap<String, String> mapHeaders = new HashMap<>();
        mHeaderHelper.putContentType(mapHeaders);
        registerRequest.setHeaders(mapHeaders);

        JSONObject registerUserRequestJSON = new JSONObject();
        try {
            // The phone goes in as the String the caller passed, unlike the long that iAmDriving
            // converts.
            registerUserRequestJSON.put("phone", phone);
            registerRequest.setBody(registerUserRequestJSON.toString());
        } catch (JSONException e) {
            System.err.println(e.getMessage());
        }

        mRequestHelper.addRequest(registerRequest);
    }

    /**
     * Sends a POST to /darBaja for the given phone with only the content-type header. The reply
     * text reaches the caller unchanged.
     */
    public void darBaja(final OnRequestDataListener<String> listener, String phone){
        String url=_URL_WS + "/darBaja";
        BackendRequest darBajaRequest = new BackendRequest<>(CustomRequestMethod.POST,
                                                                        url,
                                                                        new OnRequestDataListener<String>() {

                                                                            public void onResponse(String resp) {
                                                                                listener.onResponse(resp);
                                                                            }

                                                                            public void onError(BackendError error, String message) {
                                                                                listener.onError(error, message);
                                                                            }
                                                                        });

        HashMap<String, String> mapHeaders = new HashMap<>();
        mHeaderHelper.putContentType(mapHeaders);
        darBajaRequest.setHeaders(mapHeaders);

        JSONObject deleteUserRequestJSON = new JSONObject();
        try {
            deleteUserRequestJSON.put("phone", phone);
            darBajaRequest.setBody(deleteUserRequestJSON.toString());
        } catch (JSONException e) {
            System.err.println(e.getMessage());
        }

        mRequestHelper.addRequest(darBajaRequest);
    }

    /**
     * Sends a POST to /addDeviceId with platform, content-type, auth token and phone headers, and
     * the device id in the body. The reply is mapped to one Usuario.
     */
    public void addDeviceId(final OnRequestDataListener<Usuario> listener, final String deviceId) {
        String url=_URL_WS+"/addDeviceId";
        BackendRequest addDeviceIdRequest=
            new BackendRequest<>(CustomRequestMethod.POST, url,new OnRequestDataListener<String>(){

                public void onResponse(String contact) {
                    try {
                        // The device id and today's date as yyyy-MM-dd are saved before the reply
                        // is parsed. They stay saved even if parsing then throws, and the listener
                        // then gets onError with code UNK_001.
                        DataStore.saveData(DSEnum.N_deviceId, deviceId, HeaderHelper.context);
                        // Storage goes through the static HeaderHelper.context, which the
                        // HeaderHelper constructor sets.
                        DataStore.saveData(DSEnum.fechaUltCompRegistroNotif, Utils.getFechaActual("yyyy-MM-dd"), HeaderHelper.context);
                        // The caller hears of success only after both values have been stored.
                        listener.onResponse(jsonContactMapper(contact));
                    } catch (JSONException e) {
                        onError(BackendError.UNK_001, e.getMessage());
                    }
                }

                public void onError(BackendError error, String message) {
                    listener.onError(error, message);
                }
            });

        HashMap<String, String> mapHeaders = new HashMap<>();
        // This is the only call in this class that adds the platform header.
        mHeaderHelper.putPlatform(mapHeaders);
        mHeaderHelper.putContentType(mapHeaders);
        mHeaderHelper.putAuthToken(mapHeaders);
        mHeaderHelper.putPhone(mapHeaders);
        addDeviceIdRequest.setHeaders(mapHeaders);

        JSONObject addDeviceIdRequestJSON = new JSONObject();
        try {
            addDeviceIdRequestJSON.put("deviceId", deviceId);
            addDeviceIdRequest.setBody(addDeviceIdRequestJSON.toString());
        } catch (JSONException e) {
            System.err.println(e.getMessage());
        }

        mRequestHelper.addRequest(addDeviceIdRequest);
    }

    /**
     * Sends a PUT to /user with content-type, token and phone headers. It uses the same path as
     * registerInServer but a different method, sends the new status and maps the reply to one
     * Usuario.
     */
    public void changeStatus(final OnRequestDataListener<Usuario> listener, String status){
        String url=_URL_WS+"/user";
        BackendRequest changeStatusRequest=
            new BackendRequest<>(CustomRequestMethod.PUT, url,new OnRequestDataListener<String>(){

                public void onResponse(String contact) {
                    try {
                        listener.onResponse(jsonContactMapper(contact));
                    } catch (JSONException e) {
                        // Parse failures go through this adapter's own onError, so the caller
                        // receives them the same way as network errors.
                        onError(BackendError.UNK_001, e.getMessage());
                    }
                }

                public void onError(BackendError error, String message) {
                    listener.onError(error, message);
                }
            });

        HashMap<String, String> mapHeaders = new HashMap<>();
        mHeaderHelper.putContentType(mapHeaders);
        mHeaderHelper.putAuthToken(mapHeaders);
        mHeaderHelper.putPhone(mapHeaders);
        changeStatusRequest.setHeaders(mapHeaders);

        JSONObject changeStatusRequestJSON = new JSONObject();
        try {
            // A null status makes org.json drop the key, so the body becomes {}.
            changeStatusRequestJSON.put("status", status);
            changeStatusRequest.setBody(changeStatusRequestJSON.toString());
        } catch (JSONException e) {
            System.err.println(e.getMessage());
        }

        mRequestHelper.addRequest(changeStatusRequest);
    }

    /**
     * Reads one user object. optLong yields 0 for a missing or unparsable phone and optString
     * yields an empty string, so {"status":"x"} gives telefono "0" and an empty detail. The status
     * text goes through Utils.getEstadoFromString.
     */
    public static Usuario jsonContactMapper(String jsonResponse) throws JSONException{

        JSONObject contactJson=new JSONObject(jsonResponse);
        Usuario contact=new Usuario();
        contact.setTelefono(""+contactJson.optLong("phone"));
        contact.setEstado(Utils.getEstadoFromString(contactJson.optString("status")));
        contact.setDetail(contactJson.optString("detail"));
        return contact;
    }

    /**
     * Each array element is turned back into text and parsed by jsonContactMapper. An empty array
     * gives an empty list, and any element that is not an object throws, so the whole list is
     * lost.
     */
    public List<Usuario> parseContactList(String jsonResponse) throws JSONException {

        List<Usuario> contactList=new ArrayList<>();
        JSONArray contactJsonArray=new JSONArray(jsonResponse);
        for(int i=0;i<contactJsonArray.length();i++){
            contactList.add(jsonContactMapper(contactJsonArray.get(i).toString()));
        }
        return contactList;
    }

    /**
     * Builds the request body for checkMuttingStatus: one object with a phone key per contact, in
     * list order. A contact whose put throws is left out while the rest are kept, and an empty
     * list gives [].
     */
    public String parseContactListToString(List<Usuario> contactList){
        JSONArray contactListJsonArray=new JSONArray();
        for(Usuario contact: contactList) {
            JSONObject contactJson=new JSONObject();
            try{
                contactJson.put("phone",contact.getTelefono());
                contactListJsonArray.put(contactJson);
            }catch(JSONException e){
                e.printStackTrace();
            }
        }
        return contactListJsonArray.toString();
    }
}
