/*
 * Session whose start and finish do nothing but log a debug line saying the call is ignored
 * because session init failed.
 */
package com.cymevia.sdk.omid;

import com.cymevia.general.utils.KPLogger;

public class OMSessionAdapterNoopImpl implements OMSessionAdapter {
    public static final String TAG = OMSessionAdapterNoopImpl.class.getSimpleName();

    @Override
    public void start() {
        KPLogger.d(TAG, "OMSDK implementation: OMSessionAdapter.start(), ignored." +
                " Session init failed.");
    }

    @Override
    public void finish() {
        KPLogger.d(TAG, "OMSDK implementation: OMSessionAdapter.finish(), ignored." +
                " Session init failed.");
    }
}
