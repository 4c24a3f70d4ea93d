/*
 * Shows product offers (Productos) as image-only rows in a parallax RecyclerView. Each bind asks
 * Volley's ImageLoader for the image of the product at that position, read from the adapter's
 * data. The row count comes from the list passed to the constructor.
 */
package com.garnezo.burgerking.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.toolbox.ImageLoader;
import com.poliveira.parallaxrecyclerview.ParallaxRecyclerAdapter;
import com.garnezo.burgerking.ApiClient;
import com.garnezo.burgerking.R;
import com.garnezo.burgerking.model.Productos;

import java.util.List;

public class ProductOffersAdapter extends ParallaxRecyclerAdapter<Productos> {

    private Context context;
    private int layoutResId;
    private ImageLoader imageLoader;
    /**
     * Same list given to the parent class; here it is used only for the item count.
     */
    private List<Productos> productList = null;



    public ProductOffersAdapter(Context context, int layoutResourceId, List<Productos> objects) {
        super(objects);

        this.context = context;
        layoutResId = layoutResourceId;
        productList = objects;
        imageLoader = ApiClient.getInstance().getImageLoader(context);


    }

    @Override
    public void onBindViewHolderImpl(RecyclerView.ViewHolder holderA, ParallaxRecyclerAdapter<Productos> adapter, int position) {

        // Passing 0 for both resources means no placeholder or error drawable is set.
        imageLoader.get(ApiClient.identity(adapter.getData().get(position).getImage()),
                ImageLoader.getImageListener(((OfferViewHolder)holderA).offerImage, 0, 0));

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolderImpl(ViewGroup parent, ParallaxRecyclerAdapter<Productos> adapter, int viewType) {
        // context must be an Activity for this cast.
        LayoutInflater layoutInflater = ((Activity)context).getLayoutInflater();
        View view = layoutInflater.inflate(layoutResId, parent, false);
        return new OfferViewHolder(view);
    }

    @Override
    public int getItemCountImpl(ParallaxRecyclerAdapter<Productos> adapter) {
        return productList.size();
    }

    /**
     * Holds the single offer ImageView, found once per inflated row.
     */
    static class OfferViewHolder extends RecyclerView.ViewHolder {

        ImageView offerImage;

        public OfferViewHolder(View view) {
            super(view);

            offerImage = (ImageView) view.findViewById(R.id.ImageView_ofert);

        }
    }
}
