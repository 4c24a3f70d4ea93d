/*
 * Lets a signed-in user search other users by text and shows the matches in an animated list.
 * onCreate reads the session token from the default preferences and wires the keyboard's search
 * action to searchFriends. searchFriends posts the query with that token and, from the reply,
 * fills ApiClient's shared friendList through parseUsers. After each successful search a new
 * adapter is built over that shared list. The clear button only empties the search field and
 * leaves the last results on screen.
 */
package com.garnezo.burgerking.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.nhaarman.listviewanimations.appearance.AnimationAdapter;
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.garnezo.burgerking.ApiClient;
import com.garnezo.burgerking.R;
import com.garnezo.burgerking.adapters.FriendListAdapter;
import com.garnezo.burgerking.model.Usuario;
import com.garnezo.burgerking.view.MessageDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchFriendsActivity extends ActionBarActivity implements View.OnClickListener{

    private SharedPreferences prefs;
    /**
     * token falls back to "blank" when preferences hold none, and that value is then sent as is.
     */
    private String token = "blank", codeResponse = "0", messageResponse = "";
    private JSONObject responseJson;
    private MaterialDialog loadingDialog;
    private DynamicListView friendsList;
    private EditText searchField;
    private TextView clearButton;
    private AnimationAdapter animationAdapter;
    private FriendListAdapter friendsAdapter;
    private MessageDialog infoDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_friends);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.agregar_amigo));
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        token = prefs.getString("token", token);

        searchField = (EditText)findViewById(R.id.search_field);
        clearButton = (TextView)findViewById(R.id.search_x);
        friendsList = (DynamicListView)findViewById(R.id.DynamicListView_Friends);

        clearButton.setOnClickListener(this);

        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action does anything; any other action id falls
                // through to the return below.
                if(actionId == EditorInfo.IME_ACTION_SEARCH){
                    //search completed
                    if(v.getText().toString().trim().contentEquals("")){
                        // The keyboard is hidden from the view that has the focus on this screen.
                        if (getCurrentFocus()!=null) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                        }
                    }else{
                        // The query sent is the untrimmed field text, so " ana " keeps its spaces
                        // even though the emptiness test trimmed it.
                        if (getCurrentFocus()!=null) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                        }

                        try{
                            searchFriends(searchField.getText().toString());
                        }catch(Exception ex){
                            ex.printStackTrace();
                        }
                    }

                }

                // Returning false lets the default editor action handling run as well.
                return false;
            }
        });
    }

    //Search users matching the given text
    private void searchFriends(String query){
        // The spinner cannot be cancelled by the user; only the response listener or the error
        // listener dismisses it.
        loadingDialog = new MaterialDialog.Builder(this)
                .title(R.string.espere)
                .content(R.string.cargando)
                .progress(true, 0)
                .cancelable(false).show();

        JSONObject params = new JSONObject();
        // The shared list from the previous search is emptied before the new request, so a failed
        // request leaves no old entries in it.
        if (ApiClient.getInstance().friendList != null) ApiClient.getInstance().friendList.clear();

        try {
            params.put("secret_key", getString(R.string.apy_key_ws).toString());
            params.put("token", token);
            params.put("busqueda", query);
        }catch (JSONException e) {
            e.printStackTrace();
        }

        String url = ApiClient.getInstance().searchFriendsUrl;

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                loadingDialog.dismiss();
                Log.d("prueba ws",  response.toString());
                try{
                    // The user list is parsed before the result code is checked, so even a code
                    // "0" reply replaces friendList, with null when it has no usable users.
                    responseJson = new JSONObject(response.toString());
                    ApiClient.getInstance().friendList = parseUsers(responseJson);
                    codeResponse = responseJson.getString("codigo_respuesta");
                    messageResponse = responseJson.getString("mensaje_respuesta");
                    //Error code: show the server message
                    if(codeResponse.contentEquals("0")){
                        infoDialog = new MessageDialog(SearchFriendsActivity.this)
                                .setTitle(R.string.informacion)
                                .setMessage(messageResponse)
                                .setPositiveButton(R.string.OK, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        infoDialog.dismiss();
                                    }
                                });
                        infoDialog.show();
                    }else {
                        // When the list is null, because the users array was empty or malformed,
                        // no new adapter is set and the previous rows stay on screen.
                        if (ApiClient.friendList != null) {
                            friendsAdapter = new FriendListAdapter(SearchFriendsActivity.this, R.layout.row_friends_two, ApiClient.getInstance().friendList, token);
                            // The wrapper fades rows in as they appear, and setAbsListView gives
                            // it the list it animates.
                            animationAdapter = new com.nhaarman.listviewanimations.appearance.simple.AlphaInAnimationAdapter(friendsAdapter);
                            animationAdapter.setAbsListView(friendsList);
                            friendsList.setAdapter(animationAdapter);

                            friendsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {


                                @Override
                                public void onItemClick(AdapterView<?> parent, View view,
                                                        int position, long id) {

                                }
                            });

                            friendsList.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    // Asks the parent not to intercept touches so the list keeps
                                    // its scroll gestures; returning false leaves normal handling
                                    // to the list.
                                    v.getParent().requestDisallowInterceptTouchEvent(true);
                                    return false;
                                }

                            });
                        }
                    }
                }catch(JSONException e){
                    e.printStackTrace();
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("prueba ws",  "Error: " + error.getMessage());
                loadingDialog.dismiss();
            }
        };

        JsonObjectRequest jsonRequest = new JsonObjectRequest(
                Request.Method.POST, url, params, listener, errorListener)
        {
            @Override
            public Request.Priority getPriority() {
                return super.getPriority();
            }

            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                return headers;
            }

        };
        ApiClient.getInstance().addToRequestQueue(jsonRequest, SearchFriendsActivity.class.getName(), this);

    }

    //Parse friends list from JSON WS; null when empty or invalid
    private ArrayList<Usuario> parseUsers(JSONObject response){
        // Returns null rather than an empty list when there are no users, and also when any
        // element lacks a key. For example, two users where the second has no estado give null,
        // not a one-item list.
        ArrayList<Usuario> usersList = null;
        try {
            usersList = new ArrayList<>();
            // usuarios is read as a string and parsed again, which accepts either a real array or
            // a string holding one.
            JSONArray jsonusers = new JSONArray(response.getString("usuarios"));
            if(jsonusers.length()>0){
                for (int i=0; i<jsonusers.length(); i++){
                    Usuario user = new Usuario();
                    // A non-object element throws ClassCastException rather than JSONException; it
                    // escapes this catch and is printed by the listener's general catch.
                    JSONObject jsonUser = (JSONObject) jsonusers.get(i);
                    user.setUserId(jsonUser.getString("id_usuario"));
                    user.setUsername(jsonUser.getString("usuario"));
                    user.setName(jsonUser.getString("nombre"));
                    user.setImage(jsonUser.getString("imagen"));
                    user.setStatus(jsonUser.getString("estado"));
                    usersList.add(user);
                }
            } else {
                usersList = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            usersList = null;
        }
        return usersList;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // Only the clear button is registered with this listener; setting null text empties the
        // field without searching or clearing the list.
        switch(v.getId()){
            case R.id.search_x:
                searchField.setText(null);
                break;
        }
    }
}
