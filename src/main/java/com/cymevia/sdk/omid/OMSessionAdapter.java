/*
 * Minimal session contract with a start step and a finish step.
 */
package com.cymevia.sdk.omid;

public interface OMSessionAdapter {
    void start();

    void finish();
}
