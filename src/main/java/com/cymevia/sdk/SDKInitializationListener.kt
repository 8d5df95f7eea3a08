/*
 * Callback pair through which SDK initialization reports success or a failure message.
 */
package com.cymevia.sdk

interface SDKInitializationListener {
    fun onInitSuccess()
    fun onInitError(error:String)
}
