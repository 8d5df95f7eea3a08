/*
 * Drives the latest Robolectric dialog through the view ids from ParentalLockLayoutGenerator, so
 * tests can answer it, close it and inspect its feedback without knowing its layout.
 */
package com.cymevia.general.parentalLock

import android.app.Dialog
import android.view.View
import android.widget.TextView
import org.robolectric.shadows.ShadowDialog

/** Answers the parental lock dialog as a person would: reads its equation and taps a circle. */
object ParentalDialogPlayer {

    private val dialog: Dialog get() = ShadowDialog.getLatestDialog()

    /**
     * The !! fails the test at once when a view is missing, instead of returning null.
     */
    private fun <T : View> view(id: Int): T = dialog.findViewById<T>(id)!!

    @JvmStatic
    fun isOpen(): Boolean = ShadowDialog.getLatestDialog()?.isShowing == true

    /** Taps the right answer, or a wrong one. */
    @JvmStatic
    fun answer(right: Boolean) {
        // The equation text must be three space-separated parts. Any operator but + is taken as
        // multiplication, e.g. "3 + 4" gives 7.
        val (a, operator, b) = view<TextView>(ParentalLockLayoutGenerator.EQUATION_TEXT_VIEW_ID).text.split(" ")
        val result = if (operator == "+") a.toInt() + b.toInt() else a.toInt() * b.toInt()
        intArrayOf(ParentalLockLayoutGenerator.ANSWER_1_TEXT_VIEW_ID, ParentalLockLayoutGenerator.ANSWER_2_TEXT_VIEW_ID,
            ParentalLockLayoutGenerator.ANSWER_3_TEXT_VIEW_ID, ParentalLockLayoutGenerator.ANSWER_4_TEXT_VIEW_ID)
            .map { view<TextView>(it) }
            .first { (it.text.toString().toInt() == result) == right }
            .performClick()
    }

    @JvmStatic
    fun close() {
        view<View>(ParentalLockLayoutGenerator.EXIT_BUTTON_ID).performClick()
    }

    @JvmStatic
    fun feedbackVisibility(): Int = view<View>(ParentalLockLayoutGenerator.FEEDBACK_MESSAGE_CONTAINER_ID).visibility
}
