/*
 * Builds its view from ParentalLockLayoutGenerator and asks a random sum or product with four
 * answer buttons. A right pick closes the dialog and reports true. A wrong pick shows the feedback
 * row, deals a new equation and reports false, keeping the dialog open. The exit button closes the
 * dialog and calls onCloseDialog. Both lock flags live in one private SharedPreferences file,
 * which the static methods read and write without needing a dialog.
 */
package com.cymevia.general.parentalLock;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.cymevia.general.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Asks a sum or a product with four answers. In check mode a right answer only passes; in toggle
 * mode it also flips the lock and marks the state as changed by the user.
 */
public class ParentalLockDialog extends BaseDialog {

    private static final String PREFS = "ParentalLockDialog";
    private static final String LOCK_ACTIVE_KEY = "lock_active";
    private static final String LOCK_CHANGED_KEY = "lock_changed";

    private final Random mRandom = new Random();
    private final boolean mIsCheckOnly;
    private final IOnParentalDialogListener mListener;
    private final View mView;
    private int mRightAnswer;

    public interface IOnParentalDialogListener {
        void onInputPass(boolean isPassed);

        void onCloseDialog();
    }

    /**
     * The floats are the dialog's share of the screen's width and height; the smaller share sizes
     * its content.
     */
    public static void startParentalDialog(Context context, boolean isCheckOnly, float widthRatio, float heightRatio, IOnParentalDialogListener listener) {
        Point screen = Utils.getScreenSize(context);
        // For example, a 1080x1920 screen with ratios 0.8 and 0.5 gives min(864, 960) = 864.
        int size = (int) Math.min(screen.x * widthRatio, screen.y * heightRatio);
        new ParentalLockDialog(context, isCheckOnly, size, listener).openDialog();
    }

    private ParentalLockDialog(Context context, boolean isCheckOnly, int size, IOnParentalDialogListener listener) {
        super(context);
        mIsCheckOnly = isCheckOnly;
        mListener = listener;
        // Android accepts window features only before content is set, so this must come before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (getWindow() != null) {
            // Transparent, so only the generated view's own background shows.
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        mView = ParentalLockLayoutGenerator.generateParentalLockView(context, size);
        setContentView(mView);
        text(ParentalLockLayoutGenerator.PARENTAL_DIALOG_TITLE_ID).setText("Parental Lock");
        text(ParentalLockLayoutGenerator.PARENTAL_LOCK_DIALOG_MESSAGE_TEXTVIEW_ID).setText("Ask a parent to solve:");
        text(ParentalLockLayoutGenerator.FEEDBACK_MESSAGE_TEXT_VIEW_ID).setText("Wrong answer, try again");
        mView.findViewById(ParentalLockLayoutGenerator.EXIT_BUTTON_ID).setOnClickListener(v -> {
            closeDialog();
            mListener.onCloseDialog();
        });
        for (int id : answerIds()) {
            // Each button's own label is parsed back as its answer. The labels set by newEquation
            // are therefore the values compared.
            text(id).setOnClickListener(v -> onAnswer(Integer.parseInt(((TextView) v).getText().toString())));
        }
        // The first equation is dealt before the dialog opens.
        newEquation();
    }

    private TextView text(int id) {
        return mView.findViewById(id);
    }

    private static int[] answerIds() {
        return new int[]{ParentalLockLayoutGenerator.ANSWER_1_TEXT_VIEW_ID, ParentalLockLayoutGenerator.ANSWER_2_TEXT_VIEW_ID,
                ParentalLockLayoutGenerator.ANSWER_3_TEXT_VIEW_ID, ParentalLockLayoutGenerator.ANSWER_4_TEXT_VIEW_ID};
    }

    /**
     * The three wrong answers are distinct, positive and differ from the right one.
     */
    private void newEquation() {
        // nextInt(8) gives 0 to 7, so each operand is 2 to 9. Sums run from 4 to 18, and products
        // from 4 to 81.
        int a = 2 + mRandom.nextInt(8);
        int b = 2 + mRandom.nextInt(8);
        boolean isSum = mRandom.nextBoolean();
        mRightAnswer = isSum ? a + b : a * b;
        text(ParentalLockLayoutGenerator.EQUATION_TEXT_VIEW_ID).setText(a + (isSum ? " + " : " x ") + b + " = ?");
        List<Integer> answers = new ArrayList<>();
        answers.add(mRightAnswer);
        while (answers.size() < 4) {
            // Candidates lie within 10 of the right answer, floored at 1. Duplicates are redrawn,
            // and even the smallest right answer, 4, leaves 1 to 14 to choose from, so the loop
            // ends.
            int wrong = Math.max(1, mRightAnswer + mRandom.nextInt(21) - 10);
            if (!answers.contains(wrong)) {
                answers.add(wrong);
            }
        }
        // Shuffled with the same Random, so the right answer's slot varies.
        Collections.shuffle(answers, mRandom);
        int[] ids = answerIds();
        for (int i = 0; i < ids.length; i++) {
            text(ids[i]).setText(String.valueOf(answers.get(i)));
        }
    }

    private void onAnswer(int answer) {
        if (answer == mRightAnswer) {
            if (!mIsCheckOnly) {
                // Toggle mode reads the stored flag and writes its inverse. apply updates the
                // in-memory value at once, so the next read already sees it.
                saveParentalLockState(getContext(), !isParentalLockActive(getContext()));
                // Only ever set to true; nothing in this class clears it.
                prefs(getContext()).edit().putBoolean(LOCK_CHANGED_KEY, true).apply();
            }
            // The dialog closes before the listener hears the result.
            closeDialog();
            mListener.onInputPass(true);
        } else {
            // Once shown, the feedback row stays visible; no code here hides it.
            mView.findViewById(ParentalLockLayoutGenerator.FEEDBACK_MESSAGE_CONTAINER_ID).setVisibility(View.VISIBLE);
            // A wrong pick replaces both the question and its answers.
            newEquation();
            mListener.onInputPass(false);
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean isParentalLockActive(Context context) {
        // False until a state has been saved.
        return prefs(context).getBoolean(LOCK_ACTIVE_KEY, false);
    }

    public static void saveParentalLockState(Context context, boolean isActive) {
        prefs(context).edit().putBoolean(LOCK_ACTIVE_KEY, isActive).apply();
    }

    /**
     * True once the user has changed the lock through the dialog.
     */
    public static boolean isLockStateChanged(Context context) {
        return prefs(context).getBoolean(LOCK_CHANGED_KEY, false);
    }
}
