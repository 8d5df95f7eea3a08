package com.cymevia.general.parentalLock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ParentalLockDialogTest {

    private Activity activity;
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void checkModePassesOnTheRightAnswerOnly() {
        open(true);
        clickAnswer(false);
        assertEquals(List.of("pass:false"), results);
        assertEquals(View.VISIBLE, dialog().findViewById(ParentalLockLayoutGenerator.FEEDBACK_MESSAGE_CONTAINER_ID).getVisibility());
        assertTrue(dialog().isShowing());

        clickAnswer(true);
        assertEquals(List.of("pass:false", "pass:true"), results);
        assertFalse(dialog().isShowing());
        assertFalse(ParentalLockDialog.isParentalLockActive(activity));
        assertFalse(ParentalLockDialog.isLockStateChanged(activity));
    }

    @Test
    public void toggleModeFlipsTheLockAndMarksItChanged() {
        open(false);
        clickAnswer(true);
        assertTrue(ParentalLockDialog.isParentalLockActive(activity));
        assertTrue(ParentalLockDialog.isLockStateChanged(activity));

        open(false);
        clickAnswer(true);
        assertFalse(ParentalLockDialog.isParentalLockActive(activity));
    }

    @Test
    public void closeButtonReportsClose() {
        open(true);
        dialog().findViewById(ParentalLockLayoutGenerator.EXIT_BUTTON_ID).performClick();
        assertEquals(List.of("close"), results);
        assertFalse(dialog().isShowing());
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

    private Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Reads "a + b = ?" or "a x b = ?" and clicks the right or a wrong answer circle. */
    private void clickAnswer(boolean right) {
        String[] parts = ((TextView) dialog().findViewById(ParentalLockLayoutGenerator.EQUATION_TEXT_VIEW_ID)).getText().toString().split(" ");
        int a = Integer.parseInt(parts[0]);
        int b = Integer.parseInt(parts[2]);
        int answer = parts[1].equals("+") ? a + b : a * b;
        int[] ids = {ParentalLockLayoutGenerator.ANSWER_1_TEXT_VIEW_ID, ParentalLockLayoutGenerator.ANSWER_2_TEXT_VIEW_ID,
                ParentalLockLayoutGenerator.ANSWER_3_TEXT_VIEW_ID, ParentalLockLayoutGenerator.ANSWER_4_TEXT_VIEW_ID};
        for (int id : ids) {
            TextView view = dialog().findViewById(id);
            if ((Integer.parseInt(view.getText().toString()) == answer) == right) {
                view.performClick();
                return;
            }
        }
    }
}
