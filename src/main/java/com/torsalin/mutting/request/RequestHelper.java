/*
 * Forwards each BackendRequest unchanged to the CustomRequestQueue given at construction, so
 * callers need no reference to the queue.
 */
package com.torsalin.mutting.request;

public class RequestHelper {

	private CustomRequestQueue mRequestQueue;

	public RequestHelper(CustomRequestQueue requestQueue) {
		mRequestQueue = requestQueue;
	}

	/**
	 * Add a background request.
	 */
	public void addRequest( BackendRequest request ) {
		mRequestQueue.add(request);
	}
}
