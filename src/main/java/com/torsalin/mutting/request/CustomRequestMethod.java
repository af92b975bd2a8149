package com.torsalin.mutting.request;

import com.android.volley.Request;

/**
 * HTTP methods of the backend calls, each with its Volley Request.Method value.
 */
public enum CustomRequestMethod {

	GET(Request.Method.GET),
	POST(Request.Method.POST),
	PUT(Request.Method.PUT),
	DELETE(Request.Method.DELETE);

	private final int value;

	CustomRequestMethod( int value ) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
