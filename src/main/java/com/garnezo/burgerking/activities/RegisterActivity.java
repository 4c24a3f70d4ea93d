/*
 * Collects sign-up details from a form and posts them to one of two server endpoints. The endpoint
 * depends on whether a Facebook id was already stored in the default shared preferences when this
 * screen opened. onCreate reads those stored Facebook values and, when an id is present, prefills
 * the form and hides both password inputs. onClick validates the visible fields in a fixed order
 * and then calls registerMailUser or registerFacebookUser. Each of these sends a JSON POST through
 * the ApiClient request queue, and its listener shows the server's message when the result code is
 * "0". A Facebook success saves the returned token and restarts into MainActivity, while a mail
 * success only confirms and closes this screen.
 */
package com.garnezo.burgerking.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.crash.reporting.ErrorReporter;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;
import com.garnezo.burgerking.ApiClient;
import com.garnezo.burgerking.MainActivity;
import com.garnezo.burgerking.R;
import com.garnezo.burgerking.view.DialogFactory;
import com.garnezo.burgerking.view.MessageDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the click listener for both the register button and the terms link, so
 * onClick tells them apart by comparing the clicked view with the stored references.
 */
public class RegisterActivity extends AppCompatActivity implements View.OnClickListener{

    /**
     * The form inputs are read again at send time and inside the response listeners, so text
     * edited while a request is in flight is what reaches the analytics event.
     */
    private EditText usernameField, emailField, nameField, lastNameField, phoneField, passwordField, confirmPasswordField;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    /**
     * password1Text and password2Text are the labels of the two password inputs, hidden together
     * with them on the Facebook path.
     */
    private TextView registerButton, termsLink, password1Text, password2Text;
    private ProgressDialog progressDialog;
    /**
     * A codeResponse of "0" means the server rejected the request. These fields are overwritten by
     * every response, the token only by a successful one.
     */
    private String codeResponse = "0", messageResponse = "", token = "null";
    /**
     * Read once in onCreate; an empty facebookId selects the mail path both there and in onClick,
     * so the two methods always agree on the path.
     */
    private String facebookEmail, firstName, lastName, facebookId, facebookToken;
    /**
     * Holds the most recently built dialog, and each dialog's OK handler dismisses through this
     * field, so it always refers to the newest one.
     */
    private MessageDialog infoDialog;
    private FirebaseAnalytics analytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        // Default shared preferences supply the Facebook values read below and receive the token
        // after a Facebook success.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.registro));

        usernameField = (EditText)findViewById(R.id.EditText_User);
        emailField = (EditText)findViewById(R.id.editText_email);
        nameField = (EditText)findViewById(R.id.editText_name);
        lastNameField = (EditText)findViewById(R.id.editText_lastName);
        phoneField = (EditText)findViewById(R.id.editText_phoneNumber);
        passwordField = (EditText)findViewById(R.id.editText_password);
        confirmPasswordField = (EditText)findViewById(R.id.editText_confirmPassword);
        registerButton = (TextView)findViewById(R.id.Button_register);
        termsLink = (TextView)findViewById(R.id.TextView_linkTerminos);
        password1Text = (TextView)findViewById(R.id.password_text1);
        password2Text = (TextView)findViewById(R.id.password_text2);
        registerButton.setOnClickListener(this);
        termsLink.setOnClickListener(this);

        // Shown at the start of each register call and dismissed by both the success listener and
        // the error listener of that request.
        progressDialog = DialogFactory.createProgressDialog(this, R.style.NewDialogBK);
        //firebase analytics instance
        analytics = FirebaseAnalytics.getInstance(this);

        // Empty-string defaults make a missing key behave exactly like a mail sign-up.
        facebookEmail = prefs.getString("email_facebook", "");
        firstName = prefs.getString("nombrefirst", "");
        lastName =  prefs.getString("nombrelast", "");
        facebookId = prefs.getString("facebook_id", "");
        facebookToken = prefs.getString("facebook_token", "");

