/*
 * Shows cart entries (Carrito) with image, name, price, side and drink, and lets the list
 * animation library reorder rows and remove them by swipe. getView fills a recycled row, shows or
 * hides the customize label and the modifier icon from two string values, loads the product image
 * through an ImageLoader taken from ApiClient, and sets click listeners for that row. A tap on the
 * customize label starts CustomOrderActivity with the entry's element id, single-modifier value
 * and modifier count. If building or starting that intent throws, an error dialog appears, and its
 * OK button closes the host activity. Removals and swaps act on the list passed to the
 * constructor.
 */
package com.garnezo.burgerking.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.garnezo.burgerking.ApiClient;
import com.garnezo.burgerking.R;
import com.garnezo.burgerking.activities.CustomOrderActivity;
import com.garnezo.burgerking.model.Carrito;
import com.garnezo.burgerking.view.MessageDialog;

import java.util.Collections;
import java.util.List;

public class CartAdapter extends ArrayAdapter implements com.nhaarman.listviewanimations.util.Swappable,
        com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.OnDismissCallback {
    private List<Carrito> items = null;
    private Context context;
    private int layoutResId;
    private Carrito currentItem;
    private ImageLoader imageLoader;
    /**
     * This is a field so that the OK button's listener can dismiss the dialog it belongs to; each
     * failed tap replaces it.
     */
    MessageDialog errorDialog;

    @Override
    public Object getItem(int position) {
        return getCartItem(position);
    }

    public CartAdapter(Context context, int resource, List items){
        super(context, resource, items);
        this.context = context;
        this.layoutResId = resource;
        this.items = items;
        // The loader is fetched once per adapter and reused for every row's image request.
        imageLoader = ApiClient.getInstance().getImageLoader(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    public Carrito getCartItem(int position){
        return items.get(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent){
        View view = null;
        final CartViewHolder cartViewHolder;
        // currentItem is shared by getView and the click listeners, so each listener reloads it
        // from its own position before use rather than relying on the value left by the last row
        // drawn.
        currentItem = items.get(position);

        if(convertView==null){
            LayoutInflater layoutInflater =
                    ((Activity)context).getLayoutInflater();
            view = layoutInflater.inflate(this.layoutResId, parent, false);
            cartViewHolder = new CartViewHolder();

            cartViewHolder.productImage = (ImageView) view.findViewById(R.id.imageView_imgProduct);
            cartViewHolder.nameText = (TextView) view.findViewById(R.id.textView_nameProduct);
            cartViewHolder.priceText = (TextView) view.findViewById(R.id.textView_priceProduct);
            cartViewHolder.removeIcon = (ImageView) view.findViewById(R.id.ImageView_removeItem);
            cartViewHolder.removeLabel = (TextView) view.findViewById(R.id.TextView_eliminarProducto);
            cartViewHolder.customizeLabel = (TextView) view.findViewById(R.id.TextView_personalizarProducto);
            cartViewHolder.sideText = (TextView ) view.findViewById(R.id.textView_acompanamientoProduct);
            cartViewHolder.drinkText = (TextView ) view.findViewById(R.id.textView_bebidaProduct);
            cartViewHolder.modifierIcon = (ImageView ) view.findViewById(R.id.ImageView_isModificador);

            view.setTag(cartViewHolder);
        } else {
            view = convertView;
            cartViewHolder = (CartViewHolder) view.getTag();
        }

        // The test is on text: only the exact string "0" hides the label, so a value such as "00"
        // still shows it.
        if(currentItem.getModificadores().contentEquals("0")) {
            cartViewHolder.customizeLabel.setVisibility(View.GONE);
        } else {
            cartViewHolder.customizeLabel.setVisibility(View.VISIBLE);
        }

        // The modifier icon follows the modifier count in the same way, apart from the customize
        // label above.
        if (currentItem.getModifierCount().contentEquals("0")){
            cartViewHolder.modifierIcon.setVisibility(View.GONE);
        } else {
            cartViewHolder.modifierIcon.setVisibility(View.VISIBLE);
        }


        // The same drawable serves as placeholder and as error image, so a row shows it while the
        // picture loads and also if the load fails.
        imageLoader.get(ApiClient.identity(currentItem.getImagenProducto()),
                ImageLoader.getImageListener(cartViewHolder.productImage, R.drawable.ic_burger_king, R.drawable.ic_burger_king));
        cartViewHolder.nameText.setText(currentItem.getNombreProducto());
        cartViewHolder.priceText.setText("Q"+currentItem.getPrice(2));
        cartViewHolder.sideText.setText(currentItem.getSide());
        cartViewHolder.drinkText.setText(currentItem.getDrink());
        // Each of the three click targets gets the row position as its view id, so a handler that
        // receives only the view can read the position from getId(); a recycled row gets its new
        // position on every bind.
        cartViewHolder.removeIcon.setId(position);
        cartViewHolder.removeLabel.setId(position);
        cartViewHolder.customizeLabel.setId(position);

        // Listeners are replaced on every bind, and each one captures the final position of this
        // call, so a recycled row acts on its current item.
        cartViewHolder.removeLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentItem = items.get(position);
            }
        });

        cartViewHolder.customizeLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any exception thrown while reading the entry or starting the activity goes to
                // the dialog below instead of crashing the app.
                try {
                    currentItem = items.get(position);
                    Intent intent = new Intent(context, CustomOrderActivity.class);
                    intent.putExtra("id_elemento", currentItem.getIdElemento());
                    intent.putExtra("modificador_unico", currentItem.getModificadorUnico());
                    // The modifier count is sent as the same string that getView compares with
                    // "0".
                    intent.putExtra("cantidad_modificadores", currentItem.getModifierCount());
                    intent.putExtra("id_elemento", currentItem.getIdElemento());
                    context.startActivity(intent);
                }catch(Exception exception){
                    errorDialog = new MessageDialog(context).setTitle(R.string.informacion)
                            .setMessage(context.getString(R.string.message_error)).setPositiveButton(R.string.OK, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // The dialog is dismissed before the host activity finishes;
                                    // the cast means this path also needs the context to be an
                                    // Activity.
                                    errorDialog.dismiss();
                                    ((Activity)context).finish();
                                }
                            });
                    errorDialog.show();
                }
            }
        });


        return view;
    }

    private class CartViewHolder{
        ImageView productImage;
        TextView nameText;
        TextView priceText;
        ImageView removeIcon;
        TextView removeLabel;
        TextView customizeLabel;
        TextView sideText;
        TextView drinkText;
        ImageView modifierIcon;
    }

    @Override
    public boolean hasStableIds() { return true; }

    // An item keeps its id when rows move or go, so the id is the item's, not its position.
    @Override
    public long getItemId(int position) { return getItem(position).hashCode(); }

    @Override
    public void onDismiss(ViewGroup listView, int[] reverseSortedPositions) {
        // Positions come sorted highest first, so each removal leaves the lower positions
        // unchanged; rows 0 and 2 go as 2, then 0.
        for (int position : reverseSortedPositions) {
            removeItem(position);
        }
    }

    public void removeItem(int location){
        items.remove(location);
        notifyDataSetChanged();
    }

    @Override
    public void swapItems(int originalPosition, int newPosition) {
        // The entries are swapped in place without a call to notifyDataSetChanged.
        Collections.swap(items, originalPosition, newPosition);
    }
}
