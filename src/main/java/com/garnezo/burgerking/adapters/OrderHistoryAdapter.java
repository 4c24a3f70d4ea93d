/*
 * Fills a parallax RecyclerView with past orders (Orden). Each row shows the day letter, day
 * number, day and food time, plus a button that opens the order's detail screen. Orders whose
 * numeric status is 0 to 5 trigger loadOrderStatus, which posts the order id to ApiClient's
 * consultOrderUrl. On a good reply it writes the payment and status fields back into the same
 * Orden before the button reappears. A row's pending request is kept in its button's tag so that a
 * later bind of that holder can cancel it. Parsing or network failures show the row's error text.
 */
package com.garnezo.burgerking.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.poliveira.parallaxrecyclerview.ParallaxRecyclerAdapter;
import com.garnezo.burgerking.ApiClient;
import com.garnezo.burgerking.R;
import com.garnezo.burgerking.activities.DetailMyOrderActivity;
import com.garnezo.burgerking.model.Orden;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderHistoryAdapter extends ParallaxRecyclerAdapter<Orden> {

    /**
     * Log tag, set to the class's full name.
     */
    private String TAG = OrderHistoryAdapter.class.getName();
    private Context context;
    private int layoutResId;
    private ImageLoader imageLoader;
    /**
     * The list handed to the constructor and to the parent class; positions index into it
     * directly.
     */
    private List<Orden> orders = null;
    private Orden selectedOrder;

    /**
     * Last reply with its code and message; the reply to every request overwrites these shared
     * fields.
     */
    private JSONObject response;
    private String responseCode = "0";
    private String responseMessage = "";


    public OrderHistoryAdapter(Context context, int layoutResourceId, List<Orden> objects) {
        super(objects);
        this.context = context;
        layoutResId = layoutResourceId;
        orders = objects;
        imageLoader = ApiClient.getInstance().getImageLoader(context);


    }


    @Override
    public void onBindViewHolderImpl(RecyclerView.ViewHolder holdera, ParallaxRecyclerAdapter<Orden> adapter, final int position) {
        // Also overwritten by each bind and each tap.
        selectedOrder = orders.get(position);

        ((OrderViewHolder)holdera).dayLetter.setText(selectedOrder.getDayLetter());
        ((OrderViewHolder)holdera).dayNumber.setText(selectedOrder.getDayNumber());
        ((OrderViewHolder)holdera).dayText.setText(selectedOrder.getDay());
        ((OrderViewHolder)holdera).foodTimeText.setText(selectedOrder.getFoodTime());


        // A recycled holder still shows its last order: the status reply on the way for that order
        // is cancelled, and the label and error text start again as the layout has them.
        if (((OrderViewHolder)holdera).statusButton.getTag() instanceof Request) ((Request) ((OrderViewHolder)holdera).statusButton.getTag()).cancel();
        ((OrderViewHolder)holdera).statusButton.setText(R.string.ver_orden);
        ((OrderViewHolder)holdera).errorText.setVisibility(View.GONE);

        // parseInt throws NumberFormatException for a status that is not a number. For example "3"
        // shows the progress and sends a request, and "6" shows the button labelled to order
        // again. "x" lands in the first catch, which hides the progress and the button and shows
        // the error text.
        try {

            // statuses 0 to 5 are still in progress and are queried from the server
            if(Integer.parseInt(selectedOrder.getStatus()) >= 0 && 5 >= Integer.parseInt(selectedOrder.getStatus())) {

                // Passes this row's views into the request; the progress shows until its reply.
                ((OrderViewHolder)holdera).statusProgress.setVisibility(View.VISIBLE);
                ((OrderViewHolder)holdera).statusButton.setVisibility(View.GONE);
                // orders.get(position) is the Orden the reply will update, so a later tap passes
                // the updated object.
                loadOrderStatus(orders.get(position).getId(), ((OrderViewHolder) holdera).statusProgress, ((OrderViewHolder) holdera).statusButton, ((OrderViewHolder) holdera).errorText, orders.get(position));

            } else {
                ((OrderViewHolder)holdera).statusProgress.setVisibility(View.GONE);
                ((OrderViewHolder)holdera).statusButton.setVisibility(View.VISIBLE);
            }


            // Statuses 6 and 7 change the button label to reorder; any other status keeps the
            // label set above.
            if(Integer.parseInt(selectedOrder.getStatus()) == 6 || Integer.parseInt(selectedOrder.getStatus()) == 7) {
                ((OrderViewHolder)holdera).statusButton.setText(R.string.pedir_de_nuevo);
            }



        } catch (NumberFormatException e) {
            ((OrderViewHolder)holdera).statusProgress.setVisibility(View.GONE);
            ((OrderViewHolder)holdera).errorText.setVisibility(View.VISIBLE);
            ((OrderViewHolder)holdera).statusButton.setVisibility(View.GONE);
            e.printStackTrace();
        } catch (Exception e) {
            ((OrderViewHolder)holdera).statusProgress.setVisibility(View.GONE);
            ((OrderViewHolder)holdera).errorText.setVisibility(View.VISIBLE);
            ((OrderViewHolder)holdera).statusButton.setVisibility(View.GONE);
            e.printStackTrace();
        }


        ((OrderViewHolder)holdera).statusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Read at tap time; for a queried order this is the same object that
                // loadOrderStatus updates.
                selectedOrder = orders.get(position);



                Intent viewOrder = new Intent(context, DetailMyOrderActivity.class);
                // The whole Orden travels as the "obj_order" extra, so it must be Serializable or
                // Parcelable for this call to compile.
                viewOrder.putExtra("obj_order", selectedOrder);
                context.startActivity(viewOrder);



            }
        });



    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolderImpl(ViewGroup parent, ParallaxRecyclerAdapter<Orden> adapter, int viewType) {
        // context must be an Activity for this cast.
        LayoutInflater layoutInflater = ((Activity)context).getLayoutInflater();
        View view = layoutInflater.inflate(layoutResId, parent, false);
        return new OrderViewHolder(view);
    }

    @Override
    public int getItemCountImpl(ParallaxRecyclerAdapter<Orden> adapter) {
        // The count follows orders, the list the constructor kept.
        return orders.size();
    }


    /**
     * Static, so it holds no reference to the adapter; the seven views are looked up once per
     * inflated row.
     */
    static class OrderViewHolder extends RecyclerView.ViewHolder {
        TextView dayLetter;
        TextView dayNumber;
        TextView dayText;
        TextView foodTimeText;
        TextView statusButton;
        ProgressBar statusProgress;
        TextView errorText;

        public OrderViewHolder(View view) {
            super(view);
            dayLetter = (TextView) view.findViewById(R.id.TextView_day_letter);
            dayNumber = (TextView) view.findViewById(R.id.TextView_day_number);
            dayText = (TextView) view.findViewById(R.id.textView_day);
            foodTimeText = (TextView) view.findViewById(R.id.textView_foodTime);
            // The button is a TextView, so setText and setTag work on it directly.
            statusButton = (TextView) view.findViewById(R.id.Button_statusOrder);
            statusProgress = (ProgressBar) view.findViewById(R.id.ProgressBar_status);
            errorText = (TextView) view.findViewById(R.id.TextView_error);

        }
    }


    /**
     * The views passed in belong to the holder bound at call time; the request's listeners write
     * to them when the reply arrives.
     */
    private void loadOrderStatus(final String orderID,final ProgressBar statusProgress, final TextView statusButton, final TextView errorText, final Orden orderItem) {


        JSONObject jsonBody = new JSONObject();
        try {
            // The value comes from a string resource and is sent with the order id as the POST
            // body.
            jsonBody.put("secret_key", context.getString(R.string.apy_key_ws));

            jsonBody.put("id_orden", orderID);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = ApiClient.getInstance().consultOrderUrl;

        Log.i(TAG, "url->" + url);

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, jsonBody, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject jsonObject) {
                // The progress hides on every reply, before any parsing.
                statusProgress.setVisibility(View.GONE);

                Log.d("prueba ws", jsonObject.toString());

                try {
                    // Each getString below throws JSONException when its key is missing. That
                    // jumps to the catch before any setter runs, so the Orden stays as it was.
                    response = new JSONObject(jsonObject.toString());

                    responseCode = response.getString("codigo_respuesta");
                    responseMessage = response.getString("mensaje_respuesta");

                    String orderStatusA = response.getString("estado_orden");

                    String orderDateA = response.getString("fecha");
                    String orderTimeA = response.getString("hora");
                    String orderAuthorizationA = response.getString("autorizacion");
                    String orderReferenceA = response.getString("referencia");
                    String orderAmountA = response.getString("monto");
                    String orderPaymentStatusA = response.getString("mensaje");

                    // These defaults are used when authorization is empty: method "Efectivo" and
                    // blank card, affiliation and audit numbers.
                    String orderPaymentMethodA = "Efectivo";
                    String orderAfiliationNumberA = "";
                    String orderAuditNumberA = "";
                    String orderCardNumberA = "";




                    // A response code of "0" shows the error text and leaves the order fields as
                    // they were.
                    if (responseCode.contentEquals("0")) {
                        // The button stays hidden, as the bind left it.
                        errorText.setVisibility(View.VISIBLE);
                        return;

                    } else {

                        statusButton.setVisibility(View.VISIBLE);
                        errorText.setVisibility(View.GONE);

                        // A non-empty authorization means four more keys are read; if any of them
                        // is missing the JSONException path runs.
                        if(!orderAuthorizationA.contentEquals("")) {

                            orderCardNumberA = response.getString("numero_tarjeta");
                            orderPaymentMethodA = response.getString("medio_pago");
                            orderAfiliationNumberA = response.getString("numero_afiliacion");
                            orderAuditNumberA = response.getString("numero_auditoria");

                        }
                    }



                    orderItem.setStatus(orderStatusA);
                    orderItem.setReference(orderReferenceA);
                    orderItem.setAuthorization(orderAuthorizationA);
                    // Date and time are joined with one space, e.g. fecha "A" and hora "B" give "A
                    // B".
                    orderItem.setDateTime(orderDateA + " " + orderTimeA);
                    orderItem.setAmount(orderAmountA);
                    orderItem.setMessage(orderPaymentStatusA);
                    orderItem.setCardNumber(orderCardNumberA);
                    orderItem.setPaymentMethod(orderPaymentMethodA);
                    orderItem.setAffiliationNumber(orderAfiliationNumberA);
                    orderItem.setAuditNumber(orderAuditNumberA);

                    // Only status 6 relabels here; other values keep the label set at bind.
                    if(Integer.parseInt(orderItem.getStatus()) == 6) {
                        statusButton.setText(R.string.pedir_de_nuevo);
                    }


                } catch (JSONException e) {
                    // The error text shows and the button hides; the order is left unchanged.
                    errorText.setVisibility(View.VISIBLE);
                    statusButton.setVisibility(View.GONE);
                    e.printStackTrace();
                } catch (Exception e) {
                    errorText.setVisibility(View.VISIBLE);
                    statusButton.setVisibility(View.GONE);
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network or HTTP error the progress hides and the error text shows; the
                // button stays hidden.
                statusProgress.setVisibility(View.GONE);
                errorText.setVisibility(View.VISIBLE);
                VolleyLog.d("prueba ws", "Error: " + error.getMessage());
            }
        }) {
            @Override
            public Request.Priority getPriority() {
                // Keeps the default priority.
                return super.getPriority();
            }

            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                // Declares a JSON body for the POST.
                headers.put("Content-Type", "application/json");
                return headers;
            }

        };

        // Add the request to the RequestQueue; the row's holder keeps it until it is bound again.
        statusButton.setTag(request);
        // The queue tag is DetailMyOrderActivity's class name, not this adapter's.
        ApiClient.getInstance().addToRequestQueue(request, DetailMyOrderActivity.class.getName(), context);

    }

}
