/*
 * Names the two kinds of server request: SDK init and waterfall load.
 */
package com.cymevia.sdk.server

enum class APIRequestType {
    INIT_SDK, LOAD_WATERFALL
}
