package com.cymevia.general.cache;

/**
 * Purpose of this is to provide request details regarding the download of webview html and url.
 */
public class WebViewDataRequest extends BaseDataRequest<WebViewData> {

    public WebViewDataRequest(String url) {
        super(url);
    }

    /**
     * The url is the one requested, so getBaseURL() resolves against the fetched address. Empty
     * content makes hasData() false.
     */
    @Override
    protected WebViewData parseDataResult(String result) {
        // wrap the downloaded content together with its url
        return new WebViewData(getUrl(), result);
    }
}
