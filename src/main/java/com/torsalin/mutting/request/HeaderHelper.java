/*
 * Process-wide singleton that writes fixed or stored values into a request's header map. Phone and
 * token are read from DataStore at each call. The Context kept in the static field is also used by
 * WSConnectionImpl.
 */
package com.torsalin.mutting.request;

import android.content.Context;

import com.torsalin.mutting.data.DSEnum;
import com.torsalin.mutting.data.DataStore;

import java.util.Map;

public class HeaderHelper {

	private static HeaderHelper mInstance;
	public static final String PLATFORM="platform";
	public static final String CONTENT_TYPE="Content-Type";
	public static final String PHONE="phone";
	public static final String AUTH_TOKEN="auth_token";
	public static Context context;

	private HeaderHelper( Context context ) {
		HeaderHelper.context = context;
	}

	public static HeaderHelper newInstance( Context context ) {
		// Only the first call's context is kept; later calls return the same instance and ignore
		// their argument.
		if ( mInstance == null ) {
			mInstance = new HeaderHelper( context );
		}
		return mInstance;
	}

	public void putPlatform( Map<String, String> hashMap ) {
		hashMap.put(PLATFORM, "android");
	}

	public void putContentType( Map<String, String> hashMap ) {
		hashMap.put(CONTENT_TYPE, "application/json");
	}

	public void putPhone( Map<String, String> hashMap ) {
		hashMap.put(PHONE, DataStore.getDataString(DSEnum.U_phone, context));
	}

	public void putAuthToken( Map<String, String> hashMap ) {
		hashMap.put(AUTH_TOKEN, DataStore.getDataString(DSEnum.U_token, context));
	}
}
