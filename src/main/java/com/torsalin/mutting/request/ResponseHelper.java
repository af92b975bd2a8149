package com.torsalin.mutting.request;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Turns Volley failures into the listener's onError.
 */
public class ResponseHelper {

	/**
	 * The error code is read from the reply body, when there is one; the message names the HTTP
	 * status, or the failure when no reply arrived.
	 */
	public static Response.ErrorListener createErrorListener( final OnRequestDataListener<?> listener ) {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse( VolleyError error ) {
				String code = null;
				String message = error.toString();
				if ( error.networkResponse != null ) {
					code = error.networkResponse.data == null ? null : new String(error.networkResponse.data);
					message = "HTTP " + error.networkResponse.statusCode;
				}
				listener.onError(BackendError.getEnum(code), message);
			}
		};
	}
}
