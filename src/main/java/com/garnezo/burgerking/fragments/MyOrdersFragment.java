/*
 * Shows the signed-in user's order history in a parallax RecyclerView, fetched from the orders web
 * service by a Volley POST that carries the secret key and the stored session token. onCreate
 * reads the token and guest flag from the default shared preferences. A guest gets a dialog
 * offering login or a return home instead of a fetch. Other users get an immediate load in
 * onCreateView, a reload on swipe, and a background thread that posts a reload to the handler
 * every 30 seconds. Each load empties and then replaces the order list held by the ApiClient
 * singleton, and parseOrders and parseProducts turn the JSON reply into Orden and Productos
 * objects.
 */
package com.garnezo.burgerking.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.crash.reporting.ErrorReporter;
import com.garnezo.burgerking.ApiClient;
import com.garnezo.burgerking.MainActivity;
import com.garnezo.burgerking.R;
import com.garnezo.burgerking.adapters.OrderHistoryAdapter;
import com.garnezo.burgerking.activities.LoginActivity;
import com.garnezo.burgerking.model.Orden;
import com.garnezo.burgerking.model.Productos;
import com.garnezo.burgerking.view.DialogFactory;
import com.garnezo.burgerking.view.MessageDialog;
import com.garnezo.burgerking.view.PullToZoomListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyOrdersFragment extends Fragment {

    /**
     * Log tag used when the orders URL is logged.
     */
    private String logTag = MyOrdersFragment.class.getName();

    private View rootView;

    private SwipeRefreshLayout swipeRefreshLayout;
    private PullToZoomListView pullToZoomListView;
    private RecyclerView recyclerView;
    private OrderHistoryAdapter adapter;
    /**
     * Copy of the last successful reply, re-parsed from its string form before its fields are
     * read.
     */
    private JSONObject response;
    //Dialogs
    private ProgressDialog progressDialog;
    private MessageDialog dialog;
//WS Response Vars
    private String responseCode = "0";
    private String responseMessage = "";

    //Auth
    private SharedPreferences prefs;
    /**
     * Falls back to "blank" when no token preference is stored; it is sent as the "token"
     * parameter on every orders request.
     */
    private String token = "blank";
    /**
     * "1" marks a guest. Because the default is "1", a missing preference is treated as a guest,
     * so no polling starts and the login dialog is shown.
     */
    private String userGuest = "1";

    /**
     * Created with the fragment, so runnables posted from the polling thread run on that creating
     * thread's looper, where loadOrders can touch views.
     */
    private Handler mHandler = new Handler();

    public MyOrdersFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Sesion
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The token and guest flag must be read before the polling decision below, which depends
        // on userGuest.
        token = prefs.getString("token", token);
        userGuest = prefs.getString("user_guest", userGuest);

        // Built once here because loadOrders shows it, and loadOrders can first run from
        // onCreateView, a swipe or the polling thread.
        progressDialog = DialogFactory.createProgressDialog(getActivity(), R.style.NewDialogBK);

        //Set title
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.my_orders);
        try {
            // Starts the reload loop for a signed-in user (a guest gets the login prompt). It keeps
            // running until onPause clears running and interrupts the thread.
            if (!userGuest.contentEquals("1")) startPolling();
        } catch (Exception e) {
            // Only a failure to start polling is reported; the screen still loads normally
            // afterwards.
            ErrorReporter.report(e, "critical", "ejecutar timer consulta ordenes");
            e.printStackTrace();
        }
    }

    /**
     * Sets no arguments; all state comes from shared preferences in onCreate.
     */
    public static MyOrdersFragment newInstance() {
        MyOrdersFragment fragment = new MyOrdersFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
        // Any failure while building the views is only printed, and rootView is still returned, so
        // it may be null if inflation itself failed.
        try {
            // Inflate the layout for this fragment
            rootView = inflater.inflate(R.layout.fragment_my_orders, container, false);
            swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.activity_main_swipe_refresh_layout);
            pullToZoomListView = (PullToZoomListView) rootView.findViewById(R.id.PullToZoomListView_myOrders);
            recyclerView = (RecyclerView) rootView.findViewById(R.id.RecyclerView_myOrders);
            int firstColor = R.color.main_color_500;
            int secondColor = R.color.main_color_600;
            int thirdColor = R.color.material_red_600;
            swipeRefreshLayout.setColorSchemeResources(firstColor, secondColor, thirdColor);

            //ListView
            pullToZoomListView.setEnableZoom(true);
            pullToZoomListView.setParallax(true);
            pullToZoomListView.applySettings();
            // Guests get the dialog and no request; loadOrders is skipped entirely for them here.
            if (userGuest.contentEquals("1")) {
                //Sin sesion
                dialog = new MessageDialog(getActivity())
                        .setTitle(R.string.app_name)
                        .setMessage(R.string.message_msgLogin)
                        .setPositiveButton(R.string.iniciar_sesion, new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                Intent iLogin = new Intent(getActivity(), LoginActivity.class);
                                // Started through the fragment rather than the activity. The
                                // dialog is then dismissed, and it is read from the field assigned
                                // before show().
                                MyOrdersFragment.this.startActivity(iLogin);
                                dialog.dismiss();

                            }
                        })
                        .setNegativeButton(R.string.backto, new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {

                                // The negative button opens MainActivity as a new activity instead
                                // of only closing the dialog.
                                Intent iHome = new Intent(getActivity(), MainActivity.class);
                                MyOrdersFragment.this.startActivity(iHome);
                                dialog.dismiss();

                            }
                        });
                dialog.show();
            } else {

                try {
                    // loadOrders throws JSONException only while building its parameters; the
                    // reply is handled asynchronously later.
                    loadOrders();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The request is only queued here, so setRefreshing(false) stops the swipe spinner at
            // once and the progress dialog covers the wait instead.
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    try {
                        loadOrders();
                        swipeRefreshLayout.setRefreshing(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rootView;
    }

    /**
     * Shows the progress dialog, which either listener dismisses. It empties the shared order list
     * before queuing the POST, so until a usable reply arrives that list is empty.
     */
    private void loadOrders() throws JSONException {
        progressDialog.show();
        JSONObject params = new JSONObject();
        ApiClient.getInstance().orderList.clear();
        //Params
        params.put("secret_key", getString(R.string.apy_key_ws).toString());
        params.put("token", token);
        //Log
        Log.i(logTag, "url->" + ApiClient.getInstance().ordersListUrl);
        //WS Call
        String url = ApiClient.getInstance().ordersListUrl;
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                progressDialog.dismiss();
                Log.d("getMyOrders", response.toString());
                try {
                    // The stored code and message are read from this copy; a missing
                    // "codigo_respuesta" or "mensaje_respuesta" throws and is only printed.
                    MyOrdersFragment.this.response = new JSONObject(response.toString());
                    responseCode = MyOrdersFragment.this.response.getString("codigo_respuesta");
                    responseMessage = MyOrdersFragment.this.response.getString("mensaje_respuesta");

                    if (!responseCode.contentEquals("0")) {
                        //La peticion fue procesada
                        ApiClient.getInstance().orderList = parseOrders(MyOrdersFragment.this.response);
                        // With zero orders the RecyclerView keeps whatever adapter it already had;
                        // no empty-state message is shown.
                        if (ApiClient.getInstance().orderList.size() > 0) {
                            adapter = new OrderHistoryAdapter(
                                    getActivity(), R.layout.row_my_orders, ApiClient.getInstance().orderList
                            );
                            // A new layout manager, header view and adapter are built on every
                            // successful load, including each 30-second poll.
                            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                            View v = getActivity().getLayoutInflater().inflate(R.layout.header_my_orders, recyclerView, false);
                            adapter.setParallaxHeader(v, recyclerView);
                            adapter.setData(ApiClient.getInstance().orderList);
                            recyclerView.setAdapter(adapter);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // On a network or HTTP failure the dialog is closed and the error logged; the order list
        // stays as cleared by loadOrders.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("prueba ws", "Error: " + error.getMessage());
                progressDialog.dismiss();
            }
        };

        // POST with params as the JSON body; getHeaders sets the Content-Type, and getPriority
        // keeps Volley's default.
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                url, params, responseListener, errorListener) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                return headers;
            }

            @Override
            public Request.Priority getPriority() {

                return super.getPriority();
            }
        };

        // Queued through the singleton, with the class name passed as the tag.
        ApiClient.getInstance().addToRequestQueue(jsonObjReq, MyOrdersFragment.class.getName(), getActivity());
    }

    /**
     * Returns every order parsed before the first JSONException. For example, if the third of five
     * orders lacks "tag", the first two are returned and the rest are dropped. A reply without
     * "ordenes" yields an empty list, never null.
     */
    private ArrayList<Orden> parseOrders(JSONObject requestResult) {
        ArrayList<Orden> orders = new ArrayList<>();
        org.json.JSONObject ordenJson;

        try {

            // "ordenes" is read as a string and then parsed, so it works whether the server sends
            // the array itself or an array encoded in a string.
            JSONArray ordenesJsonArray = new org.json.JSONArray(requestResult.getString("ordenes"));
            if (ordenesJsonArray.length() > 0) {

                //Recorrer ordenes
                for (int i = 0; i < ordenesJsonArray.length(); i++) {

                    Orden oOrden = new Orden();

                    //Main data for order
                    ordenJson = (org.json.JSONObject) ordenesJsonArray.get(i);
                    oOrden.setId(ordenJson.getString("id"));
                    oOrden.setOrderNumber(ordenJson.getString("numero_orden"));
                    // Kept as the server's string, not derived from the length of "productos".
                    oOrden.setProductCount(ordenJson.getString("cantidad_productos"));
                    //Productos
                    oOrden.setProducts(parseProducts(new org.json.JSONArray(ordenJson.getString("productos"))));
                    oOrden.setTotal(ordenJson.getString("total"));
                    oOrden.setStatus(ordenJson.getString("estado"));
                    oOrden.setDate(ordenJson.getString("fecha"));
                    oOrden.setTime(ordenJson.getString("hora"));
                    oOrden.setTag(ordenJson.getString("tag"));

                    // These four display values are derived through ApiClient helpers from the raw
                    // "fecha" and "hora" strings already stored above.
                    oOrden.setDayLetter(ApiClient.getInstance().getMonthAbbreviation(ordenJson.getString("fecha")));
                    oOrden.setDayNumber(ApiClient.getInstance().getDayOfMonth(ordenJson.getString("fecha")));
                    oOrden.setDay(ApiClient.getInstance().getDayOfWeekName(ordenJson.getString("fecha")));
                    oOrden.setFoodTime(ApiClient.getInstance().getMealPeriod(ordenJson.getString("hora")));

                    //Add order
                    orders.add(oOrden);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return orders;
    }

    /**
     * The list is created before anything can throw, so the result is never null. On a bad entry
     * it holds only the products parsed before it.
     */
    private ArrayList<Productos> parseProducts(org.json.JSONArray productsJsonArray) {
        ArrayList<Productos> products = null;
        org.json.JSONObject productJson;

        try {

            products = new ArrayList<>();
            if (productsJsonArray.length() > 0) {

                //Recorrer productos
                for (int i = 0; i < productsJsonArray.length(); i++) {

                    Productos oProduct = new Productos();

                    //Main data for product
                    productJson = (org.json.JSONObject) productsJsonArray.get(i);

                    // Only the product id is read, stored as the PLU; every other product field
                    // stays at its default.
                    oProduct.setPlu(productJson.getString("id_producto"));

                    //Add product
                    products.add(oProduct);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return products;
    }

    /**
     * Removes only the most recently posted reload and clears running so the loop ends. The
     * interrupt ends a sleep in progress. Polling is started only in onCreate, so it does not
     * restart when the fragment resumes.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (refreshThread != null) {
            try {
                mHandler.removeCallbacks(refreshRunnable);
                running = false;
                refreshThread.interrupt();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Null for guests, which is why onPause checks it before stopping anything.
     */
    private Thread refreshThread;
    private Runnable refreshRunnable;
    /**
     * Volatile so the polling thread sees the false written by onPause on the main thread.
     */
    volatile boolean running = true;

    // Reloads the orders on the main thread every 30 seconds until stopped
    private void startPolling() {
        refreshThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Both conditions are needed because the interrupt from onPause is swallowed by
                // the empty catch below, which clears the interrupted flag. After that only
                // running=false ends the loop.
                while (running && !Thread.currentThread().isInterrupted()) {
                    try {
                        ApiClient.getInstance();
                        // The first reload happens 30 seconds after start, in addition to the one
                        // onCreateView already triggered.
                        Thread.sleep(30000L);
                        // Reassigned on each pass so onPause can remove the latest pending post
                        // from the handler.
                        mHandler.post(refreshRunnable = new Runnable() {
                            @Override
                            public void run() {
                                if (!running) return; // posted just as onPause stopped the loop
                                try {
                                    loadOrders();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } catch (Exception e) { }
                }
            }
        });
        refreshThread.start();
    }
}
