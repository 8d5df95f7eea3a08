/*
 * Unchecked base type that the byte parse, range field and version exceptions extend, so callers
 * can catch each of these decode failures through it.
 */
package com.cymevia.sdk.consent.iabtcf.exceptions;

public class TCStringDecodeException extends RuntimeException {

    private static final long serialVersionUID = 4508672474002398542L;

    public TCStringDecodeException(Throwable cause) {
        super(cause);
    }

    public TCStringDecodeException(String str) {
        super(str);
    }

    public TCStringDecodeException(String str, Throwable t) {
        super(str, t);
    }
}
