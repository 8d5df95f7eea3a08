/*
 * Reports to one registered IViewVisibilityEventListener when a view becomes visible or hidden. It
 * reacts to the view's attach and detach and, while attached, to window attach and window focus
 * changes. The constructor adds an attach-state listener to the view. On each attach it fetches
 * the view's current ViewTreeObserver, registers new window listeners on it and keeps that
 * observer, so the detach handler removes the listeners from the same observer. All handlers share
 * mViewState, and the callback fires only when that state flips; UNKNOWN counts as either side, so
 * the first event always reports. Private helpers test whether another shown view overlaps the
 * tracked view and sits in front of it.
 */
package com.cymevia.general;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.List;

public class ViewVisibilityEventListener {

    public enum ViewState {
        UNKNOWN, NOT_VISIBLE, VISIBLE
    }

    private View mView;
    private ViewTreeObserver mViewTreeObserver;
    private IViewVisibilityEventListener mIViewVisibilityEventListener;
    /**
     * Stays UNKNOWN until the first event, then alternates between VISIBLE and NOT_VISIBLE. This
     * suppresses repeats: two visible signals in a row report true only once.
     */
    private ViewState mViewState = ViewState.UNKNOWN;

    private ViewTreeObserver.OnWindowAttachListener mOnWindowAttachListener;
    private ViewTreeObserver.OnWindowFocusChangeListener mOnWindowFocusChangeListener;
    private ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener;

