/*
 * Volley request that sends an optional string body and turns the reply bytes into text,
 * gunzipping them when they are gzip and otherwise reading them as they are. Callers set headers,
 * body and, if wanted, forceCache before queueing. parseNetworkResponse then builds the text and
 * the cache entry, and deliverResponse hands the text to the OnRequestDataListener. Errors go to
 * the listener that ResponseHelper builds from the same object.
 */
package com.torsalin.mutting.request;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;

public class BackendRequest<T> extends Request {

	private OnRequestDataListener<T> listener;
	private Map<String, String> mHeaders;
	private String mBodyContentType;
	private static final int REQUEST_TIME_OUT = 20 * 1000;
	private static final int DEFAULT_MAX_RETRIES = 0;
	private static final float DEFAULT_BACKOFF_MULT = 1f;
	private static final String LOG = "BACKEND_REQUEST_ERROR";
	private boolean mShouldCacheHeaderResponse = false;
	private String mBody;

	public BackendRequest( CustomRequestMethod method, String url,
			OnRequestDataListener<T> listener) {
		super(method.getValue(), url, ResponseHelper.createErrorListener(listener));
		this.listener = listener;
		mHeaders = new HashMap<>();
		// The 20-second timeout comes with zero retries, so a slow server fails once and is not
		// asked again.
		setRetryPolicy(new DefaultRetryPolicy(REQUEST_TIME_OUT, DEFAULT_MAX_RETRIES, DEFAULT_BACKOFF_MULT));
	}

	@Override
	protected Response<T> parseNetworkResponse(NetworkResponse response) {
		Response responseVolley;

		try {

			// After forceCache the cache entry comes from
			// CustomCacheHelper.parseIgnoreCacheHeaders instead of from the reply's own cache
			// headers.
			if ( mShouldCacheHeaderResponse ) {
				responseVolley = Response.success(translateResponse(response),
												  CustomCacheHelper.parseIgnoreCacheHeaders(response));
			}
			else {
				responseVolley = Response.success(translateResponse(response),
												  HttpHeaderParser.parseCacheHeaders(response));
			}
		}
		catch (JSONException | IOException e) {
			responseVolley = Response.error(new VolleyError());
		}
		return responseVolley;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void deliverResponse(Object response) {
		listener.onResponse((T) response);
	}

	public byte[] getBody() throws AuthFailureError {
		// getBytes uses the platform default charset, and a body that was never set means no body
		// is sent.
		return mBody == null ? null : mBody.getBytes();
	}

	public void setBody( String body ) {
		this.mBody = body;
	}

	public Map<String, String> getHeaders() throws AuthFailureError {
		return mHeaders;
	}

	public void setHeaders( Map<String, String> headers ) {
		this.mHeaders = headers;

		// Content-Type is taken out of the map and returned later by getBodyContentType. Because
		// the map is kept by reference, the caller's map loses that key too.
		if(headers.containsKey(HeaderHelper.CONTENT_TYPE)){
			mBodyContentType = headers.get(HeaderHelper.CONTENT_TYPE);
			headers.remove(HeaderHelper.CONTENT_TYPE);
		}
	}

	@Override
	public String getBodyContentType() {
		return mBodyContentType != null ? mBodyContentType : super.getBodyContentType();
	}

	private T translateResponse( NetworkResponse response )
									throws JSONException, IOException {
		return (T)decompressResponseFromGzip(response.data);
	}

	public void forceCache() {
		mShouldCacheHeaderResponse = true;
	}

	// Falls back to the raw bytes as text when the data is not gzipped
	private static String decompressResponseFromGzip( byte[] data )  {
		String output = "";

		if (data != null && data.length != 0 ){
			try {
				GZIPInputStream gStream = new GZIPInputStream(
						new ByteArrayInputStream( data ) );
				InputStreamReader reader = new InputStreamReader( gStream );
				BufferedReader in = new BufferedReader( reader );
				String read;
				while ( ( read = in.readLine() ) != null ) {
					// readLine drops line terminators, so the lines are joined with nothing
					// between them: a two-line reply a, b becomes ab.
					output += read;
				}
				reader.close();
				in.close();
				gStream.close();
			} catch ( IOException e ) {
				// Data that is not gzip makes GZIPInputStream throw, and any text read so far is
				// replaced by the raw bytes decoded as a whole.
				output = new String(data);
			}
		}
		return output;
	}
}
