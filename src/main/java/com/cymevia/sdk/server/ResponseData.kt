package com.cymevia.sdk.server

/**
 * One HTTP reply: its code, its body when read, and the forced GDPR flag when the header came.
 */
class ResponseData {
    var responseCode: Int = 0
    var data: String? = null
    var forceGdprApplies: Int? = null
}
