package com.nhaarman.listviewanimations.itemmanipulation.swipeundo;

import android.view.View;
import android.view.ViewGroup;

import com.nhaarman.listviewanimations.b.e;
import com.nhaarman.listviewanimations.b_2;
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;

public abstract class SwipeUndoAdapter extends b_2 {

    private SwipeUndoTouchHandler touchHandler;

    private c callbacks;

    protected SwipeUndoAdapter() {
        super(null);
    }


    @Override
    public void a(e listViewWrapper) {
        super.a(listViewWrapper);
        // A new touch handler is built on every call, and it is attached as the touch listener
        // only when the list is not a DynamicListView.
        touchHandler = new SwipeUndoTouchHandler(listViewWrapper, callbacks);
        if (!(listViewWrapper.h() instanceof DynamicListView)) {
            listViewWrapper.h().setOnTouchListener(touchHandler);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Precondition: a list wrapper must be set before the first row is requested. Otherwise
        // every getView call throws.
        if (this.c() == null) {
            throw new IllegalArgumentException("Call setAbsListView() on this SwipeUndoAdapter before setAdapter()!");
        }

        return super.getView(position, convertView, parent);
    }


}
