/*
 * Tests the SDK's bidding flow under Robolectric by playing both web pages through PageShadow.
 * Each test asks the bid loader for a bid, then calls the bidder page's JavaScript bridge methods
 * as the page would. It asserts the scripts the SDK evaluates back and the bids or errors gathered
 * by one shared callback. A bid that comes back can then be loaded into an interstitial through a
 * second, player page. setUp resets and initializes the SDK before every test, and JUnit builds a
 * new instance per test, so the bids and errors lists always start empty.
 */
package com.cymevia.sdk.rtb

import android.app.Activity
import android.util.Base64
import com.cymevia.sdk.CymeVia
import com.cymevia.sdk.KPError
import com.cymevia.sdk.PageShadow
import com.cymevia.sdk.SdkTestSupport
import com.cymevia.sdk.SdkTestSupport.RecordingAdCallback
import com.cymevia.sdk.SdkTestSupport.idle
import com.cymevia.sdk.SdkTestSupport.initialize
import com.cymevia.sdk.SdkTestSupport.newPage
import com.cymevia.sdk.SdkTestSupport.waitFor
import com.cymevia.sdk.ads.AdType
import com.cymevia.sdk.ads.fullscreen.CymeViaActivity
import com.cymevia.sdk.ads.fullscreen.KPInterstitialAdLoader
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BiddingTest {

    private lateinit var activity: Activity
    private val bids = mutableListOf<KPBid>()
    private val errors = mutableListOf<String>()
    /**
     * Every request in these tests reports here, and errors are kept as "code:message" so a test
     * can compare them as plain strings.
     */
    private val bidCallback = object : KPBidRequestCallback {
        override fun onBidResponse(bid: KPBid) { bids.add(bid) }
        override fun onError(error: KPError) { errors.add("${error.code}:${error.message}") }
    }

    @Before
    fun setUp() {
        SdkTestSupport.resetSdk()
        assertEquals("success", initialize())
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    /**
     * A response with one seat holding one bid at 1.25 USD. Its exp is the bid's lifetime, and exp
     * = 0 gives a bid that fails to load as expired.
     */
    private fun response(exp: Int = 300) =
        """{"id":"req-1","bidid":"bid-1","cur":"USD","seatbid":[{"seat":"s1","group":0,"bid":[{"price":1.25,"exp":$exp}]}]}"""

    /** Requests a bid and plays the bidder page up to the SDK's bid request. */
    private fun bidderPage(instanceId: String = "inst"): PageShadow.Page {
        // newPage returns the web page the wrapped call opens. onViewReady plays the page's load
        // signal, and idle runs the main looper so the SDK's answering script has been evaluated
        // before it is checked.
        val page = newPage { CymeVia.bidLoader.requestBid(activity, instanceId, AdType.Interstitial, bidCallback) }
        page.js.onViewReady()
        idle()
        assertEquals("javascript:sendInterstitialBidRequest();", page.scripts.last())
        return page
    }

    private fun receivedBid(exp: Int = 300): Pair<KPBid, PageShadow.Page> {
        val page = bidderPage()
        // bids.last() is read with no idle in between, so this relies on the callback running
        // within BidResponse.
        page.js.BidResponse(response(exp))
        return bids.last() to page
    }

    private fun loadFrom(bid: KPBid): RecordingAdCallback {
        val callback = RecordingAdCallback()
        KPInterstitialAdLoader.load(activity, bid, callback)
        return callback
    }

    /** Loads from the bid and plays the player page until the ad is loaded. */
    private fun loadedFrom(bid: KPBid): RecordingAdCallback {
        val callback = RecordingAdCallback()
        val player = newPage { KPInterstitialAdLoader.load(activity, bid, callback) }
        player.js.onViewReady()
        idle()
        // The player page must be told to load from the bid's raw response, inlined as the
        // script's argument. notifyAdLoaded(false) then reports a load, and waitFor polls until
        // the callback has recorded something.
        assertEquals("javascript:loadFromBid(${bid.rtbResponse});", player.scripts.last())
        player.js.notifyAdLoaded(false)
        waitFor { callback.events.isNotEmpty() }
        return callback
    }

    @Test
    fun aWonBidLoadsAndShowsAnInterstitial() {
        val (bid, page) = receivedBid()
        // The id, price and currency come from bidid, price and cur of the response, and the ad
        // type comes from the request.
        assertEquals(listOf("bid-1", 1.25, "USD", "Interstitial"), listOf(bid.id, bid.price, bid.currency, bid.adType))
        bid.confirmWin(1.0)
        idle()
        assertEquals("javascript:confirmWin(1.0);", page.scripts.last())

        // The win is confirmed first, because loading an unconfirmed bid fails with 10415, as
        // bidsThatCannotLoad shows.
        val callback = loadedFrom(bid)
        callback.ad!!.show()
        idle()
        // The shadow records the started intent instead of launching it, so this only checks which
        // activity show() asked for.
        assertEquals(CymeViaActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun bidsThatCannotLoad() {
        val (pending, _) = receivedBid()
        assertEquals(listOf("failedToLoad:10415:Bid win not confirmed"), loadFrom(pending).events)

        // Only one bid session may exist per instance id, so each case clears the previous one
        // before asking again.
        CymeVia.bidLoader.clearBidSession("inst")
        val (expired, _) = receivedBid(exp = 0)
        assertEquals(listOf("failedToLoad:10416:Bid expired"), loadFrom(expired).events)

        CymeVia.bidLoader.clearBidSession("inst")
        val (lost, lostPage) = receivedBid()
        lost.confirmLoss(2.0, KPBid.LostReason.LOST_TO_HIGHER_BID.code)
        idle()
        // LOST_TO_HIGHER_BID is sent to the page as 102.
        assertEquals("javascript:confirmLoss(2.0,102);", lostPage.scripts.last())
        // It is the page finishing the session that makes the lost bid fail with 10417.
        lostPage.js.FinishBidSession()
        assertEquals(listOf("failedToLoad:10417:Bid session closed. Ad was either loaded already or bid was lost."),
            loadFrom(lost).events)

        val (wonThenLost, _) = receivedBid()
        wonThenLost.confirmWin(1.0)
        // A loss after a win also closes the session, here without any FinishBidSession call.
        wonThenLost.confirmLoss(2.0, KPBid.LostReason.LOST_TO_HIGHER_BID.code)
        assertTrue(loadFrom(wonThenLost).events.single().startsWith("failedToLoad:10417"))
    }

    @Test
    fun oneBidPerInstance() {
        val page = bidderPage()
        // A second request while the first is still waiting for a response is refused and gives no
        // bid.
        CymeVia.bidLoader.requestBid(activity, "inst", AdType.Interstitial, bidCallback)
        idle()
        assertEquals(listOf("10415:Instance inst bid already requested"), errors)

        page.js.BidResponse(response())
        // Once a bid has arrived, asking again gives the very same KPBid object, which assertSame
        // checks by identity, and no new request.
        CymeVia.bidLoader.requestBid(activity, "inst", AdType.Interstitial, bidCallback)
        idle()
        assertEquals(2, bids.size)
        assertSame(bids[0], bids[1])
    }

    @Test
    fun bidderPageFailures() {
        bidderPage().js.BidResponse("not a bid")
        assertEquals(listOf("10400:Failed to decode bid response"), errors)

        errors.clear()
        // onViewReady is never called on this page, so no bid request is sent and the SDK's own
        // timeout must report the error; the wait allows up to 15000 ms.
        newPage { CymeVia.bidLoader.requestBid(activity, "slow", AdType.Interstitial, bidCallback) }
        waitFor(15000) { errors.isNotEmpty() }
        assertEquals(listOf("10400:TimeOut"), errors)
    }

    @Test
    fun serverToServerBids() {
        // A KPBid built directly from response JSON loads with no confirmWin, unlike a bid
        // obtained from the bidder page.
        assertEquals(listOf("loaded"), loadedFrom(KPBid(response())).events)

        // The signal data is Base64 (NO_WRAP) of a JSON object carrying the requested widget type
        // and the publisher id.
        val signal = JSONObject(String(Base64.decode(CymeVia.getSignalData("interstitial"), Base64.NO_WRAP)))
        assertEquals("interstitial", signal.getString("widget_type"))
        assertEquals("5000", signal.getString("publisher_id"))
    }
}
