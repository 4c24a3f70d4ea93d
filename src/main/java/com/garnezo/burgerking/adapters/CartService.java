/*
 * Sends add-to-cart and remove-from-cart requests to the backend as JSON POSTs through Volley and
 * reacts to the replies with dialogs, toasts and cart-badge refreshes. Each method builds a JSON
 * body, reads its endpoint URL from the `ApiClient` singleton, attaches a success listener and an
 * error listener, and queues the request on `ApiClient`'s shared queue. The reply arrives later,
 * and the listeners write into this instance's fields, so one instance's state reflects the last
 * reply it got. Callers create a new `CartService` for each action.
 */
package com.garnezo.burgerking.adapters;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.garnezo.burgerking.ApiClient;
import com.garnezo.burgerking.MainActivity;
import com.garnezo.burgerking.R;
import com.garnezo.burgerking.activities.ProductoDetalleActivity;
import com.garnezo.burgerking.view.MessageDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CartService
{
    /**
     * Filled from the reply's "codigo_respuesta" and "mensaje_respuesta" by both listeners; "0" is
     * the only code the listeners treat as a refusal.
     */
    private String responseCode = "0";
    private String responseMessage = "";
    /**
     * Kept as a field so the dialog's own OK button listener can reach and dismiss it.
     */
    private MessageDialog dialog;
    /**
     * Written only by the remove listener; it stays false until a remove reply with a non-"0" code
     * arrives.
     */
    boolean success = false;

    /**
     * Body keys are "secret_key", "token", "id_producto" and "cantidad_productos", with the
     * quantity sent as a string such as "1". The method returns as soon as the request is queued,
     * and all feedback comes from the listeners.
     */
    public void addProductToCart(String apiKey, final String token, String idProduct, String quantity, final Context context) 
    {
        JSONObject jsonObjectToSend = new JSONObject();
        try {
            jsonObjectToSend.put("secret_key", apiKey);
            jsonObjectToSend.put("token", token);
            jsonObjectToSend.put("id_producto", idProduct);
            jsonObjectToSend.put("cantidad_productos", quantity);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = ApiClient.getInstance().addToCartUrl;

        com.android.volley.Response.Listener jsonResponseListener = new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("prueba ws", response.toString());
                try {
                    responseCode = response.getString("codigo_respuesta");
                    responseMessage = response.getString("mensaje_respuesta");
                    // A code of "0" means the server did not add the item, so its message is shown
                    // in a dialog. Any other code counts as added, shows the success toast and
                    // refreshes the cart counters.
                    if (responseCode.contentEquals("0")) {
                        dialog = new MessageDialog(context).setTitle(R.string.informacion)
                                .setMessage(responseMessage).setPositiveButton(R.string.OK, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    }
                    else
                    {
                        Toast.makeText(context, R.string.message_add_cart_successful, Toast.LENGTH_SHORT).show();
                        // Both badge refreshes share one try, so if either throws, the exception
                        // is printed and kept out of the listener; a failure in the first call
                        // also skips the second.
                        try {
                            // The cart count is reloaded for the product-detail icon and then for
                            // the main screen icon, so both badges show the new total.
                            ApiClient.getInstance().loadCartCount(context, ProductoDetalleActivity.cartIconDrawable, token);
                            ApiClient.getInstance().loadCartCount(context, MainActivity.icon, token);

                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };

        // Covers network failures and error statuses reported by Volley; it shows the generic
        // add-to-cart error toast.
        com.android.volley.Response.ErrorListener errorResponseListener = new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(com.android.volley.VolleyError error) {
                com.android.volley.VolleyLog.d("prueba ws", "Error: " + error.getMessage());
                Toast.makeText(context, R.string.message_add_cart_error, Toast.LENGTH_SHORT).show();
            }
        };

        com.android.volley.toolbox.JsonObjectRequest request = new com.android.volley.toolbox.JsonObjectRequest(com.android.volley.Request.Method.POST, url,
                jsonObjectToSend, jsonResponseListener, errorResponseListener) {
            @Override
            public com.android.volley.Request.Priority getPriority() {
                return super.getPriority();
            }

            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                // Declares the body as JSON; these headers are the only ones this request sets.
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };

        
        // The class name is passed as the request tag.
        ApiClient.getInstance().addToRequestQueue(request, CartService.class.getName(),context);
    }

    /**
     * The body carries only "secret_key" and "id_elemento", with no user token. Whatever the
     * server answers, its message is shown as a toast.
     */
    public boolean removeProductFromCart(String apiKey, String idElemento, final Context context)
    {
        JSONObject jsonObjectToSend = new JSONObject();
        try {
            jsonObjectToSend.put("secret_key", apiKey);
            jsonObjectToSend.put("id_elemento", idElemento);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = ApiClient.getInstance().removeFromCartUrl;

        com.android.volley.Response.Listener jsonResponseListener = new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("prueba ws", response.toString());
                try {
                    responseCode = response.getString("codigo_respuesta");
                    responseMessage = response.getString("mensaje_respuesta");
                    // As in the add reply, "0" is the refusal code; here it only sets `success` to
                    // false, since the same toast is shown in both branches.
                    if (responseCode.contentEquals("0")) {
                        Toast.makeText(context, responseMessage, Toast.LENGTH_SHORT).show();
                        success = false;
                    }
                    else
                    {
                        Toast.makeText(context, responseMessage, Toast.LENGTH_SHORT).show();
                        success = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };

        com.android.volley.Response.ErrorListener errorResponseListener = new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(com.android.volley.VolleyError error) {
                com.android.volley.VolleyLog.d("prueba ws", "Error: " + error.getMessage());
                // The error toast reuses the add-to-cart error string.
                Toast.makeText(context, R.string.message_add_cart_error, Toast.LENGTH_SHORT).show();
            }
        };

        com.android.volley.toolbox.JsonObjectRequest request = new com.android.volley.toolbox.JsonObjectRequest(com.android.volley.Request.Method.POST, url,
                jsonObjectToSend, jsonResponseListener, errorResponseListener) {
            @Override
            public com.android.volley.Request.Priority getPriority() {
                return super.getPriority();
            }

            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        
        ApiClient.getInstance().addToRequestQueue(request, CartService.class.getName(),context);

        // The listener runs only once the reply arrives, so this returns whatever `success` held
        // when the request was queued; on a fresh instance that is false.
        return success;

    }


}
