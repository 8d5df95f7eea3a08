/*
 * Checks SDK initialization against the fake server. A good call stores app and per-widget
 * properties, posts one INIT_SDK event and reports success. Bad arguments throw, while a
 * non-application context, a refused token or a missing banner page report an error, and a later
 * good call still succeeds after any of them. The tests also cover the style cache fetching its
 * pages again, a cancelled task never posting, and callers that arrive during or after init all
 * hearing success.
 */
package com.cymevia.sdk

import android.content.ContextWrapper
import com.cymevia.general.EventMessage
import com.cymevia.general.cache.CacheWebViewFactory
import com.cymevia.general.database.ServerConfigStorage
import com.cymevia.general.utils.ConstantDef
import com.cymevia.general.utils.KPAsyncTask
import com.cymevia.sdk.SdkTestSupport.app
import com.cymevia.sdk.SdkTestSupport.initialize
import com.cymevia.sdk.SdkTestSupport.server
import com.cymevia.sdk.SdkTestSupport.waitFor
import com.cymevia.sdk.ads.fullscreen.FullScreenAdManager
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InitializeTest {

    @Before
    fun setUp() = SdkTestSupport.resetSdk()

    @Test
    fun initializesAgainstTheServer() {
        val posted = mutableListOf<EventMessage.MessageType>()
        val subscriber = object {
            @Subscribe
            fun onEvent(event: EventMessage) { posted.add(event.messageType) }
        }
        EventBus.getDefault().register(subscriber)
        // Inserts 30 for timeToWaitForInstallEvent; the check below expects it stored as 30 * 60 *
        // 1000, which is 1,800,000.
        server.config = server.config.replace("\"maxThrottleTime\"", "\"timeToWaitForInstallEvent\": 30, \"maxThrottleTime\"")

        assertEquals("success", initialize())
        // Unregistered right after init, so only the events posted during init are counted.
        EventBus.getDefault().unregister(subscriber)

        assertTrue(CymeVia.isInitialized())
        assertNotNull(ServerConfigStorage.getInstance().loadAppProperties())
        // Each widget's properties are stored under their own key: the banner presenter's name, or
        // FullScreenAdManager.TAG.
        assertEquals("20", ServerConfigStorage.getInstance().loadProperties("KPBannerPresenter").getString("style_id"))
        assertEquals("10", ServerConfigStorage.getInstance().loadProperties(FullScreenAdManager.TAG).getString("style_id"))
        assertTrue(ConstantDef.DEBUG_MODE)
        assertEquals(30 * 60 * 1000, ServerConfigStorage.getInstance().loadAppProperties().gpsMaxTimeToWaitForInstall)
        assertEquals(listOf(EventMessage.MessageType.INIT_SDK), posted)
        assertEquals("10.1.3", CymeVia.SDK_VERSION)
    }

    @Test
    fun badArgumentsThrowAndALaterGoodCallStillInitializes() {
        // A 49-character token and a non-numeric publisher id are each rejected with a throw.
        assertThrows(RuntimeException::class.java) { CymeVia.initialize(app, "5000", "t".repeat(49), SdkTestSupport.RecordingInitListener()) }
        assertThrows(RuntimeException::class.java) { CymeVia.initialize(app, "abc", "token", SdkTestSupport.RecordingInitListener()) }
        assertFalse(CymeVia.isInitialized())

        assertEquals("success", initialize())
    }

    @Test
    fun aFailingAttemptAnswersAndALaterCallStillInitializes() {
        // The application context here is a plain ContextWrapper, not an Application, so init
        // fails and reports through the listener instead of throwing.
        val notAnApplication = object : ContextWrapper(app) {
            override fun getApplicationContext() = ContextWrapper(app)
        }
        val listener = SdkTestSupport.RecordingInitListener()
        CymeVia.initialize(notAnApplication, "5000", "token", listener)
        // single() also checks that the listener heard exactly one event.
        assertTrue(listener.events.single().startsWith("SDK init failed: "))

        assertEquals("success", initialize())
    }

    @Test
    fun theStyleCacheFetchesItsPagesAgainAndStaysOpen() {
        assertEquals("success", initialize())
        val cache = CacheWebViewFactory.getInstance()
        val page = server.pages.getValue("banner.html")
        server.pages["banner.html"] = "<html>newer</html>"
        // The page is restored in finally, so the fake server serves the original again even if an
        // assert fails.
        try {
            assertTrue(cache.start())
            // start() fetches again, so the cache holds the changed content rather than what init
            // loaded.
            assertEquals("<html>newer</html>", cache.getCache("${server.baseUrl}/pages/banner.html").webViewContent)
        } finally {
            server.pages["banner.html"] = page
        }
        // addCache still succeeds after start, so the cache stays open to new entries.
        assertTrue(cache.addCache("after start", "${server.baseUrl}/pages/game.html"))
    }

    @Test
    fun aTaskCancelledBeforeItRunsDoesNothing() {
        val task = object : KPAsyncTask<String>() {
            override fun doInBackground() = "done"
            // Failing here proves that cancelling before the task runs stops its result from being
            // posted.
            override fun onPostExecute(result: String) = fail("ran after cancel")
        }
        task.execute()
        task.cancel()
        SdkTestSupport.idle()
    }

    @Test
    fun serverRefusalAndUnfetchableBannerPageFailInit() {
        // an empty token passes the SDK's own check, and the server refuses it
        assertEquals("Server response:401", initialize(token = ""))

        // Pointing the banner page at a missing file makes init fail with 1001 rather than an HTTP
        // code, and leaves the SDK uninitialized.
        server.config = server.config.replace("pages/banner.html", "pages/missing.html")
        assertEquals("Server response:1001", initialize())
        assertFalse(CymeVia.isInitialized())
    }

    @Test
    fun callsWhileInitializingOrInitializedAreAnswered() {
        val first = SdkTestSupport.RecordingInitListener()
        val second = SdkTestSupport.RecordingInitListener()
        CymeVia.initialize(app, "5000", "token", first)
        // This call arrives while the first is still running, and each listener must still hear
        // success once.
        CymeVia.initialize(app, "5000", "token", second)
        waitFor { first.events.isNotEmpty() && second.events.isNotEmpty() }
        assertEquals(listOf("success"), first.events)
        assertEquals(listOf("success"), second.events)

        val later = SdkTestSupport.RecordingInitListener()
        // Once initialized, a further call answers at once, with no wait before the assert.
        CymeVia.initialize(app, "5000", "token", later)
        assertEquals(listOf("success"), later.events)
    }
}
