/*
 * Puts every ContentValues entry into a JSON object and returns it as text, indented two spaces
 * when pretty.
 */
package com.cymevia.sdk.extensions

import android.content.ContentValues
import org.json.JSONObject

fun ContentValues.toJsonString(pretty: Boolean = false): String {
    val result = JSONObject()
    keySet().forEach {
        result.put(it, get(it))
    }

    return if (pretty) result.toString(2)
    else result.toString()
}
