/*
 * Lists store locations (Ubication) with a Picasso-loaded image, the name, the address and the
 * first schedule's opening and closing time. Rows reuse a ViewHolder kept in each view's tag. The
 * list passed in is kept as ubications, so swipe dismissals and swaps change the caller's list,
 * and removals refresh the list view.
 */
package com.garnezo.burgerking.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garnezo.burgerking.ApiClient;
import com.garnezo.burgerking.R;
import com.garnezo.burgerking.model.Ubication;

import java.util.Collections;
import java.util.List;

public class StoreAdapter extends ArrayAdapter implements com.nhaarman.listviewanimations.util.Swappable,
        com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.OnDismissCallback {

    private Context context;
    private int layoutResId;
    /**
     * Same list object the constructor received, not a copy.
     */
    private List<Ubication> ubications = null;
    /**
     * Holder and location of the row bound last; each getView overwrites them.
     */
    private ViewHolder holder;
    private Ubication currentUbication;


    @Override
    public Object getItem(int position) {
        return getUbication(position);
    }

    /**
     * context must be an Activity, since getView casts it for its inflater.
     */
    public StoreAdapter(Context context, int layoutResourceId, List objects) {
        super(context, layoutResourceId, objects);

        this.context = context;
        layoutResId = layoutResourceId;
        ubications = objects;

    }

    public int getCount() {
        return ubications.size();
    }

    public Ubication getUbication(int position) {
        return ubications.get(position);
    }



    /**
     * A null view means a new row: it is inflated once, and its child views are found and stored
     * in the tag. Recycled rows read them back.
     */
    public View getView(final int position, View view, ViewGroup parent) {
        currentUbication = ubications.get(position);

        if (view == null) {
            LayoutInflater layoutInflater = ((Activity)context).getLayoutInflater();
            view = layoutInflater.inflate(layoutResId, parent, false);

            holder = new ViewHolder();
            holder.image = (ImageView) view.findViewById(R.id.imageView_Ubication);
            holder.name = (TextView) view.findViewById(R.id.textView_nameUbication);
            holder.address = (TextView) view.findViewById(R.id.textView_AdrressUbication);
            holder.schedules = (TextView) view.findViewById(R.id.textView_schedules);

            view.setTag(holder);
        } else {
            holder = (ViewHolder)view.getTag();
        }


        // Any exception while building the Picasso request is printed, and the row is still
        // filled.
        try {
            com.squareup.picasso.Picasso.with(context).load(ApiClient.identity(currentUbication.getImage())).into(holder.image);
        } catch(Exception e) {
            e.printStackTrace();
        }


        // Only the first schedule entry is shown, as "open - close", e.g. "08:00 - 22:00". A
        // location with an empty schedule list shows no schedule.
        holder.schedules.setText(currentUbication.getSchedules().isEmpty() ? "" : currentUbication.getSchedules().get(0).getOpeningTime() + " - " + currentUbication.getSchedules().get(0).getClosingTime());


        holder.name.setText(currentUbication.getName());
        holder.address.setText(currentUbication.getAddress());


        return view;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    // An item keeps its id when rows move or go, so the id is the item's, not its position.
    @Override
    public long getItemId(int position) {
        return getItem(position).hashCode();
    }

    @Override
    public void onDismiss(ViewGroup viewGroup, int[] reverseSortedPositions) {
        // Highest positions come first, so each removal leaves the lower ones in place. For [6,
        // 3], removing 6 first keeps 3 on its item.
        for (int position : reverseSortedPositions) {
            removeItem(position);
        }
    }

    public void removeItem(int position) {
        ubications.remove(position);
        notifyDataSetChanged();
    }

    @Override
    public void swapItems(int startPosition, int endPosition) {
        // Swaps the two entries in place with no refresh call. For example swapItems(1, 0) on [A,
        // B] gives [B, A].
        Collections.swap(ubications, startPosition, endPosition);
    }

    private class ViewHolder {

        ImageView image;
        TextView name;
        TextView address;
        TextView schedules;

    }
}
