/*
 * Provides a Dialog base class whose dialogs are opened with openDialog and closed with
 * closeDialog, both tied to the Activity found in the constructor's context; calling show()
 * directly only logs an error. openDialog adds the window while it is not focusable and copies the
 * activity's system UI flags onto it, then restores focusability and records the open time used by
 * getTotalDisplayDuration. When the orientation flag is passed, the activity's requested
 * orientation is saved at open, switched to SENSOR, and restored on dismiss or detach.
 * setContentView adds an extra child view to a ViewGroup content so that configuration, focus and
 * visibility callbacks reach the empty protected hooks that subclasses override.
 */
package com.cymevia.general.parentalLock;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.cymevia.general.utils.KPLogger;
import com.cymevia.general.utils.Utils;

public class BaseDialog extends Dialog {

	private final String TAG = BaseDialog.class.getSimpleName();
	
	/**
	 * Wall-clock milliseconds taken just before super.show() in openDialog;
	 * getTotalDisplayDuration measures from it, and it stays 0 until the first open.
	 */
	private long mDisplayDuration;
	
	/**
	 * Created lazily by getMyHandlerInstance and reused after that.
	 */
	private Utils.StaticHandler mStaticHandler;
	
	/**
	 * Activity resolved from the constructor's context; while it is null or finishing, openDialog,
	 * closeDialog and saveUserOriginalOrientation do nothing.
	 */
	protected Activity mCallingActivity;
	
	protected boolean mIsWaitingToOpen;
	
	/**
	 * Requested orientation saved by saveUserOriginalOrientation; if a restore runs before any
	 * save, the activity is set to UNSPECIFIED.
	 */
	protected int mCurrentOrientationState = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
	
	/**
	 * Default to false
	 */
	private boolean mIsAllowedToChangeOrientation;
	
	public BaseDialog(Context context) {
		super(context);
		initDialog(context,false);
	}

	public BaseDialog(Context context, int theme) {
		super(context, theme);
		initDialog(context,false);
	}
	
	public BaseDialog(Context context, int theme,boolean isAllowedToChangeOrientation) {
		super(context, theme);
		initDialog(context,isAllowedToChangeOrientation);
	}
	
