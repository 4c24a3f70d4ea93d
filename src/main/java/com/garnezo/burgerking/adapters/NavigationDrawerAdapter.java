/*
 * Supplies rows for a navigation drawer list from DrawerItem objects, using one of three row
 * layouts picked by the layoutType given to the constructor. The layout type never changes over
 * the adapter's life, so a row this adapter inflated and later gets back as convertView has the
 * holder fields that its layout fills. Item ids come from each DrawerItem's own id, not from its
 * position.
 */
package com.garnezo.burgerking.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garnezo.burgerking.R;
import com.garnezo.burgerking.model.DrawerItem;

import java.util.List;

public class NavigationDrawerAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<DrawerItem> items;
    private int layoutType;

    public NavigationDrawerAdapter(Context context, List<DrawerItem> items, int layoutType){
        // The inflater is obtained from the context once, so the context only has to provide the
        // layout inflater service and need not be an Activity.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
        this.layoutType = layoutType;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).getId();
    }

    // layout type 1: text icon and title, 2: title only, otherwise: title and image icon
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView = null;
        final NavigationViewHolder navigationViewHolder;

        if(convertView == null) {
            // Any value other than 1 or 2 falls through to the third layout, for example 0 or 4.
            if (layoutType == 1){
                itemView = inflater.inflate(R.layout.list_view_item_navigation_drawer_1, parent, false);
            } else if (layoutType == 2){
                itemView = inflater.inflate(R.layout.list_view_item_navigation_drawer_2, parent, false);
            } else {
                itemView = inflater.inflate(R.layout.list_view_item_navigation_drawer_3, parent, false);
            }
            navigationViewHolder = new NavigationViewHolder();

            if (layoutType == 1) {
                navigationViewHolder.iconText = (TextView) itemView.findViewById(R.id.icon);
                navigationViewHolder.titleText = (TextView) itemView.findViewById(R.id.title);
            } else if ( layoutType == 2){
                navigationViewHolder.titleText = (TextView) itemView.findViewById(R.id.title);
            } else {
                navigationViewHolder.titleText = (TextView) itemView.findViewById(R.id.title);
                navigationViewHolder.iconImage = (ImageView) itemView.findViewById(R.id.imageView_icon);
            }
            itemView.setTag(navigationViewHolder);
        }
        else {
            itemView = convertView;
            navigationViewHolder = (NavigationViewHolder) itemView.getTag();
        }

        DrawerItem drawerItem = items.get(position);

        // All three layouts have a title view, so the title is set whatever the layout type.
        navigationViewHolder.titleText.setText(drawerItem.getTitleRes());

        // Only type 3 sets an image, because only that holder fills iconImage. A layoutType of 0
        // or 4 also inflates the third layout but skips this step, so it keeps the image the
        // layout defines.
        if (layoutType == 3) {
            navigationViewHolder.iconImage.setImageResource(drawerItem.getIcon());
        }

        return itemView;
    }

    private static class NavigationViewHolder {
        public TextView iconText;
        public TextView titleText;
        public ImageView iconImage;
    }
}
