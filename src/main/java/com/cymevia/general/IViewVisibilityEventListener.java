/*
 * One callback receiving a visibility flag for a view.
 */
package com.cymevia.general;

public interface IViewVisibilityEventListener {
    void onViewBecameVisible(boolean isVisible);
}