    private void initOnGlobalLayoutListener(final ViewTreeObserver viewTreeObserver) {
        mOnGlobalLayoutListener = null;
        mOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                try {
                    if (mView.isShown()) {
                        final View rootView = ((Activity) mView.getContext()).getWindow().getDecorView();

                        final List<View> viewList = getAllChildren(rootView);
                        for (View view: viewList) {
                            if (view.hashCode() != mView.hashCode() && view.isShown() && view.getAlpha() > 0) {
                                if (isViewOverlapping(view, mView)) {
                                    if (isViewBlocked(mView, view)) {
                                        break;
                                    }
                                }

                            }
                        }
                    }
                } catch (final Exception e) {
                    //swallow
                }
            }
        };

        viewTreeObserver.addOnGlobalLayoutListener(mOnGlobalLayoutListener);
    }


    /**
     * Both rectangles are in window coordinates from getLocationInWindow, which reuses one array.
     * Rect.intersect returns true only for a non-empty overlap and shrinks the first rect to that
     * overlap, which is then discarded. Example: views at (0,0) and (50,50), each 100x100, overlap
     * in (50,50)-(100,100), giving true. Rects that only share an edge, such as (0,0,100,100) and
     * (100,0,200,100), give false.
     */
    private boolean isViewOverlapping(View firstView, View secondView) {

        int[] location = new int[2];
        // Get the x, y location and store it in the location[] array
        // location[0] = x, location[1] = y.
        firstView.getLocationInWindow(location);

        //Initialize the Rect with values
        Rect rect = new Rect(location[0], location[1], location[0] + firstView.getWidth(),
                location[1] + firstView.getHeight());
        secondView.getLocationInWindow(location);
        return rect.intersect(new Rect(location[0], location[1], location[0] + secondView.getWidth(),
                location[1] + secondView.getHeight()));
    }

    /**
     * A view that is not shown is never visible. With a background, the view also counts as
     * visible on API 19 and up when background alpha times view alpha is above zero. Example:
     * background alpha 255 and view alpha 0.5 give 127.5, so the view is visible; view alpha 0
     * gives 0, which fails that test. Without a background, only view alpha above zero counts.
     */
    private boolean isViewVisible(View view) {
        boolean isVisible = false;
        if (view.isShown()) {
            if (view.getBackground() != null) {
                if (view.getBackground().getOpacity() > 0) {
                    isVisible = true;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    if (view.getBackground().getAlpha() * view.getAlpha() > 0) {
                        isVisible = true;
                    }
                }
            } else {
                if (view.getAlpha() > 0) {
                    isVisible = true;
                }
            }
        }

        return isVisible;
    }

    /**
     * Walks up from the tracked view one ancestor at a time. For each ancestor, it walks up from
     * the other view looking for a level that shares that ancestor's parent. If that sibling has a
     * higher child index, it is drawn later by default and so in front; if it is also visible, the
     * view counts as blocked and both loops stop. Example: a tracked view at index 1 and a visible
     * overlay at index 3 in the same FrameLayout give true; an overlay at index 0 does not. Both
     * walks end at the first parent that is not a ViewGroup.
     */
    private boolean isViewBlocked(View childLevel, View topLevel) {

        boolean isBlocked = false;

        RELATIVE_LOOP:
        while (childLevel.getParent() != null && childLevel.getParent() instanceof ViewGroup) {
            // walk up from the tested top view again for every ancestor of the child view
            View tempLevel = topLevel;
            while (tempLevel.getParent() != null && tempLevel.getParent() instanceof ViewGroup) {

                // Views and parents are matched by hashCode, so a level equal to the tracked
                // ancestor itself is skipped.
                if (tempLevel.hashCode() != childLevel.hashCode() && tempLevel.getParent().hashCode() == childLevel.getParent().hashCode()) {

                    int parentIndex = ((ViewGroup) childLevel.getParent()).indexOfChild(childLevel);
                    int topIndex = ((ViewGroup) childLevel.getParent()).indexOfChild(tempLevel);

                    if (parentIndex < topIndex) {
                        //ok, top level view is front of tested view
                        if (isViewVisible(tempLevel)) {
                            isBlocked = true;
                            break RELATIVE_LOOP;
                        }
                    }

                }
                tempLevel = (View) tempLevel.getParent();
            }

            childLevel = (View) childLevel.getParent();
        }


        return isBlocked;
    }

    /**
     * A non-ViewGroup argument returns a one-element list holding itself. For a ViewGroup, each
     * child is appended and then followed by whatever the recursive call returns for that child,
     * in pre-order.
     */
    private List<View> getAllChildren(View v) {

        if (!(v instanceof ViewGroup)) {
            ArrayList<View> viewArrayList = new ArrayList<View>();
            viewArrayList.add(v);
            return viewArrayList;
        }

        ArrayList<View> result = new ArrayList<View>();

        ViewGroup vg = (ViewGroup) v;
        for (int i = 0; i < vg.getChildCount(); i++) {

            View child = vg.getChildAt(i);

            result.add(child);
            result.addAll(getAllChildren(child));

        }
        return result;
    }

    /**
     * Registered only on API 18 and up. A window attach moves the state to VISIBLE and a window
     * detach to NOT_VISIBLE, and each reports only on a change.
     */
    private void initOnWindowAttachListener(ViewTreeObserver viewTreeObserver) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mOnWindowAttachListener = null;
            mOnWindowAttachListener = new ViewTreeObserver.OnWindowAttachListener() {
                @Override
                public void onWindowAttached() {
                    if (mViewState == ViewState.UNKNOWN || mViewState == ViewState.NOT_VISIBLE) {
                        mViewState = ViewState.VISIBLE;
                        if (mIViewVisibilityEventListener != null) {
                            mIViewVisibilityEventListener.onViewBecameVisible(true);
                        }
                    }
                }

                @Override
                public void onWindowDetached() {
                    if (mViewState == ViewState.UNKNOWN || mViewState == ViewState.VISIBLE) {
                        mViewState = ViewState.NOT_VISIBLE;
                        if (mIViewVisibilityEventListener != null) {
                            mIViewVisibilityEventListener.onViewBecameVisible(false);
                        }
                    }
                }
            };

            viewTreeObserver.addOnWindowAttachListener(mOnWindowAttachListener);
        }

    }

    /**
     * Losing window focus, for example to a dialog or another activity, counts as hidden.
     * Regaining focus counts as visible.
     */
    private void initOnWindowFocusChangeListener(ViewTreeObserver viewTreeObserver) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mOnWindowFocusChangeListener = null;
            mOnWindowFocusChangeListener = new ViewTreeObserver.OnWindowFocusChangeListener() {
                @Override
                public void onWindowFocusChanged(boolean hasFocus) {
                    if (!hasFocus) {
                        if (mViewState == ViewState.UNKNOWN || mViewState == ViewState.VISIBLE) {
                            mViewState = ViewState.NOT_VISIBLE;
                            if (mIViewVisibilityEventListener != null) {
                                mIViewVisibilityEventListener.onViewBecameVisible(false);
                            }
                        }
                    } else {
                        if (mViewState == ViewState.UNKNOWN || mViewState == ViewState.NOT_VISIBLE) {
                            mViewState = ViewState.VISIBLE;
                            if (mIViewVisibilityEventListener != null) {
                                mIViewVisibilityEventListener.onViewBecameVisible(true);
                            }
                        }
                    }
                }
            };

            viewTreeObserver.addOnWindowFocusChangeListener(mOnWindowFocusChangeListener);
        }

    }

    /**
     * The observer stored here is replaced on every attach, because a view's ViewTreeObserver can
     * change when it joins a window.
     */
    public ViewVisibilityEventListener(View view) {
        this.mView = view;
        this.mViewTreeObserver = view.getViewTreeObserver();

        initialiseListeners();
    }

    /**
     * Replaces any earlier listener. Passing null silences callbacks, since every handler checks
     * for null before calling.
     */
    public void setViewVisibilityEventListener(IViewVisibilityEventListener viewVisibilityEventListener) {
        this.mIViewVisibilityEventListener = viewVisibilityEventListener;
    }

    private void initWithViewTreeObserver(ViewTreeObserver viewTreeObserver) {
        initOnWindowFocusChangeListener(viewTreeObserver);
        initOnWindowAttachListener(viewTreeObserver);
    }

    /**
     * Removes the window listeners from the observer saved at attach time. The null checks cover a
     * detach when no listeners were registered.
     */
    private void removeViewTreeObserver(ViewTreeObserver viewTreeObserver) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (mOnWindowAttachListener != null) {
                viewTreeObserver.removeOnWindowAttachListener(mOnWindowAttachListener);
            }
            if (mOnWindowFocusChangeListener != null) {
                viewTreeObserver.removeOnWindowFocusChangeListener(mOnWindowFocusChangeListener);
            }
        }
    }

    /**
     * Below API 18 nothing is registered, so the state stays UNKNOWN and no callback ever fires.
     */
    private void initialiseListeners() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {

                    // Read again on each attach, so the new listeners go on the observer of the
                    // window the view just joined.
                    mViewTreeObserver = mView.getViewTreeObserver();

                    initWithViewTreeObserver(mViewTreeObserver);

                    if (mViewState == ViewState.UNKNOWN || mViewState == ViewState.NOT_VISIBLE) {
                        mViewState = ViewState.VISIBLE;
                        if (mIViewVisibilityEventListener != null) {
                            mIViewVisibilityEventListener.onViewBecameVisible(true);

                        }
                    }
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    if (mViewState == ViewState.UNKNOWN || mViewState == ViewState.VISIBLE) {
                        mViewState = ViewState.NOT_VISIBLE;
                        if (mIViewVisibilityEventListener != null) {
                            mIViewVisibilityEventListener.onViewBecameVisible(false);
                        }
                    }

                    // Runs after the state update, so the NOT_VISIBLE report is sent before the
                    // window listeners are removed. The next attach registers new ones.
                    removeViewTreeObserver(mViewTreeObserver);
                }
            });
        }
    }


}
