package com.cymevia.general.cache;

/**
 * Purpose of this is to provide a callback
 */
public interface DataRequestResult<T> {

    /**
     * Called with the parsed result on success; onError receives a message instead.
     */
    void onResult(T result);

    void onError(String error);
}
