/*
 * Performs a single GET on the url given at construction and passes the body text to the
 * subclass's parseDataResult. On every failure path the parser gets the empty string, so
 * subclasses decide what empty content means. The request runs on the calling thread.
 */
package com.cymevia.general.cache;

import com.cymevia.general.utils.KPLogger;
import com.cymevia.sdk.server.StreamToStringConverter;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches one url with a GET and parses the body. A failed fetch is parsed as empty content.
 */
public abstract class BaseDataRequest<T> {

    private final String mUrl;

    public BaseDataRequest(String url) {
        mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }

    protected abstract T parseDataResult(String result);

    public T executeRequest() {
        String result = "";
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
            // Ten-second connect and read limits. A timeout throws, is logged and leaves the
            // result empty.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Any status other than 200 also leaves the result empty without reading the body.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                result = StreamToStringConverter.readStream(new BufferedInputStream(connection.getInputStream()), null, false);
            }
            connection.disconnect();
        } catch (Exception e) {
            KPLogger.e("BaseDataRequest", "Error when trying to fetch " + mUrl + ": " + e.getMessage());
        }
        return parseDataResult(result);
    }
}
