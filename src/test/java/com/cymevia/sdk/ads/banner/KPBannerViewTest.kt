/*
 * Drives KPBannerView and KPBannerPresenter through a banner's life by acting as the banner page.
 * Each test loads a banner, takes the page the SDK creates, and calls the page object's methods
 * (onViewReady, notifyAdLoaded, notifyAdStarted, resize) as the page script would. It then checks
 * the scripts the SDK ran in that page and the exact order of callback events. setUp resets and
 * initializes the SDK before every test, so each test starts initialized unless it resets again
 * itself.
 */
package com.cymevia.sdk.ads.banner

import android.app.Activity
import android.os.Looper
import android.widget.RelativeLayout
import com.cymevia.sdk.KPError
import com.cymevia.sdk.PageShadow
import com.cymevia.sdk.SdkTestSupport
import com.cymevia.sdk.SdkTestSupport.idle
import com.cymevia.sdk.SdkTestSupport.initialize
import com.cymevia.sdk.SdkTestSupport.newPage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class KPBannerViewTest {

    private lateinit var activity: Activity
    /**
     * Each callback appends a short tag, with failures carrying their code and message, so a test
     * can check the whole order of callbacks with one list comparison.
     */
    private val events = mutableListOf<String>()
    private val callback = object : BannerAdCallback {
        override fun onAdLoaded() { events.add("loaded") }
        override fun onAdFailedToLoad(error: KPError) { events.add("failedToLoad:${error.code}:${error.message}") }
        override fun onAdShown() { events.add("shown") }
        override fun onAdFailedToShow(error: KPError) { events.add("failedToShow:${error.code}") }
        override fun onAdImpression() { events.add("impression") }
        override fun onAdClosed() { events.add("closed") }
    }

    @Before
    fun setUp() {
        // resetSdk has to come first. The SDK keeps its state in singletons shared by every test
        // in the process, and initialize would otherwise see what an earlier test left behind.
        SdkTestSupport.resetSdk()
        assertEquals("success", initialize())
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    /**
     * With autoShow at its default of true, the banner shows itself as soon as the page reports
     * loaded; pass false to test an explicit show().
     */
    private fun banner(autoShow: Boolean = true) = KPBannerView(activity).apply {
        mCallback = callback
        setAutoShow(autoShow)
    }

    /** Loads the banner and plays its page until the SDK asked it to load the banner. */
    private fun readyPage(load: () -> Unit): PageShadow.Page {
        val page = newPage(load)
        // The SDK answers onViewReady with loadBanner only after a delay, so the looper is moved
        // on by one second of fake time rather than just idled.
        page.js.onViewReady()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        return page
    }

    private fun shownBanner(): Pair<KPBannerView, PageShadow.Page> {
        val banner = banner()
        val page = readyPage { banner.load() }
        // The load script carries the banner's parameters as an object literal, so only its start
        // is compared.
        assertTrue(page.scripts.last().startsWith("javascript:loadBanner({"))
        page.js.notifyAdLoaded(false)
        idle()
        assertEquals("javascript:showBanner();", page.scripts.last())
        page.js.notifyAdStarted()
        idle()
        return banner to page
    }

    @Test
    fun bannerLoadsShowsAndCloses() {
        val (banner, page) = shownBanner()
        // An auto-shown banner attaches itself to the activity's content view.
        assertSame(banner.parent, activity.findViewById(android.R.id.content))
        page.js.notifyAdImpression()
        idle()

        banner.close()
        idle()
        // close() only asks the page to hide; the closed event comes once the page calls
        // onInvokeCloseClick, as the list below shows.
        assertTrue("javascript:hideBanner();" in page.scripts)
        page.js.onInvokeCloseClick()
        idle()
        assertEquals(listOf("loaded", "shown", "impression", "closed"), events)
    }

    @Test
    fun showWaitsForTheLoadAndPositionsReplaceEachOther() {
        val banner = banner(autoShow = false)
        val page = newPage { banner.load() }
        // A show() before the page reported loaded fails at once with 10500 and is not kept for
        // later; only the second show, after notifyAdLoaded, leads to shown.
        banner.show()
        idle()
        assertEquals(listOf("failedToShow:10500"), events)

        page.js.onViewReady()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        page.js.notifyAdLoaded(false)
        idle()
        banner.show()
        idle()
        page.js.notifyAdStarted()
        idle()
        assertEquals(listOf("failedToShow:10500", "loaded", "shown"), events)

        // A second position must clear the first one's rules: after TOP_LEFT then BOTTOM_RIGHT,
        // only bottom and right are TRUE and top and left read 0.
        banner.setBannerPosition(KPBannerView.Position.TOP_LEFT)
        banner.setBannerPosition(KPBannerView.Position.BOTTOM_RIGHT)
        val rules = (banner.getChildAt(0).layoutParams as RelativeLayout.LayoutParams).rules
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_BOTTOM])
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_RIGHT])
        assertEquals(0, rules[RelativeLayout.ALIGN_PARENT_TOP])
        assertEquals(0, rules[RelativeLayout.ALIGN_PARENT_LEFT])
    }

    @Test
    fun loadFailures() {
        val page = readyPage { banner().load() }
        // A resize to 0 by 0 counts as a load failure, code 10400, with a message naming both
        // sizes.
        page.js.resize(0f, 0f)
        idle()
        assertEquals("failedToLoad:10400:JS called resize with width = 0.0, height = 0.0", events.single())

        events.clear()
        newPage { banner().load() }
        // This page never calls onViewReady, so after 11 seconds of fake time the banner gives up
        // with the init timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        assertEquals(listOf("failedToLoad:10400:Banner init timeout"), events)

        // Given a bid string, the SDK runs loadFromBid with that string instead of loadBanner.
        val rtbPage = readyPage { banner().load("{\"id\":\"bid-1\"}") }
        assertEquals("javascript:loadFromBid({\"id\":\"bid-1\"});", rtbPage.scripts.last())
    }

    @Test
    fun aPresenterLoadsItsBannerOnceAndNotWhileAShowIsPending() {
        val page = newPage { banner().load() }
        // The presenter is wired to the page by hand so load can be called twice before the page
        // is ready; only one loadBanner may result. A load after show is ignored too, so
        // showBanner stays the last script.
        val presenter = KPBannerPresenter(banner(), null)
        presenter.init()
        page.js.setHtmlWebViewListener(presenter.htmlWebViewInterface)
        presenter.load(page.js)
        presenter.load(page.js)
        page.js.onViewReady()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        page.js.notifyAdLoaded(false)
        idle()
        presenter.show(page.js)
        presenter.load(page.js)
        idle()
        assertEquals(1, page.scripts.count { it.startsWith("javascript:loadBanner(") })
        assertEquals("javascript:showBanner();", page.scripts.last())
    }

    @Test
    fun aBannerLoadedBeforeInitializationLoadsAfterIt() {
        // Resetting again after setUp makes the banner load while the SDK is uninitialized. The
        // page is still created, and the load goes on once initialize succeeds.
        SdkTestSupport.resetSdk()
        val banner = banner()
        val page = newPage { banner.load() }
        assertEquals("success", initialize())
        page.js.onViewReady()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        page.js.notifyAdLoaded(false)
        idle()
        assertEquals(listOf("loaded"), events)
    }

    @Test
    fun aBannerWithoutAnActivityDoesNothing() {
        val pages = PageShadow.pages.size
        // Built on the application instead of an activity, the banner creates no page and reports
        // no callback.
        KPBannerView(SdkTestSupport.app).apply { mCallback = callback }.load()
        idle()
        assertEquals(pages, PageShadow.pages.size)
        assertTrue(events.isEmpty())
    }
}
