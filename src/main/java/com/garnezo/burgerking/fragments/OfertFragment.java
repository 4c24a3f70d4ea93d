/*
 * Loads the products of the "NUEVO" category from the products web service and lists them in a
 * parallax RecyclerView. A tap opens ProductoDetalleActivity for the chosen product. onCreate
 * builds the progress dialog and sets the title, onCreateView finds the views, and
 * onActivityCreated sends the request only when ApiClient reports a network. The reply is parsed
 * into the ApiClient singleton's productList, which both the adapter and the click handler read by
 * position; a response code of "0" instead shows the server's message in a dialog.
 */
package com.garnezo.burgerking.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.garnezo.burgerking.ApiClient;
import com.garnezo.burgerking.R;
import com.garnezo.burgerking.adapters.ProductOffersAdapter;
import com.garnezo.burgerking.activities.ProductoDetalleActivity;
import com.garnezo.burgerking.model.Productos;
import com.garnezo.burgerking.view.DialogFactory;
import com.garnezo.burgerking.view.MessageDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfertFragment extends Fragment {

    //WS Response Vars
    private String responseCode = "0";
    private String responseMessage = "";

    //Views
    private View rootView;
    private RecyclerView recyclerView;
    private ProductOffersAdapter adapter;
    /**
     * Copy of the last reply, re-parsed from its string form before any field is read.
     */
    private JSONObject response;
    private DynamicListView listView;
    //Dialogs
    private ProgressDialog progressDialog;
    private MessageDialog dialog;

    public OfertFragment() {
        // Required empty public constructor
    }

    /**
     * Sets no arguments; the request parameters are fixed in loadOffers.
     */
    public static OfertFragment newInstance() {
        OfertFragment fragment = new OfertFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Created here because loadOffers shows it later, from onActivityCreated.
        progressDialog = DialogFactory.createProgressDialog(getActivity(), R.style.NewDialogBK);

        //Set title
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        // The cast requires an AppCompatActivity host whose support action bar is set;
        // super.onCreate runs only after this.
        activity.getSupportActionBar().setTitle(R.string.The_new);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
        try {
            // Inflate the layout for this fragment
            rootView = inflater.inflate(R.layout.fragment_ofert, container, false);
            listView = (DynamicListView) rootView.findViewById(R.id.DynamicListView_Ofert);
            recyclerView = (RecyclerView) rootView.findViewById(R.id.RecyclerView_Ofert);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rootView;
    }

    /**
     * Runs after onCreateView, so recyclerView is already found when the reply arrives. Without a
     * network nothing is requested and no message is shown.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        try {
            if (ApiClient.getInstance().isNetworkAvailable(getActivity())) {
                loadOffers();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Replaces the singleton's productList with a new empty list before the request, so a tap can
     * never reach an older list.
     */
    private void loadOffers() {
        progressDialog.show();
        JSONObject params = new JSONObject();
        ApiClient.getInstance().productList = new ArrayList<Productos>();

        //Params
        try {
            // A failure here is only printed and the request is still sent, possibly without these
            // parameters.
            params.put("secret_key", getString(R.string.apy_key_ws).toString());
            params.put("categoria", "NUEVO");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //WS Call
        String url = ApiClient.getInstance().productsListUrl;
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                progressDialog.dismiss();
                Log.d("prueba ws", response.toString());
                try {
                    OfertFragment.this.response = new JSONObject(response.toString());
                    //Funcion que recorre el array de productos
                    ApiClient.getInstance().productList = parseOffers(OfertFragment.this.response);
                    responseCode = OfertFragment.this.response.getString("codigo_respuesta");
                    responseMessage = OfertFragment.this.response.getString("mensaje_respuesta");
                    if (responseCode.contentEquals("0")) {
                        dialog = new MessageDialog(getActivity())
                                .setTitle(R.string.informacion)
                                .setMessage(responseMessage)
                                .setPositiveButton(R.string.OK, new View.OnClickListener() {
                                    @Override
                                    public void onClick(final View v) {
                                        dialog.dismiss();
                                    }
                                });
                        dialog.show();
                    } else {
                        //Cargar datos a la lista
                        if (ApiClient.getInstance().productList != null) {
                            //RecyclerView
                            adapter = new ProductOffersAdapter(
                                    getActivity(), R.layout.row_oferts, ApiClient.getInstance().productList
                            );
                            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                            View v = getActivity().getLayoutInflater().inflate(R.layout.header_the_new, recyclerView, false);
                            adapter.setParallaxHeader(v, recyclerView);
                            adapter.setData(ApiClient.getInstance().productList);
                            recyclerView.setAdapter(adapter);
                            // Positions index straight into the singleton's productList, which
                            // must still be the list given to this adapter.
                            adapter.setOnClickEvent(new com.poliveira.parallaxrecyclerview.ParallaxRecyclerAdapter.OnClickEvent() {
                                @Override
                                public void onClick(View itemView, int position) {
                                    Intent iProductDetail = new Intent(getActivity(), ProductoDetalleActivity.class);
                                    // putExtra needs Productos to be Serializable or Parcelable;
                                    // the suggestion is also passed on its own.
                                    iProductDetail.putExtra("producto", ApiClient.getInstance().productList.get(position));
                                    iProductDetail.putExtra("sugerencia", ApiClient.getInstance().productList.get(position).getSuggestion());
                                    OfertFragment.this.startActivity(iProductDetail);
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
        };

        // On a failure only the dialog is dismissed and the error logged; productList stays the
        // empty list set in loadOffers.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                VolleyLog.d("prueba ws", "Error: " + error.getMessage());
            }
        };

        // POST with the category and key as the JSON body; the header and priority overrides match
        // the orders screen.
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

        ApiClient.getInstance().addToRequestQueue(jsonObjReq, OfertFragment.class.getName(), getActivity());
    }

    /**
     * Returns null for an empty array or on the first JSONException, discarding products already
     * parsed. For example, if the fourth of five products lacks "imagen_promo", the whole result
     * is null and no list is shown.
     */
    private ArrayList<Productos> parseOffers(JSONObject requestResult) {
        ArrayList<Productos> productList = null;
        JSONArray jsonArrayProducts;
        org.json.JSONObject productJson;

        try {
            productList = new ArrayList<>();
            // "productos" is read as a string and then parsed, accepting either a real array or an
            // array encoded in a string.
            jsonArrayProducts = new org.json.JSONArray(requestResult.getString("productos"));

            if (jsonArrayProducts.length() > 0) {
                //Recorrer productos
                for (int i = 0; i < jsonArrayProducts.length(); i++) {

                    Productos oProduct = new Productos();

                    //Main data for product
                    productJson = (org.json.JSONObject) jsonArrayProducts.get(i);

                    oProduct.setPlu(productJson.getString("plu"));

                    oProduct.setIdCategoria(productJson.getString("id_categoria"));
                    oProduct.setCategoria(productJson.getString("categoria"));
                    // org.json's getDouble and getInt also accept numeric strings, so "precio" and
                    // "modificadores" may arrive quoted.
                    oProduct.setPrice(productJson.getDouble("precio"));
                    oProduct.setName(productJson.getString("nombre"));
                    oProduct.setDescripcion(productJson.getString("descripcion"));
                    oProduct.setImage(productJson.getString("imagen"));
                    oProduct.setImagenLarge(productJson.getString("imagen_large"));
                    oProduct.setImagePromo(productJson.getString("imagen_promo"));
                    oProduct.setSuggestion(productJson.getString("sugerencia"));
                    oProduct.setModificadores(productJson.getInt("modificadores"));

                    //Add product
                    productList.add(oProduct);

                }
            } else {
                productList = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            productList = null;
        }
        return productList;
    }
}
