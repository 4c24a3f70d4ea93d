/*
 * Swipe handling with a two-step dismiss: the first fling of a row hides its primary view, shows
 * its undo view and records the position as pending, and a second fling of a pending row dismisses
 * it. Dismissed views and positions are buffered until no dismiss or swipe is active; then
 * finalizeDismiss restores the views, reports the positions and rebuilds the pending positions
 * with Util.processDeletions. UndoCallback supplies the primary and undo views and receives the
 * undo and dismiss events.
 */
package com.nhaarman.listviewanimations.itemmanipulation.swipeundo;

import android.view.View;
import android.view.ViewGroup;

import com.nineoldandroids.animation.ObjectAnimator;
import com.nhaarman.listviewanimations.util.ListViewWrapper;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.undo.UndoCallback;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SwipeUndoTouchHandler extends com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.SwipeDismissTouchListener {

    /**
     * Pending positions and their views are kept paired by position; afterViewFling adds and
     * removes both together.
     */
    private final Collection<Integer> pendingUndoPositions = new LinkedList<Integer>();
    private final Map<Integer, View> pendingUndoViews = new HashMap<Integer, View>();

    /**
     * Buffers for dismissals not yet reported; finalizeDismiss empties both.
     */
    private final List<Integer> removedPositions = new LinkedList<Integer>();
    private final Collection<View> removedViews = new LinkedList<View>();

    private final UndoCallback callbacks;

    public SwipeUndoTouchHandler(ListViewWrapper listViewWrapper, UndoCallback callbacks) {
        super(listViewWrapper, callbacks);
        this.callbacks = callbacks;
    }

    @Override
    protected boolean willLeaveDataSetOnFling(View downView, int downPosition) {
        // True only for a row already pending, so only the second fling counts as removing data.
        return pendingUndoPositions.contains(downPosition);
    }

    @Override
    protected void afterViewFling(View downView, int downPosition) {
        if (pendingUndoPositions.contains(downPosition)) {
            pendingUndoPositions.remove(downPosition);
            pendingUndoViews.remove(downPosition);
            // After dismissing, the row is switched back to its primary view.
            performDismiss(downView, downPosition);
            showContentView(downView);
        } else {
            pendingUndoPositions.add(downPosition);
            pendingUndoViews.put(downPosition, downView);
            callbacks.onUndoShown(downView, downPosition);
            showUndoView(downView);
            // This calls the override below, which also sets the row's layout height to 0.
            restoreViewPresentation(downView);
        }
    }

    @Override
    protected void afterCancelSwipe(View downView, int downPosition) {
        // A cancelled swipe still flushes any finished dismissals.
        finalizeDismiss();
    }

    @Override
    protected void performDismiss(View view, int position) {
        super.performDismiss(view, position);
        removedViews.add(view);
        removedPositions.add(position);
        callbacks.onDismiss(view, position);
    }

    public boolean hasPendingUndo() {
        return !pendingUndoPositions.isEmpty();
    }

    public void undoAll() {
        // Each pending position is looked up in the view map. Positions and views are always added
        // and removed together in afterViewFling.
        for (Integer pendingPosition : pendingUndoPositions) {
            performDismiss(pendingUndoViews.get(pendingPosition), pendingPosition);
        }
    }



    private void showUndoView(final View dismissView) {
        callbacks.getPrimaryView(dismissView).setVisibility(View.GONE);
        View undoView = callbacks.getUndoView(dismissView);
        undoView.setVisibility(View.VISIBLE);

        ObjectAnimator
                .ofFloat(undoView, "alpha", 0f, 1f)
                .start();
    }

    private void showContentView(final View dismissView) {
        callbacks.getPrimaryView(dismissView).setVisibility(View.VISIBLE);
        callbacks.getUndoView(dismissView).setVisibility(View.GONE);
    }

    @Override
    protected void finalizeDismiss() {
        // Flushing waits until no dismiss and no swipe is active, so several dismissals are
        // reported as one batch.
        if (getActiveDismissCount() == 0 && getActiveSwipeCount() == 0) {
            restoreViewPresentations(removedViews);
            notifyCallback(removedPositions);
            Collection<Integer> newPendingUndoList = Util.processDeletions(pendingUndoPositions, removedPositions);
            pendingUndoPositions.clear();
            pendingUndoPositions.addAll(newPendingUndoList);
            removedViews.clear();
            removedPositions.clear();
        }
    }

    @Override
    protected void restoreViewPresentation(View downView) {
        super.restoreViewPresentation(downView);
        ViewGroup.LayoutParams lp = downView.getLayoutParams();
        // The row's height is set to 0 after the parent class restores its presentation.
        lp.height = 0;
        downView.setLayoutParams(lp);
    }

    @Override
    protected void directDismiss(int position) {
        // The position is recorded first so the flush in finalizeDismiss includes it.
        removedPositions.add(position);
        finalizeDismiss();
    }

}
