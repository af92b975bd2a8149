package com.torsalin.mutting.request;

import java.util.List;

/**
 * Interface class which returns the Data received from the server
 *
 * @param <T> The type of data this listener deals with
 */
public interface OnRequestDataListListener<T> {

	/**
	 * Receives a whole parsed list. iAmDriving passes null because its reply carries no data.
	 */
	void onResponse(List<T> mData);
	void onError(BackendError error, String message);
}
