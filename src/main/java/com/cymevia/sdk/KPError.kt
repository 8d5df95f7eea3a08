/*
 * Defines an exception that carries a numeric code with its message, built either from explicit
 * values or from a Type entry that pairs a fixed text with one of the companion's code constants.
 * toString prints both parts.
 */
package com.cymevia.sdk

class KPError(val code: Int,
              override val message : String) : Exception(message) {

    companion object {

        const val SDK_INIT_ERROR_CODE = 1000
        const val SDK_INIT_PARSING_ERROR_CODE = 1001

        ///general errors
        const val GENERAL_ERROR = 100
        const val NETWORK_ERROR = 101

        // Load errors
        const val LOAD_ERROR = 10400
        const val LOAD_FAILED_BAD_RESPONSE = 10403
        const val NO_FILL = 10404
        const val LOAD_FAILED_WEB_VIEW_INIT = 10405
        const val SHOW_ERROR = 10500
        const val NEWER_LOAD_REQUEST = 10414
        const val INSTANCE_ALREADY_LOADING = 10415

        const val BID_WIN_NOT_CONFIRMED = 10415
        const val BID_EXPIRED = 10416
        const val BID_CLOSED = 10417
    }

    /**
     * Takes the code and text from the entry, so Type.noOffer yields code 10404 with message "No
     * offers".
     */
    constructor(errorType: Type) :
            this(errorType.code,errorType.message)

    /**
     * Each entry pairs a text with a code constant; loadFailed and loadFailedBadResponse share the
     * text "Load failed" and differ only in code.
     */
    enum class Type(var message: String, var code: kotlin.Int) {

        //general
        general("General error", GENERAL_ERROR),
        network("Network error", NETWORK_ERROR),

        //load
        loadFailed("Load failed", LOAD_ERROR),
        loadFailedBadResponse("Load failed",LOAD_FAILED_BAD_RESPONSE),
        loadFailedWebViewInit("Failed to init WebView", LOAD_FAILED_WEB_VIEW_INIT),

        noOffer("No offers",NO_FILL),

        // Show error
        showFailed("Show failed", SHOW_ERROR),

        newerLoadRequest("A newer load request is processed", NEWER_LOAD_REQUEST),

        instanceAlreadyLoading("Instance already loading", INSTANCE_ALREADY_LOADING);

    }

    /**
     * A noOffer error prints as "code::10404 message::No offers".
     */
    override fun toString() = "code::${code} message::${message}"
}
