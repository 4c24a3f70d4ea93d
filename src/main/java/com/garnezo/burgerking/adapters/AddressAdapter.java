/*
 * Shows a list of Direcciones, one row per address with its name and address text, and lets the
 * list animation library reorder rows and remove them by swipe. The adapter holds the very list
 * object passed to the constructor, so getCount, getItem, swapItems and removeItem all read and
 * change that one list, and the caller sees each change. Each row is inflated once and then reused
 * through a view holder kept in the view's tag.
 */
package com.garnezo.burgerking.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garnezo.burgerking.R;
import com.garnezo.burgerking.model.Direcciones;

import java.util.Collections;
import java.util.List;

public class AddressAdapter extends ArrayAdapter implements com.nhaarman.listviewanimations.util.Swappable,
        com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.OnDismissCallback {
    /**
     * The same list is handed to the superclass; removals here call notifyDataSetChanged so the
     * list view redraws from it.
     */
    private List<Direcciones> addresses = null;
    private Context context;
    private int layoutResId;
    private Direcciones currentAddress;

    @Override
    public Object getItem(int position) {
        return getAddress(position);
    }

    /**
     * The context must be an Activity, since getView casts it to get a layout inflater; resource
     * is the row layout, which must hold both text views looked up in getView.
     */
    public AddressAdapter(Context context, int resource, List items){
        super(context, resource, items);
        this.context = context;
        this.layoutResId = resource;
        this.addresses = items;
    }

    @Override
    public int getCount() {
        return addresses.size();
    }

    public Direcciones getAddress(int position){
        return addresses.get(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent){
        View view = null;
        final AddressViewHolder addressViewHolder;
        // This is a field, not a local, and each getView call overwrites it with the row being
        // drawn.
        currentAddress = addresses.get(position);

        if(convertView==null){
            LayoutInflater layoutInflater =
                    ((Activity)context).getLayoutInflater();
            view = layoutInflater.inflate(this.layoutResId, parent, false);
            addressViewHolder = new AddressViewHolder();

            addressViewHolder.nameText = (TextView) view.findViewById(R.id.textView_nameAddress);
            addressViewHolder.addressText = (TextView) view.findViewById(R.id.textView_direAddress);

            // The holder saves the findViewById lookups when the list hands this row back as
            // convertView.
            view.setTag(addressViewHolder);
        } else {
            view = convertView;
            addressViewHolder = (AddressViewHolder) view.getTag();
        }


        addressViewHolder.nameText.setText(currentAddress.getNombre());
        addressViewHolder.addressText.setText(currentAddress.getAddress());


        return view;
    }

    private class AddressViewHolder{
        TextView nameText;
        TextView addressText;
    }

    @Override
    public boolean hasStableIds() { return true; }

    // An item keeps its id when rows move or go, so the id is the item's, not its position.
    @Override
    public long getItemId(int position) { return getItem(position).hashCode(); }

    @Override
    public void onDismiss(ViewGroup listView, int[] reverseSortedPositions) {
        // Positions arrive sorted from highest to lowest, so removing one never shifts the index
        // of the next one still to go; dismissing rows 1 and 3 removes 3 first, then 1.
        for (int position : reverseSortedPositions) {
            removeItem(position);
        }
    }

    public void removeItem(int location){
        addresses.remove(location);
        notifyDataSetChanged();
    }

    @Override
    public void swapItems(int originalPosition, int newPosition) {
        // The entries are swapped in place without a call to notifyDataSetChanged.
        Collections.swap(addresses, originalPosition, newPosition);
    }
}
