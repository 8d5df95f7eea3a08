package com.cymevia.general.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Purpose of this is to fetch all the webviews in parallel threads.
 */
public class CacheWebViewFactory {

    /**
     * Created lazily; getInstance() is synchronized so only one instance is ever built.
     */
    private static CacheWebViewFactory single_instance = null;
    /**
     * Guards webViewCache, which is a plain HashMap written by worker threads and read
     * by callers.
     */
    private static final Object lock = new Object();
    private Map<String, String> playersUrl;
    private Map<String, WebViewData> webViewCache;
    private ExecutorService executorService;

    private CacheWebViewFactory() {
        webViewCache = new HashMap<>();
        executorService = Executors.newCachedThreadPool();
        playersUrl = new ConcurrentHashMap<>();
    }

    public static synchronized CacheWebViewFactory getInstance() {
        if (single_instance == null)
            single_instance = new CacheWebViewFactory();

        return single_instance;
    }

    /**
     * Add a key/url data set asynchronously
     */
    public void addCacheAsync(final String key, final String url, final CacheWebViewFactoryCallBack playerFactoryCallback) {

        CustomAsyncExecutor<Void, Boolean> customAsyncExecutor = new CustomAsyncExecutor<Void, Boolean>() {
            @Override
            public Boolean executeAsync(Void input) {
                return addCache(key, url);
            }

            @Override
            public void postExecute(Boolean result) {
                if (playerFactoryCallback != null)
                    playerFactoryCallback.onReady(result);
            }
        };

        customAsyncExecutor.execute(null);
    }

    /**
     * Add a key/url data set
     */
    public boolean addCache(final String key, final String url) {
        // An existing key with non-empty content is not fetched again. Only http and https urls
        // (any case) start a worker, and start() fetches them again; other urls are skipped.
        boolean result = true;
        if (hasCache(key))
            return result;

        Future<?> fetch = null;
        if (url.toLowerCase().startsWith("https://") || url.toLowerCase().startsWith("http://")) {
            // Start a worker thread to fetch the webview
            playersUrl.put(key, url);
            Runnable worker = new CacheWebViewFactoryRunnable(key, url);
            fetch = executorService.submit(worker);
        }

        try {
            // Blocks the caller until this fetch ends, for up to one minute; false on timeout and
            // on interrupt.
            if (fetch != null)
                fetch.get(1, TimeUnit.MINUTES);
        } catch (Exception e) {
            result = false;
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Start fetching all player urls and wait for them to finish
     */
    public boolean start() {
        boolean result;
        // A pool of its own, so that shutting it down leaves the shared pool open to addCache
        ExecutorService startPool = Executors.newCachedThreadPool();
        // Iterate the players to create threads to load webviews
        for (Map.Entry<String, String> item : playersUrl.entrySet()) {
            if (item.getValue().toLowerCase().startsWith("https://") || item.getValue().toLowerCase().startsWith("http://")) {
                // Start a worker thread to fetch the webview
                Runnable worker = new CacheWebViewFactoryRunnable(item.getKey(), item.getValue());
                startPool.execute(worker);
            }
        }
        startPool.shutdown();
        try {
            result = startPool.awaitTermination(1, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            result = false;
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Get the webview data for a key
     */
    public WebViewData getCache(String key) {
        WebViewData webViewData = null;
        if (hasCache(key)) {
            synchronized (lock) {
                if (webViewCache != null && key != null && !key.equals(""))
                    webViewData = webViewCache.get(key);
            }
        }
        return webViewData;
    }

    /**
     * Start fetching all player urls asynchronously
     */
    public void startAsync(final CacheWebViewFactoryCallBack callback) {
        // Unlike addCacheAsync, the callback here must not be null.
        CustomAsyncExecutor<Void, Boolean> customAsyncExecutor = new CustomAsyncExecutor<Void, Boolean>() {
            @Override
            public Boolean executeAsync(Void input) {
                return start();
            }

            @Override
            public void postExecute(Boolean result) {
                callback.onReady(result);
            }
        };

        customAsyncExecutor.execute(null);
    }

    /**
     * Look if the webview data is cached
     */
    public boolean hasCache(String key) {
        synchronized (lock) {
            if (webViewCache != null && key != null && !key.equals(""))
                if (webViewCache.containsKey(key)) {
                    WebViewData webViewData = webViewCache.get(key);
                    if (webViewData != null) {
                        return webViewData.hasData();
                    }
                }
        }
        return false;
    }

    // callback function to return if the caches are done loading.
    public interface CacheWebViewFactoryCallBack {
        void onReady(boolean isReady);

        void onError(String error);
    }

    /**
     * Each worker fetches one url. It stores the result under the player name even when the
     * content is empty.
     */
    class CacheWebViewFactoryRunnable implements Runnable {

        private String PlayerName;
        private String PlayerUrl;

        /**
         * Each thread fetches one webview.
         */
        public void run() {
            WebViewDataRequest webViewDataRequest = new
                    WebViewDataRequest(PlayerUrl);

            WebViewData webViewData = webViewDataRequest.executeRequest();
            synchronized (lock) {
                if (webViewCache != null)
                    webViewCache.put(PlayerName, webViewData);
            }
        }

        public CacheWebViewFactoryRunnable(String PlayerName, String PlayerUrl) {
            this.PlayerName = PlayerName;
            this.PlayerUrl = PlayerUrl;
        }


    }

}