        if(!facebookId.contentEquals("")) { //Facebook user: prefill the form and hide the password fields
            // The username is first and last name joined with no space; for example, Ana and Ruiz
            // give AnaRuiz.
            usernameField.setText(firstName+lastName);
            emailField.setText(facebookEmail);
            nameField.setText(firstName);
            lastNameField.setText(lastName);
            // The password inputs and their labels are hidden because the Facebook request sends
            // no password, and onClick skips checking them on this path.
            passwordField.setVisibility(View.GONE);
            confirmPasswordField.setVisibility(View.GONE);
            password1Text.setVisibility(View.GONE);
            password2Text.setVisibility(View.GONE);

            //mostrar dialog de informacion
            infoDialog = new MessageDialog(this)
                    .setTitle(R.string.informacion)
                    .setMessage("Vemos que es tu primera vez, por favor completa los datos para poder registrarte.")
                    .setPositiveButton(R.string.OK, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            infoDialog.dismiss();
                        }
                    });
            infoDialog.show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow closes this screen instead of navigating to a declared parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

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
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onClick(View v) {
        /* Registro de usuario. */
        if(v == registerButton){
            if(facebookId.contentEquals("")) { //No facebook id, register with mail
                // The checks run top to bottom and stop at the first blank field, so at most one
                // error marker is set per click; text made only of spaces counts as blank.
                if (TextUtils.isEmpty(usernameField.getText().toString().trim())) {
                    usernameField.setError(getText(R.string.not_blank_user));
                } else if (TextUtils.isEmpty(emailField.getText().toString().trim())) {
                    emailField.setError(getText(R.string.not_blank_email));
                } else if (TextUtils.isEmpty(nameField.getText().toString().trim())) {
                    nameField.setError(getText(R.string.not_blank_name));
                } else if (TextUtils.isEmpty(lastNameField.getText().toString().trim())) {
                    lastNameField.setError(getText(R.string.not_blank_lastName));
                } else if (TextUtils.isEmpty(phoneField.getText().toString().trim())) {
                    phoneField.setError(getText(R.string.not_blank_phoneNumber));
                } else if (TextUtils.isEmpty(passwordField.getText().toString().trim())) {
                    passwordField.setError(getText(R.string.not_blank_password));
                } else if (TextUtils.isEmpty(confirmPasswordField.getText().toString().trim())) {
                    confirmPasswordField.setError(getText(R.string.not_blank_confirmPassword));
                } else {
                    // Length is counted after trimming, so "  abc12 " has 5 characters and is
                    // refused with a toast, while the equality test below compares the untrimmed
                    // text of both inputs.
                    if (passwordField.getText().toString().trim().length() >= 6) {
                        if (passwordField.getText().toString().equals(confirmPasswordField.getText().toString())) {
                            // Email format is checked only after the password rules pass, so a
                            // malformed address is reported only once every other rule is met.
                            if (!ApiClient.getInstance().isValidEmail(emailField.getText().toString())) {
                                emailField.setError(getText(R.string.correo_not_Valida));
                            } else {
                                // This only catches exceptions thrown while building and queueing
                                // the request; problems with the reply are handled inside the
                                // listeners.
                                try {
                                    registerMailUser();
                                } catch (Exception ex) {
                                    ErrorReporter.report(ex, "critical", "Error en registro usuario");
                                    FirebaseCrash.report(new Exception("Error en registro usuario"));
                                    ex.printStackTrace();

                                }
                            }
                        } else {
                            passwordField.setError(getText(R.string.not_blank_noEqualsPass));
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.password_validate_length_characteres, Toast.LENGTH_SHORT).show();
                    }
                }
            }else { //Register facebook user
                // These are the same ordered blank checks as the mail path, minus the two password
                // inputs, which are hidden here.
                if (TextUtils.isEmpty(usernameField.getText().toString().trim())) {
                    usernameField.setError(getText(R.string.not_blank_user));
                } else if (TextUtils.isEmpty(emailField.getText().toString().trim())) {
                    emailField.setError(getText(R.string.not_blank_email));
                } else if (TextUtils.isEmpty(nameField.getText().toString().trim())) {
                    nameField.setError(getText(R.string.not_blank_name));
                } else if (TextUtils.isEmpty(lastNameField.getText().toString().trim())) {
                    lastNameField.setError(getText(R.string.not_blank_lastName));
                } else if (TextUtils.isEmpty(phoneField.getText().toString().trim())) {
                    phoneField.setError(getText(R.string.not_blank_phoneNumber));
                } else {
                    if (!ApiClient.getInstance().isValidEmail(emailField.getText().toString())) {
                        emailField.setError(getText(R.string.correo_not_Valida));
                    } else {
                        try {
                            registerFacebookUser();
                        } catch (Exception ex) {
                            ErrorReporter.report(ex, "critical", "Error en registro usuario");
                            FirebaseCrash.report(new Exception("Error en registro usuario"));
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }else if(v == termsLink){
            // Opens the terms address in whatever app handles a view intent for that URI.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ApiClient.termsUrl)));
        }
    }

    //Registro de datos de usuario facebook.
    public void registerFacebookUser(){
        // Progress is shown before the body is built; it is dismissed in either the response
        // listener or the error listener.
        progressDialog.show();

        // The Facebook id and token come from preferences and the other fields from the form; the
        // keys are the names the server reads.
        JSONObject params = new JSONObject();

        try {
            params.put("secret_key", getString(R.string.apy_key_ws).toString());
            params.put("usuario", usernameField.getText());
            params.put("correo", emailField.getText());
            params.put("nombre", nameField.getText());
            params.put("apellido", lastNameField.getText());
            params.put("telefono", phoneField.getText());
            params.put("idfacebook", facebookId);
            params.put("token_fb", facebookToken);
        }catch (JSONException e) {
            e.printStackTrace();
        }
        String url = ApiClient.getInstance().facebookRegisterUrl;

        // Volley delivers this callback on the main thread, so the dialog, view and startActivity
        // calls below need no thread handoff.
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                progressDialog.dismiss();
                // The response carries the session token, so only the result code is logged
                Log.d("prueba ws",  "codigo_respuesta: " + response.optString("codigo_respuesta"));
                try{
                    // The token is read only on success: a rejection may carry none, and its
                    // message is still shown.
                    codeResponse = response.getString("codigo_respuesta");
                    messageResponse = response.getString("mensaje_respuesta");

                    /* No hubo registro exitoso */
                    if(codeResponse.contentEquals("0")){
                        infoDialog = new MessageDialog(RegisterActivity.this)
                                .setTitle(R.string.informacion)
                                .setMessage(messageResponse)
                                .setPositiveButton(R.string.OK, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        infoDialog.dismiss();
                                    }
                                });
                        infoDialog.show();
                    }else{
                        // On success the token is saved under "token" and "user_guest" is set to
                        // "0" in the default preferences.
                        token = response.getString("token");
                        //ingresar parametros de google analytics
                        Bundle params = new Bundle();
                        params.putString("sign_up_method", "facebook");
                        params.putString("username", usernameField.getText().toString());
                        params.putString("value", emailField.getText().toString());
                        params.putString("content_type", "text");
                        analytics.logEvent("sign_up", params);

                        prefsEditor = prefs.edit();
                        prefsEditor.putString("token", token);
                        prefsEditor.putString("user_guest", "0");
                        // commit writes synchronously, so both values are stored before
                        // MainActivity is started.
                        prefsEditor.commit();

                        Intent intent = new Intent(RegisterActivity.this, MainActivity.class);
                        // NEW_TASK together with CLEAR_TASK removes this screen and every other
                        // activity in the task, so Back from MainActivity cannot return to
                        // registration.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }


                }catch(JSONException e){
                    // A parse failure, such as a success reply without a token key, is only
                    // printed; progress is already dismissed and nothing is saved.
                    e.printStackTrace();
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        };

        // A network or HTTP failure only logs and dismisses progress, and the user sees no
        // message.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("prueba ws",  "Error: " + error.getMessage());
                progressDialog.dismiss();
            }
        };

        // The anonymous subclass sets the Content-Type header explicitly and returns the default
        // priority unchanged.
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
        // The request is queued with the application context and a tag string; how the tag is used
        // is up to ApiClient.
        ApiClient.getInstance().addToRequestQueue(jsonRequest, LoginActivity.class.getName(), getApplicationContext());
    }

    //Registro de datos de usuario mail.
    private void registerMailUser(){
        progressDialog.show();

        JSONObject params = new JSONObject();

        try {
            params.put("secret_key", getString(R.string.apy_key_ws).toString());
            params.put("usuario", usernameField.getText());
            params.put("pass", passwordField.getText());
            // repass takes the password field's text; onClick has already checked that it equals
            // the confirmation.
            params.put("repass", passwordField.getText());
            params.put("correo", emailField.getText());
            params.put("nombre", nameField.getText());
            params.put("apellido", lastNameField.getText());
            params.put("telefono", phoneField.getText());
        }catch (JSONException e) {
            // As on the Facebook path, a JSONException only prints and the partly built body is
            // still sent.
            e.printStackTrace();
        }
        // Only the parameter names are logged: the values hold the password and the key
        Log.i(RegisterActivity.class.getName(), "params-"+params.names());
        Log.i(RegisterActivity.class.getName(), "url-"+ApiClient.getInstance().registerUrl);
        String url = ApiClient.getInstance().registerUrl;

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                progressDialog.dismiss();
                Log.d("prueba ws",  response.toString());
                try{
                    // A reply missing either key jumps to the catch below, after progress has
                    // already been dismissed.
                    codeResponse = response.getString("codigo_respuesta");
                    messageResponse = response.getString("mensaje_respuesta");

                    /* No hubo registro exitoso */
                    if(codeResponse.contentEquals("0")){
                        infoDialog = new MessageDialog(RegisterActivity.this)
                                .setTitle(R.string.informacion)
                                .setMessage(messageResponse)
                                .setPositiveButton(R.string.OK, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        infoDialog.dismiss();
                                    }
                                });
                        infoDialog.show();
                    }else{

                        //ingresar parametros de google analytics
                        Bundle params = new Bundle();
                        params.putString("sign_up_method", "mail");
                        params.putString("username", usernameField.getText().toString());
                        params.putString("value", emailField.getText().toString());
                        params.putString("content_type", "text");
                        analytics.logEvent("sign_up", params);

                        infoDialog = new MessageDialog(RegisterActivity.this)
                                .setTitle(R.string.informacion)
                                .setMessage(R.string.mensaje_registro_exitoso)
                                .setPositiveButton(R.string.OK, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        infoDialog.dismiss();
                                        // Confirming the success dialog closes this activity and
                                        // returns to whichever screen opened it.
                                        finish();
                                    }
                                });
                        infoDialog.show();
                    }
                }catch(JSONException e){
                    e.printStackTrace();
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        };

        // As on the Facebook path, a failure shows no message and only clears the progress dialog.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("prueba ws",  "Error: " + error.getMessage());
                progressDialog.dismiss();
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
        // Uses the same tag and application context as the Facebook request.
        ApiClient.getInstance().addToRequestQueue(jsonRequest, LoginActivity.class.getName(), getApplicationContext());
    }
}
