/*
 * Shows the home screen: a grid of four fixed menu tiles, a cover image fetched from the server,
 * and a cart button in the options menu. onCreate reads cached user, token, schedule and price
 * values from the default SharedPreferences and builds the tile list. onCreateView fills the grid
 * and requests the image only when the network is available. Each onResume refreshes the schedule
 * and settings with POST requests through the ApiClient queue. Their responses write back to the
 * same preferences, and a changed schedule triggers a new image request.
 */
package com.garnezo.burgerking.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.Request;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.ImageLoader;
import com.google.firebase.crash.FirebaseCrash;
import com.garnezo.burgerking.ApiClient;
import com.garnezo.burgerking.R;
import com.garnezo.burgerking.activities.Cart;
import com.garnezo.burgerking.adapters.DashboardAdapter;
import com.garnezo.burgerking.model.MenuCategory;
import com.garnezo.burgerking.utils.FeedImageView;
import com.garnezo.burgerking.view.BKGridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DashboardFragment extends Fragment {

    private BKGridView gridView;
    private DashboardAdapter gridAdapter;
    private View rootView;
    private FeedImageView feedImage;
    /**
     * Cached preference values; each default here is also the fallback passed to getString, so
     * "blank" or "" is kept when a key has never been stored.
     */
    private String userName = "blank", token = "blank", schedule = "", maxAttempts = "", breakfastMinutes = "", lunchMinutes = "", hourPrice = "";
    ImageLoader imageLoader;
    /**
     * Overwritten by every response handler with a parsed copy of its response, so responses from
     * the three requests replace each other's value.
     */
    private JSONObject responseJson;
    private JSONObject settingsJson;
    private ArrayList<MenuCategory> menuItems;
    ActionBar actionBar;
    boolean initialized = false;
    private SharedPreferences preferences;
    private SharedPreferences.Editor prefsEditor;
    private LayerDrawable cartIcon;
    private com.google.firebase.analytics.FirebaseAnalytics analytics;

    private String tag = DashboardFragment.class.getName();

    public static DashboardFragment newInstance(){
        DashboardFragment fragment = new DashboardFragment();
        return fragment;
    }

    public DashboardFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The preference reads and the tile list run before super.onCreate; they only need the
        // attached activity as a Context.
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        userName = preferences.getString("user", userName);
        token = preferences.getString("token", token);
        schedule = preferences.getString("horario", schedule);
        maxAttempts = preferences.getString("max_intentos", maxAttempts);
        breakfastMinutes = preferences.getString("min_desayuno", breakfastMinutes);
        lunchMinutes = preferences.getString("min_almuerzo", lunchMinutes);
        hourPrice = preferences.getString("precio_horario", hourPrice);
        menuItems = new ArrayList<>();

        // The four tiles are handed to DashboardAdapter in this order; each pairs a key string, an
        // icon drawable and a localized title.
        menuItems.add(new MenuCategory("BK_NOW", R.drawable.ic_burger_king, getString(R.string.Order_now)));
        menuItems.add(new MenuCategory("BK_UBICATION", R.drawable.ic_location, getString(R.string.Ubication)));
        menuItems.add(new MenuCategory("BK_THE_NEW", R.drawable.ic_new, getString(R.string.The_new)));
        menuItems.add(new MenuCategory("BK_USUALLY_ORDER", R.drawable.img_mis_ordenes, getString(R.string.my_orders)));

        // Image loader from the ApiClient singleton, passed to the cover image view when its URL
        // arrives.
        imageLoader = ApiClient.getInstance().getImageLoader(getActivity());

        super.onCreate(savedInstanceState);
        try {
            // The cast fails if the host is not an AppCompatActivity, and getSupportActionBar can
            // return null; either failure is reported to FirebaseCrash and the error reporter
            // instead of stopping creation.
            actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            actionBar.setTitle(R.string.app_name);
        } catch (Exception e){
            FirebaseCrash.report(new Exception(getString(R.string.message_set_action_bar_title_error)+": "+e));
            com.crash.reporting.ErrorReporter.report(e, "critical", getString(R.string.message_set_action_bar_title_error));
            e.printStackTrace();
        }
        analytics = com.google.firebase.analytics.FirebaseAnalytics.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            rootView = inflater.inflate(R.layout.fragment_dashboard, container, false);
            gridView = (BKGridView) rootView.findViewById(R.id.gridView_dashboard);
            feedImage = (FeedImageView) rootView.findViewById(R.id.FeedImageView_dashboard);
            ApiClient.getInstance();
            // Offline, the grid gets no adapter, no image is requested and a short toast is shown.
            if (ApiClient.isNetworkAvailable(getActivity())) {
                try {
                    gridAdapter = new DashboardAdapter(getActivity(), R.layout.row_dashboard1, menuItems);
                    gridView.setAdapter(gridAdapter);
                    loadDashboardImage();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(getActivity(), "Error conexion", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        // Returned even after a caught exception; if inflation itself failed, this is null or the
        // view kept from an earlier onCreateView.
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /** api method for image dashboard */
    private void loadDashboardImage(){
        // Posts the secret_key string resource as the JSON body; a JSONException here is only
        // logged and the request goes out with an empty body.
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("secret_key", getString(R.string.apy_key_ws).toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiClient.getInstance();
        String url = ApiClient.portadaImageUrl;

        Response.Listener<JSONObject> jsonResponseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("prueba ws", response.toString());
                try {
                    // getString throws JSONException when imagen_url is missing, which the catch
                    // below logs, so the view keeps its previous image.
                    responseJson = new JSONObject(response.toString());
                    if (responseJson.getString("imagen_url") != null) {
                        // The URL goes through ApiClient.identity before reaching the view with
                        // the shared image loader; the observer attached after it ignores both
                        // load outcomes.
                        feedImage.setImageUrl(ApiClient.identity(responseJson.getString("imagen_url")), imageLoader);
                        feedImage.setResponseObserver(new FeedImageView.ResponseObserver()  {
                            @Override
                            public void onLoadSuccess(){}
                            @Override
                            public void onLoadError() {}
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        };
        // Network or server errors are only written to the Volley debug log, and the image view
        // keeps whatever it showed before.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("prueba ws", "Error: " + error.getMessage());
            }
        };

        // Request a json response from the provided URL
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, jsonBody, jsonResponseListener, errorListener) {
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
        // Add the request to the RequestQueue.
        ApiClient.getInstance().addToRequestQueue(jsonObjectRequest, DashboardFragment.class.getName(), getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes items from the host or from an earlier pass before inflating R.menu.main, so the
        // cart item is not added twice when the menu is rebuilt.
        menu.clear();
        inflater.inflate(R.menu.main, menu);
        final MenuItem menuItem = menu.findItem(R.id.action_addCart);
        // The cart item's icon in the menu resource must be a LayerDrawable, or this cast throws
        // outside the try below.
        cartIcon = (LayerDrawable) menuItem.getIcon();
        // The badge is set to 0 first; loadCartCount then gets the same drawable and the stored
        // token, which is "blank" if none was saved.
        ApiClient.updateBadge(getActivity(), cartIcon, 0);

        try {
            ApiClient.getInstance();
            ApiClient.loadCartCount(getActivity(), cartIcon, token);
        } catch (Exception e){
            e.printStackTrace();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemSelected;
        // The cart item opens the Cart activity and reports the event as handled; any other item
        // goes to the default handling.
        switch (item.getItemId()){
            case R.id.action_addCart:
                Intent intent = new Intent(getActivity(), Cart.class);
                getActivity().startActivity(intent);
                itemSelected = true;
                break;
            default:
                itemSelected = super.onOptionsItemSelected(item);
                break;
        }
        return itemSelected;
    }

    @Override
    public void onResume() {
        // The options menu is requested from onResume rather than onCreate, so onCreateOptionsMenu
        // and its cart count load come after the first resume.
        setHasOptionsMenu(true);
        Log.i(tag, "onResume");
        // Both requests are queued independently, and their responses can arrive in either order;
        // if loadSchedule throws while building its request, loadSettings is skipped and the
        // failure is reported as a schedule error.
        try {
            loadSchedule();
            loadSettings();
        } catch (Exception e){
            FirebaseCrash.report(new Exception(getString(R.string.message_get_schedule_error)));
            com.crash.reporting.ErrorReporter.report(e, "critical", getString(R.string.message_get_schedule_error));
            e.printStackTrace();
        }
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void loadSchedule(){
        // Re-read so that the comparison in the response handler uses the value saved by the
        // previous response, not the one read in onCreate.
        schedule = preferences.getString("horario", schedule);
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("secret_key", getString(R.string.apy_key_ws).toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiClient.getInstance();
        String url = ApiClient.scheduleUrl;
        Response.Listener<JSONObject> jsonResponseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(tag, response.toString());
                try {
                    responseJson = new JSONObject(response.toString());
                    // codigo_respuesta and mensaje_respuesta must both be present, or getString
                    // throws and the response is dropped; any code other than "0" is taken as a
                    // usable schedule.
                    String codigoRespuesta = response.getString("codigo_respuesta");
                    String mensajeRespuesta = response.getString("mensaje_respuesta");
                    if (!codigoRespuesta.contentEquals("0")) {
                        // Reload the dashboard image when the schedule has changed
                        if (!schedule.equalsIgnoreCase(response.getString("horario"))) {
                            loadDashboardImage();
                        }
                        // The schedule is saved even when it has not changed, and commit writes
                        // synchronously; the schedule field itself is only updated when
                        // preferences are read again.
                        prefsEditor = preferences.edit();
                        prefsEditor.putString("horario", response.getString("horario"));
                        prefsEditor.commit();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e){
                    e.printStackTrace();
                }

            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(tag, "Error: " + error.getMessage());
            }
        };
        // Request a json response from the provided URL
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, jsonBody, jsonResponseListener, errorListener) {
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

        // Add the request to the RequestQueue.
        ApiClient.getInstance().addToRequestQueue(jsonObjectRequest, DashboardFragment.class.getName(), getActivity());
    }

    private void loadSettings(){
        // schedule holds the value stored when this call starts, so a newer schedule from the
        // concurrent loadSchedule response is only seen on the next resume.
        schedule = preferences.getString("horario", schedule);
        maxAttempts = preferences.getString("max_intentos", maxAttempts);
        breakfastMinutes = preferences.getString("min_desayuno", breakfastMinutes);
        lunchMinutes = preferences.getString("min_almuerzo", lunchMinutes);
        hourPrice = preferences.getString("precio_horario", hourPrice);
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("secret_key", getString(R.string.apy_key_ws).toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiClient.getInstance();
        String url = ApiClient.configUrl;
        Response.Listener<JSONObject> jsonResponseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(tag, response.toString());
                try {
                    responseJson = new JSONObject(response.toString());
                    String codigoRespuesta = response.getString("codigo_respuesta");
                    String mensajeRespuesta = response.getString("mensaje_respuesta");
                    if (!codigoRespuesta.contentEquals("0")) {
                        String settings = response.getString("settings");
                        // settings must be a JSON object with max_intentos, min_desayuno and
                        // min_almuerzo; a missing key throws before commit, so nothing from this
                        // response is saved.
                        settingsJson = response.getJSONObject("settings");

                        String maxIntentos = settingsJson.getString("max_intentos");
                        String minDesayuno = settingsJson.getString("min_desayuno");
                        String minAlmuerzo = settingsJson.getString("min_almuerzo");
                        prefsEditor = preferences.edit();
                        prefsEditor.putString("max_intentos", maxIntentos);
                        prefsEditor.putString("min_desayuno", minDesayuno);
                        prefsEditor.putString("min_almuerzo", minAlmuerzo);
                        // PM is tested first, so a schedule containing both markers, such as "7:00
                        // AM - 3:00 PM", stores the min_almuerzo value as precio_horario; a
                        // schedule with neither marker leaves the stored precio_horario unchanged.
                        if (schedule.contains("PM")) {
                            prefsEditor.putString("precio_horario", minAlmuerzo);
                        } else if (schedule.contains("AM")) {
                            prefsEditor.putString("precio_horario", minDesayuno);
                        }
                        // All the keys written above go out in this one commit, so readers see
                        // either the old set or the whole new one.
                        prefsEditor.commit();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        };
        // Errors are only logged, and the previously stored settings stay in place.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(tag, "Error: " + error.getMessage());
            }
        };
        // Request a json response from the provided URL
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, jsonBody, jsonResponseListener, errorListener) {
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
        // Add the request to the RequestQueue.
        ApiClient.getInstance().addToRequestQueue(jsonObjectRequest, DashboardFragment.class.getName(), getActivity());
    }
}
