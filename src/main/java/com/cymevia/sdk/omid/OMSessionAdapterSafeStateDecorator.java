/*
 * Wraps another session and lets calls through only in the order start then finish, each at most
 * once. State moves from notStarted to started to finished. An out-of-order call is logged and
 * skipped without reaching the wrapped session.
 */
package com.cymevia.sdk.omid;

import com.cymevia.general.utils.KPLogger;

public class OMSessionAdapterSafeStateDecorator implements OMSessionAdapter {
    public static final String TAG = OMSessionAdapterSafeStateDecorator.class.getSimpleName();

    private enum SessionState {
        notStarted,
        started,
        finished,
    }

    private OMSessionAdapter adSession;

    private SessionState sessionState = SessionState.notStarted;

    public OMSessionAdapterSafeStateDecorator(OMSessionAdapter adSession) {
        this.adSession = adSession;
    }


    @Override
    public void start() {
        if (sessionState == SessionState.notStarted) {
            KPLogger.d(TAG, "OMSDK implementation: OMSessionAdapter.start() invoked");
            adSession.start();
            KPLogger.d(TAG, "OMSDK implementation: OMSessionAdapter.start() complete");
            // The state changes only after the wrapped start returns, so if it throws, the state
            // stays notStarted and a later start tries again.
            sessionState = SessionState.started;
        } else {
            KPLogger.w(TAG, "OMSDK implementation: OMSessionAdapter.start() is called, while " +
                    "session state is " + sessionState.name() + ", ignoring");
        }
    }

    @Override
    public void finish() {
        if (sessionState == SessionState.started) {
            KPLogger.d(TAG, "OMSDK implementation: OMSessionAdapter.finish() invoked");
            adSession.finish();
            KPLogger.d(TAG, "OMSDK implementation: OMSessionAdapter.finish() complete");
            sessionState = SessionState.finished;
        } else {
            // A finish before start only logs and leaves the state notStarted, so a later start
            // still goes through.
            KPLogger.d(TAG, "OMSDK implementation: OMSessionAdapter.finish() is called, while " +
                    "session state is " + sessionState.name() + ", ignoring");
        }
    }
}
