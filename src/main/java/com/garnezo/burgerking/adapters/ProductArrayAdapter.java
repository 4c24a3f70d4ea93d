/*
 * List adapter for product cards with an add button. `getView` binds the image, name and
 * "Q"-prefixed price. A tap on the add button adds one unit of that product: signed-in users (user
 * key other than "blank") go through `CartService` to the server, and guests go into the local
 * `CartDatabaseHelper` store. Success or failure of the local add is reported as a toast.
 */
package com.garnezo.burgerking.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garnezo.burgerking.ApiClient;
import com.garnezo.burgerking.R;
import com.garnezo.burgerking.model.Productos;
import com.garnezo.burgerking.utils.database.CartDatabaseHelper;

import java.util.List;

public class ProductArrayAdapter extends ArrayAdapter<Productos> {
    private List<Productos> products = null;
    private Context context;
    private int layoutId;
    private Productos currentProduct;
    /**
     * "blank" marks a guest; any other value is sent as the user token in server cart requests.
     */
    private String userKey;
    private CartService cartService;
    private CartDatabaseHelper localCart;

    public ProductArrayAdapter(Context context, int layoutId, List<Productos> products, String userKey) {
        super(context, layoutId, products);
        this.context = context;
        this.layoutId = layoutId;
        this.products = products;
        this.userKey = userKey;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolders.ItemHolder holder = null;

        if (convertView == null) {

            // Rows use the layout id given to the constructor, which must contain the four view
            // ids looked up below.
            convertView = ((Activity) context).getLayoutInflater().inflate(layoutId, parent, false);

            holder = new ViewHolders.ItemHolder();

            holder.image = (ImageView) convertView.findViewById(R.id.ImageView_Product);
            holder.name = (TextView) convertView.findViewById(R.id.TextView_nameProduct);
            holder.price = (TextView) convertView.findViewById(R.id.TextView_priceProduct);
            holder.addButton = (Button) convertView.findViewById(R.id.Button_addProduct);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolders.ItemHolder) convertView.getTag();
        }

        currentProduct = products.get(position);
        com.squareup.picasso.Picasso.with(context)
                .load(ApiClient.identity(currentProduct.getImage()))
                .into(holder.image);
        holder.name.setText(currentProduct.getName());
        // Price is fetched with argument 2 and prefixed with "Q".
        holder.price.setText("Q" + currentProduct.getPrice(2));
        // A new listener is set on every bind, so a recycled row's button always refers to the
        // position it shows now.
        holder.addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (!userKey.contentEquals("blank")) {
                        cartService = new CartService();
                        // The product is re-read at click time, because the shared
                        // `currentProduct` field holds whichever row was bound last.
                        currentProduct = products.get(position);
                        cartService.addProductToCart(context.getString(R.string.apy_key_ws),
                                userKey, currentProduct.getPlu(), "1",
                                context);
                    } else {
                        localCart = new CartDatabaseHelper(context);
                        currentProduct = products.get(position);
                        // The local cart stores PLU, name, price as text and image URL; the
                        // boolean result chooses the success or error toast.
                        if (localCart.addItem(currentProduct.getPlu(),
                                currentProduct.getName(), currentProduct.getPrice(2) + "",
                                currentProduct.getImage()))
                        {

                            Toast.makeText(context,R.string.message_add_cart_successful,Toast.LENGTH_SHORT).show();

                        } else {
                            Toast.makeText(context,R.string.message_add_cart_error,Toast.LENGTH_SHORT).show();
                        }

                    }

                } catch (Exception e) {
                    Toast.makeText(context,R.string.message_add_cart_error,Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }finally {
                    // Both helpers are cleared after each click and rebuilt on the next one.
                    cartService = null;
                    localCart = null;
                }
            }
        });

        return convertView;
    }

    private static class ViewHolders {

        public static class ItemHolder
        {
            public ImageView image;
            public TextView name;
            public TextView price;
            public TextView addButton;
        }
    }
}
