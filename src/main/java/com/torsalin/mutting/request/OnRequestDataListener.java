/*
 * Callback that receives either one parsed reply or a BackendError with a message.
 */
package com.torsalin.mutting.request;

public interface OnRequestDataListener<T> {

	void onResponse(T mData);
	void onError(BackendError error, String message);
}
