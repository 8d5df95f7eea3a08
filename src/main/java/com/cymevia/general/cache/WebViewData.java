/*
 * Pairs a fetched page's content with its url and derives a scheme-host-port base from that url.
 * hasData decides whether a cache entry counts as filled.
 */
package com.cymevia.general.cache;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Container class to hold webview data and the webview url.
 */
public class WebViewData {
    private String webViewContent;
    private String webUrl;

    public String getWebViewContent() {
        return webViewContent;
    }

    public WebViewData(String webUrl, String webViewContent) {
        this.webUrl = webUrl;
        this.webViewContent = webViewContent;
    }

    public void setWebViewContent(String webViewContent) {
        this.webViewContent = webViewContent;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public void setWebUrl(String webUrl) {
        this.webUrl = webUrl;
    }

    /**
     * Null or empty content both count as no data, so callers treat such an entry as not cached.
     */
    public boolean hasData() {
        if ((webViewContent != null && !webViewContent.isEmpty()))
            return true;

        return false;
    }

    public boolean isValidURL() {
        if (webUrl != null && webUrl != ""
                && (webUrl.toLowerCase().startsWith("https://") || webUrl.toLowerCase().startsWith("http://")))
            return true;

        return false;
    }

    public String getBaseURL() {
        String baseUrl = "";

        if (isValidURL()) {
            try {
                URL url = new URL(webUrl);
                String protocol = url.getProtocol();
                String host = url.getHost();
                baseUrl = protocol + "://" + host + (url.getPort() != -1 ? ":" + url.getPort() : "");

            } catch (MalformedURLException e) {
                // An invalid or malformed url leaves the base url as "".
                baseUrl = "";
            }
        }
        return baseUrl;
    }

}
