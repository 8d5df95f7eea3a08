/*
 * Wraps HttpURLConnection in a singleton that makes blocking GET and POST requests and returns a
 * ResponseData. That result holds the status code, the body and, for GET only, a forced GDPR flag.
 * Both methods refuse plain http outside multi-environment builds and return the code 461 without
 * connecting. GET puts the parameters into the URL query and builds an Access-Key header from two
 * of them. POST writes them as a chunked form body. An IOException is logged, and the ResponseData
 * is returned with whatever fields were set before the failure.
 */
package com.cymevia.sdk.server

import android.content.ContentValues
import android.net.Uri

import com.cymevia.general.utils.KPLogger
import com.cymevia.sdk.utils.TestUtils

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.BufferedWriter
import java.io.IOException
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

/**
 * HTTP communication manager.
 *
 */
class HttpClient private constructor() {
    /**
     * Joins the parameters as key=value pairs separated by "&". Keys and values are written as-is,
     * without the Uri.encode used on the GET path, and a null value appears as "null".
     */
    private fun getPostDataString(params: ContentValues): String {
        val result = StringBuilder()
        var first = true

        for (key in params.keySet()) {
            if (first) first = false else result.append("&")
            result.append(key)
            result.append("=")
            result.append(params.getAsString(key))
        }

        return result.toString()
    }
    /**
     * Makes a get request & returns the response
     *
     * @param requestUrl     of the request
     * @param parameters     to add to request
     * @return the response data
     */
    fun makeGetConnection(
        requestUrl: String, parameters: ContentValues?,
        readGDPRHeaders: Boolean
    ): ResponseData {
        // outside multi environment builds, only HTTPS requests are allowed
        val responseData = ResponseData()
        // 461 is set locally as a marker for a blocked http URL; no request is made.
        if (!TestUtils.isMultiEnv && requestUrl.startsWith("http://")) {
            responseData.responseCode = 461
            return responseData
        }

        val resUrl = StringBuilder(requestUrl)
        if (parameters != null && parameters.size() > 0) {
            val dontContainsParams = requestUrl.indexOf('?') <= 0
            if (dontContainsParams) {
                resUrl.append("?")
            }

            val keySet = parameters.keySet()
            val iterator = keySet.iterator()
            if ((dontContainsParams || requestUrl.endsWith("&")) && iterator.hasNext()) {
                val firstKey = iterator.next()
                resUrl.append(firstKey).append("=").append(Uri.encode(parameters.getAsString(firstKey)))
            }
            while (iterator.hasNext()) {
                val key = iterator.next()
                resUrl.append("&")
                    .append(key).append("=")
                    .append(Uri.encode(parameters.getAsString(key)))
            }
        }

        try {
            val url = URL(resUrl.toString())
            val connection = url.openConnection() as HttpURLConnection
            connection.setRequestMethod("GET")
            connection.setRequestProperty("Content-length", "0")
            connection.useCaches = false
            connection.allowUserInteraction = false
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            // Always set: null parameters or missing keys produce the text "null" on either side
            // of "::".
            connection.setRequestProperty(
                "Access-Key",
                parameters?.getAsString("publisher_id") + "::" + parameters?.getAsString("access_token")
            )
            // "User-Agent" is also one of the parameters, so it is sent both as this header and as
            // a query pair.
            if (parameters != null && parameters.containsKey("User-Agent")) {
                connection.setRequestProperty("User-Agent", parameters.getAsString("User-Agent"))
            }

            connection.connect()
            val responseCode = connection.responseCode
            responseData.responseCode = responseCode
            // Only 200 and 204 read a body. Any other code is logged, and data stays unset while
            // responseCode keeps the real value.
            when (responseCode) {
                HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_NO_CONTENT -> {
                    if (readGDPRHeaders) {
                        connection.headerFields?.let {
                            val keySet = it.keys
                            if (keySet != null) {
                                for (key in keySet) {
                                    // Takes the first header whose name matches
                                    // case-insensitively. The null key HttpURLConnection uses for
                                    // the status line just fails the comparison.
                                    if (APIManager.GDPR_APPLIES_HEADER_KEY.equals(key, ignoreCase = true)) {
                                        // defaults to 1 (GDPR applies) when the header value isn't a number
                                        val forceGdprApplies = connection.getHeaderFieldInt(key, 1)
                                        responseData.forceGdprApplies = forceGdprApplies
                                        break
                                    }
                                }
                            }
                        }
                    }
                    // Reached for 204 as well, where the stream is expected to be empty.
                    val stream = BufferedInputStream(connection.inputStream)
                    responseData.data = StreamToStringConverter.readStream(stream, null, false)
                }
                else -> KPLogger.e("Server response $responseCode for request:\n$requestUrl")
            }

            connection.disconnect()
        } catch (e: IOException) {
            KPLogger.e(" \n" +
                    "                    IO Exception GET request! \n" +
                    "                    " + e.message)
        }

        return responseData
    }

    /**
     * Makes a post request & returns the response
     *
     * @param requestUrl     of the request
     * @param parameters     to add to request
     * @return the response data
     */
    fun makePostConnection(requestUrl : String, parameters : ContentValues) : ResponseData {
        // outside multi environment builds, only HTTPS requests are allowed
        val responseData = ResponseData()
        if (!TestUtils.isMultiEnv && requestUrl.startsWith("http://")) {
            responseData.responseCode = 461
            return responseData
        }

        try {
            val url = URL(requestUrl)
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            // A chunk length of 0 selects the default chunk size, so the body length does not have
            // to be known before writing.
            connection.setChunkedStreamingMode(0)
            connection.useCaches = false
            connection.allowUserInteraction = false
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

            //receiving data
            connection.doInput = true
            //sending data
            connection.doOutput = true

            // The body is written before connect(). Opening the output stream already connects, so
            // the later connect() call has no further effect.
            val os = BufferedOutputStream(connection.outputStream)
            val writer = BufferedWriter(OutputStreamWriter(os, "UTF-8"))
            writer.write(getPostDataString(parameters))
            writer.flush()
            writer.close()
            os.close()

            connection.connect()
            val responseCode = connection.responseCode
            responseData.responseCode = responseCode
            // Unlike GET, only 200 reads a body here; 204 leaves data unset.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                responseData.data = StreamToStringConverter.readStream(BufferedInputStream(connection.inputStream), null, false)
            }

            connection.disconnect()
        } catch (e: IOException) {
            KPLogger.e(" \n" +
                    "                IO Exception POST request! \n" +
                    "                " + e.message)
        }

        return responseData
    }

    enum class RequestType {
        GET, POST
    }

    companion object {
        @Volatile
        private var instance: HttpClient? = null

        fun getInstance(): HttpClient {
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        instance = HttpClient()
                    }
                }
            }

            return instance!!
        }
    }
}
