/*
 * Builds the parental lock dialog's whole view tree in code and stores each generated view id in a
 * package-level static field so other code in the package can look those views up. The tree is a
 * dimmed RelativeLayout, a FrameLayout wrapper, a KPCardView, then a RelativeLayout holding a
 * top-right close button over a vertical column of rows: lock icon with title, a divider, a
 * message, and an inner area. In that inner area an equation row with four circular answer cells
 * is overlaid by a feedback container that starts invisible. The size argument scales the close
 * button and the answer circles. Each call generates fresh ids and overwrites the fields, so they
 * always describe the most recently built tree.
 */
package com.cymevia.general.parentalLock;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cymevia.general.parentalLock.CustomCardView.KPCardView;
import com.cymevia.general.utils.Utils;

/**
 * Wrapper class for {@link ParentalLockDialog}'s view.<br>
 * This class containing all the view generation stuff.<br>
 * In view generation there's the usage of ids.<br>
 * In larger views (much views, so much ids), it becoming messy.<br>
 * This class helping to "housekeep" the ids declaration (It uses static fields to do that).<br>
 */
class ParentalLockLayoutGenerator {
	
	// All static fields will be accessible (package level, i.e. default) 
	// by adding something like ParentalLockLayoutGenerator.ANSWER
	// where needed.
	static int PARENTAL_CARDVIEW_ID;
	static int FEEDBACK_MESSAGE_CONTAINER_ID;
	static int FEEDBACK_MESSAGE_TEXT_VIEW_ID;
	static int FEEDBACK_ACTION_TEXT_VIEW_ID;
	static int INNER_VIEW_CONTAINER_ID;
	static int EQUATION_VIEW_CONTAINER_ID;
	static int PARENTAL_DIALOG_TITLE_ID;
	static int PARENTAL_LOCK_DIALOG_MESSAGE_TEXTVIEW_ID;
	static int EXIT_BUTTON_ID;
	/**
	 * Id of the FrameLayout that wraps the card rather than of the card itself, so anything
	 * applied through it moves the card together with its margins.
	 */
	static int ANIMATABLE_VIEW;
	
	// Equation views Id's
	static int EQUATION_TEXT_VIEW_ID;
	/**
	 * The four answer ids map, in order, to the circles in the four equal-width cells from left to
	 * right.
	 */
	static int ANSWER_1_TEXT_VIEW_ID;
	static int ANSWER_2_TEXT_VIEW_ID;
	static int ANSWER_3_TEXT_VIEW_ID;
	static int ANSWER_4_TEXT_VIEW_ID;

