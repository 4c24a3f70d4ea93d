/*
 * `RecyclerView` adapter for product cards that confirms before adding a product to the cart.
 * `onBindViewHolder` fills the image, name and "Q"-prefixed price. Each `ProductViewHolder`
 * handles taps on both the add button and the image. Signed-in users (user key other than "blank")
 * get a confirmation dialog that adds one unit through `CartService`; guests tapping the add
 * button are offered a login screen instead. The dialog and helper fields are shared by all
 * holders, and each click overwrites them.
 */
package com.garnezo.burgerking.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garnezo.burgerking.ApiClient;
import com.garnezo.burgerking.R;
import com.garnezo.burgerking.activities.LoginActivity;
import com.garnezo.burgerking.model.Productos;
import com.garnezo.burgerking.utils.database.CartDatabaseHelper;
import com.garnezo.burgerking.view.MessageDialog;

import java.util.List;

public class ProductsRecyclerAdapter extends RecyclerView.Adapter<ProductsRecyclerAdapter.ProductViewHolder>
{
    private List<Productos> products = null;
    private Context context;
    /**
     * One dialog reference is shared by all holders, so its buttons dismiss the dialog opened most
     * recently.
     */
    private MessageDialog dialog;
    private int layoutId;
    private LayoutInflater inflater;
    /**
     * Overwritten on each bind and each confirmed add; it is shared by all holders.
     */
    private Productos currentProduct;
    private String userKey;
    private CartService cartService;
    private CartDatabaseHelper localCart;

    public ProductsRecyclerAdapter(Context context, int layoutId, List<Productos> products, String userKey) {
        this.context = context;
        this.layoutId = layoutId;
        this.products = products;
        this.userKey = userKey;
        this.inflater = LayoutInflater.from(this.context);
    }

    @Override
    public ProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // The layout's root must be a `CardView`, because it is cast directly.
        CardView card = (CardView) inflater.inflate(layoutId,parent,false);

        return new ProductViewHolder(card,this);
    }

    @Override
    public void onBindViewHolder(ProductViewHolder holder, int position) {

        // Only the content is bound here; click handling is set once per holder in its
        // constructor, so nothing is re-attached on rebind.
        currentProduct = products.get(position);
        com.squareup.picasso.Picasso.with(context)
                .load(ApiClient.identity(currentProduct.getImage()))
                .into(holder.productImage);
        holder.productName.setText(currentProduct.getName());
        holder.productPrice.setText("Q" + currentProduct.getPrice(2));

    }



    @Override
    public int getItemCount() {
        return products.size();
    }

    /**
     * Inner (non-static) class, so its listeners read the adapter's `userKey`, `products`,
     * `context` and `dialog` directly.
     */
    public class ProductViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        private CardView card;
        private ProductsRecyclerAdapter parentAdapter;
        public ImageView productImage;
        public TextView productName;
        public TextView productPrice;
        public TextView addButton;

        public ProductViewHolder(CardView card, ProductsRecyclerAdapter parentAdapter) {
            super(card);

            this.card = card;
            this.parentAdapter = parentAdapter;

            productImage = (ImageView) this.card.findViewById(R.id.ImageView_Product);
            productName = (TextView) this.card.findViewById(R.id.TextView_nameProduct);
            productPrice = (TextView) this.card.findViewById(R.id.TextView_priceProduct);
            // The add control is looked up as a `TextView`, so the layout may use a `Button` or a
            // plain `TextView` for it.
            addButton = (TextView) this.card.findViewById(R.id.Button_addProduct);

            addButton.setOnClickListener(this);
            productImage.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

            // The click is matched by view identity, so a click on any other view in the card does
            // nothing.
            if(v == addButton)
            {
                try {
                    if (!userKey.contentEquals("blank")) {
                        // Signed-in users must confirm first; only the OK button sends one unit to
                        // the server through `CartService`.
                        dialog = new MessageDialog(context).setTitle(R.string.confirmacion)
                                .setMessage(R.string.message_deseas_agregar_producto_carrito).setPositiveButton(R.string.OK, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        try {
                                            if (!userKey.contentEquals("blank")) {
                                                cartService = new CartService();
                                                // getAdapterPosition() gives this holder's position at
                                                // click time, not at bind time.
                                                currentProduct = products.get(getAdapterPosition());
                                                cartService.addProductToCart(context.getString(R.string.apy_key_ws),
                                                        userKey, currentProduct.getPlu(), "1",
                                                        context);
                                            } else {
                                                localCart = new CartDatabaseHelper(context);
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
                                        }
                                        dialog.dismiss();
                                    }
                                }).setNegativeButton(R.string.cancel, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                    }
                                });
                        dialog.show();
                    } else {
                        // Guests tapping the add button are asked to log in instead, and the
                        // positive button opens `LoginActivity`.
                        dialog = new MessageDialog(context).setCancelable(true).setTitle(R.string.app_name)
                                .setMessage(R.string.message_msgLogin).setPositiveButton(R.string.iniciar_sesion, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(context, LoginActivity.class);
                                        context.startActivity(intent);
                                        dialog.dismiss();
                                    }
                                });
                        dialog.show();
                    }

                } catch (Exception e) {
                    Toast.makeText(context,"Error!!",Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }finally {
                        // These fields are cleared when the click handler returns, which is before
                        // the user answers the dialog.
                        cartService = null;
                        localCart = null;
                    }
            }else if(v == productImage)
            {
                // Image taps skip the login branch and always show the confirmation dialog; on OK,
                // the user key then chooses between the server cart and the local cart.
                dialog = new MessageDialog(context).setTitle(R.string.confirmacion)
                        .setMessage(R.string.message_deseas_agregar_producto_carrito).setPositiveButton(R.string.OK, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    if (!userKey.contentEquals("blank")) {
                                        cartService = new CartService();
                                        currentProduct = products.get(getAdapterPosition());
                                        cartService.addProductToCart(context.getString(R.string.apy_key_ws),
                                                userKey, currentProduct.getPlu(), "1",
                                                context);
                                    } else {
                                        localCart = new CartDatabaseHelper(context);
                                        // The product is resolved from the holder's current
                                        // adapter position when OK is pressed.
                                        currentProduct = products.get(getAdapterPosition());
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
                                }
                                // The dialog is dismissed after the add attempt, whether it
                                // succeeded or failed.
                                dialog.dismiss();
                            }
                        }).setNegativeButton(R.string.cancel, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                dialog.show();
            }

        }
    }
}
