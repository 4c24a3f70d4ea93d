/*
 * Shows products as cards in a RecyclerView and records the user's picks in each product's
 * quantity string, under one of three rules chosen by mode. Binding reads the quantity to set the
 * image to full alpha (255) for a chosen product or half (128) otherwise, and to show the check
 * mark or the count badge. It then installs click listeners that change the quantity, update the
 * card at once and call notifyDataSetChanged, so all cards are bound again. The toggled,
 * selectionChanged and quantityChanged flags are only ever set to true, which lets the caller ask
 * whether anything changed. getProducts returns the same list the adapter edits.
 */
package com.garnezo.burgerking.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garnezo.burgerking.ApiClient;
import com.garnezo.burgerking.R;
import com.garnezo.burgerking.model.Productos;

import java.util.List;

public class ProductAdapter extends RecyclerView.Adapter {
    private List<Productos> products = null;
    /**
     * Shared by binding and by every listener; each listener reloads it from its own position
     * first, because the field holds whichever card was bound last.
     */
    private Productos selectedProduct;
    private Context context;
    /**
     * Expected to be "0", "1" or a decimal number above 1. Any other value reaches
     * Integer.parseInt in bindViewHolder, which throws NumberFormatException for text that is not
     * a number, and a number of 1 or less installs no listeners.
     */
    private String mode;
    private int layoutResId;
    private LayoutInflater inflater;
    private boolean toggled = false, selectionChanged = false, quantityChanged = false;

    public boolean isToggled(){
        return toggled;
    }

    public boolean isSelectionChanged() { return selectionChanged; }

    public boolean isQuantityChanged() {return quantityChanged;}

    public List<Productos> getProducts(){
        return products;
    }

