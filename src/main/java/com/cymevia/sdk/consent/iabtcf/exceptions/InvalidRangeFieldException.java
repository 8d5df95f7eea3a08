package com.cymevia.sdk.consent.iabtcf.exceptions;

/**
 * Thrown when a range field is invalid.
 */
public class InvalidRangeFieldException extends TCStringDecodeException {

    /**
     * An explicit serialVersionUID keeps the serialized form stable when the class changes.
     */
    private static final long serialVersionUID = -7791569956366524902L;

    public InvalidRangeFieldException(String message) {
        super(message);
    }
}
