/*
 * Collects an email address and asks the server to reset that account's password, showing the
 * server's reply in a dialog. onCreate wires the reset button, which refuses blank input and
 * otherwise calls resetPassword. resetPassword posts the secret key and the email through the
 * ApiClient request queue, and both Volley callbacks dismiss the shared progress dialog. Up
 * navigation simply finishes the activity.
 */
package com.garnezo.burgerking.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.garnezo.burgerking.ApiClient;
import com.garnezo.burgerking.R;
import com.garnezo.burgerking.view.DialogFactory;
import com.garnezo.burgerking.view.MessageDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordActivity extends AppCompatActivity {

    private TextView resetButton;
    private EditText emailField;
    private String responseCode = "0";
    private String responseMessage = "";
    private ProgressDialog progressDialog;
    private MessageDialog dialog;
    /**
     * Used both as the log tag and as the tag the request is queued under.
     */
    private String logTag = ForgotPasswordActivity.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_forgot_password);

        // Keeps the soft keyboard closed when the screen first opens, until the user taps the
        // field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.recuperar_contrasena));

        progressDialog = DialogFactory.createProgressDialog(ForgotPasswordActivity.this, R.style.NewDialogBK);

        emailField = (EditText) findViewById(R.id.editText_email);
        resetButton = (TextView) findViewById(R.id.Button_resetPassword);

        resetButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Trimming makes whitespace-only input count as empty; in that case the field
                // shows an error and no request is sent.
                if (TextUtils.isEmpty(emailField.getText().toString().trim())) {
                    emailField.setError(getText(R.string.not_blank_email));
                } else {
                    try {
                        // Exceptions from building or queuing the request are reported with a
                        // "critical" label and printed.
                        resetPassword();
                    } catch (Exception e) {
                        com.crash.reporting.ErrorReporter.report(e, "critical", "Error al ejecutar resetPassword");
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void resetPassword() {
        progressDialog.show();
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("secret_key", this.getString(R.string.apy_key_ws).toString());
            // The field's content goes in untrimmed, so leading or trailing spaces reach the
            // server as typed.
            jsonObject.put("correo", emailField.getText());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = ApiClient.getInstance().resetUrl;

        Response.Listener requestVolleySuccess = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                progressDialog.dismiss();
                Log.d(logTag, response.toString());

                try {
                    responseCode = response.getString("codigo_respuesta");
                    responseMessage = response.getString("mensaje_respuesta");

                    // Whether the code is "0" or not, the same dialog with the server's message
                    // appears; the two branches differ in nothing else.
                    if(responseCode.contentEquals("0")) {
                        dialog = new MessageDialog(ForgotPasswordActivity.this)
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
                        dialog = new MessageDialog(ForgotPasswordActivity.this)
                                .setTitle(R.string.informacion)
                                .setMessage(responseMessage)
                                .setPositiveButton(R.string.OK, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                    }
                                });
                        dialog.show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };

        Response.ErrorListener requestVolleyError = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(logTag, "Error: " + error.getMessage());
                progressDialog.dismiss();
            }
        };

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, url, jsonObject, requestVolleySuccess, requestVolleyError){
            @Override
            public Request.Priority getPriority() {
                return super.getPriority();
            }

            @Override
            public Map<String, String> getHeaders() {
                // Only Content-Type is sent, because this map replaces the request's default
                // headers.
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        ApiClient.getInstance().addToRequestQueue(jsonRequest, logTag, getApplicationContext());

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's Up arrow arrives as android.R.id.home; finishing returns to the previous
        // screen.
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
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
}