    /**
     * The layout must inflate to a CardView, because createProductViewHolder casts its root view
     * to one.
     */
    public ProductAdapter(Context context, int resource, List<Productos> items, String mode){
        this.context = context;
        this.layoutResId = resource;
        this.products = items;
        this.mode = mode;
        inflater = LayoutInflater.from(this.context);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
        // The cast holds because onCreateViewHolder creates only ProductViewHolder instances.
        bindViewHolder((ProductViewHolder)vh, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createProductViewHolder(parent, viewType);
    }

    public ProductViewHolder createProductViewHolder(ViewGroup parent, int viewType){
        CardView cardView = (CardView) inflater.inflate(this.layoutResId, parent, false);

        return new ProductViewHolder(cardView);
    }

    // mode "0": free toggle per product, "1": a single product may be chosen,
    // greater than 1: up to that many units in total
    public void bindViewHolder(final ProductViewHolder holder, final int position){
        selectedProduct = products.get(position);
        com.squareup.picasso.Picasso.with(this.context).load(ApiClient.identity(selectedProduct.getImage())).into(holder.productImage);
        holder.nameText.setText(selectedProduct.getName());
        Typeface font = Typeface.createFromAsset(this.context.getAssets(), "fonts/block-berthold-condensed.ttf");
        Typeface slabSerifFont = Typeface.createFromAsset(this.context.getAssets(), "fonts/BKSlabSerif-Regular.otf");
        holder.nameText.setTypeface(font);
        holder.priceText.setText("" + selectedProduct.getPrice(2));

        selectedProduct = products.get(position);
        // Here only the exact string "1" counts as chosen, in every mode. When mode is above 1,
        // the block further down sets the alpha again from the numeric quantity, so a quantity of
        // "2" still ends at full alpha.
        if(selectedProduct.getQuantity().contentEquals("1")){
            holder.productImage.setImageAlpha(255);
            // The check mark is set only in mode "0"; the other modes use the badge instead.
            if (mode.contentEquals("0")){
                holder.checkImage.setVisibility(View.VISIBLE);
            }
        } else {
            holder.productImage.setImageAlpha(128);
            if (mode.contentEquals("0")){
                holder.checkImage.setVisibility(View.GONE);
            }
        }

        if (mode.contentEquals("0")){
            selectedProduct = products.get(position);
            // Mode "0" never shows the count badge.
            holder.badgeModificationView.setVisibility(View.GONE);
            holder.productImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    selectedProduct = products.get(position);
                    toggled = true;

                    // A tap switches the quantity between "1" and "0"; any other value, such as
                    // "2", becomes "1".
                    if(selectedProduct.getQuantity().contentEquals("1")) {
                        selectedProduct.setQuantity("0");
                        holder.productImage.setImageAlpha(128);
                        holder.checkImage.setVisibility(View.GONE);
                        // The card is updated directly, and then the whole list is bound again,
                        // which redraws this card from the new quantity too.
                        notifyDataSetChanged();
                    } else {
                        selectedProduct.setQuantity("1");
                        holder.checkImage.setVisibility(View.VISIBLE);
                        holder.productImage.setImageAlpha(255);
                        notifyDataSetChanged();
                    }
                }
            });
        } else if (mode.contentEquals("1")) {
            selectedProduct = products.get(position);
            if (selectedProduct.getQuantity().contentEquals("1")){
                holder.badgeModificationView.setVisibility(View.VISIBLE);
                holder.productImage.setImageAlpha(255);
                holder.badgeCountText.setText("1");
            } else {
                holder.badgeModificationView.setVisibility(View.GONE);
                holder.productImage.setImageAlpha(128);
            }
            holder.productImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectedProduct = products.get(position);

                    // Mode "1" allows only one chosen product: a tap selects this one only when no
                    // product in the list has quantity "1". To switch, the user must first clear
                    // the current pick with the badge button.
                    boolean exists = false;
                    for(int i=0; i<products.size(); i++){
                        if(products.get(i).getQuantity().contentEquals("1")){
                            exists = true;
                            break;
                        }
                    }

                    if(!exists) {
                        holder.badgeModificationView.setVisibility(View.VISIBLE);
                        holder.productImage.setImageAlpha(255);
                        holder.badgeCountText.setText("1");
                        selectedProduct.setQuantity("1");
                        selectionChanged = true;
                        notifyDataSetChanged();
                    }

                }
            });
            // In this mode badgeAddView acts as the clear button; it sets the quantity to "0"
            // without checking whether this product was the chosen one.
            holder.badgeAddView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectedProduct = products.get(position);
                    selectedProduct.setQuantity("0");
                    holder.badgeModificationView.setVisibility(View.GONE);
                    holder.productImage.setImageAlpha(128);
                    holder.badgeCountText.setText("0");
                    selectionChanged = true;
                    notifyDataSetChanged();
                }
            });
        } else if (Integer.parseInt(mode) > 1) {
            selectedProduct = products.get(position);
            // Because of parseInt, every quantity must be a decimal integer string in this mode,
            // or binding throws.
            if(Integer.parseInt(selectedProduct.getQuantity()) > 0){
                holder.badgeModificationView.setVisibility(View.VISIBLE);
                holder.productImage.setImageAlpha(255);
                holder.badgeCountText.setText(selectedProduct.getQuantity()+"");
            } else {
                holder.badgeModificationView.setVisibility(View.GONE);
                holder.productImage.setImageAlpha(128);
            }
            holder.productImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectedProduct = products.get(position);

                    // The sum of all quantities is the number of units picked, and a tap adds one
                    // only while that sum is below the limit in mode. With mode "3" and quantities
                    // 1, 2 and 0, the sum is 3, so the tap does nothing.
                    int quantity = 0;
                    for(int i=0; i < products.size(); i++){
                        quantity += Integer.parseInt(products.get(i).getQuantity());
                    }
                    boolean canSelect = (quantity < Integer.parseInt(mode) );

                    if (canSelect){
                        quantity = Integer.parseInt(selectedProduct.getQuantity()) + 1;
                        selectedProduct.setQuantity("" + quantity);
                        holder.badgeModificationView.setVisibility(View.VISIBLE);
                        holder.productImage.setImageAlpha(255);
                        holder.badgeCountText.setText(selectedProduct.getQuantity() + "");
                        quantityChanged = true;
                        notifyDataSetChanged();
                    }
                }
            });
            holder.badgeAddView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectedProduct = products.get(position);
                    // badgeAddView lowers the count by one. The badge is shown only for a quantity
                    // above 0 when the card is bound, so the decrement starts from 1 or more, and
                    // going from 1 to 0 hides the badge.
                    int quantity = Integer.parseInt(selectedProduct.getQuantity()) - 1;

                    if(quantity == 0){
                        selectedProduct.setQuantity("" + quantity);
                        holder.badgeModificationView.setVisibility(View.GONE);
                        holder.productImage.setImageAlpha(128);
                        holder.badgeCountText.setText(0 + "");
                    } else {
                        selectedProduct.setQuantity("" + quantity);
                        holder.badgeModificationView.setVisibility(View.VISIBLE);
                        holder.productImage.setImageAlpha(255);
                        holder.badgeCountText.setText(selectedProduct.getQuantity() + "");
                    }

                    // Set on both paths, so the caller also learns of a drop back to 0.
                    quantityChanged = true;
                    notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return products.size();
    }

    /**
     * Finds each child view once per card. Mode "0" keeps the badge hidden, and the other modes
     * leave the check mark as the layout defines it.
     */
    public class ProductViewHolder extends RecyclerView.ViewHolder {
        public TextView nameText, priceText;
        public ImageView productImage, checkImage;
        public View badgeCountView, badgeModificationView, badgeAddView;
        public TextView badgeCountText;
        private CardView cardView;

        public ProductViewHolder(CardView cardView){
            super(cardView);

            this.cardView = cardView;
            productImage = (ImageView )this.cardView.findViewById(R.id.ImageView_Product);
            nameText = (TextView) this.cardView.findViewById(R.id.TextView_nameProduct);
            badgeModificationView = this.cardView.findViewById(R.id.LinearLayout_badgeModification);
            badgeCountView = this.cardView.findViewById(R.id.LinearLayout_badgeCount);
            badgeCountText = (TextView) this.cardView.findViewById(R.id.TextView_badgeCount);
            badgeAddView = this.cardView.findViewById(R.id.LinearLayout_badgeAdd);
            checkImage = (ImageView )this.cardView.findViewById(R.id.ImageView_checkProduct);
            priceText = (TextView ) this.cardView.findViewById(R.id.TextView_price);
        }
    }
}
