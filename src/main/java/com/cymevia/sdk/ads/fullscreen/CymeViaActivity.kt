/*
 * Reads the placement id from its intent extra, detaches the view that HtmlManager returns for it
 * from any earlier parent, makes that view its content, points it at this activity and starts the
 * ad. It listens on the default EventBus only once a view was found, and finishes on a
 * CLOSE_FULL_SCREEN_AD message for its own placement, whose flag marks a show failure. Back closes
 * it unless the disableBack extra is true.
 */
package com.cymevia.sdk.ads.fullscreen

import android.app.Activity
import android.os.Bundle
import android.view.ViewGroup
import com.cymevia.general.EventMessage
import com.cymevia.sdk.ads.internal.html_view.HtmlManager
import com.cymevia.sdk.ads.internal.html_view.HtmlViewWrapper
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * Shows the full-screen ad view that HtmlManager holds for the placement it was started with, and
 * finishes when that placement's ad closes. Its end is posted for the placement as
 * INTERSTITIAL_AD_CLOSE, and as CLOSED unless the close came from a show failure.
 */
class CymeViaActivity : Activity() {

    private var placementId: String? = null
    private var htmlView: HtmlViewWrapper? = null
    private var isShowFailed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        placementId = intent.getStringExtra("unique_placement_id_key")
        val view = placementId?.let { HtmlManager.getHtmlView(it) }
        // With no id or no view, it finishes without registering; onDestroy still posts both close
        // events for this possibly null placement.
        if (view == null) {
            finish()
            return
        }
        (view.parent as? ViewGroup)?.removeView(view)
        setContentView(view)
        view.setInFocusActivityContext(this)
        view.startAd()
        htmlView = view
        EventBus.getDefault().register(this)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (!intent.getBooleanExtra("disableBack", false)) {
            finish()
        }
    }

    @Subscribe
    fun onHandleEvent(event: EventMessage) {
        // Messages for other placements are ignored.
        if (event.messageType == EventMessage.MessageType.CLOSE_FULL_SCREEN_AD && event.additionalParam == placementId) {
            isShowFailed = event.isFlag
            finish()
        }
    }

    override fun onDestroy() {
        // The check covers the early-finish path, which never registered.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        (htmlView?.parent as? ViewGroup)?.removeView(htmlView)
        postPlacementEvent(EventMessage.MessageType.INTERSTITIAL_AD_CLOSE)
        // A close caused by a failed show gets only INTERSTITIAL_AD_CLOSE.
        if (!isShowFailed) {
            postPlacementEvent(EventMessage.MessageType.CLOSED)
        }
        super.onDestroy()
    }

    private fun postPlacementEvent(type: EventMessage.MessageType) {
        val eventMessage = EventMessage(type)
        eventMessage.additionalParam = placementId
        EventBus.getDefault().post(eventMessage)
    }
}
