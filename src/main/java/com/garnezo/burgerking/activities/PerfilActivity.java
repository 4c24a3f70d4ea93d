/*
 * Shows the signed-in user's profile form and lets the user edit it, change the picture, reset a
 * tutorial flag or log out. onCreate reads stored credentials from the default SharedPreferences
 * and, when the network is up, fills the fields from ApiClient's current user. Every tap arrives
 * in the one onClick: save validates the form and then savePerfil posts it as JSON; tapping the
 * picture opens a camera or gallery chooser whose result comes back through onActivityResult, is
 * cropped square into the cache directory and replaces the shown picture, which savePerfil later
 * encodes and uploads. logout posts the token and, on a non-"0" reply code, resets the stored
 * credentials and restarts MainActivity on a cleared task. The dialog, responseCode,
 * responseMessage and preferencesEditor fields are reused by every callback, each overwriting the
 * last value.
 */
package com.garnezo.burgerking.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.crash.reporting.ErrorReporter;
import com.google.firebase.crash.FirebaseCrash;
import com.garnezo.burgerking.ApiClient;
import com.garnezo.burgerking.MainActivity;
import com.garnezo.burgerking.R;
import com.garnezo.burgerking.model.Usuario;
import com.garnezo.burgerking.utils.patio.Patio;
import com.garnezo.burgerking.view.DialogFactory;
import com.garnezo.burgerking.view.MessageDialog;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PerfilActivity extends AppCompatActivity implements OnClickListener, Patio.PatioCallbacks {
    private SharedPreferences preferences;
    /**
     * Created fresh through preferences.edit() before each batch of writes and committed
     * synchronously right after.
     */
    private Editor preferencesEditor;
    private ProgressDialog progressDialog;
    /**
     * Holds whichever message dialog was built last; the button listeners read this field when
     * clicked, so they dismiss the dialog it holds at that moment.
     */
    private MessageDialog dialog;
    private EditText userField;
    private EditText emailField;
    private EditText nameField;
    private EditText lastNameField;
    private EditText phoneField;
    private EditText passwordField;
    private EditText confirmPasswordField;
    private EditText nitField;
    private TextView logoutButton;
    private TextView saveButton;
    private TextView viewDirectionsButton;
    private TextView resetTutorialButton;
    /**
     * "blank" is the fallback used when a key is missing from preferences, and logout writes the
     * same value back, so both cases look alike to this screen.
     */
    private String userName = "blank";
    private String userPass = "blank";
    private String userToken = "blank";
    /**
     * Empty when no facebook_id is stored; every password rule below is applied only when this is
     * empty.
     */
    private String facebookId;
    private View addressLayout;
    private String responseCode = "0";
    private String responseMessage = "";
    private String lastStatus = "0";
    ImageLoader imageLoader;
    private ImageView profileImage;
    private Patio patio;
    /**
     * Asked for together under request code 1, though only the write permission is checked before
     * asking.
     */
    private static String[] storagePermissions = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
    /**
     * Asked for under request code 2.
     */
    private static String[] cameraPermissions = {"android.permission.CAMERA"};
    private TextView passwordLabel1;
    private TextView passwordLabel2;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_perfil);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setTitle(this.getString(R.string.perfil));
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this);
        this.userField = (EditText) this.findViewById(R.id.EditText_User);
        this.emailField = (EditText) this.findViewById(R.id.editText_email);
        this.nameField = (EditText) this.findViewById(R.id.editText_name);
        this.lastNameField = (EditText) this.findViewById(R.id.editText_lastName);
        this.phoneField = (EditText) this.findViewById(R.id.editText_phoneNumber);
        this.passwordField = (EditText) this.findViewById(R.id.editText_password);
        this.confirmPasswordField = (EditText) this.findViewById(R.id.editText_confirmPassword);
        this.nitField = (EditText) this.findViewById(R.id.editText_NIT);
        this.logoutButton = (TextView) this.findViewById(R.id.Button_logut);
        this.saveButton = (TextView) this.findViewById(R.id.Button_guardar);
        this.viewDirectionsButton = (TextView) this.findViewById(R.id.Button_viewDirections);
        this.profileImage = (ImageView) this.findViewById(R.id.ImageView_perfil);
        this.addressLayout = this.findViewById(R.id.LinearLayout_myAddress);
        this.resetTutorialButton = (TextView) this.findViewById(R.id.Button_resetTutorial);
        progressDialog = DialogFactory.createProgressDialog(this, R.style.NewDialogBK);
        this.passwordLabel1 = (TextView) this.findViewById(R.id.password_text1);
        this.passwordLabel2 = (TextView) this.findViewById(R.id.password_text2);
        // Fall back to the field defaults ("blank") when the key was never stored.
        this.userName = this.preferences.getString("user", this.userName);
        this.userPass = this.preferences.getString("pass", this.userPass);
        this.userToken = this.preferences.getString("token", this.userToken);
        // Defaults to "", so contentEquals("") below means no facebook_id is stored.
        this.facebookId = this.preferences.getString("facebook_id", "");
        this.imageLoader = ApiClient.getInstance().getImageLoader(this.getApplicationContext());
        this.logoutButton.setOnClickListener(this);
        this.saveButton.setOnClickListener(this);
        this.viewDirectionsButton.setOnClickListener(this);
        this.profileImage.setOnClickListener(this);
        this.addressLayout.setOnClickListener(this);
        this.resetTutorialButton.setOnClickListener(this);
        this.patio = (Patio) this.findViewById(R.id.patio);
        this.patio.setCallbacksListener(this);

        try {
            // With no network the form stays empty and the password fields stay visible.
            if (ApiClient.getInstance().isNetworkAvailable(this)) {
                // Facebook accounts have no local password to edit
                if (this.facebookId.contentEquals("")) {
                    this.passwordField.setText(this.userPass);
                    this.confirmPasswordField.setText(this.userPass);
                } else {
                    this.passwordField.setVisibility(View.GONE);
                    this.confirmPasswordField.setVisibility(View.GONE);
                    this.passwordLabel1.setVisibility(View.GONE);
                    this.passwordLabel2.setVisibility(View.GONE);
                }

                // Each getter goes through ApiClient's singleton current user; any exception stops
                // filling at that point, leaving later fields empty.
                this.userField.setText(ApiClient.getInstance().currentUser.getUsername());
                this.emailField.setText(ApiClient.getInstance().currentUser.getEmail());
                this.nameField.setText(ApiClient.getInstance().currentUser.getName());
                this.lastNameField.setText(ApiClient.getInstance().currentUser.getLastName());
                this.phoneField.setText(ApiClient.getInstance().currentUser.getPhone());
                this.nitField.setText(ApiClient.getInstance().currentUser.getNit());
                // The same default drawable is used while loading and on error, so a failed fetch
                // shows the placeholder rather than nothing.
                this.imageLoader.get(ApiClient.getInstance().identity(ApiClient.getInstance().currentUser.getImage()), ImageLoader.getImageListener(this.profileImage, R.drawable.imagen_perfil_default, R.drawable.imagen_perfil_default));
            }
        } catch (Exception e) {
            // Reported to both crash reporters with the same message string; the screen stays open
            // with whatever was filled so far.
            FirebaseCrash.report(new Exception(this.getString(R.string.message_get_user_info_error)));
            ErrorReporter.report(e, "critical", this.getString(R.string.message_get_user_info_error));
            e.printStackTrace();
        }

    }

    /**
     * Returns false while the permission request is still pending, so the caller does nothing on
     * that tap and the user must tap again once the permission is granted.
     */
    public boolean hasStoragePermission(Activity activity) {
        int writePermision = ActivityCompat.checkSelfPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE");
        if (writePermision != PackageManager.PERMISSION_GRANTED) {
            // Requests read and write together under code 1; the answer comes back asynchronously,
            // after this method has returned.
            ActivityCompat.requestPermissions(activity, storagePermissions, 1);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Same pattern as hasStoragePermission, for the camera, under request code 2.
     */
    public boolean hasCameraPermission(Activity activity) {
        int cameraPermission = ActivityCompat.checkSelfPermission(activity, "android.permission.CAMERA");
        if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, cameraPermissions, 2);
            return false;
        } else {
            return true;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The action bar's up arrow simply closes this screen and returns to whatever was below it
        // in the back stack.
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        // The lifecycle overrides below add nothing to the superclass behaviour.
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

    /**
     * The save branch checks one field at a time in a fixed order and shows only the first error
     * found. A Facebook account's password fields are hidden and empty, so they are not required.
     */
    public void onClick(View v) {
        if (v == this.logoutButton) {
            dialog = new MessageDialog(this)
                    .setTitle(R.string.cerrar_sesion)
                    .setMessage(R.string.msgLogout)
                    .setPositiveButton(R.string.OK, new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // Any exception from logout is only printed; the confirmation
                                // dialog is still dismissed on the next line.
                                PerfilActivity.this.logout();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
            dialog.show();
        } else if (v == this.saveButton) {
            if (TextUtils.isEmpty(this.userField.getText().toString().trim())) {
                this.userField.setError(this.getText(R.string.not_blank_user));
            } else if (TextUtils.isEmpty(this.emailField.getText().toString().trim())) {
                this.emailField.setError(this.getText(R.string.not_blank_email));
            } else if (TextUtils.isEmpty(this.nameField.getText().toString().trim())) {
                this.nameField.setError(this.getText(R.string.not_blank_name));
            } else if (TextUtils.isEmpty(this.lastNameField.getText().toString().trim())) {
                this.lastNameField.setError(this.getText(R.string.not_blank_lastName));
            } else if (TextUtils.isEmpty(this.phoneField.getText().toString().trim())) {
                this.phoneField.setError(this.getText(R.string.not_blank_phoneNumber));
            } else if (this.facebookId.contentEquals("") && TextUtils.isEmpty(this.passwordField.getText().toString().trim())) {
                this.passwordField.setError(this.getText(R.string.not_blank_password));
            } else if (this.facebookId.contentEquals("") && TextUtils.isEmpty(this.confirmPasswordField.getText().toString().trim())) {
                this.confirmPasswordField.setError(this.getText(R.string.not_blank_confirmPassword));
            } else if (this.facebookId.contentEquals("") && this.passwordField.getText().toString().trim().length() < 6) {
                Toast.makeText(this.getApplicationContext(), R.string.password_validate_length_characteres, Toast.LENGTH_SHORT).show();
            } else if (!this.passwordField.getText().toString().equals(this.confirmPasswordField.getText().toString())) {
                this.passwordField.setError(this.getText(R.string.not_blank_noEqualsPass));
            } else if (!ApiClient.getInstance().isValidEmail(this.emailField.getText().toString())) {
                this.emailField.setError(this.getText(R.string.correo_not_Valida));
            } else {
                try {
                    // Anything savePerfil throws outside its own JSON handling is reported as
                    // critical here, and the request is not queued.
                    this.savePerfil();
                } catch (Exception e) {
                    ErrorReporter.report(e, "critical", "Error al ejecutar savePeriflBK");
                    e.printStackTrace();
                }
            }
        } else if (v == this.viewDirectionsButton) {
            // The address button and the address row both open AddressActivity with the same
            // "perfil" extra.
            Intent intent = new Intent(this, AddressActivity.class);
            intent.putExtra("type_activity", "perfil");
            this.startActivity(intent);
        } else if (v == this.addressLayout) {
            Intent intent = new Intent(this, AddressActivity.class);
            intent.putExtra("type_activity", "perfil");
            this.startActivity(intent);
        } else if (v == this.profileImage) {
            ArrayAdapter arrayAdapter;

            // From API 23 on, permissions are granted at runtime, so the chooser opens only once
            // both are held; on older versions it opens straight away.
            if (Build.VERSION.SDK_INT >= 23) {
                // Short-circuits: with storage missing, the camera is not even checked on this
                // tap, so a user lacking both goes through one prompt per tap before the chooser
                // appears.
                if (hasStoragePermission(this) && hasCameraPermission(this)) {
                    arrayAdapter = new ArrayAdapter<>(
                            PerfilActivity.this,
                            android.R.layout.simple_list_item_1
                    );
                    arrayAdapter.add(getString(R.string.hacer_foto));
                    arrayAdapter.add(getString(R.string.de_galeria));
                    ListView listView = new ListView(PerfilActivity.this);
                    listView.setLayoutParams(
                            new ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT
                            )
                    );
                    DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                    float density = displayMetrics.density;
                    // The chooser dialog is built identically in both branches, so any change must
                    // be made in both places.
                    listView.setDividerHeight(0);
                    listView.setAdapter(arrayAdapter);
                    MessageDialog optionsDialog = new MessageDialog(PerfilActivity.this)
                            .setTitle("Selecciona")
                            .setView(listView);
                    listView.setOnItemClickListener(
                            new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    // Positions follow the order the items were added: 0 is the
                                    // take-photo entry, 1 the gallery entry.
                                    if (position == 0) {
                                        optionsDialog.dismiss();
                                        Intent takePictureIntent = PerfilActivity.this.patio.getTakePictureIntent();
                                        // Request code 1000 is what onActivityResult uses to
                                        // recognise the camera result.
                                        PerfilActivity.this.startActivityForResult(takePictureIntent, 1000);
                                    } else if (position == 1) {
                                        // Crop.pickImage starts the picker under
                                        // Crop.REQUEST_PICK, which onActivityResult handles in its
                                        // first branch.
                                        Crop.pickImage(PerfilActivity.this);
                                        optionsDialog.dismiss();
                                    }
                                }
                            }
                    );
                    optionsDialog.show();
                }
            } else {
                arrayAdapter = new ArrayAdapter<>(
                        PerfilActivity.this,
                        android.R.layout.simple_list_item_1
                );
                arrayAdapter.add(getString(R.string.hacer_foto));
                arrayAdapter.add(getString(R.string.de_galeria));
                ListView listView = new ListView(PerfilActivity.this);
                listView.setLayoutParams(
                        new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                        )
                );
                DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                float density = displayMetrics.density;
                listView.setDividerHeight(0);
                listView.setAdapter(arrayAdapter);
                MessageDialog optionsDialog = new MessageDialog(PerfilActivity.this)
                        .setTitle("Selecciona")
                        .setView(listView);
                listView.setOnItemClickListener(
                        new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                if (position == 0) {
                                    optionsDialog.dismiss();
                                    Intent takePictureIntent = PerfilActivity.this.patio.getTakePictureIntent();
                                    PerfilActivity.this.startActivityForResult(takePictureIntent, 1000);
                                } else if (position == 1) {
                                    Crop.pickImage(PerfilActivity.this);
                                    optionsDialog.dismiss();
                                }
                            }
                        }
                );
                optionsDialog.show();
            }
        } else if (v == this.resetTutorialButton) {
            this.preferencesEditor = this.preferences.edit();
            // Stores "0" under tutorial_order_now; commit writes synchronously before the toast
            // appears.
            this.preferencesEditor.putString("tutorial_order_now", "0");
            this.preferencesEditor.commit();
            Toast.makeText(this, R.string.mesajeResetTutoriales, Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        // 1000: photo taken with the camera
        if (requestCode == Crop.REQUEST_PICK && resultCode == Activity.RESULT_OK) {
            // A cancelled pick falls through to the last branch, where the request code is not
            // 1000, so nothing happens.
            this.startCrop(result.getData());
        } else if (requestCode == Crop.REQUEST_CROP) {
            // Handled for every result code; handleCropResult decides what to do with success,
            // error or cancel.
            this.handleCropResult(resultCode, result);
        } else {
            // Patio.picturePath is static and must still be set when the camera returns; a
            // cancelled capture or a null path leaves the picture unchanged.
            if (resultCode == Activity.RESULT_OK && requestCode == 1000 && Patio.picturePath != null) {
                this.startCrop(Uri.fromFile(new File(Patio.picturePath)));
            }
        }
    }

    private void startCrop(Uri source) {
        // Every crop writes to the same cache file named "cropped", overwriting the previous one.
        Uri destination = Uri.fromFile(new File(this.getCacheDir(), "cropped"));
        // asSquare forces a 1:1 crop before the image reaches the profile view.
        new Crop(source).output(destination).asSquare().start(this);
    }

    private void handleCropResult(int resultCode, Intent result) {
        if (resultCode == Activity.RESULT_OK) {
            // The output URI is always the same file, and ImageView skips reloading a URI equal to
            // the one it already shows, so clearing the drawable first forces the new crop to be
            // read.
            this.profileImage.setImageDrawable(null);
            this.profileImage.setImageURI(Crop.getOutput(result));
        } else if (resultCode == Crop.RESULT_ERROR) {
            // On a crop error the user sees the library's error message and the previous picture
            // stays.
            Toast.makeText(this, Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
        }

        // Cleared on success, error and cancel alike, so a stale camera path is never cropped
        // again.
        Patio.picturePath = null;
    }

    @Override
    public void onImageCaptured() {

    }

    @Override
    public void onCaptureCancelled() {

    }

    /**
     * The picture sent is whatever bitmap the ImageView holds at that moment: the one loaded from
     * the server or the freshly cropped one, which must be a BitmapDrawable for the cast to work.
     */
    private void savePerfil() {
        this.progressDialog.show();
        JSONObject jsonBody = new JSONObject();
        BitmapDrawable bitmapDrawable = (BitmapDrawable) this.profileImage.getDrawable();

        try {
            // The API key comes from a string resource; the token read in onCreate identifies the
            // session.
            jsonBody.put("secret_key", this.getString(R.string.apy_key_ws).toString());
            jsonBody.put("token", this.userToken);
            jsonBody.put("usuario", this.userField.getText());
            // Both "pass" and "repass" are filled from passwordField's text.
            jsonBody.put("pass", this.passwordField.getText());
            jsonBody.put("repass", this.passwordField.getText());
            jsonBody.put("correo", this.emailField.getText());
            jsonBody.put("nombre", this.nameField.getText());
            jsonBody.put("apellido", this.lastNameField.getText());
            jsonBody.put("telefono", this.phoneField.getText());
            jsonBody.put("nit", this.nitField.getText());
            // The bitmap is encoded by ApiClient and prefixed as a PNG data URI.
            jsonBody.put(
                    "imagen_base64",
                    "data:image/png;base64," + ApiClient.getInstance().encodeBitmap(bitmapDrawable.getBitmap())
            );
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = ApiClient.getInstance().editUserUrl;

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, url, jsonBody, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    PerfilActivity.this.progressDialog.dismiss();
                    Log.d("prueba ws", response.toString());

                    try {
                        // A reply missing either key throws JSONException, which is only printed;
                        // the progress dialog is already closed by then.
                        PerfilActivity.this.responseCode = response.getString("codigo_respuesta");
                        PerfilActivity.this.responseMessage = response.getString("mensaje_respuesta");
                        // A code of "0" only shows the server's message; any other code also
                        // refreshes the cached user, the stored password and MainActivity's
                        // header.
                        if (PerfilActivity.this.responseCode.contentEquals("0")) {
                            dialog = new MessageDialog(PerfilActivity.this)
                                    .setTitle(R.string.informacion)
                                    .setMessage(PerfilActivity.this.responseMessage)
                                    .setPositiveButton(R.string.OK, new OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                        }
                                    });
                            dialog.show();
                        } else {
                            try {
                                // Drops the cached entry for the image URL, which does not change,
                                // and the decoded pictures the image loader keeps in memory, so
                                // reloading below fetches the updated picture.
                                ApiClient.getInstance().getRequestQueue(PerfilActivity.this.getApplicationContext()).getCache().remove(
                                        ApiClient.getInstance().currentUser.getImage()
                                );
                                ApiClient.getInstance().bitmapCache.evictAll();
                                // The username is not copied back into currentUser, only email,
                                // name, last name, phone and NIT. The saved password is stored, so
                                // the form opened again holds it.
                                ApiClient.getInstance().currentUser.setEmail(PerfilActivity.this.emailField.getText().toString());
                                ApiClient.getInstance().currentUser.setName(PerfilActivity.this.nameField.getText().toString());
                                ApiClient.getInstance().currentUser.setLastName(PerfilActivity.this.lastNameField.getText().toString());
                                ApiClient.getInstance().currentUser.setPhone(PerfilActivity.this.phoneField.getText().toString());
                                ApiClient.getInstance().currentUser.setNit(PerfilActivity.this.nitField.getText().toString());
                                PerfilActivity.this.userPass = PerfilActivity.this.passwordField.getText().toString();
                                PerfilActivity.this.preferencesEditor = PerfilActivity.this.preferences.edit();
                                PerfilActivity.this.preferencesEditor.putString("pass", PerfilActivity.this.userPass);
                                PerfilActivity.this.preferencesEditor.commit();
                                // Cleared first so the previous picture is not left showing while
                                // the new one loads into MainActivity's static image view.
                                MainActivity.userPic.setImageBitmap(null);
                                PerfilActivity.this.imageLoader.get(
                                        ApiClient.getInstance().currentUser.getImage(),
                                        ImageLoader.getImageListener(
                                                MainActivity.userPic,
                                                R.drawable.imagen_perfil_default,
                                                R.drawable.imagen_perfil_default)
                                );
                                // The header shows name and last name joined by a single space,
                                // taken from the values just copied into currentUser.
                                MainActivity.username.setText(ApiClient.getInstance().currentUser.getName() + " " + ApiClient.getInstance().currentUser.getLastName());
                            } catch (Exception e) {
                                Toast.makeText(PerfilActivity.this.getApplicationContext(), "error " + e.toString(), Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                            }

                            // Shown even when the refresh above threw, right after its error
                            // toast.
                            dialog = new MessageDialog(PerfilActivity.this)
                                    .setTitle(R.string.informacion)
                                    .setMessage(PerfilActivity.this.responseMessage)
                                    .setPositiveButton(R.string.OK, new OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                        }
                                    });
                            dialog.show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On network or HTTP failure the progress dialog is closed and the user is told
                // that nothing was saved.
                VolleyLog.d("prueba ws", "Error: " + error.getMessage());
                PerfilActivity.this.progressDialog.dismiss();
                Toast.makeText(PerfilActivity.this.getApplicationContext(), R.string.message_error, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public Request.Priority getPriority() {
                // Returns the default priority unchanged.
                return super.getPriority();
            }

            // Sends only a JSON Content-Type header with each request.
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        // Queued through ApiClient with this class's name as the request tag.
        ApiClient.getInstance().addToRequestQueue(jsObjRequest, PerfilActivity.class.getName(), this.getApplicationContext());
    }

    /**
     * Sends only the API key and the session token; the reply code decides whether local session
     * data is wiped.
     */
    private void logout() {
        this.progressDialog.show();
        JSONObject jsonBody = new JSONObject();

        try {
            jsonBody.put("secret_key", this.getString(R.string.apy_key_ws).toString());
            jsonBody.put("token", this.userToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = ApiClient.getInstance().logoutUrl;
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, url, jsonBody, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    PerfilActivity.this.progressDialog.dismiss();
                    Log.d("prueba ws", response.toString());

                    try {
                        PerfilActivity.this.responseCode = response.getString("codigo_respuesta");
                        PerfilActivity.this.responseMessage = response.getString("mensaje_respuesta");
                        // A code of "0" only shows the server's message and leaves the user signed
                        // in.
                        if (PerfilActivity.this.responseCode.contentEquals("0")) {
                            dialog = new MessageDialog(PerfilActivity.this)
                                    .setTitle(R.string.informacion)
                                    .setMessage(PerfilActivity.this.responseMessage)
                                    .setPositiveButton(R.string.OK, new OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                        }
                                    });
                            dialog.show();
                        } else {
                            Toast.makeText(
                                    PerfilActivity.this.getApplicationContext(),
                                    PerfilActivity.this.responseMessage,
                                    Toast.LENGTH_SHORT
                            ).show();
                            PerfilActivity.this.preferencesEditor = PerfilActivity.this.preferences.edit();
                            // Writing "blank" matches the fallback onCreate uses, and user_guest
                            // "1" is stored at the same time.
                            PerfilActivity.this.preferencesEditor.putString("user", "blank");
                            PerfilActivity.this.preferencesEditor.putString("pass", "blank");
                            PerfilActivity.this.preferencesEditor.putString("token", "blank");
                            PerfilActivity.this.preferencesEditor.putString("user_guest", "1");
                            PerfilActivity.this.preferencesEditor.commit();
                            // A fresh Usuario replaces the singleton's current user, so nothing
                            // from the old account remains in memory.
                            ApiClient.getInstance().currentUser = new Usuario();
                            Intent intent = new Intent(PerfilActivity.this, MainActivity.class);
                            // NEW_TASK together with CLEAR_TASK removes this screen and the whole
                            // back stack, so Back cannot return to the signed-in profile.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            PerfilActivity.this.startActivity(intent);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("prueba ws", "Error: " + error.getMessage());
                // On a network or HTTP failure the dialog closes without any message, and stored
                // credentials are left unchanged.
                PerfilActivity.this.progressDialog.dismiss();
            }
        }) {
            @Override
            public Request.Priority getPriority() {
                return super.getPriority();
            }

            // Same JSON Content-Type header as in savePerfil.
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        ApiClient.getInstance().addToRequestQueue(jsObjRequest, PerfilActivity.class.getName(), this.getApplicationContext());
    }
}
