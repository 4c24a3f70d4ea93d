/*
 * `RecyclerView` adapter that shows each location service as an image plus a name. Images are
 * requested through the Volley `ImageLoader` that `ApiClient` provides for this context.
 * Placeholders are set per holder while each image loads.
 */
package com.garnezo.burgerking.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.garnezo.burgerking.ApiClient;
import com.garnezo.burgerking.R;
import com.garnezo.burgerking.model.UbicationServicios;

import java.util.List;

public class ServicesRecyclerAdapter extends RecyclerView.Adapter<ServicesRecyclerAdapter.ServiceViewHolder>
{
    private List<UbicationServicios> services = null;
    private Context context;
    private int layoutId;
    private LayoutInflater inflater;
    private UbicationServicios currentService;
    private ImageLoader imageLoader;

    public ServicesRecyclerAdapter(Context context, int layoutId, List<UbicationServicios> services) {
        this.context = context;
        this.layoutId = layoutId;
        this.services = services;
        this.inflater = LayoutInflater.from(this.context);
        // The loader is fetched once in the constructor and reused for every bind.
        imageLoader = ApiClient.getInstance().getImageLoader(context);
    }

    @Override
    public ServiceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = inflater.inflate(layoutId,parent,false);

        return new ServiceViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ServiceViewHolder holder, int position) {

        // The image URL is passed through `ApiClient.identity` before loading, as in the product
        // adapters.
        currentService = services.get(position);
        // The same drawable is used both while loading and when loading fails, so a failed image
        // shows the placeholder icon.
        imageLoader.get(ApiClient.identity(currentService.getImage()),
                ImageLoader.getImageListener(holder.image, R.drawable.ic_burger_king, R.drawable.ic_burger_king));


        holder.name.setText(currentService.getName());

    }



    @Override
    public int getItemCount() {
        return services.size();
    }

    public class ServiceViewHolder extends RecyclerView.ViewHolder
    {
        ImageView image;
        TextView name;

        public ServiceViewHolder(View itemView) {
            super(itemView);

            image = (ImageView) itemView.findViewById(R.id.ImageView_services);
            name = (TextView) itemView.findViewById(R.id.TextView_nameServiceUbication);



        }
    }
}