	/**
	 * Resolves the activity directly or one ContextWrapper level down; if that base context is not
	 * an Activity, the cast throws, the exception is swallowed and mCallingActivity stays null.
	 */
	private void initDialog(Context context,boolean isAllowedToChangeOrientation){

		try {
			if(context != null){
				if(context instanceof Activity){
					mCallingActivity = (Activity)context;
				}else if(context instanceof ContextWrapper){
					mCallingActivity = (Activity)((ContextWrapper)context).getBaseContext();
				}
			}
		} catch (Exception e) {
			// base context is not an activity
		}
		
		mIsAllowedToChangeOrientation = isAllowedToChangeOrientation;
		
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				if(mCallingActivity != null && !mCallingActivity.isFinishing() && mIsAllowedToChangeOrientation){
					restoreUserOriginalOrientation();
				}
			}
		});
	}
	
	public void openDialog(){
		// Skipped while already showing, so repeated calls neither reset the start time nor
		// overwrite the saved orientation with SENSOR.
		if(mCallingActivity != null && !mCallingActivity.isFinishing() && !isShowing()){
			

			if(getWindow() != null){
				// Set the flag to be not focusable 
				getWindow().setFlags(
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

				// Set the UI flags identical to the one in the calling activity
				getWindow().getDecorView().setSystemUiVisibility(
						mCallingActivity.getWindow().getDecorView().getSystemUiVisibility());			
			}
			
			mDisplayDuration = System.currentTimeMillis();
			super.show();
			
			if(getWindow() != null){
				// Make the window focusable again (flag was set before showing)
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);				
			}

			
			
			// update the new params
			WindowManager wm = (WindowManager)mCallingActivity.getSystemService(Context.WINDOW_SERVICE);
			// Pushes the attributes, now without FLAG_NOT_FOCUSABLE, to the window manager so the
			// cleared flag reaches the window that show has already added.
			wm.updateViewLayout(getWindow().getDecorView(), getWindow().getAttributes());
			
			// The original orientation is saved before switching to SENSOR, so dismiss or detach
			// can put it back.
			if(mIsAllowedToChangeOrientation){
				saveUserOriginalOrientation();
				mCallingActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			}
		}
	}
	
	public void closeDialog(){
		if(mCallingActivity != null && !mCallingActivity.isFinishing()){
			// The dismiss listener set in initDialog then restores orientation when the flag is
			// on.
			dismiss();
		}
	}
	
	/**
	 * Do NOT EVER use this method!
	 * It's only in use to prevent someone using this implementation as other Dialog
	 */
	@SuppressWarnings("unused")
	@Override
	public void show() {
		// Any caller using show gets only a logged error and no visible dialog; openDialog reaches
		// the real Dialog.show through super.show().
		try {
			throw new DialogException();
		} catch (Exception ex) {
			KPLogger.e(TAG,   "Error when trying to open dialog: " + ex.getMessage());
		}
	}
	
	private class DialogException extends Exception{
		private static final long serialVersionUID = 1L;

		@Override
		public String getMessage() {
			return "Don't use the show() method\nUse openDialog() instead!";
		}
	}
	
	/** Returning the dialog-time duration in seconds (since open)
	 */
	public int getTotalDisplayDuration() {
		// Integer division truncates: opened at 10,000 ms and read at 12,999 ms gives 2.
		int totalTimeInSeconds = (int) ((System.currentTimeMillis() - mDisplayDuration) / 1000);
		return totalTimeInSeconds;
	}
	
	@Override
	public void setContentView(View view)
	{
		super.setContentView(view);
		initConfigurationHelperView(view);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params)
	{
		super.setContentView(view, params);
		initConfigurationHelperView(view);
	}
	
	/**
	 * Only a ViewGroup content gets the helper; for any other view the hook methods are never
	 * called.
	 */
	private void initConfigurationHelperView(View view){
		if(view instanceof ViewGroup){
			ViewGroup viewGroup = (ViewGroup)view;
			
			ConfigurationHelperView configurationHelperView = new ConfigurationHelperView(getContext());
			viewGroup.addView(configurationHelperView);
		}
	}
	
	public class ConfigurationHelperView extends View
	{
		public ConfigurationHelperView(Context context)
		{
			super(context);
		}

		@Override
		protected void onConfigurationChanged(Configuration newConfig)
		{
			super.onConfigurationChanged(newConfig);
			
			// Anything other than landscape, including an undefined orientation, is reported to
			// the hook as portrait.
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				onDialogOrientationChange(false);
			}
			else
			{
				onDialogOrientationChange(true);
			}
		}

		@Override
		public void onWindowFocusChanged(boolean hasWindowFocus)
		{
			super.onWindowFocusChanged(hasWindowFocus);
			onDialogFocusChange(hasWindowFocus);
		}

		@Override
		protected void onVisibilityChanged(View changedView, int visibility)
		{
			super.onVisibilityChanged(changedView, visibility);
			onDialogVisibilityChange(visibility);
		}

		@Override
		protected void onWindowVisibilityChanged(int visibility)
		{
			super.onWindowVisibilityChanged(visibility);

			if(visibility == View.VISIBLE)
				onDialogWindowVisibilityChange(true);
			else if(visibility == View.GONE || visibility == View.INVISIBLE)
				onDialogWindowVisibilityChange(false);
		}
	}

	/**
	 * Empty hooks driven by ConfigurationHelperView; subclasses override the ones they need.
	 */
	protected void onDialogOrientationChange(boolean isPortrait){}
	protected void onDialogFocusChange(boolean isVisible){}
	protected void onDialogVisibilityChange(int isVisible){}
	protected void onDialogWindowVisibilityChange(boolean visible){}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		// Detach restores orientation too, without the finishing check; after a dismiss both paths
		// can run and set the same value twice.
		if(mIsAllowedToChangeOrientation){
			restoreUserOriginalOrientation();
		}
	}
	
	public void restoreUserOriginalOrientation(){
		// Reset screen orientation
		mCallingActivity.setRequestedOrientation(mCurrentOrientationState);
	}
	
	public void saveUserOriginalOrientation(){
		// Store current user screen orientation state
		if(mCallingActivity != null && !mCallingActivity.isFinishing()){
			mCurrentOrientationState = mCallingActivity.getRequestedOrientation();
		}
	}

	/**
	 * The base implementation always reports false; subclasses may override it.
	 */
	public boolean getIsCanOpen(){
		return false;
	}
	
	protected Utils.StaticHandler getMyHandlerInstance(){
		
		// Created once on the main looper with an empty handleMessage; later calls return the same
		// instance.
		if(mStaticHandler == null){
			mStaticHandler = new Utils.StaticHandler(Looper.getMainLooper()) {
				
				@Override
				public void handleMessage(Message msg) {
					
				}
			};
		}
		
		return mStaticHandler;
	}

}
