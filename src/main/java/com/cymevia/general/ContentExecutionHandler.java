/*
 * Routes a tapped content item to the matching Android action: a store listing for the play-app
 * types, a browser view for external URLs, and an empty hook for HTML. A static timestamp
 * throttles taps, so a tap that comes within the regulation window of the last accepted tap is
 * dropped entirely. Store links and promoted external links first go through checkForParentalLock,
 * which either shows the lock dialog or calls straight back. After each accepted tap, one delayed
 * task on a shared main-looper handler tells the caller it may accept clicks again.
 */
package com.cymevia.general;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;

import com.cymevia.general.parentalLock.ParentalLockDialog;
import com.cymevia.general.structure.ContentItem;
import com.cymevia.general.utils.Utils;

public class ContentExecutionHandler {
    public static final String TAG = ContentExecutionHandler.class.getSimpleName();
    public static final int CLICK_REGULATION_TIME_FRAME = 1700;
    public static final int PROMOTED_CONTENT_CLICK_RESTORE_TIMEOUT = 3 * 1000; // 3 sec

    /**
     * Shared by every caller in the process. It starts at 0, so the first tap always passes the
     * throttle.
     */
    public static long mLastClickActionTimeStamp = 0;


    public static void handleContentItemClick(
            final Context context,
            final ContentItem contentItem,
            final String actionType,
            final String styleID,
            final int index,
            final boolean forcedOrientation,
            final IOnHandleClickListener handleClickListener) {
        // Example: with the last accepted tap at 10000 ms, a tap at 11000 gives 1000, which is not
        // above 1700, so it is ignored and no restore callback is scheduled. A tap at 11800 gives
        // 1800 and is handled. contentItem and its content type must be non-null, because
        // switching on a null enum throws.
        if (System.currentTimeMillis() - mLastClickActionTimeStamp > CLICK_REGULATION_TIME_FRAME) {
            switch (contentItem.getContentType()) {
                case HTML:
                    onHtmlItemClick(context, contentItem, actionType, styleID, index, forcedOrientation);
                    break;
                case EXTERNAL_BROWSER_URL:
                    if (contentItem.isPromoted()) {
                        checkForParentalLock(context, new IOnParentalLockStatusListener() {
                            @Override
                            public void onLockActive(boolean isDialogPassed) {
                                if (isDialogPassed) {
                                    onExternalLinkItemClick(context, contentItem, actionType, styleID, index);
                                }
                            }

                            @Override
                            public void onLockNotActive() {
                                onExternalLinkItemClick(context, contentItem, actionType, styleID, index);
                            }
                        });
                    } else {
                        onExternalLinkItemClick(context, contentItem, actionType, styleID, index);
                    }
                    break;
                // Store links, promoted ones included, are always gated by the parental lock
                // check.
                case PROMOTED_PLAY_APPLICATION:
                case GOOGLE_PLAY_APPLICATION:
                    checkForParentalLock(context, new IOnParentalLockStatusListener() {
                        @Override
                        public void onLockActive(boolean isDialogPassed) {
                            if (isDialogPassed) {
                                onGooglePlayApp(context, contentItem, actionType, styleID, index);
                            }
                        }

                        @Override
                        public void onLockNotActive() {
                            onGooglePlayApp(context, contentItem, actionType, styleID, index);
                        }
                    });
                    break;
            }

            // Stamped after dispatch, whether or not a parental dialog is still open and whether
            // or not the content type matched a case. The throttle therefore counts from when the
            // tap was accepted.
            mLastClickActionTimeStamp = System.currentTimeMillis();

            // Clears any restore task left by an earlier tap, so only the latest tap's
            // onRestoreClick runs, 3000 ms after that tap.
            getUiHandlerInstance().removeCallbacksAndMessages(null);

            getUiHandlerInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (handleClickListener != null) {
                            handleClickListener.onRestoreClick();
                        }
                    } catch (final Exception e) {
                        //reserved
                    }
                }
            }, PROMOTED_CONTENT_CLICK_RESTORE_TIMEOUT);
        }
    }


    /**
     * Opens the store listing for the item's id through a market URI. FLAG_ACTIVITY_NEW_TASK
     * allows the launch from a context that is not an Activity. Any failure, such as no app
     * handling the URI, is swallowed and nothing is reported.
     */
    protected static void onGooglePlayApp(Context context, ContentItem contentItem, String actionType, String styleID, int index) {
        try {
            final Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + contentItem.getId()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);

        } catch (final Exception e) {
            //reserved
        }
    }

    protected static void onUrlItemClick(Context context, ContentItem item, String actionType, String styleID, int index, boolean forcedOrientation) {

    }

    protected static void onHtmlItemClick(Context context, ContentItem item, String actionType, String styleID, int index, boolean forcedOrientation) {

    }

    private static void onExternalLinkItemClick(final Context context,
                                                final ContentItem item,
                                                final String actionType,
                                                String styleID,
                                                int index) {
        try {
            // The item's data string is used as the URI exactly as stored. A parse or launch
            // failure is swallowed.
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.getData()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (final Exception e) {
            //reserved
        }
    }


    /**
     * When the lock is active, the dialog's pass or fail result goes to onLockActive. If the
     * dialog is closed instead, neither callback runs and the action is abandoned. When the lock
     * is inactive, onLockNotActive runs synchronously on the calling thread.
     */
    public static void checkForParentalLock(final Context context, final IOnParentalLockStatusListener lockStatusListener) {
        final boolean isParentalLockActive = ParentalLockDialog.isParentalLockActive(context);
        if (isParentalLockActive) {
            ParentalLockDialog.startParentalDialog(context, true, 0.5f, 0.5f, new ParentalLockDialog.IOnParentalDialogListener() {
                @Override
                public void onInputPass(boolean isDialogPassed) {
                    lockStatusListener.onLockActive(isDialogPassed);
                }

                @Override
                public void onCloseDialog() {

                }
            });
        } else {
            lockStatusListener.onLockNotActive();
        }
    }


    //<editor-fold desc="Ui Handler">
    protected static Utils.StaticHandler mStaticHandler;

    /**
     * Created lazily on first use and bound to the main looper, so delayed restore tasks run on
     * the UI thread. Its handleMessage does nothing; only posted runnables have an effect.
     */
    private static Utils.StaticHandler getUiHandlerInstance() {
        if (mStaticHandler == null) {
            mStaticHandler = new Utils.StaticHandler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {

                }
            };
        }
        return mStaticHandler;
    }
    //</editor-fold>


    public interface IOnParentalLockStatusListener {
        void onLockActive(final boolean isDialogPassed);
        void onLockNotActive();
    }

    public interface IOnHandleClickListener {
        void onRestoreClick();
    }
}
