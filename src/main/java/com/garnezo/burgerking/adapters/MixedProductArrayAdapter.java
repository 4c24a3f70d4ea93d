/*
 * List adapter that lays out products two per row, with one-column rows used only for a lone last
 * product. A row maps to list indices `2*position` and `2*position+1`. `getCount` and
 * `getItemViewType` decide how many rows there are and which layout each uses. `getView` inflates
 * or reuses the matching holder, loads images with Picasso and wires click listeners that open
 * `ProductoDetalleActivity` for the tapped product.
 */
package com.garnezo.burgerking.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garnezo.burgerking.ApiClient;
import com.garnezo.burgerking.R;
import com.garnezo.burgerking.activities.ProductoDetalleActivity;
import com.garnezo.burgerking.model.Productos;

import java.util.List;

public class MixedProductArrayAdapter extends ArrayAdapter {

    private List<Productos> products = null;
    private Context context;
    private int layoutId;
    /**
     * Shared scratch fields overwritten on every bind and click; the click listeners re-read the
     * list by index instead of relying on the values bound here.
     */
    private Productos currentProduct;
    private Productos secondProduct;

    /**
     * The raw `List` parameter is stored as `List<Productos>`, so each element must be a
     * `Productos`.
     */
    public MixedProductArrayAdapter(Context context, int layoutId, List products) {
        super(context, layoutId, products);

        this.context = context;
        this.layoutId = layoutId;
        this.products = products;

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Type 0 is the single-product last row and type 1 is a pair; each type inflates its own
        // layout, so a recycled view always carries the holder class that matches its type.
        int type = getItemViewType(position);

        if(type == 0){
            ViewHolders.OneColumnHolder oneColumnHolder = null;

            if(convertView == null)
            {
                convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.list_item_one_colum, parent, false);

                oneColumnHolder = new ViewHolders.OneColumnHolder();

                oneColumnHolder.image= (ImageView) convertView.findViewById(R.id.list_item_image_1);
                oneColumnHolder.title = (TextView) convertView.findViewById(R.id.list_item_title_1);

                convertView.setTag(oneColumnHolder);
            }else
            {
                oneColumnHolder = (ViewHolders.OneColumnHolder) convertView.getTag();
            }

            // A one-column row still maps to index `position*2`. With 5 products, row 2 shows
            // index 4.
            currentProduct = products.get(position*2);
            com.squareup.picasso.Picasso.with(context)
                    .load(ApiClient.identity(currentProduct.getImage()))
                    .placeholder(R.drawable.ic_burger_king)
                    .into(oneColumnHolder.image);
            oneColumnHolder.title.setText(currentProduct.getName());

            // The tag records the product's index in the list, not the row number.
            oneColumnHolder.image.setTag(position*2);

            oneColumnHolder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    currentProduct = products.get(position*2);
                    Intent intent = new Intent(context, ProductoDetalleActivity.class);
                    intent.putExtra("producto", currentProduct);
                    // The detail screen receives the product and its suggestion as separate extras
                    // under "producto" and "sugerencia".
                    intent.putExtra("sugerencia", currentProduct.getSuggestion());

                    context.startActivity(intent);
                }
            });


        }else if(type == 1){
            ViewHolders.TwoColumnHolder twoColumnHolder = null;

            if(convertView == null)
            {
                convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.list_item_two_colum, parent, false);
                twoColumnHolder = new ViewHolders.TwoColumnHolder();

                twoColumnHolder.leftImage= (ImageView) convertView.findViewById(R.id.list_item_image_1);
                twoColumnHolder.leftTitle = (TextView) convertView.findViewById(R.id.list_item_title_1);
                twoColumnHolder.rightImage= (ImageView) convertView.findViewById(R.id.list_item_image_2);
                twoColumnHolder.rightTitle = (TextView) convertView.findViewById(R.id.list_item_title_2);

                convertView.setTag(twoColumnHolder);
            }else
            {
                twoColumnHolder = (ViewHolders.TwoColumnHolder) convertView.getTag();
            }

            currentProduct = products.get(position*2);
            com.squareup.picasso.Picasso.with(context)
                    .load(ApiClient.identity(currentProduct.getImage()))
                    .placeholder(R.drawable.ic_burger_king)
                    .into(twoColumnHolder.leftImage);
            twoColumnHolder.leftTitle.setText(currentProduct.getName());

            // Type 1 rows always have a right-hand product, because only the final row of an
            // odd-sized list is type 0.
            secondProduct = products.get(position*2 + 1);
            com.squareup.picasso.Picasso.with(context)
                    .load(ApiClient.identity(secondProduct.getImage()))
                    .placeholder(R.drawable.ic_burger_king)
                    .into(twoColumnHolder.rightImage);
            twoColumnHolder.rightTitle.setText(secondProduct.getName());

            twoColumnHolder.leftImage.setTag(position*2);
            twoColumnHolder.rightImage.setTag(position*2 + 1);

            twoColumnHolder.leftImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    currentProduct = products.get(position*2);
                    Intent intent = new Intent(context, ProductoDetalleActivity.class);
                    intent.putExtra("producto", currentProduct);
                    intent.putExtra("sugerencia", currentProduct.getSuggestion());

                    context.startActivity(intent);
                }
            });
            twoColumnHolder.rightImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    secondProduct = products.get(position*2 + 1);
                    Intent intent = new Intent(context, ProductoDetalleActivity.class);
                    intent.putExtra("producto", secondProduct);
                    intent.putExtra("sugerencia", secondProduct.getSuggestion());

                    context.startActivity(intent);
                }
            });
        }
         return convertView;
    }

    /**
     * Two layouts are declared so that `ListView` keeps separate recycling pools and never passes
     * a one-column view to a two-column row.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getCount() {
        // Rows needed for the products, rounding up: 5 products give 2 + 1 = 3 rows, and 4 give 2.
        return (products.size() / 2 + products.size() % 2 );
    }

    @Override
    public int getItemViewType(int position) {
        // Only the final row of an odd-sized list is single. With 5 products, row 2 has 2 == 5/2
        // and 5 % 2 == 1, so it is type 0; with 4 products every row is type 1.
        if(position == products.size() / 2 && products.size() % 2 == 1) {
            return 0;
        }
        return 1;
    }

    @Override
    public Object getItem(int position) {
        // Looks up the product list directly by the given index, without the row-to-pair mapping
        // used in `getView`.
        return getProduct(position);
    }

    public Productos getProduct (int row)
    {
        return this.products.get(row);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    private static class ViewHolders {

        private static class TwoColumnHolder {
            public ImageView leftImage;
            public TextView leftTitle;
            public ImageView rightImage;
            public TextView rightTitle;
        }

        public static class OneColumnHolder
        {
            public ImageView image;
            public TextView title;
        }
    }

}
