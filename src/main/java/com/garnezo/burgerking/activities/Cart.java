/*
 * Shows the shopping cart and sends the user on to checkout. On resume or on a swipe, the cart
 * loads in one of two ways. With no saved token, the product ids kept in the local cart database
 * are joined and posted. Otherwise the saved token is posted. Each response replaces the shared
 * cart list in ApiClient and rebuilds the list adapter, the total and the empty view. Row buttons
 * call removeItem and personalizeItem with the row position carried in the view id, and the pay
 * controls let checkout start only when the total reaches a minimum read from preferences.
 */
package com.garnezo.burgerking.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.nhaarman.listviewanimations.appearance.AnimationAdapter;
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.garnezo.burgerking.ApiClient;
import com.garnezo.burgerking.MainActivity;
import com.garnezo.burgerking.R;
import com.garnezo.burgerking.adapters.CartAdapter;
import com.garnezo.burgerking.adapters.CartService;
import com.garnezo.burgerking.model.Carrito;
import com.garnezo.burgerking.utils.database.CartDatabaseHelper;
import com.garnezo.burgerking.view.DialogFactory;
import com.garnezo.burgerking.view.MessageDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the click listener itself so the pay button and the finish-order layout share one
 * onClick.
 */
public class Cart extends AppCompatActivity implements View.OnClickListener {

    private String pendingValue = "blank";
    private String pendingLabel = "blank";
    /**
     * The value "blank" means no token was saved in preferences; every choice between the local
     * database and the server tests for this exact string.
     */
    private String token = "blank";
    /**
     * Server code from the last response; "0" is handled as an empty cart in sendCartRequest.
     */
    private String responseCode = "0";
    private String responseMessage = "";
    private DynamicListView listView;
    private AnimationAdapter listAdapter;
    /**
     * Rebuilt on each cart response around the cartList that ApiClient held at that moment.
     */
    public static CartAdapter cartAdapter;
    private JSONObject cartResponse;
    private TextView totalPriceView;
    private TextView payButton;
    /**
     * Total as text from the server, for example "45.00"; onClick parses it with
     * Double.parseDouble and passes the same text on to CreateOrderActivity. Only a response that
     * has items sets it.
     */
    private String cartTotal = "0.00";
    private String logTag = Cart.class.getName();
    private FirebaseAnalytics analytics;
    private CartDatabaseHelper cartDatabase;
    private ArrayList<Carrito> cartItems;
    private ProgressDialog progressDialog;
    private SharedPreferences prefs;
    private CartService itemRemover;
    /**
     * Wait in milliseconds before a server-side removal closes the dialog and reloads the cart.
     */
    private static int dismissDelayMs = 2000;
    private View finishOrderLayout;
    /**
     * Set from the "personalizar" extra; when it is "1", the next non-empty response opens
     * CustomOrderActivity for the first row and resets it to "0", so this happens once.
     */
    private String customizeFlag = "0";
    /**
     * If the preference "precio_horario" is missing this stays "0", so any cart total passes
     * the minimum check in onClick.
     */
    private String minimumPrice = "0";
    private LinearLayout emptyView;
    private MessageDialog messageDialog;