	/**
	 * The size argument is divided into pixel sizes: size/17 for the close button and size/5 for
	 * each answer circle's width and height, so size 1020 gives 60 and 204. Any size below 5
	 * yields answer circles of 0. The returned base container is the root of the tree.
	 */
	public static View generateParentalLockView(Context context, int size) {
		
        // Wrap the cardview with relative layout to ensure the entire screen will be greyed out (not only around the card view)
        RelativeLayout baseContainer = new RelativeLayout(context);
        // Parsed as ARGB: alpha 0x50 over black, so the area behind the card is dimmed rather than
        // hidden.
        baseContainer.setBackgroundColor(Color.parseColor("#50000000"));
        // Full width with wrapped height and CENTER_IN_PARENT keeps the card wrapper vertically
        // centred inside the dimmed container.
        RelativeLayout.LayoutParams baseParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
        baseParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		
        // Creating the container that wrap the cardView (>> wrap to ensure the gray back will affect the entire screen!)
        FrameLayout wrapContainer = new FrameLayout(context);
        // The id is generated before setId, and a new one is drawn on every call, so the static
        // field always matches this tree.
        ANIMATABLE_VIEW = Utils.generateViewId();
        wrapContainer.setId(ANIMATABLE_VIEW);
        baseContainer.addView(wrapContainer, baseParams);
		
		// Card view holding the dialog content
		KPCardView kpCardView = new KPCardView(context);
		PARENTAL_CARDVIEW_ID = Utils.generateViewId();
		kpCardView.setId(PARENTAL_CARDVIEW_ID);
		
		// The 10 dp margin leaves space between the wrapper's edges and the card on every side.
		int margin = Utils.dpToPx(context, 10);
		FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		frameParams.setMargins(margin, margin, margin, margin);
		wrapContainer.addView(kpCardView, frameParams);
		
		// Set the container that will hold all the views (card view inner component)
		RelativeLayout outerContainer = new RelativeLayout(context);
		kpCardView.addView(outerContainer, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT));

		
		// Vertical container holding the lines of the dialog
		LinearLayout mainViewContainer = new LinearLayout(context);
		outerContainer.addView(mainViewContainer, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT , RelativeLayout.LayoutParams.WRAP_CONTENT));
		mainViewContainer.setOrientation(LinearLayout.VERTICAL);
		mainViewContainer.setGravity(Gravity.CENTER);
		
		// Close (X) button at the top right
		int closeBtnSize = size / 17;
		CloseButtonView closeButtonView = new CloseButtonView(context, closeBtnSize , closeBtnSize, Color.WHITE);
		EXIT_BUTTON_ID = Utils.generateViewId();
		closeButtonView.setId(EXIT_BUTTON_ID);
		RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Aligned right in outerContainer and added after the column, so it is drawn on top of the
		// column's top-right corner instead of taking a row of its own.
		relParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		relParams.setMargins(0, Utils.dpToPx(context, 5), Utils.dpToPx(context, 5), 0);
		outerContainer.addView(closeButtonView, relParams);
        
    	// Creating the first line (consisting the lock image and the title)
        LinearLayout topContainerView = new LinearLayout(context);
        topContainerView.setOrientation(LinearLayout.HORIZONTAL);
        topContainerView.setGravity(Gravity.CENTER);
        
        // Lock image
        ImageView lockIcon = new ImageView(context);
        topContainerView.addView(lockIcon,new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
        
        // Parental lock title textview
        TextView parentalLockTitle = new TextView(context);
        PARENTAL_DIALOG_TITLE_ID = Utils.generateViewId();
        parentalLockTitle.setId(PARENTAL_DIALOG_TITLE_ID);
        parentalLockTitle.setGravity(Gravity.CENTER_HORIZONTAL);
        // With both minimum and maximum set to 2, the header keeps the same height for short and
        // long titles.
        parentalLockTitle.setMaxLines(2); // Title always takes exactly two lines
        parentalLockTitle.setMinLines(2);
        parentalLockTitle.setTextColor(Color.WHITE);
        parentalLockTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP,21);
        
        // Set the title margin from left
        LinearLayout.LayoutParams linParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linParams.setMargins(Utils.dpToPx(context, 10), 0, 0, 0);
        
        topContainerView.addView(parentalLockTitle,linParams);

        mainViewContainer.addView(topContainerView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
		
        // end first line...
		
        // Creating line-divider for title and message (second line)
        View view = new View(context);
        view.setBackgroundColor(Color.parseColor("#86e6fc"));
        // One dp tall and full width, inset 5 dp at each side, forming a thin line between the
        // title row and the message.
        linParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.dpToPx(context, 1));
        linParams.setMargins(Utils.dpToPx(context, 5), 0, Utils.dpToPx(context, 5), 0);
        
        mainViewContainer.addView(view,linParams);
        
        // end second line...
    	
        // Parental lock message textview (third line)
        TextView parentalLockDialogMessageView = new TextView(context);
        PARENTAL_LOCK_DIALOG_MESSAGE_TEXTVIEW_ID = Utils.generateViewId();
        parentalLockDialogMessageView.setId(PARENTAL_LOCK_DIALOG_MESSAGE_TEXTVIEW_ID);
        parentalLockDialogMessageView.setGravity(Gravity.CENTER_HORIZONTAL);
        // Side padding of 20 dp and top padding of 10 dp; no bottom padding, so the inner area
        // follows directly below.
        parentalLockDialogMessageView.setPadding(Utils.dpToPx(context, 20), Utils.dpToPx(context, 10), Utils.dpToPx(context, 20), Utils.dpToPx(context, 0));
        parentalLockDialogMessageView.setTextColor(Color.WHITE);
        parentalLockDialogMessageView.setTextSize(TypedValue.COMPLEX_UNIT_SP,23);
        
        mainViewContainer.addView(parentalLockDialogMessageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
    	
        // end third line...
        
        
        // begin fourth line... (will contain the equation + answers + result messages)
        RelativeLayout innerViewContainer = new RelativeLayout(context);
        INNER_VIEW_CONTAINER_ID = Utils.generateViewId();
        innerViewContainer.setId(INNER_VIEW_CONTAINER_ID);
        
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(Utils.dpToPx(context, 15), 0, Utils.dpToPx(context, 15), Utils.dpToPx(context, 15));
        
        mainViewContainer.addView(innerViewContainer,params);
        
        // Set the container that will hold the equation and the answers
		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setId(EQUATION_VIEW_CONTAINER_ID);
        
        LinearLayout topLay = new LinearLayout(context);
        topLay.setGravity(Gravity.CENTER);
        topLay.setOrientation(LinearLayout.HORIZONTAL);
        
        LinearLayout bottomLay = new LinearLayout(context);
        bottomLay.setOrientation(LinearLayout.HORIZONTAL);
        
        // topLay and bottomLay both get weight 1, so the equation row and the answer row share the
        // height equally.
        LinearLayout.LayoutParams weightParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
        weightParams.weight = 1.0f;
        linearLayout.addView(topLay,weightParams);
        
        weightParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
        weightParams.weight = 1.0f;
        // The answer row is inset 20 dp on both sides, narrowing the four cells compared with the
        // equation row.
        weightParams.setMargins(Utils.dpToPx(context, 20), 0, Utils.dpToPx(context, 20), 0);
        linearLayout.addView(bottomLay,weightParams);
        
        innerViewContainer.addView(linearLayout,new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT));
        
        LinearLayout lin1 = new LinearLayout(context);
        lin1.setGravity(Gravity.CENTER);
        
        LinearLayout lin2 = new LinearLayout(context);
        lin2.setGravity(Gravity.CENTER);
        
        LinearLayout lin3 = new LinearLayout(context);
        lin3.setGravity(Gravity.CENTER);
        
        LinearLayout lin4 = new LinearLayout(context);
        lin4.setGravity(Gravity.CENTER);
        
        // One params object with weight 1 is reused for all four cells, giving each cell a quarter
        // of the row's width.
        weightParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
        weightParams.weight = 1.0f;
        bottomLay.addView(lin1,weightParams);
        bottomLay.addView(lin2,weightParams);
        bottomLay.addView(lin3,weightParams);
        bottomLay.addView(lin4,weightParams);
        
        // Equation textview
        TextView equationTextView = new TextView(context);
        EQUATION_TEXT_VIEW_ID = Utils.generateViewId();
        equationTextView.setId(EQUATION_TEXT_VIEW_ID);
        equationTextView.setGravity(Gravity.CENTER);
        equationTextView.setSingleLine(true);
        equationTextView.setTextColor(Color.WHITE);
        equationTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,44);
        
        topLay.addView(equationTextView);
        
        //------------- START answers - dynamically creating the oval shape
        
        ShapeDrawable shapeDrawable = new ShapeDrawable();
        shapeDrawable.setShape(new OvalShape());
        shapeDrawable.getPaint().setColor(Color.WHITE);
        
        LinearLayout.LayoutParams answersParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        margin = Utils.dpToPx(context, 10);
        answersParams.setMargins(margin, margin, margin, margin);
        // Width and height are both set to answerCircleSize below, overriding WRAP_CONTENT and
        // MATCH_PARENT, so the oval is drawn as a circle centred in its cell.
        answersParams.gravity = Gravity.CENTER;
        int answerCircleSize = size / 5;
        answersParams.width = answerCircleSize;
        answersParams.height = answerCircleSize;

        TextView answ1 = new TextView(context);
        ANSWER_1_TEXT_VIEW_ID = Utils.generateViewId();
        answ1.setId(ANSWER_1_TEXT_VIEW_ID);
        answ1.setSingleLine(true);
        answ1.setTextColor(Color.BLACK);
        answ1.setGravity(Gravity.CENTER);
        answ1.setTextSize(TypedValue.COMPLEX_UNIT_SP,35);
        // setBackground exists only from API 16 (JELLY_BEAN); older devices use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            answ1.setBackground(shapeDrawable);
		} else {
			answ1.setBackgroundDrawable(shapeDrawable);
		}
        // The same answersParams object is passed to each of the four addView calls, so all
        // circles share its size and margins.
        lin1.addView(answ1,answersParams);
        
        TextView answ2 = new TextView(context);
        ANSWER_2_TEXT_VIEW_ID = Utils.generateViewId();
        answ2.setId(ANSWER_2_TEXT_VIEW_ID);
        answ2.setSingleLine(true);
        answ2.setGravity(Gravity.CENTER);
        answ2.setTextColor(Color.BLACK);
        answ2.setTextSize(TypedValue.COMPLEX_UNIT_SP,35);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            answ2.setBackground(shapeDrawable);
		} else {
			answ2.setBackgroundDrawable(shapeDrawable);
		}
        lin2.addView(answ2,answersParams);

        TextView answ3 = new TextView(context);
        ANSWER_3_TEXT_VIEW_ID = Utils.generateViewId();
        answ3.setId(ANSWER_3_TEXT_VIEW_ID);
        answ3.setGravity(Gravity.CENTER);
        answ3.setSingleLine(true);
        answ3.setTextColor(Color.BLACK);
        answ3.setTextSize(TypedValue.COMPLEX_UNIT_SP,35);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            answ3.setBackground(shapeDrawable);
		} else {
			answ3.setBackgroundDrawable(shapeDrawable);
		}
        lin3.addView(answ3,answersParams);

        TextView answ4 = new TextView(context);
        ANSWER_4_TEXT_VIEW_ID = Utils.generateViewId();
        answ4.setId(ANSWER_4_TEXT_VIEW_ID);
        answ4.setGravity(Gravity.CENTER);
        answ4.setSingleLine(true);
        answ4.setTextColor(Color.BLACK);
        answ4.setTextSize(TypedValue.COMPLEX_UNIT_SP,35);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            answ4.setBackground(shapeDrawable);
		} else {
			answ4.setBackgroundDrawable(shapeDrawable);
		}
        lin4.addView(answ4,answersParams);
        
        //------------- END answers
        
        
        // START Feedback message container (message + action text)

        RelativeLayout feedBackMessageContainer = new RelativeLayout(context);
        FEEDBACK_MESSAGE_CONTAINER_ID = Utils.generateViewId();
        feedBackMessageContainer.setId(FEEDBACK_MESSAGE_CONTAINER_ID);
        // The top padding of 20 dp pushes the feedback message below the top edge of the area it
        // covers.
        feedBackMessageContainer.setPadding(Utils.dpToPx(context, 10), Utils.dpToPx(context, 20), Utils.dpToPx(context, 10), Utils.dpToPx(context, 5));
        
        TextView feedBackMessageView = new TextView(context);
        FEEDBACK_MESSAGE_TEXT_VIEW_ID = Utils.generateViewId();
        feedBackMessageView.setId(FEEDBACK_MESSAGE_TEXT_VIEW_ID);
        feedBackMessageView.setGravity(Gravity.CENTER);
        feedBackMessageView.setSingleLine(true);
        feedBackMessageView.setTextColor(Color.WHITE);
        feedBackMessageView.setTextSize(TypedValue.COMPLEX_UNIT_SP,22);
        
        relParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Centred horizontally at the top of the container, above the action text.
        relParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        relParams.setMargins(Utils.dpToPx(context, 10), 0, Utils.dpToPx(context, 10), 0);
        
        feedBackMessageContainer.addView(feedBackMessageView, relParams);
        
        TextView feedBackActionView = new TextView(context);
        FEEDBACK_ACTION_TEXT_VIEW_ID = Utils.generateViewId();
        feedBackActionView.setId(FEEDBACK_ACTION_TEXT_VIEW_ID);
        feedBackActionView.setGravity(Gravity.CENTER);
        feedBackActionView.setTextColor(Color.WHITE);
        feedBackActionView.setTextSize(TypedValue.COMPLEX_UNIT_SP,22);
        
		relParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The action text sits in the bottom-right corner, apart from the centred message.
		relParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		relParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		relParams.setMargins(0, 0, Utils.dpToPx(context, 10), 0);
        
		feedBackMessageContainer.addView(feedBackActionView, relParams);
		
		// Added after the equation layout, so it is drawn over it. Because it starts INVISIBLE
		// rather than GONE, it still takes part in layout, and showing it later does not resize
		// the inner container.
		innerViewContainer.addView(feedBackMessageContainer, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT));
		
		// feedBack message should be invisible in start
		feedBackMessageContainer.setVisibility(View.INVISIBLE);
		
		// END feedback message view
        
		return baseContainer;
	}
	
}
