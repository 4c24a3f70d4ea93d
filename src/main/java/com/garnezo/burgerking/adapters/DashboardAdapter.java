/*
 * Draws the dashboard's menu tiles, one MenuCategory per row with a title and icon, and turns a
 * tap on the icon into fragment navigation. Each tile's category key is compared with four fixed
 * strings. A match asks the hosting MainActivity to switch from a new DashboardFragment to a new
 * instance of the fragment for that section. The context must be an Activity for inflation and a
 * MainActivity for the taps to work.
 */
package com.garnezo.burgerking.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garnezo.burgerking.MainActivity;
import com.garnezo.burgerking.R;
import com.garnezo.burgerking.fragments.DashboardFragment;
import com.garnezo.burgerking.fragments.MyOrdersFragment;
import com.garnezo.burgerking.fragments.OfertFragment;
import com.garnezo.burgerking.fragments.ProductosFragment;
import com.garnezo.burgerking.fragments.Ubication_tab_fragment;
import com.garnezo.burgerking.model.MenuCategory;

import java.util.ArrayList;

public class DashboardAdapter extends ArrayAdapter<MenuCategory> {
    private ArrayList<MenuCategory> items;
    private Context context;
    private int layoutResId;
    /**
     * Shared by getView and every click listener; each listener reads it again from its own
     * position before it tests the key.
     */
    private MenuCategory selectedItem;



    /**
     * textViewResourceId is used as the whole row layout, not as a text view id, and that layout
     * must contain textView_title and imageView_dashboard.
     */
    public DashboardAdapter(Context context, int textViewResourceId, ArrayList<MenuCategory> objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.layoutResId = textViewResourceId;
        items = objects;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent){
        View view = null;
        final DashboardViewHolder dashboardViewHolder;

        if(convertView==null){
            LayoutInflater layoutInflater =
                    ((Activity)context).getLayoutInflater();
            view = layoutInflater.inflate(this.layoutResId, parent, false);
            dashboardViewHolder = new DashboardViewHolder();

            dashboardViewHolder.titleText = (TextView) view.findViewById(R.id.textView_title);
            dashboardViewHolder.iconImage = (ImageView) view.findViewById(R.id.imageView_dashboard);

            view.setTag(dashboardViewHolder);
        } else {
            view = convertView;
            dashboardViewHolder = (DashboardViewHolder) view.getTag();
        }

        selectedItem = items.get(position);

        // The typeface is created from the asset again on each getView call, once for every tile
        // that is bound.
        Typeface font = Typeface.createFromAsset(this.context.getAssets(), "fonts/block-berthold-condensed.ttf");
        dashboardViewHolder.titleText.setTypeface(font);
        dashboardViewHolder.titleText.setText(selectedItem.getTitle());
        dashboardViewHolder.iconImage.setImageResource(selectedItem.getImageResId());

        dashboardViewHolder.iconImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedItem = items.get(position);
                // Keys are compared exactly, so a key that matches none of the four makes the tap
                // do nothing. Every section passes true as the third argument to switchFragment.
                if (selectedItem.getKey().contentEquals("BK_NOW")) {
                    ((MainActivity) context).switchFragment(DashboardFragment.newInstance(), ProductosFragment.newInstance(), true);
                } else if (selectedItem.getKey().contentEquals("BK_UBICATION")) {
                    ((MainActivity) context).switchFragment(DashboardFragment.newInstance(), Ubication_tab_fragment.newInstance(), true);
                } else if (selectedItem.getKey().contentEquals("BK_THE_NEW")) {
                    ((MainActivity) context).switchFragment(DashboardFragment.newInstance(), OfertFragment.newInstance(), true);
                } else if (selectedItem.getKey().contentEquals("BK_USUALLY_ORDER")) {
                    ((MainActivity) context).switchFragment(DashboardFragment.newInstance(), MyOrdersFragment.newInstance(), true);
                }
            }
        });

        return view;
    }

    public class DashboardViewHolder{
        TextView titleText;
        ImageView iconImage;
    }
}
