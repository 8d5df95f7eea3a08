/*
 * Decode error for input bytes that cannot be parsed, optionally wrapping the underlying cause.
 */
package com.cymevia.sdk.consent.iabtcf.exceptions;

/**
 * Thrown when bytes fail to parse.
 */
public class ByteParseException extends TCStringDecodeException {

    private static final long serialVersionUID = 2736378835587004853L;

    public ByteParseException(String str) {
        super(str);
    }
    public ByteParseException(String str, Throwable t) {
        super(str, t);
    }
}
