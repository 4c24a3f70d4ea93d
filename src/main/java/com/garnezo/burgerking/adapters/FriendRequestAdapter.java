/*
 * Lists pending friend requests, one user per row with photo and name, plus an accept control and
 * a cancel control. Each control opens a confirm dialog. On OK it calls ApiClient.acceptFriend or
 * ApiClient.rejectFriend with the session key and the user's request id, then removes the row from
 * users and refreshes. The list passed in is kept as users, so those removals, swipes and swaps
 * change the caller's list.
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

public class FriendRequestAdapter extends ArrayAdapter implements com.nhaarman.listviewanimations.util.Swappable,
        com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.OnDismissCallback {

    private Context context;
    private int layoutResId;
    private ImageLoader imageLoader;
    /**
     * Same list object the constructor received, not a copy.
     */
    private List<Usuario> users = null;
    private ViewHolder holder;
    private Usuario currentUser;
    /**
     * The dialog shown last; its buttons dismiss through this field.
     */
    private MessageDialog dialog;
    private String sessionKey;

    @Override
    public Object getItem(int position) {
        return getUser(position);
    }

    /**
     * context must be an Activity, as getView casts it for its inflater.
     */
    public FriendRequestAdapter(Context context, int layoutResourceId, List<Usuario> objects, String sessionKeyA) {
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
     * Listeners are set again on every bind and capture this position, reading users.get(position)
     * only when tapped.
     */
    public View getView(final int position, View view, ViewGroup parent) {
        currentUser = users.get(position);

        if (view == null) {
            LayoutInflater layoutInflater = ((Activity)context).getLayoutInflater();
            view = layoutInflater.inflate(layoutResId, parent, false);

            holder = new ViewHolder();
            holder.image = (ImageView) view.findViewById(R.id.imageView_perfil);
            holder.name = (TextView) view.findViewById(R.id.textView_Name);

            // These are plain Views, so any clickable layout can serve as the button.
            holder.acceptButton = view.findViewById(R.id.LinearLayout_accept_request);
            holder.cancelButton = view.findViewById(R.id.LinearLayout_cancel_request);

            view.setTag(holder);
        } else {
            holder = (ViewHolder)view.getTag();
        }

        ImageUtils.loadImage(holder.image, ApiClient.identity(currentUser.getImage()), null);


        holder.name.setText(currentUser.getName());

        holder.acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Read at tap time from the position this row was bound to.
                currentUser = users.get(position);

                // The name fills the format placeholder of the localized message.
                dialog = new MessageDialog(context).setTitle(R.string.aceptar_amigo)
                        .setMessage(String.format(context.getResources().getString(R.string.deseas_aceptar_solicitud), currentUser.getName()))
                        .setPositiveButton(R.string.OK, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    // Uses the request id, not the user id. The row is removed
                                    // only if this call returns without throwing, and the dialog
                                    // closes in both cases.
                                    ApiClient.getInstance().acceptFriend(sessionKey, currentUser.getRequestId(), context);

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
        });


        holder.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same flow as accept, with rejectFriend and a different title and message.
                currentUser = users.get(position);

                dialog = new MessageDialog(context).setTitle(R.string.cancelar_solicitud)
                        .setMessage(String.format(context.getResources().getString(R.string.deseas_cancelar_solicitud), currentUser.getName()))
                        .setPositiveButton(R.string.OK, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    // If rejectFriend throws, the exception is printed and the row
                                    // stays.
                                    ApiClient.getInstance().rejectFriend(sessionKey, currentUser.getRequestId(), context);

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
        // Highest positions come first, so earlier removals do not shift later ones. For [3, 0],
        // index 3 goes first and index 0 still names the same item.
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
        // Swaps in place in users; no refresh is called here.
        Collections.swap(users, startPosition, endPosition);
    }

    private class ViewHolder {

        ImageView image;
        TextView name;
        View acceptButton;
        View cancelButton;

    }
}
