/*
 * An adapter decorator that wraps a BaseAdapter and adds swipe-to-dismiss with an undo step:
 * setting a ListViewWrapper creates a SwipeUndoTouchHandler bound to the given UndoCallback, and
 * getView refuses to run until that has happened.
 */
package com.nhaarman.listviewanimations.itemmanipulation.swipeundo;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.nhaarman.listviewanimations.util.ListViewWrapper;
import com.nhaarman.listviewanimations.BaseAdapterDecorator;
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.undo.UndoCallback;

public abstract class SwipeUndoAdapter extends BaseAdapterDecorator {

    private SwipeUndoTouchHandler touchHandler;

    private UndoCallback callbacks;

    protected SwipeUndoAdapter(BaseAdapter baseAdapter, UndoCallback callbacks) {
        super(baseAdapter);
        this.callbacks = callbacks;
    }


    @Override
    public void setListViewWrapper(ListViewWrapper listViewWrapper) {
        super.setListViewWrapper(listViewWrapper);
        touchHandler = new SwipeUndoTouchHandler(listViewWrapper, callbacks);
        // A DynamicListView does not get the handler as its touch listener here; any other list
        // gets it attached directly.
        if (!(listViewWrapper.getListView() instanceof DynamicListView)) {
            listViewWrapper.getListView().setOnTouchListener(touchHandler);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Throws when no ListViewWrapper has been set yet.
        if (this.getListViewWrapper() == null) {
            throw new IllegalArgumentException("Call setAbsListView() on this SwipeUndoAdapter before setAdapter()!");
        }

        return super.getView(position, convertView, parent);
    }


}
