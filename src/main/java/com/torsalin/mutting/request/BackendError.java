package com.torsalin.mutting.request;

public enum BackendError {

	UNK_001;

	/**
	 * @param value The string representation of the enum object
	 */
	public static BackendError getEnum( String value ) {
		// Matches the constant name ignoring case. Null or unknown text falls back to UNK_001.
		for ( BackendError data : BackendError.values() ) {
			if ( data.toString().equalsIgnoreCase( value ) ) {
				return data;
			}
		}
		return UNK_001;
	}
}
