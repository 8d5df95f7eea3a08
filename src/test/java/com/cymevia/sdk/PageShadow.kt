package com.cymevia.sdk

import android.webkit.ValueCallback
import android.webkit.WebView
import com.cymevia.sdk.ads.internal.html_view.HtmlViewWrapper
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/**
 * Under Robolectric no page script runs: tests play the page. This shadow keeps each WebView that
 * gets the KidozAndroid object and the scripts the SDK runs in it.
 */
@Implements(WebView::class)
class PageShadow : ShadowWebView() {
    val scripts = mutableListOf<String>()

    @Implementation
    override fun addJavascriptInterface(obj: Any?, interfaceName: String?) {
        super.addJavascriptInterface(obj, interfaceName)
        if (interfaceName == "KidozAndroid") pages.add(Page(obj as HtmlViewWrapper))
    }

    @Implementation
    override fun evaluateJavascript(script: String?, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        scripts.add(script!!)
    }

    /** One ad page: [js] is the object its script calls, [scripts] what the SDK ran in it. */
    class Page(val js: HtmlViewWrapper) {
        private val webView: WebView = js.mWebView
        val scripts: List<String> get() = Shadow.extract<PageShadow>(webView).scripts
    }

    companion object {
        val pages = mutableListOf<Page>()
    }
}
