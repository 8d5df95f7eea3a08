package com.cymevia.sdk.omid

import android.webkit.WebView

/**
 * Hands out measurement sessions for ad web views. With no measurement SDK in this build, each
 * session is a no-op guarded by the safe-state decorator.
 */
class OMService {
    fun createSession(webView: WebView?): OMSessionAdapter {
        return OMSessionAdapterSafeStateDecorator(OMSessionAdapterNoopImpl())
    }
}