    private SwipeRefreshLayout swipeRefresh;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cart);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.carrito));

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The minimum order amount and the session token are read once here, so changes made
        // elsewhere apply only after the activity is recreated.
        minimumPrice = prefs.getString("precio_horario", minimumPrice);
        token = prefs.getString("token", token);

        // getExtras() returns null when the activity starts without extras, so the lookup sits in
        // a try and the flag keeps "0".
        try{
            customizeFlag = getIntent().getExtras().getString("personalizar");
        }catch(Exception e){
            // no extras: keep the default flag
        }

        progressDialog = DialogFactory.createProgressDialog(Cart.this, R.style.NewDialogBK);

        listView = (DynamicListView) findViewById(R.id.DynamicListView_Cart);
        emptyView = (LinearLayout) findViewById(R.id.LinearLayout_noData);

        totalPriceView = (TextView) findViewById(R.id.textView_precioTotal);
        payButton = (TextView) findViewById(R.id.Button_pagarAhora);
        finishOrderLayout = findViewById(R.id.RelativeLayout_FinalizaOrden);

        payButton.setOnClickListener(this);
        finishOrderLayout.setOnClickListener(this);

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.activity_main_swipe_refresh_layout);

        swipeRefresh.setColorSchemeColors(
                getResources().getColor(R.color.main_color_500),
                getResources().getColor(R.color.main_color_600),
                getResources().getColor(R.color.main_color_600)
        );

        analytics = FirebaseAnalytics.getInstance(this);

        // setRefreshing(false) runs right after the request is queued, so the spinner stops before
        // the response arrives and the progress dialog marks the load instead.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                try{
                    if(token.contentEquals("blank")){
                        refreshCart();
                    } else{
                        sendCartRequest("");
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
                swipeRefresh.setRefreshing(false);
            }
        });

    }

    /**
     * Joins the local database ids with commas and posts them; for example ids "12" and "7" give
     * "12,7". A null list sends nothing. An empty list leaves the string empty, so sendCartRequest
     * takes its token branch with the "blank" token. The helper and list are nulled in finally, so
     * they live only for this call.
     */
    private void refreshCart(){
        cartItems = new ArrayList<Carrito>();
        cartItems.clear();
        try{
            String paramItemsCart="";

            cartDatabase = new CartDatabaseHelper(getApplicationContext());
            cartItems =cartDatabase.getItems();

            if(cartItems != null){
                for(int i = 0; i < cartItems.size(); i++) {

                    if (paramItemsCart.length() <= 0) {
                        paramItemsCart = cartItems.get(i).getIdProducto();
                    } else {
                        paramItemsCart = paramItemsCart + "," + cartItems.get(i).getIdProducto();
                    }
                }

                sendCartRequest(paramItemsCart);

            }

        } catch (Exception e){
            e.printStackTrace();
        } finally{
            cartDatabase = null;
            cartItems = null;
        }

    }

    /**
     * An empty productsIds posts the saved token to cartListUrl; any other value posts the id list
     * to cartByIdUrl. Both bodies carry the secret key string resource. The request runs through
     * ApiClient's queue, and either listener dismisses the dialog shown here.
     */
    private void sendCartRequest(String productsIds){

        progressDialog.show();

        String url = "";

        JSONObject objeto = new JSONObject();

        // Emptied before the request, so until the response arrives, code reading cartList
        // (onClick, removeItem) sees an empty cart. A new list, as the shown rows' adapter keeps
        // the old one: clearing that under the list view breaks its next layout.
        ApiClient.getInstance().cartList = new ArrayList<Carrito>();

        if(productsIds.contentEquals("")){
            try {

                objeto.put("secret_key", getString(R.string.apy_key_ws).toString());
                objeto.put("token", token);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            url = ApiClient.getInstance().cartListUrl;

        } else{

            try {

                objeto.put("secret_key", getString(R.string.apy_key_ws).toString());
                objeto.put("productos", productsIds);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            url = ApiClient.getInstance().cartByIdUrl;

        }

        Log.i(logTag, "url->"+url);

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,url,
                objeto, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                if(progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
                Log.d("prueba ws", response.toString());
                try {
                    cartResponse = new JSONObject(response.toString());

                    // Both keys are required; if either is missing, getString throws and the catch
                    // below skips every UI update and the analytics event.
                    responseCode = cartResponse.getString("codigo_respuesta");
                    responseMessage = cartResponse.getString("mensaje_respuesta");

                    // Code "0" means an empty cart: the list is hidden, the empty view is shown,
                    // the checkout bar is made invisible and the total reads "Q 0.00".
                    if(responseCode.contentEquals("0")){

                        try {
                            // Refreshes the cart count on MainActivity.icon; a failure here is
                            // swallowed so the cart still renders.
                            ApiClient.getInstance().loadCartCount(getApplicationContext(), MainActivity.icon, token);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        ApiClient.getInstance().cartList = new ArrayList<Carrito>();
                        cartAdapter = new CartAdapter(Cart.this, R.layout.row_cart,ApiClient.getInstance().cartList );
                        listView.setAdapter(listAdapter);

                        swipeRefresh.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                        finishOrderLayout.setVisibility(View.INVISIBLE);
                        totalPriceView.setText("Q 0.00");

                    } else{

                        try {
                            ApiClient.getInstance().loadCartCount(getApplicationContext(), MainActivity.icon, token);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        // Any other code is read as a filled cart, and the parsed rows become the
                        // shared list that onClick, removeItem and personalizeItem index into.
                        ApiClient.getInstance().cartList = parseCartItems(cartResponse);

                        // A non-zero code with no parsed rows only resets the total text, and the
                        // list and empty view keep their last visibility.
                        if(ApiClient.getInstance().cartList.size() > 0) {
                            swipeRefresh.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                            finishOrderLayout.setVisibility(View.VISIBLE);

                            cartAdapter = new CartAdapter(Cart.this, R.layout.row_cart, ApiClient.getInstance().cartList);
                            // Wraps cartAdapter in an alpha fade-in adapter and binds it to
                            // listView before setting it as the list's adapter.
                            listAdapter = new com.nhaarman.listviewanimations.appearance.simple.AlphaInAnimationAdapter(cartAdapter);
                            listAdapter.setAbsListView(listView);
                            listView.setAdapter(listAdapter);

                            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {

                                    if(ApiClient.getInstance().isNetworkAvailable(Cart.this)) {


                                    }

                                }
                            });

                            // Falls back to "0.00" when the response has no total, which keeps the
                            // later Double.parseDouble in onClick valid.
                            cartTotal = cartResponse.has("carrito_total") ? cartResponse.getString("carrito_total") : "0.00";

                            totalPriceView.setText("Q " + cartTotal);

                            if(customizeFlag.contentEquals("1")){
                                Intent intent = new Intent(Cart.this, CustomOrderActivity.class);
                                // Only the first cart row is passed on, with its element id,
                                // single-modifier value and modifier count.
                                intent.putExtra("id_elemento", ApiClient.getInstance().cartList.get(0).getIdElemento());
                                intent.putExtra("modificador_unico", ApiClient.getInstance().cartList.get(0).getModificadorUnico());
                                intent.putExtra("cantidad_modificadores", ApiClient.getInstance().cartList.get(0).getModifierCount());
                                intent.putExtra("id_elemento", ApiClient.getInstance().cartList.get(0).getIdElemento());
                                startActivity(intent);
                                customizeFlag = "0";
                            }


                        } else{

                            totalPriceView.setText("Q 0.00");
                        }



                    }

                    // The lead event is logged for both response codes, with the same "0.00"
                    // fallback for the value.
                    Bundle params = new Bundle();
                    params.putString("currency", "GTQ");
                    params.putString("value", cartResponse.has("carrito_total") ? cartResponse.getString("carrito_total") : "0.00");
                    analytics.logEvent("generate_lead", params);

                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Failures are only logged; the progress dialog is dismissed so that the screen
                // is not left blocked.
                progressDialog.dismiss();
                VolleyLog.d("prueba ws", "Error: " + error.getMessage());
            }
        }) {

            @Override
            public Request.Priority getPriority() {
                return super.getPriority();
            }

            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() {
                // Only Content-Type is set; the token or the ids travel in the JSON body.
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };

        // Adding request to request queue
        ApiClient.getInstance().addToRequestQueue(jsonObjReq, Cart.class.getName(), getApplicationContext());

    }

    /**
     * Reads "carrito_elementos" as a string and parses it again as a JSON array; each row must
     * carry all ten keys. On the first missing key the error is reported and the rows parsed so
     * far are returned, so a bad third row yields a list of two. An empty array gives an empty
     * list.
     */
    private ArrayList<Carrito> parseCartItems(JSONObject response){
        ArrayList<Carrito> products = new ArrayList<>();

        try {
            Carrito item;
            JSONArray productos = new JSONArray(response.getString("carrito_elementos"));
            if(productos.length() > 0) {
                for (int i = 0; i < productos.length(); i++) {
                    item = new Carrito();

                    JSONObject row = (JSONObject) productos.get(i);
                    item.setIdElemento(row.getString("id_elemento"));
                    item.setIdProducto(row.getString("id_producto"));
                    item.setNombreProducto(row.getString("nombre_producto"));
                    item.setPrecioProducto(row.getString("precio_producto"));
                    item.setImagenProducto(row.getString("imagen_producto"));
                    item.setModificadores(row.getString("modificadores"));
                    item.setSide(row.getString("acompanamiento"));
                    item.setDrink(row.getString("bebida"));
                    item.setModificadorUnico(row.getString("modificador_unico"));
                    item.setModifierCount(row.getString("cantidad_modificadores"));
                    products.add(item);
                }
            }

        } catch (JSONException ex) {
            com.crash.reporting.ErrorReporter.report(ex, "critical", "Error parametro no obtenido en servicio carrito");
            ex.printStackTrace();
        }

        return products;
    }

    /**
     * Uses the clicked view's id as the row index, so row views must carry their position as id.
     * With a token, CartService removes the element on the server, and only when it returns false
     * is the dialog closed and the cart reloaded after dismissDelayMs. Without a token, the row's
     * element id is parsed as an int and deleted locally; a result of 0 counts as failure.
     */
    public void removeItem(View view){

        try {
            if(!token.contentEquals("blank")){

                progressDialog.show();

                itemRemover = new CartService();
                if(!itemRemover.removeProductFromCart(getString(R.string.apy_key_ws), ApiClient.getInstance().cartList.get(view.getId()).getIdElemento().toString(), getApplicationContext())){

                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();

                            try{
                                sendCartRequest("");
                            }catch(Exception e){
                                e.printStackTrace();
                            }
                        }
                    }, dismissDelayMs);

                }
            } else{

                cartDatabase = new CartDatabaseHelper(getApplicationContext());
                // The index goes into a fresh getItems() list from the database, not into
                // cartList.
                if( cartDatabase.removeItem(Integer.parseInt(cartDatabase.getItems().get(view.getId()).getIdElemento()) ) == 0 ){
                    Toast.makeText(getApplicationContext(), R.string.message_add_cart_error , Toast.LENGTH_SHORT).show();

                } else {
                    refreshCart();
                    Toast.makeText(getApplicationContext(), R.string.message_remove_cart_successful , Toast.LENGTH_SHORT).show();
                }


            }

        }catch (Exception ex){
            // Any failure, such as an index out of range or an element id that is not a number,
            // ends in the generic toast.
            Toast.makeText(getApplicationContext(), "Error!! ", Toast.LENGTH_SHORT).show();
            ex.printStackTrace();
        }finally{
            itemRemover = null;
        }

    }

    /**
     * Uses the view id as the index into cartList, as removeItem does, and opens
     * CustomOrderActivity for that element.
     */
    public void personalizeItem(View view){
        Intent intent = new Intent(this, CustomOrderActivity.class);
        intent.putExtra("id_elemento", ApiClient.getInstance().cartList.get(view.getId()).getIdElemento());
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
                result = true;
            } break;
            default: {
                result = super.onOptionsItemSelected(item);
            } break;
        }
        return result;
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Reloads on every resume, including the first one after onCreate, which starts no load
     * itself; this also refreshes the cart after returning from CustomOrderActivity or checkout.
     */
    @Override
    protected void onResume() {
        super.onResume();

        try{
            if(token.contentEquals("blank")){
                refreshCart();
            } else{
                sendCartRequest("");
            }
        }catch(Exception e){
            e.printStackTrace();
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
    }


    @Override
    public void onClick(View view) {

        // Both controls run the same checks in order: an empty cartList shows a toast, a total
        // below minimumPrice shows a dialog, and otherwise checkout starts. For example, cartTotal
        // "45.00" against minimumPrice "60" shows the dialog, while "60.00" passes because the
        // test is strictly less-than.
        if (view == payButton) {

            // cartList is emptied when a request starts, so a click during loading lands here.
            if(ApiClient.getInstance().cartList.size() <= 0) {
                Toast.makeText(this, R.string.message_no_productos , Toast.LENGTH_SHORT).show();
            } else{
                if(Double.parseDouble(cartTotal) < Double.parseDouble(minimumPrice)){
                    messageDialog = new MessageDialog(this).setTitle(R.string.informacion).setMessage(String.format(getString(R.string.message_carrito_cantidad), minimumPrice))
                            .setPositiveButton(R.string.OK, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Confirming closes the cart screen as well as the dialog.
                                    messageDialog.dismiss();
                                    finish();
                                }
                            });
                    messageDialog.show();
                } else{

                    Intent createOrder = new Intent(this, CreateOrderActivity.class);
                    // The total is passed on as the server's text under the key
                    // CreateOrderActivity reads.
                    createOrder.putExtra("carrito_total", cartTotal);
                    startActivity(createOrder);

                }

            }

        } else if(view == finishOrderLayout){
            if(ApiClient.getInstance().cartList.size() <= 0) {
                Toast.makeText(this, R.string.message_no_productos , Toast.LENGTH_SHORT).show();
            } else{

                if(Double.parseDouble(cartTotal) < Double.parseDouble(minimumPrice)){
                    messageDialog = new MessageDialog(this).setTitle(R.string.informacion).setMessage(String.format(getString(R.string.message_carrito_cantidad), minimumPrice))
                            .setPositiveButton(R.string.OK, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    messageDialog.dismiss();
                                    finish();
                                }
                            });
                    messageDialog.show();
                } else{

                    Intent createOrder = new Intent(this, CreateOrderActivity.class);
                    createOrder.putExtra("carrito_total", cartTotal);
                    startActivity(createOrder);

                }
            }
        }

    }
}
