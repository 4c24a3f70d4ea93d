package com.garnezo.burgerking.fragments;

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

import com.afollestad.materialdialogs.f;
import com.android.volley.l;
import com.android.volley.n;
import com.android.volley.s;
import com.android.volley.t;
import com.android.volley.toolbox.j;
import com.nhaarman.listviewanimations.a.a_2;
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.garnezo.burgerking.ApiClient;
import com.garnezo.burgerking.R;
import com.garnezo.burgerking.adapters.UserAdapter;
import com.garnezo.burgerking.model.Usuario;
import com.garnezo.burgerking.view.MessageDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that loads the user list from friendsListUrl and shows one row per user.
 */
public class GiveBurgerFragment extends Fragment {
    private SharedPreferences preferences;
    private f loadingDialog;
    private String token = "blank";
    private JSONObject responseJson;
    private String responseCode = "0";
    private String responseMessage = "";
    private MessageDialog messageDialog;
    private View rootView;
    private DynamicListView friendsList;
    private UserAdapter friendsAdapter;
    private a_2 listAnimationAdapter;

    public GiveBurgerFragment() {
    }

    public static GiveBurgerFragment newInstance() {
        GiveBurgerFragment myFragment = new GiveBurgerFragment();
        return myFragment;
    }

    @Override
    public void b(Bundle savedInstanceState) {
        super.b(savedInstanceState);
        preferences = PreferenceManager.getDefaultSharedPreferences(j());
        // Until a token has been stored, the request is sent with the field default "blank".
        token = preferences.getString("token", token);
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            rootView = inflater.inflate(R.layout.fragment_give_burger, container, false);
            friendsList = (DynamicListView) rootView.findViewById(R.id.DynamicListView_Friends);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rootView;
    }

    @Override
    public void d(Bundle savedInstanceState) {
        try {
            // The request is sent only when the network is available; otherwise a toast is shown
            // and the list stays empty.
            if (ApiClient.getInstance().isNetworkAvailable(j())) {
                loadUsers();
            } else {
                Toast.makeText(j(), "Error conexion!", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.d(savedInstanceState);
    }

    /**
     * Posts secret_key and token and fills the list from the "usuarios" array in the response.
     */
    private void loadUsers() {

        FragmentActivity context = j();
        // The dialog cannot be cancelled, so it stays up until one of the request callbacks
        // dismisses it.
        loadingDialog = new f.a(context)
                .a(R.string.espere)
                .b(R.string.cargando)
                .a(true, 0)
                .a(false)
                .c();

        JSONObject jsonBody = new JSONObject();
        // Clears the list that ApiClient shares across screens before the request goes out, so
        // other readers see it empty until the response arrives.
        if (ApiClient.getInstance().userList != null) {
            ApiClient.getInstance().userList.clear();
        }

        try {
            jsonBody.put("secret_key", a(R.string.apy_key_ws).toString());
            jsonBody.put("token", token);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String requestUrl = ApiClient.getInstance().friendsListUrl;

        j jsonObjectRequest = new j(1, requestUrl, jsonBody,

                new n.b<JSONObject>() {

                    @Override
                    public void a(JSONObject response) {

                        loadingDialog.dismiss();

                        Log.d("prueba ws", response.toString());

                        try {
                            responseJson = new JSONObject(response.toString());
                            // A null result, from an empty or malformed "usuarios" array, skips
                            // the adapter setup below.
                            ApiClient.getInstance().userList = parseUsers(responseJson);
                            responseCode = responseJson.getString("codigo_respuesta");
                            responseMessage = responseJson.getString("mensaje_respuesta");

                            // A response code of "0" means the server returned a message for the
                            // user instead of data, so it is shown in a dialog.
                            if (responseCode.contentEquals("0")) {
                                messageDialog = new MessageDialog(j()).setTitle(R.string.informacion).setMessage(responseMessage).setPositiveButton(R.string.OK, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        messageDialog.dismiss();
                                    }
                                });

                                messageDialog.show();
                            } else {
                                if(ApiClient.getInstance().userList != null) {
                                    friendsAdapter = new UserAdapter(j(), R.layout.row_friends, ApiClient.getInstance().userList);
                                    listAnimationAdapter = new com.nhaarman.listviewanimations.a.a.a(friendsAdapter);
                                    listAnimationAdapter.a(friendsList);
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
                                            // Keeps the parent container from taking over the
                                            // gesture while the user scrolls the list. Returning
                                            // false lets the list handle the touch itself.
                                            v.getParent().requestDisallowInterceptTouchEvent(true);
                                            return false;
                                        }
                                    });
                                }

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                },

                new n.a() {
                    @Override
                    public void a(s error) {
                        loadingDialog.dismiss();
                        // Errors are only logged and the user sees no message.
                        t.b("prueba ws", "Error: " + error.getMessage());
                    }
                }

        ) {

            public l.a r() {
                return super.r();
            }

            public Map<String, String> h() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                return headers;
            }

        };

        // The request is tagged with OfertFragment's class name, so cancelling by that tag also
        // cancels this request.
        ApiClient.getInstance().addToRequestQueue(jsonObjectRequest,
                OfertFragment.class.getName(), j());
    }

    /**
     * Unlike the friends parser, this one reads no id_solicitud or estado. It returns null on an
     * empty array or on any missing field.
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
                    usuario.setIdUsuario( objJson.getString("id_usuario"));
                    usuario.setUsuario( objJson.getString("usuario"));
                    usuario.setNombre( objJson.getString("nombre"));
                    usuario.setImagen( objJson.getString("imagen"));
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

}
