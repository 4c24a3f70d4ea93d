/*
 * Lists users (Usuario) with their photo, name and raw status text, plus a status icon that also
 * acts as the friend action. Tapping the icon of a user whose status is "0" asks to send a friend
 * request through ApiClient.addFriend. Tapping one with status "2" asks to remove the friend
 * through ApiClient.removeFriend and, if that call returns, drops the row. Both calls carry the
 * session key given to the constructor. The list passed in is kept as users, so swipes, swaps and
 * removals change the caller's list.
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
import com.garnezo.burgerking.utils.ImageUtils;
import com.garnezo.burgerking.view.MessageDialog;

import java.util.Collections;
import java.util.List;

public class FriendListAdapter extends ArrayAdapter implements com.nhaarman.listviewanimations.util.Swappable,
        com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.OnDismissCallback {

    private Context context;
    private int layoutResId;
    private ImageLoader imageLoader;
    /**
     * Same list object the constructor received; every removal or swap here mutates it.
     */
    private List<Usuario> users = null;
    private ViewHolder holder;
    private Usuario currentUser;
    /**
     * The dialog shown last. Its button listeners dismiss through this field, so it is assigned
     * before show().
     */
    private MessageDialog dialog;
    private String sessionKey;

    @Override
    public Object getItem(int position) {
        return getUser(position);
    }

    /**
     * context must be an Activity because getView casts it to get the inflater.
     */
    public FriendListAdapter(Context context, int layoutResourceId, List<Usuario> objects, String sessionKeyA) {
        super(context, layoutResourceId, objects);

        this.context = context;
        layoutResId = layoutResourceId;
        users = objects;
        imageLoader = ApiClient.getInstance().getImageLoader(context);

        sessionKey = sessionKeyA;

    }

    public int getCount() {
        return users.size();
    }

    public Usuario getUser(int position) {
        return users.get(position);
    }


    /**
     * position is final because the click listeners below capture it and read users.get(position)
     * when tapped, not when bound.
     */
    public View getView(final int position, View view, ViewGroup parent) {
        currentUser = users.get(position);

        if (view == null) {
            LayoutInflater layoutInflater = ((Activity)context).getLayoutInflater();
            view = layoutInflater.inflate(layoutResId, parent, false);

            holder = new ViewHolder();
            holder.image = (ImageView) view.findViewById(R.id.imageView_perfil);
            holder.name = (TextView) view.findViewById(R.id.textView_Name);
            holder.statusText = (TextView) view.findViewById(R.id.textView_estatus);
            holder.statusImage = (ImageView) view.findViewById(R.id.imageView_status);


            view.setTag(holder);
        } else {
            holder = (ViewHolder)view.getTag();
        }

        ImageUtils.loadImage(holder.image, ApiClient.identity(currentUser.getImage()), null);

        holder.name.setText(currentUser.getName());
        // The status string itself is also shown as the row's text.
        holder.statusText.setText(currentUser.getStatus());

        // "0" gives the add icon, "1" the waiting icon and "2" the delete icon; any other value
        // falls back to the add icon.
        if(currentUser.getStatus().contentEquals("0")) {
            holder.statusImage.setImageResource(R.drawable._add_friend);
        } else if(currentUser.getStatus().contentEquals("1")) {
            holder.statusImage.setImageResource(R.drawable.waiting_friend);
        } else if(currentUser.getStatus().contentEquals("2")) {
            holder.statusImage.setImageResource(R.drawable.delete_friend);
        } else {
            holder.statusImage.setImageResource(R.drawable._add_friend);
        }


        // A new listener replaces the old one on each bind, so a recycled icon acts on the
        // position it was bound to last. Statuses other than "0" and "2" make the tap do nothing.
        holder.statusImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Re-read at tap time, since binds of other rows reassign currentUser.
                currentUser = users.get(position);

                if(currentUser.getStatus().contentEquals("0")) {
                    ((ImageView) view).setImageResource(R.drawable.waiting_friend);
                    notifyDataSetChanged();

                    // The user's name fills the format placeholder in the localized message.
                    dialog = new MessageDialog(context).setTitle(R.string.enviar_solicitud)
                            .setMessage(String.format(context.getResources().getString(R.string.te_gustaria_agregar), currentUser.getName()))
                            .setPositiveButton(R.string.OK, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        // Any exception is printed and swallowed; the dialog
                                        // closes either way.
                                        ApiClient.getInstance().addFriend(sessionKey, users.get(position).getUserId(), context);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(R.string.cancel, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });
                    dialog.show();

                } else if(currentUser.getStatus().contentEquals("2")) {

                    dialog = new MessageDialog(context).setTitle(R.string.eliminar_amigo)
                            .setMessage(R.string.quieres_borrar_este_amigo)
                            .setPositiveButton(R.string.OK, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        // removeFriend reads currentUser as set at tap time. The
                                        // row is removed only if this call returns without
                                        // throwing, since all three steps share one try; the
                                        // dialog closes in both cases.
                                        ApiClient.getInstance().removeFriend(sessionKey, currentUser.getUserId(), context);
                                        users.remove(position);
                                        notifyDataSetChanged();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(R.string.cancel, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });
                    dialog.show();

                }

            }
        });

        return view;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    // An item keeps its id when rows move or go, so the id is the item's, not its position.
    @Override
    public long getItemId(int position) {
        return getItem(position).hashCode();
    }

    @Override
    public void onDismiss(ViewGroup viewGroup, int[] reverseSortedPositions) {
        // Highest positions come first, so removing one does not shift the ones still to come. For
        // example [4, 1] removes index 4 and then index 1.
        for (int position : reverseSortedPositions) {
            removeItem(position);
        }
    }

    public void removeItem(int position) {
        users.remove(position);
        notifyDataSetChanged();
    }

    @Override
    public void swapItems(int startPosition, int endPosition) {
        // Swaps the two entries in place in users, with no refresh call.
        Collections.swap(users, startPosition, endPosition);
    }

    private class ViewHolder {

        ImageView image;
        TextView name;
        TextView statusText;
        ImageView statusImage;

    }
}
