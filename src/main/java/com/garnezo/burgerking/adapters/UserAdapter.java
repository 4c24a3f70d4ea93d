/*
 * Lists Usuario entries, each with an avatar fetched through the ImageLoader from ApiClient and
 * the user's name, and lets the list animation library reorder rows and remove them by swipe.
 * getView reuses rows through a holder kept in the view's tag. Removals and swaps act on the list
 * passed to the constructor, so the caller sees that list change.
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
import com.garnezo.burgerking.model.Usuario;

import java.util.Collections;
import java.util.List;

public class UserAdapter extends ArrayAdapter implements com.nhaarman.listviewanimations.util.Swappable,
        com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.OnDismissCallback {
    private List<Usuario> users = null;
    private Context context;
    private int layoutResId;
    private ImageLoader imageLoader;
    /**
     * Set to the row being drawn at the start of each getView call.
     */
    private Usuario currentUser;

    @Override
    public Object getItem(int position) {
        return getUser(position);
    }

    /**
     * The context must be an Activity, because getView casts it to get the inflater; the image
     * loader is fetched once here and used for every row.
     */
    public UserAdapter(Context context, int resource, List items){
        super(context, resource, items);
        this.context = context;
        this.layoutResId = resource;
        this.users = items;
        imageLoader = ApiClient.getInstance().getImageLoader(context);
    }

    @Override
    public int getCount() {
        return users.size();
    }

    public Usuario getUser(int position){
        return users.get(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent){
        View view = null;
        final UserViewHolder userViewHolder;
        currentUser = users.get(position);

        if(convertView==null){
            LayoutInflater layoutInflater =
                    ((Activity)context).getLayoutInflater();
            view = layoutInflater.inflate(this.layoutResId, parent, false);
            userViewHolder = new UserViewHolder();

            userViewHolder.avatarView = (ImageView) view.findViewById(R.id.imageView_perfil);
            userViewHolder.nameView = (TextView ) view.findViewById(R.id.textView_Name);

            view.setTag(userViewHolder);
        } else {
            view = convertView;
            userViewHolder = (UserViewHolder) view.getTag();
        }

        // The default profile drawable serves as placeholder and as error image, so a user without
        // a picture that loads still shows an avatar.
        imageLoader.get(ApiClient.identity(currentUser.getImage()),
                ImageLoader.getImageListener(userViewHolder.avatarView, R.drawable.imagen_perfil_default, R.drawable.imagen_perfil_default));
        userViewHolder.nameView.setText(currentUser.getName());

        return view;
    }

    @Override
    public boolean hasStableIds() { return true; }

    // An item keeps its id when rows move or go, so the id is the item's, not its position.
    @Override
    public long getItemId(int position) { return getItem(position).hashCode(); }

    @Override
    public void onDismiss(ViewGroup listView, int[] reverseSortedPositions) {
        // Positions come highest first, so removing one leaves the lower positions valid; for rows
        // 2 and 5, index 5 goes before 2.
        for (int position : reverseSortedPositions) {
            removeUser(position);
        }
    }

    /**
     * notifyDataSetChanged makes the list redraw without the removed user; a location out of range
     * throws from List.remove.
     */
    public void removeUser(int location){
        users.remove(location);
        notifyDataSetChanged();
    }

    @Override
    public void swapItems(int originalPosition, int newPosition) {
        // The entries are swapped in place without a call to notifyDataSetChanged.
        Collections.swap(users, originalPosition, newPosition);
    }

    private class UserViewHolder{
        ImageView avatarView;
        TextView nameView;
    }
}
