// Stand-in for a Digits sign-in failure.
package com.digits.sdk.android;

public class DigitsException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public DigitsException(String message) {
        super(message);
    }
}
