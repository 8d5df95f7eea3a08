/*
 * Decode failure for an unsupported version, carrying only a message.
 */
package com.cymevia.sdk.consent.iabtcf.exceptions;

public class UnsupportedVersionException extends TCStringDecodeException {

    private static final long serialVersionUID = -775269289273925740L;

    public UnsupportedVersionException(String message) {
        super(message);
    }
}
