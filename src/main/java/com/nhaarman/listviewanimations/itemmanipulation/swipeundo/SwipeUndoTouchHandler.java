package com.nhaarman.listviewanimations.itemmanipulation.swipeundo;

import android.view.View;
import android.view.ViewGroup;

import com.a.a.j;
import com.nhaarman.listviewanimations.b.e;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SwipeUndoTouchHandler extends com.nhaarman.listviewanimations.itemmanipulation.b.c {

    private final Collection<Integer> pendingUndoPositions = new LinkedList<Integer>();
    private final Map<Integer, View> pendingUndoViews = new HashMap<Integer, View>();

    private final List<Integer> removedPositions = new LinkedList<Integer>();
    private final Collection<View> removedViews = new LinkedList<View>();

    private final c callbacks;

    public SwipeUndoTouchHandler(e listViewWrapper, c callbacks) {
        super(listViewWrapper, callbacks);
        this.callbacks = callbacks;
    }

    @Override
    protected boolean b(View downView, int downPosition) {
        return pendingUndoPositions.contains(downPosition);
    }

    @Override
    protected void c(View downView, int downPosition) {
        // A tap on a row that is waiting for undo restores it. A tap on any other row turns it
        // into its undo state.
        if (pendingUndoPositions.contains(downPosition)) {
            pendingUndoPositions.remove(downPosition);
            pendingUndoViews.remove(downPosition);
            // This records the row as removed and tells the callbacks, while the content view
            // comes back right after.
            d(downView, downPosition);
            showContentView(downView);
        } else {
            pendingUndoPositions.add(downPosition);
            pendingUndoViews.put(downPosition, downView);
            // The callback is told first, then the undo view fades in and the row height is
            // animated away.
            callbacks.a(downView, downPosition);
            showUndoView(downView);
            a(downView);
        }
    }

    @Override
    protected void a(View downView, int downPosition) {
        a();
    }

    @Override
    protected void d(View view, int position) {
        super.d(view, position);
        removedViews.add(view);
        removedPositions.add(position);
        callbacks.b(view, position);
    }

    public boolean hasPendingUndo() {
        return !pendingUndoPositions.isEmpty();
    }

    public void undoAll() {
        // Each pending position is looked up in the view map. Positions and views are always added
        // and removed together in c().
        for (Integer pendingPosition : pendingUndoPositions) {
            d(pendingUndoViews.get(pendingPosition), pendingPosition);
        }
    }



    private void showUndoView(final View dismissView) {
        callbacks.a(dismissView).setVisibility(View.GONE);
        View undoView = callbacks.b(dismissView);
        undoView.setVisibility(View.VISIBLE);

        j
                .a(undoView, "alpha", 0f, 1f)
                .a();
    }

    private void showContentView(final View dismissView) {
        callbacks.a(dismissView).setVisibility(View.VISIBLE);
        callbacks.b(dismissView).setVisibility(View.GONE);
    }

    @Override
    protected void a() {
        // Removed rows are flushed only once both counters are zero, so several overlapping
        // dismissals are applied as one batch.
        if (b() == 0 && e() == 0) {
            a(removedViews);
            a(removedPositions);
            // Pending positions are remapped against the removed ones so the remaining entries
            // still point at the right rows.
            Collection<Integer> newPendingUndoList = d.a(pendingUndoPositions, removedPositions);
            pendingUndoPositions.clear();
            pendingUndoPositions.addAll(newPendingUndoList);
            removedViews.clear();
            removedPositions.clear();
        }
    }

    @Override
    protected void a(View downView) {
        super.a(downView);
        ViewGroup.LayoutParams lp = downView.getLayoutParams();
        // A height of zero collapses the row, so neighbouring rows close the gap before the
        // removal is flushed.
        lp.height = 0;
        downView.setLayoutParams(lp);
    }

    @Override
    protected void b(int position) {
        // The position is recorded first so the flush in a() includes it.
        removedPositions.add(position);
        a();
    }

}
