/*
 * Checks how the parental lock gates page actions when the server config turns the lock on by
 * default. Item clicks, store redirects and links the page navigates to each open the lock dialog
 * first and start their intent only after a right answer. A wrong answer followed by close starts
 * nothing. The page's own lock button turns the lock off, tells the script, and keeps it off after
 * the SDK is reset and initialized again.
 */
package com.cymevia.general

import android.app.Activity
import android.content.Intent
import com.cymevia.general.parentalLock.ParentalDialogPlayer
import com.cymevia.general.parentalLock.ParentalLockDialog
import com.cymevia.sdk.SdkTestSupport
import com.cymevia.sdk.SdkTestSupport.bannerPage
import com.cymevia.sdk.SdkTestSupport.idle
import com.cymevia.sdk.SdkTestSupport.initialize
import com.cymevia.sdk.SdkTestSupport.server
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ParentalLockJobTest {

    private lateinit var activity: Activity

    @Before
    fun setUp() {
        SdkTestSupport.resetSdk()
        // This edits the fake server's config text, so the replace takes effect only if the config
        // holds exactly that spacing.
        server.config = server.config.replace("\"enableParentalLockByDefault\": 0", "\"enableParentalLockByDefault\": 1")
        assertEquals("success", initialize())
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    private fun nextIntent(): Intent? = shadowOf(activity).nextStartedActivity

    /** Runs the page's action, which must open the dialog and start nothing until it is answered. */
    private fun locked(action: () -> Unit) {
        // Clearing the click timestamp keeps the throttle from blocking the action, so a missing
        // intent can only be the dialog's doing.
        ContentExecutionHandler.mLastClickActionTimeStamp = 0
        action()
        idle()
        assertTrue(ParentalDialogPlayer.isOpen())
        assertNull(nextIntent())
    }

    @Test
    fun lockedLinksOpenOnlyAfterTheRightAnswer() {
        assertTrue(ParentalLockDialog.isParentalLockActive(activity))
        locked { bannerPage(activity).js.simulateClick("""[["id","type","data"],["com.example.puzzle",1,""]]""", 0) }
        ParentalDialogPlayer.answer(false)
        ParentalDialogPlayer.close()
        assertNull(nextIntent())

        // This item carries a URL in its data, and a right answer opens that URL.
        locked { bannerPage(activity).js.simulateClick("""[["id","type","data","promoted"],["promo",7,"https://example.com/promo",1]]""", 0) }
        ParentalDialogPlayer.answer(true)
        assertEquals("https://example.com/promo", nextIntent()!!.dataString)

        locked { bannerPage(activity).js.forwardToGooglePlay("7", "com.example.paint", "market://details?id=com.example.paint", "banner", "20", "0") }
        ParentalDialogPlayer.answer(true)
        assertEquals("market://details?id=com.example.paint", nextIntent()!!.dataString)

        val page = bannerPage(activity)
        locked { shadowOf(page.js.mWebView).webViewClient.shouldOverrideUrlLoading(page.js.mWebView, "https://example.com/page") }
        ParentalDialogPlayer.answer(true)
        assertEquals("https://example.com/page", nextIntent()!!.dataString)
    }

    @Test
    fun thePageLockButtonTogglesTheLockForGood() {
        val page = bannerPage(activity)
        page.js.onInvokeParentalClick()
        idle()
        // The page's lock button uses the mode in which one right answer flips the lock rather
        // than only checking it.
        ParentalDialogPlayer.answer(true)
        idle()
        assertFalse(ParentalLockDialog.isParentalLockActive(activity))
        // The new state is pushed to the page by calling its lock-state change function with the
        // string 'false'.
        assertEquals("javascript:kidozOnParentalLockStateChanged('false');", page.scripts.last())
        // The status comes back through the function the page names, here lockState.
        page.js.getParentalLockStatus("lockState")
        idle()
        assertEquals("javascript:lockState('false');", page.scripts.last())

        // The choice outlives a reset: even with the server defaulting the lock on again, it stays
        // off.
        SdkTestSupport.resetSdk()
        server.config = server.config.replace("\"enableParentalLockByDefault\": 0", "\"enableParentalLockByDefault\": 1")
        assertEquals("success", initialize())
        assertFalse(ParentalLockDialog.isParentalLockActive(activity))
    }
}
