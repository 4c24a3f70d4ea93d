/*
 * Shows the outcome of a payment attempt that arrives through Intent extras and, after a denied
 * order, lets the user send it again. onCreate reads the extras and the saved token, then picks
 * one of three layouts from the "type_operacion" extra: successful, denied or slow. onClick
 * handles three buttons: two restart MainActivity in a fresh task, and the third calls reorder.
 * reorder posts the order id and token through the ApiClient request queue, then either shows the
 * server's message or returns to MainActivity. The fields token, responseCode, responseMessage and
 * dialog are shared between onCreate, reorder and its Volley callbacks.
 */
package com.garnezo.burgerking.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.garnezo.burgerking.ApiClient;
import com.garnezo.burgerking.MainActivity;
import com.garnezo.burgerking.R;
import com.garnezo.burgerking.view.DialogFactory;
import com.garnezo.burgerking.view.MessageDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FinallyOrderActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * "blank" is only the fallback handed to getString in onCreate, so it stays only when no
     * "token" preference has been stored.
     */
    private String token = "blank";
    private String operationType;
    private String date;
    private String time;
    private String reference;
    private String authorization;
    private String amount;
    private String message;
    /**
     * Both response fields are overwritten from each successful reorder response before
     * responseCode is tested.
     */
    private String responseCode = "0";
    private String responseMessage = "";
    private ProgressDialog progressDialog;
    /**
     * Holds the most recent MessageDialog so its own button listener can dismiss it; each new
     * response replaces it.
     */
    private MessageDialog dialog;
    private TextView viewOrderStatusButton;
    private TextView keepShoppingButton;
    private TextView retryButton;
    private ImageView resultImage;
    private TextView resultText;
    private TextView dateText;
    private TextView referenceText;
    private TextView authorizationText;
    private TextView amountText;
    private TextView messageText;
    private TextView paymentMethodText;
    private TextView cardNumberText;
    private TextView affiliationText;
    private TextView auditText;
    private String maskedCardNumber;
    private String paymentType;
    private String affiliation;
    private String audit;
    private SharedPreferences preferences;
    /**
     * getIntExtra yields 0 when "id_orden" is absent, and reorder would then send "0" as the order
     * id.
     */
    private int orderId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_finally_order);

        // Extras are read once; any missing string extra comes back as null.
        operationType = getIntent().getStringExtra("type_operacion");
        orderId = getIntent().getIntExtra("id_orden", 0);
        authorization = getIntent().getStringExtra("autorizacion");
        reference = getIntent().getStringExtra("referencia");
        amount = getIntent().getStringExtra("monto");
        date = getIntent().getStringExtra("fecha");
        time = getIntent().getStringExtra("hora");
        message = getIntent().getStringExtra("mensaje");
        maskedCardNumber = getIntent().getStringExtra("numero_tarjeta_after");
        paymentType = getIntent().getStringExtra("tipo_pago");
        affiliation = getIntent().getStringExtra("afiliacion");
        audit = getIntent().getStringExtra("auditoria");

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The token comes from the default shared preferences, so it is the one stored there under
        // "token".
        token = preferences.getString("token", token);

        viewOrderStatusButton = (TextView) findViewById(R.id.Button_verEstadoOrden);
        keepShoppingButton = (TextView) findViewById(R.id.Button_seguirComprando);
        resultImage = (ImageView) findViewById(R.id.ImageView_resultOp);
        dateText = (TextView)findViewById(R.id.TextView_resultOp1);
        referenceText = (TextView)findViewById(R.id.TextView_resultOp2);
        authorizationText = (TextView)findViewById(R.id.TextView_resultOp3);
        amountText = (TextView)findViewById(R.id.TextView_resultOp4);
        messageText = (TextView)findViewById(R.id.TextView_resultOp5);
        resultText = (TextView)findViewById(R.id.TextView_resultOp);
        paymentMethodText = (TextView)findViewById(R.id.TextView_metodopago);
        cardNumberText = (TextView)findViewById(R.id.TextView_numerotarjeta);
        affiliationText = (TextView)findViewById(R.id.TextView_afiliacion);
        auditText = (TextView)findViewById(R.id.TextView_auditoria);
        retryButton = (TextView) findViewById(R.id.Button_intentarDeNuevo);
        // Created once here; reorder shows it, and both Volley callbacks dismiss it.
        progressDialog = DialogFactory.createProgressDialog(this, R.style.NewDialogBK);

        viewOrderStatusButton.setOnClickListener(this);
        keepShoppingButton.setOnClickListener(this);
        retryButton.setOnClickListener(this);

        // If operationType matches none of the three values, no branch runs and every view keeps
        // its layout defaults.
        if (operationType.contentEquals("orden_exitosa")) {

            // An empty authorization hides all nine detail rows, so only the result image and text
            // remain.
            if(authorization.contentEquals("")){
                dateText.setVisibility(View.GONE);
                referenceText.setVisibility(View.GONE);
                authorizationText.setVisibility(View.GONE);
                amountText.setVisibility(View.GONE);
                messageText.setVisibility(View.GONE);
                paymentMethodText.setVisibility(View.GONE);
                cardNumberText.setVisibility(View.GONE);
                affiliationText.setVisibility(View.GONE);
                auditText.setVisibility(View.GONE);
            }else {
                dateText.setText("Fecha: " + date + " " + time);
                referenceText.setText("Referencia: " + reference);
                authorizationText.setText("Autorización: " + authorization);
                amountText.setText("Monto: " + amount);
                messageText.setText(message);
                // On success the message is set but kept hidden; only the denied branch displays
                // it.
                messageText.setVisibility(View.GONE);
                paymentMethodText.setText("Método de pago: "+ paymentType);
                cardNumberText.setText("Número de tarjeta: "+ maskedCardNumber);
                affiliationText.setText("Número de afiliación: "+affiliation);
                auditText.setText("Número de auditoria: "+audit);
            }
            resultText.setText(R.string.orden_procesada);
            resultImage.setImageResource(R.drawable.check_green);
            viewOrderStatusButton.setVisibility(View.VISIBLE);
            // Retry is made visible only by the denied branch below, so reorder is reached from a
            // denied result.
            retryButton.setVisibility(View.GONE);

        } else if(operationType.contentEquals("orden_denegada")){

            if(authorization.contentEquals("")){
                dateText.setVisibility(View.GONE);
                referenceText.setVisibility(View.GONE);
                authorizationText.setVisibility(View.GONE);
                amountText.setVisibility(View.GONE);
                messageText.setVisibility(View.GONE);
                paymentMethodText.setVisibility(View.GONE);
                cardNumberText.setVisibility(View.GONE);
                affiliationText.setVisibility(View.GONE);
                auditText.setVisibility(View.GONE);
            }else {
                // With an authorization present, a denial still hides every detail row except
                // messageText, which shows the reason centred.
                dateText.setVisibility(View.GONE);
                referenceText.setVisibility(View.GONE);
                authorizationText.setVisibility(View.GONE);
                amountText.setVisibility(View.GONE);
                messageText.setText(message);
                messageText.setGravity(Gravity.CENTER_HORIZONTAL);
                paymentMethodText.setVisibility(View.GONE);
                cardNumberText.setVisibility(View.GONE);
                affiliationText.setVisibility(View.GONE);
                auditText.setVisibility(View.GONE);
            }
            resultText.setText(R.string.orden_error);
            resultImage.setImageResource(R.drawable.operation_error);
            viewOrderStatusButton.setVisibility(View.GONE);
            retryButton.setVisibility(View.VISIBLE);

        } else if (operationType.contentEquals("orden_lenta")){
            dateText.setVisibility(View.GONE);
            referenceText.setVisibility(View.GONE);
            authorizationText.setVisibility(View.GONE);
            amountText.setVisibility(View.GONE);
            messageText.setVisibility(View.GONE);
            resultText.setText(R.string.transaccion_lenta);
            resultImage.setImageResource(R.drawable.operation_slow);
            retryButton.setVisibility(View.GONE);
            viewOrderStatusButton.setVisibility(View.VISIBLE);
            paymentMethodText.setVisibility(View.GONE);
            cardNumberText.setVisibility(View.GONE);
            affiliationText.setVisibility(View.GONE);
            auditText.setVisibility(View.GONE);
        }
    }

    /**
     * These lifecycle overrides only delegate to the superclass.
     */
    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View view) {

        // One listener serves all three buttons, so the clicked view is matched by identity
        // against the stored fields.
        if(view == keepShoppingButton){
            Intent intent = new Intent(this, MainActivity.class);
            // NEW_TASK together with CLEAR_TASK removes this activity and everything beneath it,
            // so Back cannot return to this result screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }else if (view == viewOrderStatusButton){
            Intent intent = new Intent(this, MainActivity.class);
            // The value "1" marks this entry; the non-zero reorder response sends "2" instead.
            intent.putExtra("isGetOrder", "1");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }else if(view == retryButton) {
            try {
                // orderId is converted to text because reorder puts it into the JSON body as a
                // string.
                reorder(String.valueOf(orderId));
            } catch (Exception e) {
                // Any exception thrown while building or queuing the request is reported with a
                // "critical" label and printed, and the screen stays as it is.
                com.crash.reporting.ErrorReporter.report(e, "critical", "Error al intentar reordenar");
                e.printStackTrace();
            }
        }
    }

    // Sends the order id to the server so it is placed again
    public void reorder(String id_orden) {
        // The progress dialog goes up before the request is queued; whichever callback runs takes
        // it down.
        progressDialog.show();
        JSONObject jsonObject = new JSONObject();

        // A failed put is only printed, and the request is still sent with whatever fields were
        // added.
        try {
            jsonObject.put("secret_key", this.getString(R.string.apy_key_ws).toString());
            jsonObject.put("token", token);
            jsonObject.put("id_orden", id_orden);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = ApiClient.getInstance().reorderUrl;

        Response.Listener requestVolleySuccess = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                progressDialog.dismiss();
                Log.d("prueba ws", response.toString());

                try {
                    // getString throws JSONException when a key is missing; the catch below then
                    // leaves the progress dialog dismissed and shows nothing.
                    responseCode = response.getString("codigo_respuesta");
                    responseMessage = response.getString("mensaje_respuesta");

                    // A code of "0" shows the server's message and stays here; any other code, for
                    // example "1", clears the task and opens MainActivity with isGetOrder "2".
                    if(responseCode.contentEquals("0")) {
                        dialog = new MessageDialog(FinallyOrderActivity.this)
                                .setTitle(R.string.informacion)
                                .setMessage(responseMessage)
                                .setPositiveButton(R.string.OK, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                    }
                                });
                        dialog.show();
                    }else{
                        Intent intent = new Intent(FinallyOrderActivity.this, MainActivity.class);
                        intent.putExtra("isGetOrder", "2");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };

        // On a network or HTTP failure the server's text is not available, so a generic message
        // resource is shown instead.
        Response.ErrorListener requestVolleyError = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("prueba ws", "Error: " + error.getMessage());
                progressDialog.dismiss();
                dialog = new MessageDialog(FinallyOrderActivity.this)
                        .setTitle(R.string.informacion)
                        .setMessage(R.string.message_error)
                        .setPositiveButton(R.string.OK, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                dialog.show();
            }
        };

        // The order JSON is sent as the POST body, and the reply is parsed as a JSONObject for the
        // success listener.
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, url, jsonObject, requestVolleySuccess, requestVolleyError){
            @Override
            public Request.Priority getPriority() {
                // Returns the default priority unchanged.
                return super.getPriority();
            }

            @Override
            public Map<String, String> getHeaders() {
                // The returned map replaces the request's default headers, so Content-Type is the
                // only header sent.
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        // The class name is passed as the request tag along with the application context rather
        // than the activity.
        ApiClient.getInstance().addToRequestQueue(jsonRequest, FinallyOrderActivity.class.getName(), getApplicationContext());
    }
}
