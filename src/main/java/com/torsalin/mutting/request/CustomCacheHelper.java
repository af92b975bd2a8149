package com.torsalin.mutting.request;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.toolbox.HttpHeaderParser;

/**
 * Cache entries for requests that are cached whatever the server's cache headers say.
 */
public class CustomCacheHelper {

	/**
	 * Served from cache for 3 minutes, and kept for a day.
	 */
	private static final long SOFT_TTL = 3 * 60 * 1000;
	private static final long TTL = 24 * 60 * 60 * 1000;

	public static Cache.Entry parseIgnoreCacheHeaders( NetworkResponse response ) {
		long now = System.currentTimeMillis();
		String serverDate = response.headers == null ? null : response.headers.get("Date");

		Cache.Entry entry = new Cache.Entry();
		entry.data = response.data;
		entry.etag = response.headers == null ? null : response.headers.get("ETag");
		entry.softTtl = now + SOFT_TTL;
		entry.ttl = now + TTL;
		entry.serverDate = serverDate == null ? 0 : HttpHeaderParser.parseDateAsEpoch(serverDate);
		entry.responseHeaders = response.headers;
		return entry;
	}
}
