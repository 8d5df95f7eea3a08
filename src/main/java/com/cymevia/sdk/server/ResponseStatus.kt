package com.cymevia.sdk.server

import org.json.JSONObject
import java.io.Serializable

/**
 * The reply's "success" flag. A missing or unparsable body is not successful.
 */
class ResponseStatus(data: String?) : Serializable {
    val isSuccessful: Boolean = try {
        JSONObject(data!!).optBoolean("success")
    } catch (e: Exception) {
        false
    }
}
