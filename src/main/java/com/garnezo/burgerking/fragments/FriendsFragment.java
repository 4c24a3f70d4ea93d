/*
 * Fetches one of two server-side user lists, chosen by a list type argument, and shows it as a
 * fade-in list with a button that opens the friend search screen. newInstance stores the type,
 * onCreate reads it along with the saved session token, onCreateView inflates the list and the
 * button, and onActivityCreated starts loadFriends only when a network is reported. loadFriends
 * posts the key and token to the friends base URL followed by the type. Its response handler
 * replaces the userList field on the ApiClient singleton before deciding between a message dialog
 * and a filled list, so that shared field always holds the latest parsed result.
 */
package com.garnezo.burgerking.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.nhaarman.listviewanimations.appearance.AnimationAdapter;
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.garnezo.burgerking.ApiClient;
import com.garnezo.burgerking.R;
import com.garnezo.burgerking.adapters.FriendRequestAdapter;
import com.garnezo.burgerking.adapters.FriendListAdapter;
import com.garnezo.burgerking.activities.SearchFriendsActivity;
import com.garnezo.burgerking.fab.FloatingActionButton;
import com.garnezo.burgerking.model.Usuario;
import com.garnezo.burgerking.view.MessageDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendsFragment extends Fragment {
    private SharedPreferences preferences;
    private MaterialDialog loadingDialog;
    /**
     * Kept when no token is saved in preferences, and then sent as is in the request body.
     */
    private String token = "blank";
    private JSONObject responseJson;
    private String responseCode = "0";
    private String responseMessage = "";
    private MessageDialog messageDialog;
    private View rootView;
    private DynamicListView friendsList;
    private FriendListAdapter friendsAdapter;
    private FriendRequestAdapter requestsAdapter;
    private AnimationAdapter listAnimationAdapter;
    private FloatingActionButton fabAddFriend;
    /**
     * Appended to the friends base URL and compared with "lista" and "solicitudes" to pick the row
     * adapter; any other value still requests that URL but no adapter is set on the list.
     */
    private String listType = "";

    public FriendsFragment() {
    }

    public static FriendsFragment newInstance(String listType) {
        FriendsFragment myFragment = new FriendsFragment();
        // listType is kept in the arguments, so a fragment recreated by the system through the
        // empty constructor asks for the same list.
        Bundle args = new Bundle();
        args.putString("listType", listType);
        myFragment.setArguments(args);

        return myFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the fragment to have been built through newInstance, because the arguments
        // Bundle is the only source of the list type.
        listType = getArguments().getString("listType");
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Falls back to the field's current value, "blank", when no token is stored.
        token = preferences.getString("token", token);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Any exception while inflating or looking up views is only printed, and rootView is
        // returned as far as it was set.
        try {
            rootView = inflater.inflate(R.layout.fragment_friends, container, false);
            friendsList = (DynamicListView) rootView.findViewById(R.id.DynamicListView_Friends);
            fabAddFriend = (FloatingActionButton) rootView.findViewById(R.id.fab_add_friend);
            fabAddFriend.attachToListView(friendsList);

            fabAddFriend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent mIntent = new Intent(getActivity(), SearchFriendsActivity.class);
                    startActivity(mIntent);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        try {
            // The request starts only when ApiClient reports a network; otherwise a short toast is
            // shown and the list stays without an adapter.
            if (ApiClient.getInstance().isNetworkAvailable(getActivity())) {
                loadFriends();
            } else {
                Toast.makeText(getActivity(), "Error conexion!", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Volley runs the request in the background, so the response arrives after this call to
        // super has returned.
        super.onActivityCreated(savedInstanceState);
    }

    private void loadFriends() {

        FragmentActivity context = getActivity();
        // Not cancelable, so it stays on screen until the success or error listener dismisses it.
        loadingDialog = new MaterialDialog.Builder(context)
                .title(R.string.espere)
                .content(R.string.cargando)
                .progress(true, 0)
                .cancelable(false)
                .show();

        JSONObject jsonBody = new JSONObject();
        // The shared list is emptied in place before the new request; when it is still null
        // nothing is done, and the response later replaces the reference anyway.
        if (ApiClient.getInstance().userList != null) {
            ApiClient.getInstance().userList.clear();
        }

        try {
            // The body carries the key from string resources and the session token; a
            // JSONException here is only printed and the request is still sent.
            jsonBody.put("secret_key", getString(R.string.apy_key_ws).toString());
            jsonBody.put("token", token);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String apiUrl = ApiClient.getInstance().friendsBaseUrl;
        // For example, a list type of "lista" gives the base URL with "lista" appended.
        String requestUrl = apiUrl + listType;
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, requestUrl, jsonBody,

                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        // Dismissed first, so the dialog closes whatever the body holds or throws
                        // later.
                        loadingDialog.dismiss();

                        Log.d("prueba ws", response.toString());

                        try {
                            responseJson = new JSONObject(response.toString());
                            // The list is replaced before the code is read, so even a "0" response
                            // overwrites the shared list, with null when the "usuarios" array is
                            // empty or missing.
                            ApiClient.getInstance().userList = parseUsers(responseJson);
                            responseCode = responseJson.getString("codigo_respuesta");
                            responseMessage = responseJson.getString("mensaje_respuesta");

                            // A code of "0" means the server sent only a message for the user; any
                            // other code is taken as a list to show.
                            if (responseCode.contentEquals("0")) {
                                messageDialog = new MessageDialog(getActivity()).setTitle(R.string.informacion).setMessage(responseMessage).setPositiveButton(R.string.OK, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        messageDialog.dismiss();
                                    }
                                });

                                messageDialog.show();
                            } else {
                                // A null list, from an empty array or a parse error, leaves the
                                // view as it was.
                                if(ApiClient.getInstance().userList != null) {
                                    if(listType.contentEquals("lista")) {
                                        friendsAdapter = new FriendListAdapter(getActivity(), R.layout.row_friends_two, ApiClient.getInstance().userList, token);
                                        listAnimationAdapter = new com.nhaarman.listviewanimations.appearance.simple.AlphaInAnimationAdapter(friendsAdapter);
                                        // The fade-in wrapper gets the list through setAbsListView
                                        // before being set as its adapter, so it knows which view
                                        // it animates.
                                        listAnimationAdapter.setAbsListView(friendsList);
                                        friendsList.setAdapter(listAnimationAdapter);

                                        //Establece el evento ClickListener para cada uno de los elementos
                                        friendsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                            @Override
                                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                            }

                                        });

                                        //Evita que el contenedor padre intercepte los eventos Touch de la lista
                                        friendsList.setOnTouchListener(new View.OnTouchListener() {
                                            @Override
                                            public boolean onTouch(View v, MotionEvent event) {
                                                v.getParent().requestDisallowInterceptTouchEvent(true);
                                                // Returning false leaves the touch to the list's
                                                // normal handling after the parent has been told not
                                                // to intercept it.
                                                return false;
                                            }
                                        });

                                    } else if(listType.contentEquals("solicitudes")) {

                                        // Pending requests use their own row layout and adapter,
                                        // but the same shared list and token as the friends
                                        // branch.
                                        requestsAdapter = new FriendRequestAdapter(getActivity(), R.layout.row_request_friends, ApiClient.getInstance().userList, token);
                                        listAnimationAdapter = new com.nhaarman.listviewanimations.appearance.simple.AlphaInAnimationAdapter(requestsAdapter);
                                        listAnimationAdapter.setAbsListView(friendsList);
                                        friendsList.setAdapter(listAnimationAdapter);

                                        //Establece el evento ClickListener para cada uno de los elementos
                                        friendsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                            @Override
                                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                                            }

                                        });

                                        //Evita que el contenedor padre intercepte los eventos Touch de la lista
                                        friendsList.setOnTouchListener(new View.OnTouchListener() {
                                            @Override
                                            public boolean onTouch(View v, MotionEvent event) {
                                                v.getParent().requestDisallowInterceptTouchEvent(true);
                                                return false;
                                            }
                                        });

                                    }
                                }

                            }
                        } catch (JSONException e) {
                            // A missing "codigo_respuesta" or "mensaje_respuesta" key lands here,
                            // after the shared list was already replaced, and nothing is shown.
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        loadingDialog.dismiss();
                        // On a network or server error the dialog is closed and the user is told, so
                        // the empty list is not taken for having no friends.
                        Toast.makeText(context, R.string.error, Toast.LENGTH_SHORT).show();
                        VolleyLog.d("prueba ws", "Error: " + error.getMessage());
                    }
                }

        ) {

            public Request.Priority getPriority() {
                return super.getPriority();
            }

            // The JSON content type is sent as an explicit header alongside the JSON body.
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                return headers;
            }

        };

        // Queued with OfertFragment's class name as the tag, the same tag GiveBurgerFragment uses,
        // together with the current activity.
        ApiClient.getInstance().addToRequestQueue(jsonObjectRequest,
                OfertFragment.class.getName(), getActivity());

    }

    /**
     * Turns the "usuarios" array into Usuario objects, reading request id, user id, username,
     * name, image and status from each entry. The array is read as a string and parsed again. It
     * returns null rather than an empty list when the array has no entries or any JSONException
     * occurs, such as a missing key in one entry, so one bad entry discards the whole result. For
     * example, two complete entries give a list of two, while zero entries give null.
     */
    private ArrayList<Usuario> parseUsers(JSONObject rootJson) {

        ArrayList<Usuario> userList = null;
        JSONArray responseArr = null;

        try {
            userList = new ArrayList<Usuario>();
            responseArr = new JSONArray(rootJson.getString("usuarios"));

            if(responseArr.length() > 0) {
                for (int i = 0; i < responseArr.length(); i++) {
                    Usuario usuario = new Usuario();
                    JSONObject objJson = (JSONObject) responseArr.get(i);
                    usuario.setRequestId( objJson.getString("id_solicitud"));
                    usuario.setUserId( objJson.getString("id_usuario"));
                    usuario.setUsername( objJson.getString("usuario"));
                    usuario.setName( objJson.getString("nombre"));
                    usuario.setImage( objJson.getString("imagen"));
                    usuario.setStatus( objJson.getString("estado"));
                    userList.add(usuario);
                }
            } else {
                userList = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            userList = null;
        }

        return userList;

    }

    /**
     * These lifecycle overrides only call super and add no behavior of their own.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

}
