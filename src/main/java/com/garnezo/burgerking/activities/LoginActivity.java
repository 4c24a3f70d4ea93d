/*
 * Signs a user in either with a user name or e-mail plus password, or through a Facebook sign-in,
 * by posting a JSON body to the server and reading "codigo_respuesta" from the reply. Both paths
 * send through postRequest, which on a network error dismisses the progress dialog and shows the
 * generic error message. Each path's own listener then chooses between an info dialog, a session
 * write or the register screen. The Facebook profile and the session are kept in the default
 * SharedPreferences, where the register and main screens read them, and saveSession ends by
 * starting MainActivity in a fresh task.
 */
package com.garnezo.burgerking.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.facebook.FacebookSignIn;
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
 * Login with user (or e-mail) and password, or with Facebook. Also links to the register and
 * forgot-password screens. A successful login restarts MainActivity in a new task.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Both inputs are checked as non-blank after trimming, but loginMailUser sends and stores
     * their untrimmed text.
     */
    private EditText userField, passwordField;
    private TextView loginButton, facebookButton, registerLink, forgotPasswordLink;
    /**
     * Set once in onCreate; saveFacebookData and saveSession both depend on it, so no write may
     * happen before onCreate has run.
     */
    private SharedPreferences prefs;
    /**
     * Replaced by a fresh editor on every write, so no edit is ever carried over from an earlier
     * call.
     */
    private SharedPreferences.Editor prefsEditor;
    /**
     * Shown before each request and dismissed by whichever listener answers, the success listener
     * or the error listener in postRequest, so one request leaves it closed either way.
     */
    private ProgressDialog progressDialog;
    /**
     * Kept in a field so the OK button's listener can reach and dismiss it; each showMessage call
     * replaces it with a new dialog.
     */
    private MessageDialog infoDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Loaded before the click listeners are set, so a click can never reach the preference
        // writes while prefs is still null.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Assumes the activity theme provides an action bar, since getSupportActionBar is used
        // without a null check.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.iniciar_sesion));

        userField = (EditText) findViewById(R.id.editText_user);
        passwordField = (EditText) findViewById(R.id.editText_password);
        loginButton = (TextView) findViewById(R.id.Button_login);
        facebookButton = (TextView) findViewById(R.id.Button_facebook);
        registerLink = (TextView) findViewById(R.id.TextView_register);
        forgotPasswordLink = (TextView) findViewById(R.id.TextView_forgotPassword);
        loginButton.setOnClickListener(this);
        facebookButton.setOnClickListener(this);
        registerLink.setOnClickListener(this);
        forgotPasswordLink.setOnClickListener(this);

        progressDialog = DialogFactory.createProgressDialog(this, R.style.NewDialogBK);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow only closes this screen, returning to whatever started it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if (v == loginButton) {
            // The user field is checked first, so when both are blank only the user field gets an
            // error; for example "   " trims to "" and counts as blank.
            if (TextUtils.isEmpty(userField.getText().toString().trim())) {
                userField.setError(getText(R.string.not_blank_email));
            } else if (TextUtils.isEmpty(passwordField.getText().toString().trim())) {
                passwordField.setError(getText(R.string.not_blank_password));
            } else {
                loginMailUser();
            }
        } else if (v == facebookButton) {
            loginFacebookUser();
        } else if (v == registerLink) {
            // This screen stays below, so Back (or a mail sign-up) returns here. The link is the
            // mail sign-up: Facebook data left by an earlier sign-in must not switch its mode.
            saveFacebookData("", "", "", "", "");
            startActivity(new Intent(this, RegisterActivity.class));
        } else if (v == forgotPasswordLink) {
            startActivity(new Intent(this, ForgotPasswordActivity.class));
        }
    }

    // Login with user or e-mail and password.
    private void loginMailUser() {
        // Shown before the body is built; every outcome of the request ends in a dismiss.
        progressDialog.show();

        // Final so the listener can store the same values in the session when the server accepts
        // them.
        final String user = userField.getText().toString();
        final String pass = passwordField.getText().toString();
        JSONObject params = new JSONObject();
        try {
            // JSONObject.put throws only for a null key or a non-finite number, neither of which
            // occurs here, so the catch just logs.
            params.put("secret_key", getString(R.string.apy_key_ws));
            params.put("usuario", user);
            params.put("pass", pass);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                progressDialog.dismiss();
                // optString yields "" for a missing key, so this log line cannot throw, unlike the
                // getString calls below.
                Log.d("prueba ws", "codigo_respuesta: " + response.optString("codigo_respuesta"));
                try {
                    // A missing key throws JSONException, which is caught below: the dialog is
                    // already dismissed and the user sees no message.
                    String codeResponse = response.getString("codigo_respuesta");
                    String messageResponse = response.getString("mensaje_respuesta");

                    // Only "0" counts as a failure and shows the server's message; any other code,
                    // "1" or otherwise, is taken as success and goes on to save the session.
                    if (codeResponse.contentEquals("0")) {
                        showMessage(messageResponse);
                    } else {
                        // A mail account: no Facebook data may keep Register/Perfil in Facebook mode.
                        saveFacebookData("", "", "", "", "");
                        // If "token" is missing, getString throws before saveSession, so no
                        // session is written, although the Facebook data has already been cleared.
                        saveSession(response.getString("token"), user, pass);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        postRequest(ApiClient.loginUrl, params, listener);
    }

    // Login with the account a Facebook sign-in yields.
    private void loginFacebookUser() {
        // Final so the response listener can reuse the same profile values after the request
        // returns.
        final FacebookSignIn.Profile profile = FacebookSignIn.signIn();

        // Stored before the request: RegisterActivity reads them when the account is new.
        saveFacebookData(profile.getId(), profile.getToken(), profile.getEmail(), profile.getFirstName(), profile.getLastName());

        // The Facebook data is committed before the dialog appears, so it stays stored even if the
        // request then fails.
        progressDialog.show();

        JSONObject params = new JSONObject();
        try {
            params.put("secret_key", getString(R.string.apy_key_ws));
            params.put("idfacebook", profile.getId());
            params.put("token_fb", profile.getToken());
            params.put("correo", profile.getEmail());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                progressDialog.dismiss();
                Log.d("prueba ws", "codigo_respuesta: " + response.optString("codigo_respuesta"));
                try {
                    String codeResponse = response.getString("codigo_respuesta");
                    String messageResponse = response.getString("mensaje_respuesta");

                    if (codeResponse.contentEquals("1")) { // known user: logged in
                        // A Facebook session stores the profile e-mail as the user and an empty
                        // password.
                        saveSession(response.getString("token"), profile.getEmail(), "");
                    } else if (codeResponse.contentEquals("2")) { // no user yet: register
                        // Started without flags, so this screen stays beneath the register screen
                        // in the back stack.
                        startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
                    } else {
                        // Every other code, "0" included, only shows the server's message.
                        showMessage(messageResponse);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        postRequest(ApiClient.facebookLoginUrl, params, listener);
    }

    /**
     * All five keys go into one commit, so readers never see a mix of old and new profiles;
     * clearing writes "" rather than removing the keys.
     */
    private void saveFacebookData(String id, String token, String email, String firstName, String lastName) {
        prefsEditor = prefs.edit();
        prefsEditor.putString("facebook_id", id);
        prefsEditor.putString("facebook_token", token);
        prefsEditor.putString("email_facebook", email);
        prefsEditor.putString("nombrefirst", firstName);
        prefsEditor.putString("nombrelast", lastName);
        // commit writes synchronously, so the values are stored before the next screen starts and
        // reads them.
        prefsEditor.commit();
    }

    // The session as the other screens read it, then the main screen anew.
    private void saveSession(String token, String user, String pass) {
        prefsEditor = prefs.edit();
        prefsEditor.putString("token", token);
        // "0" marks a signed-in, non-guest session.
        prefsEditor.putString("user_guest", "0");
        prefsEditor.putString("user", user);
        prefsEditor.putString("pass", pass);
        // Synchronous here too: MainActivity, started next, must find the new token already
        // stored.
        prefsEditor.commit();
        startMain();
    }

    /**
     * Shared by both login paths; only the success listener differs, while the error handling
     * below is the same for both.
     */
    private void postRequest(String url, JSONObject params, Response.Listener<JSONObject> listener) {
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("prueba ws", "Error: " + error.getMessage());
                progressDialog.dismiss();
                showMessage(getString(R.string.message_error));
            }
        };

        // The params object is sent as the JSON request body, and the reply is parsed into a
        // JSONObject for the listener.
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
                // Returns only this header, so the request carries no header beyond Content-Type.
                headers.put("Content-Type", "application/json");
                return headers;
            }

        };
        // Queued through the ApiClient singleton with the application context, tagged with this
        // class's name.
        ApiClient.getInstance().addToRequestQueue(jsonRequest, LoginActivity.class.getName(), getApplicationContext());
    }

    private void showMessage(String message) {
        // A new dialog is built on every call; the OK button dismisses the one currently held in
        // infoDialog.
        infoDialog = new MessageDialog(LoginActivity.this)
                .setTitle(R.string.informacion)
                .setMessage(message)
                .setPositiveButton(R.string.OK, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        infoDialog.dismiss();
                    }
                });
        infoDialog.show();
    }

    // A new task, so Back cannot return to the login.
    private void startMain() {
        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
        // NEW_TASK together with CLEAR_TASK removes every activity of the current task, so
        // MainActivity becomes its only root.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
}
