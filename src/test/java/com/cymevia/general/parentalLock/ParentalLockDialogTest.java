/*
 * Checks the parental lock dialog's two modes with a listener that records each callback as text.
 * In check mode, a wrong answer reports a failed pass and keeps the dialog open with its feedback
 * shown. A right answer reports a pass and closes the dialog, leaving the lock off and unchanged.
 * In toggle mode, each right answer flips the lock and marks it changed, and the exit button
 * reports close.
 */
package com.cymevia.general.parentalLock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ParentalLockDialogTest {

    private Activity activity;
    /**
     * Each callback appends "pass:" with its result, or "close", so the asserts check both order
     * and count.
     */
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void checkModePassesOnTheRightAnswerOnly() {
        open(true);
        ParentalDialogPlayer.answer(false);
        assertEquals(List.of("pass:false"), results);
        assertEquals(View.VISIBLE, ParentalDialogPlayer.feedbackVisibility());
        assertTrue(ParentalDialogPlayer.isOpen());

        ParentalDialogPlayer.answer(true);
        assertEquals(List.of("pass:false", "pass:true"), results);
        assertFalse(ParentalDialogPlayer.isOpen());
        assertFalse(ParentalLockDialog.isParentalLockActive(activity));
        assertFalse(ParentalLockDialog.isLockStateChanged(activity));
    }

    @Test
    public void toggleModeFlipsTheLockAndMarksItChanged() {
        open(false);
        ParentalDialogPlayer.answer(true);
        assertTrue(ParentalLockDialog.isParentalLockActive(activity));
        assertTrue(ParentalLockDialog.isLockStateChanged(activity));

        // A second right answer in toggle mode turns the lock off again.
        open(false);
        ParentalDialogPlayer.answer(true);
        assertFalse(ParentalLockDialog.isParentalLockActive(activity));
    }

    @Test
    public void closeButtonReportsClose() {
        open(true);
        ParentalDialogPlayer.close();
        assertEquals(List.of("close"), results);
        assertFalse(ParentalDialogPlayer.isOpen());
    }

    private void open(boolean isCheckOnly) {
        ParentalLockDialog.startParentalDialog(activity, isCheckOnly, 0.5f, 0.5f, new ParentalLockDialog.IOnParentalDialogListener() {
            @Override
            public void onInputPass(boolean isPassed) {
                results.add("pass:" + isPassed);
            }

            @Override
            public void onCloseDialog() {
                results.add("close");
            }
        });
    }
}
