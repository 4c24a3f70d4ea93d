/*
 * Shows cart entries (Carrito) one per list row and lets rows be reordered or swiped away. getView
 * fills a ViewHolder cached on each row with the product name, price, side, drink and a modifier
 * icon, and asks Volley's ImageLoader for the product image. The list the caller passes is kept as
 * items, so swapItems and removeItem change that same list. onDismiss and removeItem also refresh
 * the list view through notifyDataSetChanged.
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

import com.android.volley.toolbox.ImageLoader;
import com.garnezo.burgerking.ApiClient;
import com.garnezo.burgerking.R;
import com.garnezo.burgerking.model.Carrito;

import java.util.Collections;
import java.util.List;

public class CartAdapter2 extends ArrayAdapter implements com.nhaarman.listviewanimations.util.Swappable,
        com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.OnDismissCallback {

    private Context context;
    private int layoutResId;
    private ImageLoader imageLoader;
    /**
     * Same list object the constructor received, not a copy, so changes made here are seen by
     * whoever else holds that list.
     */
    private List<Carrito> items = null;
    /**
     * Holder and item of the row bound last; getView overwrites both on every call.
     */
    private ViewHolder holder;
    private Carrito currentItem;

    @Override
    public Object getItem(int position) {
        return getCarrito(position);
    }

    /**
     * The context is later cast to Activity to get its inflater, so it must be an Activity.
     */
    public CartAdapter2(Context context, int layoutResourceId, List objects) {
        super(context, layoutResourceId, objects);

        this.context = context;
        layoutResId = layoutResourceId;
        items = objects;
        imageLoader = ApiClient.getInstance().getImageLoader(context);

    }

    public int getCount() {
        return items.size();
    }

    public Carrito getCarrito(int position) {
        return items.get(position);
    }


    /**
     * A null view means a new row: it is inflated, and its child views are looked up once and
     * stored in its tag. A recycled row gets them back from the tag.
     */
    public View getView(int position, View view, ViewGroup parent) {
        currentItem = items.get(position);



        if (view == null) {
            LayoutInflater layoutInflater = ((Activity)context).getLayoutInflater();
            view = layoutInflater.inflate(layoutResId, parent, false);

            holder = new ViewHolder();
            holder.image = (ImageView) view.findViewById(R.id.imageView_imgProduct);
            holder.productName = (TextView) view.findViewById(R.id.textView_nameProduct);
            holder.priceText = (TextView) view.findViewById(R.id.textView_priceProduct);
            holder.sideText = (TextView) view.findViewById(R.id.textView_acompanamientoProduct);
            holder.drinkText = (TextView) view.findViewById(R.id.textView_bebidaProduct);
            holder.modifierIcon = (ImageView) view.findViewById(R.id.ImageView_isModificador);

            view.setTag(holder);
        } else {
            holder = (ViewHolder)view.getTag();
        }


        // The burger drawable stands in both while the image loads and if loading fails.
        imageLoader.get(ApiClient.identity(currentItem.getImagenProducto()),
                ImageLoader.getImageListener(holder.image,R.drawable.ic_burger_king,R.drawable.ic_burger_king));

        holder.productName.setText(currentItem.getNombreProducto());
        // The price text is "Q" followed by whatever getPrice(2) returns.
        holder.priceText.setText("Q" + currentItem.getPrice(2));
        holder.sideText.setText(currentItem.getSide());
        holder.drinkText.setText(currentItem.getDrink());

        // The icon shows for any modifier value other than the exact string "0". For example "2"
        // shows it and "0" hides it.
        if(!currentItem.getModificadores().contentEquals("0")) {
            holder.modifierIcon.setVisibility(View.VISIBLE);
        } else {
            holder.modifierIcon.setVisibility(View.GONE);
        }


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
        // Positions come highest first, so each removal leaves the lower ones pointing at the same
        // items. For [5, 2], removing 5 first keeps index 2 on its item, while removing 2 first
        // would shift the old index 5 to 4.
        for (int position : reverseSortedPositions) {
            removeItem(position);
        }
    }

    public void removeItem(int position) {
        items.remove(position);
        notifyDataSetChanged();
    }

    @Override
    public void swapItems(int startPosition, int endPosition) {
        // Swaps in place with no refresh call. For example swapItems(0, 2) on [A, B, C] leaves [C,
        // B, A].
        Collections.swap(items, startPosition, endPosition);
    }

    private class ViewHolder {

        ImageView image;
        TextView productName;
        TextView sideText;
        TextView drinkText;
        TextView priceText;
        ImageView modifierIcon;


    }
}
