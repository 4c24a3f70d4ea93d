/*
 * Lets the user view, change and delete one saved address that arrives in the launching intent,
 * together with its index in a shared address list. When the network is available it fills the
 * text fields and starts a chain of POST requests: departments for country "01", then
 * municipalities of the chosen department, then up to four category levels, each next level
 * requested from a selection listener that the previous level's reply attached. Every spinner list
 * starts with a "00" placeholder row that a reset method installs, server rows are appended behind
 * it, and the address's stored id is preselected wherever a level is shown. The chosen ids live in
 * fields that the listeners and resets keep in step, and the save button validates some of them
 * before posting them with the text fields. Delete posts the address id and, when the reply code
 * is not "0", removes the entry at the stored index and closes the screen.
 */
package com.garnezo.burgerking.activities;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.firebase.crash.FirebaseCrash;
import com.garnezo.burgerking.ApiClient;
import com.garnezo.burgerking.R;
import com.garnezo.burgerking.adapters.StringMapSpinnerAdapter;
import com.garnezo.burgerking.model.Direcciones;
import com.garnezo.burgerking.model.Pais;
import com.garnezo.burgerking.view.DialogFactory;
import com.garnezo.burgerking.view.MessageDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both action buttons share this activity as their click listener, and onClick tells them apart by
 * comparing the clicked view with the two button fields.
 */
public class DetailAddressActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Holds the most recently built MessageDialog; the OK and cancel callbacks dismiss through
     * this field, so they act on whichever dialog was assigned last.
     */
    private MessageDialog dialog;
    /**
     * Shown by saveAddress and deleteAddress while their request runs, and dismissed in each of
     * their response and error listeners as well as in onClick's save catch block.
     */
    private ProgressDialog progressDialog;
    // UI
    private Spinner spinnerPais, spinnerDepartamentos, spinnerMunicipio, spinnerSector,
            spinnerDetalleSector, spinnerCategoria2, spinnerCategoria3, spinnerCategoria4;
    private TextView textViewSector, buttonSaveAddress;
    private EditText editAddress, editObservations, editName;
    private View layoutMunicipio, layoutSeleccione1, layoutSeleccione2,
            layoutSeleccione3, layoutSeleccione4, layoutDireccion,
            layoutObservaciones;
    /**
     * genericAdapter is rebuilt for both the department and municipality spinners and
     * categoryAdapter for all four category spinners, so each field holds only whichever adapter
     * was built last; the preselect calls use it right after building it.
     */
    private StringMapSpinnerAdapter genericAdapter, categoryAdapter;

    private ArrayList<Pais> countries = new ArrayList<>();
    /**
     * Backs the department spinner with the "00" placeholder at row 0 and server rows after it;
     * the selection listener reads the spinner position as an index into this list, so the list
     * must be replaced only together with a new adapter built on it.
     */
    private ArrayList<HashMap<String, String>> departments;
    private ArrayList<HashMap<String, String>> municipios;
    /**
     * Category lists for levels 1 to 4, each row keyed by its own "codigoCategoriaN" field instead
     * of "id", which is why the category preselects go through selectSpinnerItemByKey.
     */
    private ArrayList<HashMap<String, String>> categories1, categories2, categories3, categories4;
    /**
     * Id "00" is the placeholder the reset methods put in row 0 of each spinner, so "00" means
     * nothing chosen at that level. The department id stays null until its spinner first reports
     * a selection, the lower ids until then or until a reset puts "00" in.
     */
    private String countryId = "", selectedDepartmentId = null, sectorId = null, selectedMunicipioId = null,
            selectedCategory1Id = null, detailSectorId = null, selectedCategory2Id = null,
            selectedCategory3Id = null, selectedCategory4Id = null, responseCode = "0",
            responseMessage = "";
    /**
     * The address being edited, unpacked from the "obj_direccion" extra; its stored department,
     * municipality and category ids drive the preselection of each spinner as it loads, and its id
     * is what save and delete send.
     */
    private Direcciones address;
    /**
     * Index of this address in ApiClient's addressList, taken from the "position" extra;
     * deleteAddress removes the entry at this index, so it must match that list's order.
     */
    private int position = 0;
    /**
     * Replaced in onCreate by the "token" value from the default shared preferences; "blank"
     * remains only when nothing is stored there. Sent with both save and delete.
     */
    private String token = "blank";
    private SharedPreferences preferences;
    private TextView buttonDeleteAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_address);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // getExtras returns null when the intent carries no extras, and the next line would then
        // throw, so the caller must pass both "obj_direccion" and "position".
        Bundle bundle = getIntent().getExtras();
        address = bundle.getParcelable("obj_direccion");
        position = bundle.getInt("position");
        getSupportActionBar().setTitle(address.getNombre());
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // UI
        spinnerPais = (Spinner) findViewById(R.id.Spinner_Paises);
        spinnerDepartamentos = (Spinner) findViewById(R.id.Spinner_Departamentos);
        spinnerMunicipio = (Spinner) findViewById(R.id.Spinner_Municpio);
        spinnerSector = (Spinner) findViewById(R.id.Spinner_Sector);
        spinnerDetalleSector = (Spinner) findViewById(R.id.Spinner_DetalleSector);
        spinnerCategoria2 = (Spinner) findViewById(R.id.Spinner_Categoria2);
        spinnerCategoria3 = (Spinner) findViewById(R.id.Spinner_Categoria3);
        spinnerCategoria4 = (Spinner) findViewById(R.id.Spinner_Categoria4);
        textViewSector = (TextView) findViewById(R.id.TextView_Sector);
        editName = (EditText) findViewById(R.id.editText_nombreDireccion);
        editAddress = (EditText) findViewById(R.id.editText_direccionOther);
        editObservations = (EditText) findViewById(R.id.editText_observaciones);
        buttonSaveAddress = (TextView) findViewById(R.id.Button_saveAddress);
        buttonDeleteAddress = (TextView) findViewById(R.id.Button_deleteAddress);
        // LAYOUT
        layoutMunicipio = (View) findViewById(R.id.LinearLayout_municipio);
        layoutSeleccione1 = (View) findViewById(R.id.LinearLayout_seleccione1);
        layoutSeleccione2 = (View) findViewById(R.id.LinearLayout_seleccione2);
        layoutSeleccione3 = (View) findViewById(R.id.LinearLayout_seleccione3);
        layoutSeleccione4 = (View) findViewById(R.id.LinearLayout_seleccione4);
        layoutDireccion = (View) findViewById(R.id.LinearLayout_direccion);
        layoutObservaciones = (View) findViewById(R.id.LinearLayout_observaciones);
        // Created once here and reused by every save and delete request.
        progressDialog = DialogFactory.createProgressDialog(this, R.style.NewDialogBK);
        // ONCLICK
        buttonDeleteAddress.setOnClickListener(this);
        buttonSaveAddress.setOnClickListener(this);
        token = preferences.getString("token", token);
        // VERIFICAR CONEXION
        if (ApiClient.getInstance().isNetworkAvailable(this)) {
            // mostrar info de la direccion
            editName.setText(address.getNombre());
            editAddress.setText(address.getDireccion());
            editObservations.setText(address.getObservaciones());

            try {
                // cargar departamentos
                loadDepartments("01");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // ==========================================================================
    // cargar departamentos
    // ==========================================================================
    private void loadDepartments(final String idCountry) {
        // Posts the country id to the departments endpoint and, on reply, fills the department
        // spinner, preselects the address's department and attaches the listener that starts the
        // municipality level. Until the reply arrives the spinner shows only its placeholder.
        final JSONObject params = new JSONObject();
        // limpiar registros
        departments = new ArrayList<>();
        departments.clear();
        // resetDepartments replaces the list created just above with a new one holding the
        // placeholder, and that new list is the one the reply appends to, which keeps "00" at row
        // 0.
        resetDepartments();
        try {
            // The API key comes from a string resource and is sent in the body of every request
            // this class makes.
            params.put("secret_key", getString(R.string.apy_key_ws).toString());
            params.put("id_pais", idCountry);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final String url = ApiClient.getInstance().departmentsUrl;
        final Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Log.d("prueba ws", response.toString());
                try {
                    // Parses a fresh copy of the reply from its text form; all reads below use the
                    // copy.
                    final JSONObject jsonObject = new JSONObject(response.toString());
                    // Server rows land after the placeholder, so a reply with two departments
                    // gives three rows: "00" at 0 and the departments at 1 and 2. An empty or
                    // unreadable array makes parseIdNameList return null, addAll then throws, and
                    // the generic catch below leaves the spinner with only its placeholder and no
                    // listener.
                    departments.addAll(parseIdNameList(jsonObject, "departamentos", "id_departamento", "nombre"));
                    // colocar spinner
                    if (departments != null) {
                        // A new adapter is built over the filled list; setAdapter puts the spinner
                        // back on row 0 before the preselect moves it.
                        genericAdapter = new StringMapSpinnerAdapter(DetailAddressActivity.this, R.layout.row_spinner, departments);
                        spinnerDepartamentos.setAdapter(genericAdapter);
                        try {
                            // Moves the spinner to the row whose "id" equals the address's stored
                            // department; if none matches, row 0 stays selected. A null stored id
                            // throws inside selectSpinnerItem and is caught here, so the listener
                            // below is still attached.
                            selectSpinnerItem(spinnerDepartamentos, address.getIdDepartamento(), genericAdapter);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // ON ITEM SELECTED
                        spinnerDepartamentos.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                try {
                                    // The position is looked up in the field, so it reads whatever
                                    // list the latest reset or reply left there.
                                    selectedDepartmentId = departments.get(position).get("id");
                                    // The placeholder clears the municipality and all category
                                    // levels and hides every section below the department, the
                                    // address and observations fields included.
                                    if (selectedDepartmentId.contentEquals("00")) {
                                        resetMunicipios();
                                        resetCategories1();
                                        resetCategories2();
                                        resetCategories3();
                                        resetCategories4();
                                        // esconder
                                        layoutSeleccione1.setVisibility(View.GONE);
                                        layoutSeleccione2.setVisibility(View.GONE);
                                        layoutSeleccione3.setVisibility(View.GONE);
                                        layoutSeleccione4.setVisibility(View.GONE);
                                        layoutMunicipio.setVisibility(View.GONE);
                                        layoutDireccion.setVisibility(View.GONE);
                                        layoutObservaciones.setVisibility(View.GONE);
                                    } else {
                                        // A real department requests its municipalities;
                                        // loadMunicipios sets the municipality and all category
                                        // ids back to "00" at once, before its reply arrives.
                                        loadMunicipios(selectedDepartmentId);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {

                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // Failures are only logged: no dialog is shown and the spinner keeps its placeholder row.
        final Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("prueba ws", "Error: " + error.getMessage());
            }
        };

        // POST with the JSON body built above; getPriority defers to Volley's default and
        // getHeaders returns only a JSON Content-Type header. Every request in this class is built
        // the same way.
        final JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, params, responseListener, errorListener) {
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
        // Add the request to the queue...
        ApiClient.getInstance().addToRequestQueue(
                request,
                DetailAddressActivity.class.getName(),
                getApplicationContext());
    }

    // ==========================================================================
    // cargar municipios
    // ==========================================================================
    private void loadMunicipios(final String idDepartamento) {
        // Posts the department id to the municipalities endpoint, then shows the municipality
        // section, preselects the address's municipality and attaches the listener that starts
        // category level 1.
        final JSONObject params = new JSONObject();
        // limpiar registros
        municipios = new ArrayList<>();
        municipios.clear();
        // Besides rebinding the spinner with its placeholder, this sets the municipality id and
        // all four category ids to "00"; the category spinners keep their current lists until
        // their own resets run.
        resetMunicipios();
        try {
            params.put("secret_key", getString(R.string.apy_key_ws).toString());
            params.put("id_departamento", idDepartamento);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final String url = ApiClient.getInstance().municipalitiesUrl;
        final Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Log.d("prueba ws", response.toString());
                try {
                    final JSONObject jsonObject = new JSONObject(response.toString());
                    // Same shape as the department list: placeholder at 0, server rows from 1. A
                    // null parse result throws into the catch below before the section is made
                    // visible, so its visibility stays as it was.
                    municipios.addAll(parseIdNameList(jsonObject, "municipios", "id_municipio", "nombre"));
                    // colocar spinner
                    if (municipios != null) {
                        genericAdapter = new StringMapSpinnerAdapter(DetailAddressActivity.this, R.layout.row_spinner, municipios);
                        spinnerMunicipio.setAdapter(genericAdapter);
                        // The municipality section is made visible only after a reply has been
                        // parsed.
                        layoutMunicipio.setVisibility(View.VISIBLE);
                        try {
                            // Preselects by "id" against the address's stored municipality; with
                            // no match, the placeholder stays selected.
                            selectSpinnerItem(spinnerMunicipio, address.getIdMunicipio(), genericAdapter);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // ON ITEM SELECTED
                        spinnerMunicipio.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                try {
                                    // Indexes the municipios field, which holds the placeholder
                                    // followed by the rows of the latest reply.
                                    selectedMunicipioId = municipios.get(position).get("id");
                                    // The placeholder clears all four category levels and hides
                                    // their sections and the address and observations fields; the
                                    // municipality section itself stays visible.
                                    if (selectedMunicipioId.contentEquals("00")) {
                                        resetCategories1();
                                        resetCategories2();
                                        resetCategories3();
                                        resetCategories4();
                                        // esconder
                                        layoutSeleccione1.setVisibility(View.GONE);
                                        layoutSeleccione2.setVisibility(View.GONE);
                                        layoutSeleccione3.setVisibility(View.GONE);
                                        layoutSeleccione4.setVisibility(View.GONE);
                                        layoutDireccion.setVisibility(View.GONE);
                                        layoutObservaciones.setVisibility(View.GONE);
                                    } else {
                                        // A real municipality starts category level 1 under it.
                                        loadCategories1(selectedMunicipioId);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {

                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // Failures are only logged; the municipality spinner keeps just its placeholder.
        final Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("prueba ws", "Error: " + error.getMessage());
            }
        };

        final JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, params, responseListener, errorListener) {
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
        // Add the request to the queue...
        ApiClient.getInstance().addToRequestQueue(
                request,
                DetailAddressActivity.class.getName(),
                getApplicationContext());
    }

    // ==========================================================================
    // cargar categorias 1
    // ==========================================================================
    private void loadCategories1(final String id_municipio) {
        // Posts the municipality id to the level 1 endpoint and binds the reply to spinnerSector,
        // which is the spinner that shows level 1 categories.
        final JSONObject params = new JSONObject();
        // limpiar registros
        categories1 = new ArrayList<>();
        // Sets all four category ids to "00" and rebinds spinnerSector with its placeholder before
        // the request goes out.
        resetCategories1();
        try {
            params.put("secret_key", getString(R.string.apy_key_ws).toString());
            params.put("id_municipio", id_municipio);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final String url = ApiClient.getInstance().category1Url;
        final Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    final JSONObject jsonObject = new JSONObject(response.toString());
                    Log.i("jsonObject.toString()--", "" + response.toString());
                    // parsear
                    ArrayList<HashMap<String, String>> cat1 =
                            parseItemList(jsonObject, "categoria1", "codigoCategoria1", "codigoMunicipio");
                    // Each row keeps "codigoCategoria1", "codigoMunicipio", "tipo", "nombre" and
                    // "estado"; after addAll, categories1 holds the placeholder at 0 and these
                    // rows from 1. cat1 itself has no placeholder, so cat1.get(0) below is the
                    // first server row.
                    categories1.addAll(cat1);
                    // colocar spinner
                    if (categories1 != null) {
                        categoryAdapter = new StringMapSpinnerAdapter(DetailAddressActivity.this, R.layout.row_spinner, categories1);
                        spinnerSector.setAdapter(categoryAdapter);
                        // A code of "0" in the first returned row means no category applies at
                        // this level. The selectors are hidden and the address and observations
                        // fields are shown directly. Here the selection listener is never
                        // attached, so selectedCategory1Id keeps the "00" of resetCategories1.
                        if (cat1.get(0).get("codigoCategoria1").contentEquals("0")) {
                            layoutSeleccione1.setVisibility(View.GONE);
                            layoutSeleccione2.setVisibility(View.GONE);
                            layoutSeleccione3.setVisibility(View.GONE);
                            layoutSeleccione4.setVisibility(View.GONE);
                            layoutDireccion.setVisibility(View.VISIBLE);
                            layoutObservaciones.setVisibility(View.VISIBLE);
                        } else {
                            // Only a real level 1 list shows its selector; the address fields keep
                            // their current visibility until a lower level decides.
                            layoutSeleccione1.setVisibility(View.VISIBLE);
                            try {
                                // Preselects by "codigoCategoria1" against the address's stored
                                // level 1 id; with no match the placeholder stays selected.
                                selectSpinnerItemByKey(spinnerSector, address.getIdCategoria1(),
                                        categoryAdapter, "codigoCategoria1");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // ON ITEM SELECTED
                            spinnerSector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                    try {
                                        // Reads the code through the categories1 field, so the
                                        // position must refer to the list bound to spinnerSector.
                                        selectedCategory1Id = categories1.get(position).get("codigoCategoria1");
                                        // The placeholder sets levels 2 to 4 back to "00" and
                                        // hides their sections and the address fields, so the user
                                        // must choose again before those fields reappear.
                                        if (selectedCategory1Id.contentEquals("00")) {
                                            resetCategories2();
                                            resetCategories3();
                                            resetCategories4();
                                            selectedCategory2Id = "00";
                                            selectedCategory3Id = "00";
                                            selectedCategory4Id = "00";
                                            // esconder
                                            layoutSeleccione2.setVisibility(View.GONE);
                                            layoutSeleccione3.setVisibility(View.GONE);
                                            layoutSeleccione4.setVisibility(View.GONE);
                                            layoutDireccion.setVisibility(View.GONE);
                                            layoutObservaciones.setVisibility(View.GONE);
                                        } else {
                                            // A real level 1 entry requests level 2 under it.
                                            loadCategories2(selectedCategory1Id);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {

                                }
                            });
                        }
                    } else {
                        layoutSeleccione1.setVisibility(View.GONE);
                        layoutSeleccione2.setVisibility(View.GONE);
                        layoutSeleccione3.setVisibility(View.GONE);
                        layoutSeleccione4.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        final Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("prueba ws", "Error: " + error.getMessage());
            }
        };

        final JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, params, responseListener, errorListener) {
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
        // Add the request to the queue...
        ApiClient.getInstance().addToRequestQueue(
                request,
                AddNewAddressActivity.class.getName(),
                getApplicationContext());
    }

    // ==========================================================================
    // cargar categorias 2
    // ==========================================================================
    private void loadCategories2(final String id_categoria1) {
        // Posts the chosen level 1 code and binds the reply to spinnerCategoria2; the reply rows
        // carry "codigoCategoria1" and "codigoCategoria2".
        final JSONObject params = new JSONObject();
        // limpiar registros
        categories2 = new ArrayList<>();
        // Sets levels 2 to 4 back to "00" and rebinds spinnerCategoria2 with its placeholder
        // before the request.
        resetCategories2();
        try {
            params.put("secret_key", getString(R.string.apy_key_ws).toString());
            params.put("id_categoria1", id_categoria1);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final String url = ApiClient.getInstance().category2Url;
        final Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Log.d("prueba ws", response.toString());
                try {
                    final JSONObject jsonObject = new JSONObject(response.toString());
                    Log.i("jsonObject.toString()--", "" + response.toString());
                    // parsear
                    final ArrayList<HashMap<String, String>> cat2 =
                            parseItemList(jsonObject, "categoria2", "codigoCategoria1", "codigoCategoria2");
                    // categories2 now holds the placeholder at 0 followed by every parsed row.
                    categories2.addAll(cat2);
                    // colocar spinner
                    if (categories2 != null) {
                        categoryAdapter = new StringMapSpinnerAdapter(DetailAddressActivity.this, R.layout.row_spinner, categories2);
                        spinnerCategoria2.setAdapter(categoryAdapter);
                        // Same end-of-chain test as level 1, made on the first server row: a "0"
                        // code hides levels 2 to 4 and shows the address fields, leaving
                        // selectedCategory2Id at the "00" the reset wrote, which saveAddress later
                        // sends as "0".
                        if (cat2.get(0).get("codigoCategoria2").contentEquals("0")) {
                            layoutSeleccione2.setVisibility(View.GONE);
                            layoutSeleccione3.setVisibility(View.GONE);
                            layoutSeleccione4.setVisibility(View.GONE);
                            layoutDireccion.setVisibility(View.VISIBLE);
                            layoutObservaciones.setVisibility(View.VISIBLE);
                        } else {
                            // The level 2 selector is shown only when the list holds real entries.
                            layoutSeleccione2.setVisibility(View.VISIBLE);
                            try {
                                selectSpinnerItemByKey(spinnerCategoria2, address.getIdCategoria2(),
                                        categoryAdapter, "codigoCategoria2");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // ON ITEM SELECTED
                            spinnerCategoria2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                    try {
                                        // Reads the level 2 code of the chosen row from the
                                        // categories2 field.
                                        selectedCategory2Id = categories2.get(position).get("codigoCategoria2");
                                        // The placeholder resets levels 3 and 4 and hides their
                                        // sections with the address fields; level 1 and its
                                        // selector are left alone.
                                        if (selectedCategory2Id.contentEquals("00")) {
                                            resetCategories3();
                                            resetCategories4();
                                            selectedCategory4Id = "00";
                                            selectedCategory3Id = "00";
                                            // esconder
                                            layoutSeleccione3.setVisibility(View.GONE);
                                            layoutSeleccione4.setVisibility(View.GONE);
                                            layoutDireccion.setVisibility(View.GONE);
                                            layoutObservaciones.setVisibility(View.GONE);
                                        } else {
                                            // A real level 2 entry requests level 3 under it.
                                            loadCategories3(selectedCategory2Id);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {

                                }
                            });
                        }
                    } else {
                        layoutSeleccione1.setVisibility(View.VISIBLE);
                        layoutSeleccione2.setVisibility(View.GONE);
                        layoutSeleccione3.setVisibility(View.GONE);
                        layoutSeleccione4.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        final Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("prueba ws", "Error: " + error.getMessage());
            }
        };

        final JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, params, responseListener, errorListener) {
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
        // Add the request to the queue...
        ApiClient.getInstance().addToRequestQueue(
                request,
                AddNewAddressActivity.class.getName(),
                getApplicationContext());
    }

    // ==========================================================================
    // cargar categorias 3
    // ==========================================================================
    private void loadCategories3(final String id_categoria2) {
        // Posts the chosen level 2 code and binds the reply, rows with "codigoCategoria2" and
        // "codigoCategoria3", to spinnerCategoria3.
        final JSONObject params = new JSONObject();
        // limpiar registros
        categories3 = new ArrayList<>();
        // Sets levels 3 and 4 back to "00" and rebinds spinnerCategoria3 with its placeholder
        // before the request.
        resetCategories3();
        try {
            params.put("secret_key", getString(R.string.apy_key_ws).toString());
            params.put("id_categoria2", id_categoria2);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final String url = ApiClient.getInstance().category3Url;
        final Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Log.d("prueba ws", response.toString());
                try {
                    final JSONObject jsonObject = new JSONObject(response.toString());
                    Log.i("jsonObject.toString()--", "" + response.toString());
                    // parsear
                    ArrayList<HashMap<String, String>> cat3 =
                            parseItemList(jsonObject, "categoria3", "codigoCategoria2", "codigoCategoria3");
                    // categories3 now holds the placeholder at 0 followed by every parsed row.
                    categories3.addAll(cat3);
                    // colocar spinner
                    if (categories3 != null) {
                        categoryAdapter = new StringMapSpinnerAdapter(DetailAddressActivity.this, R.layout.row_spinner, categories3);
                        spinnerCategoria3.setAdapter(categoryAdapter);
                        // At this level a "0" first row hides levels 3 and 4 and opens the address
                        // fields; selectedCategory3Id stays at "00" from the reset.
                        if (cat3.get(0).get("codigoCategoria3").contentEquals("0")) {
                            layoutSeleccione3.setVisibility(View.GONE);
                            layoutSeleccione4.setVisibility(View.GONE);
                            layoutDireccion.setVisibility(View.VISIBLE);
                            layoutObservaciones.setVisibility(View.VISIBLE);
                        } else {
                            // The level 3 selector appears only for a real list, then the stored
                            // level 3 id is preselected by key.
                            layoutSeleccione3.setVisibility(View.VISIBLE);
                            try {
                                selectSpinnerItemByKey(spinnerCategoria3, address.getIdCategoria3(),
                                        categoryAdapter, "codigoCategoria3");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // ON ITEM SELECTED
                            spinnerCategoria3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                    try {
                                        // Reads the level 3 code of the chosen row from the
                                        // categories3 field.
                                        selectedCategory3Id = categories3.get(position).get("codigoCategoria3");
                                        // The placeholder at level 3 resets only level 4 and hides
                                        // it together with the address fields.
                                        if (selectedCategory3Id.contentEquals("00")) {
                                            resetCategories4();
                                            selectedCategory4Id = "00";
                                            // esconder
                                            layoutSeleccione4.setVisibility(View.GONE);
                                            layoutDireccion.setVisibility(View.GONE);
                                            layoutObservaciones.setVisibility(View.GONE);
                                        } else {
                                            // A real level 3 entry requests level 4 under it.
                                            loadCategories4(selectedCategory3Id);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {

                                }
                            });
                        }
                    } else {
                        layoutSeleccione1.setVisibility(View.VISIBLE);
                        layoutSeleccione2.setVisibility(View.VISIBLE);
                        layoutSeleccione3.setVisibility(View.GONE);
                        layoutSeleccione4.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        final Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("prueba ws", "Error: " + error.getMessage());
            }
        };

        final JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, params, responseListener, errorListener) {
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
        // Add the request to the queue...
        ApiClient.getInstance().addToRequestQueue(
                request,
                AddNewAddressActivity.class.getName(),
                getApplicationContext());
    }

    // ==========================================================================
    // cargar categorias 4
    // ==========================================================================
    private void loadCategories4(final String id_categoria3) {
        // Level 4 is the last one: its reply either ends the chain at once or attaches a listener
        // that only toggles the address fields, with no further request.
        final JSONObject params = new JSONObject();
        // limpiar registros
        categories4 = new ArrayList<>();
        resetCategories4();
        // Selects row 0 of the freshly bound placeholder list without animation, so the spinner
        // shows the placeholder while the request runs.
        spinnerCategoria4.setSelection(0, false);
        try {
            params.put("secret_key", getString(R.string.apy_key_ws).toString());
            params.put("id_categoria3", id_categoria3);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final String url = ApiClient.getInstance().category4Url;
        final Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Log.d("prueba ws", response.toString());
                try {
                    final JSONObject jsonObject = new JSONObject(response.toString());
                    Log.i("jsonObject.toString()--", "" + response.toString());
                    // parsear
                    final ArrayList<HashMap<String, String>> cat4 =
                            parseItemList(jsonObject, "categoria4", "codigoCategoria3", "codigoCategoria4");
                    // categories4 now holds the placeholder at 0 followed by every parsed row.
                    categories4.addAll(cat4);
                    // colocar spinner
                    if (categories4 != null) {
                        categoryAdapter = new StringMapSpinnerAdapter(DetailAddressActivity.this, R.layout.row_spinner, categories4);
                        spinnerCategoria4.setAdapter(categoryAdapter);
                        // A "0" first row hides the level 4 selector and opens the address fields,
                        // leaving selectedCategory4Id at "00".
                        if (cat4.get(0).get("codigoCategoria4").contentEquals("0")) {
                            layoutSeleccione4.setVisibility(View.GONE);
                            layoutDireccion.setVisibility(View.VISIBLE);
                            layoutObservaciones.setVisibility(View.VISIBLE);
                        } else {
                            // The level 4 selector appears only for a real list, then the stored
                            // level 4 id is preselected by key.
                            layoutSeleccione4.setVisibility(View.VISIBLE);
                            try {
                                selectSpinnerItemByKey(spinnerCategoria4, address.getIdCategoria4(),
                                        categoryAdapter, "codigoCategoria4");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // ON ITEM SELECTED
                            spinnerCategoria4.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                    try {
                                        selectedCategory4Id = categories4.get(position).get("codigoCategoria4");
                                        // A real level 4 entry ends the chain and opens the address
                                        // fields; the placeholder hides them, as at the other levels.
                                        if (selectedCategory4Id.contentEquals("00")) {
                                            layoutDireccion.setVisibility(View.GONE);
                                            layoutObservaciones.setVisibility(View.GONE);
                                        } else {
                                            layoutDireccion.setVisibility(View.VISIBLE);
                                            layoutObservaciones.setVisibility(View.VISIBLE);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {

                                }
                            });
                        }
                    } else {
                        layoutSeleccione1.setVisibility(View.VISIBLE);
                        layoutSeleccione2.setVisibility(View.VISIBLE);
                        layoutSeleccione3.setVisibility(View.VISIBLE);
                        layoutSeleccione4.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        final Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("prueba ws", "Error: " + error.getMessage());
            }
        };

        final JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, params, responseListener, errorListener) {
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
        // Add the request to the queue...
        ApiClient.getInstance().addToRequestQueue(
                request,
                AddNewAddressActivity.class.getName(),
                getApplicationContext());
    }

    // ==========================================================================
    // guardar cambios de la direccion
    // ==========================================================================
    private void saveAddress() {
        // Shows the progress dialog first; the response and error listeners dismiss it, and
        // onClick's catch dismisses it if anything in this method throws.
        progressDialog.show();

        final JSONObject params = new JSONObject();

        // Only levels 2 to 4 are converted, a placeholder "00" being sent as "0". Example: level 1
        // on "12" with level 2 left on its placeholder sends id_categoria1 "12" and "0" for levels
        // 2, 3 and 4; department, municipality and level 1 ids are sent as they stand.
        if (selectedCategory2Id != null)
            if(selectedCategory2Id.contentEquals("00"))
                selectedCategory2Id = "0";
        if (selectedCategory3Id != null)
            if(selectedCategory3Id.contentEquals("00"))
                selectedCategory3Id = "0";
        // These assignments change the fields themselves, so they hold "0" until a listener or
        // reset writes them again; a null id is left null.
        if(selectedCategory4Id != null)
            if(selectedCategory4Id.contentEquals("00"))
                selectedCategory4Id = "0";

        try {
            params.put("secret_key", getString(R.string.apy_key_ws).toString());
            // Identifies the address being edited; deleteAddress sends the same id.
            params.put("id_direccion", address.getIdDireccion());
            params.put("token", token);
            // The phone id comes from ApiClient's current user; a null currentUser throws here,
            // outside the JSONException catch, and ends in onClick's catch block.
            params.put("id_telefono", ApiClient.getInstance().currentUser.getPhoneId());
            // The field's Editable is put directly as the value, as are the address and
            // observations texts below.
            params.put("nombre", editName.getText());
            // Country fixed at "01", matching the value loadDepartments was called with.
            params.put("id_pais", "01");
            params.put("id_departamento", selectedDepartmentId);
            params.put("id_municipio", selectedMunicipioId);
            // Level 1 is sent without conversion, so a level 1 left on its placeholder goes out as
            // "00".
            params.put("id_categoria1", selectedCategory1Id);
            params.put("id_categoria2", selectedCategory2Id);
            params.put("id_categoria3", selectedCategory3Id);
            params.put("id_categoria4", selectedCategory4Id);
            params.put("direccion", editAddress.getText());
            params.put("observaciones", editObservations.getText());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final String url = ApiClient.getInstance().editAddressUrl;
        final Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                // Dismissed before parsing, so the progress dialog closes even when the reply
                // lacks the expected fields.
                progressDialog.dismiss();
                Log.d("prueba ws", response.toString());
                try {
                    // A missing "codigo_respuesta" or "mensaje_respuesta" throws JSONException,
                    // caught below, and no message dialog is shown.
                    responseCode = response.getString("codigo_respuesta");
                    responseMessage = response.getString("mensaje_respuesta");
                    // Code "0" shows the server message with an OK that only closes the dialog,
                    // keeping this screen open.
                    if (responseCode.contentEquals("0")) {
                        dialog = new MessageDialog(DetailAddressActivity.this)
                                .setTitle(R.string.informacion)
                                .setMessage(responseMessage)
                                .setPositiveButton(R.string.OK, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                    }
                                })
                        ;
                        dialog.show();
                    } else {
                        // Any other code shows the server message with an OK that also finishes
                        // the activity.
                        dialog = new MessageDialog(DetailAddressActivity.this)
                                .setTitle(R.string.informacion)
                                .setMessage(responseMessage)
                                .setPositiveButton(R.string.OK, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                        finish();
                                    }
                                })
                        ;
                        dialog.show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        final Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // A network or HTTP failure closes the progress dialog and shows a generic error
                // dialog; the screen stays open.
                progressDialog.dismiss();
                VolleyLog.d("prueba ws", "Error: " + error.getMessage());
                dialog = new MessageDialog(DetailAddressActivity.this)
                        .setTitle(R.string.informacion)
                        .setMessage(R.string.error)
                        .setPositiveButton(R.string.OK, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        })
                ;
                dialog.show();
            }
        };

        final JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, params, responseListener, errorListener) {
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
        // Add the request to the queue...
        ApiClient.getInstance().addToRequestQueue(
                request,
                DetailAddressActivity.class.getName(),
                getApplicationContext());
    }

    // ==========================================================================
    // OTROS
    // ==========================================================================
    private void selectSpinnerItem(Spinner spinner, String value, StringMapSpinnerAdapter adapter) {
        // Localizar item a seleccionar
        for (int i = 0; i < adapter.getCount(); i++) {
            // Linear scan from row 0 up to the adapter's count, matching each row's "id" entry;
            // the first match wins and stops the loop. equals is called on the argument, so a null
            // value throws NullPointerException, which every caller catches.
            if (value.equals(adapter.getRow(i).get("id"))) {
                spinner.setSelection(i);
                break;
            }
        }
    }

    /**
     * Same scan as selectSpinnerItem but compares the given key, for category rows that carry no
     * "id" entry.
     */
    private void selectSpinnerItemByKey(Spinner spinner, String value,
                                        StringMapSpinnerAdapter adapter, String key) {
        // Localizar item a seleccionar
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null value throws here as well, and the callers catch it.
            if (value.equals(adapter.getRow(i).get(key))) {
                spinner.setSelection(i);
                break;
            }
        }
    }

    // procesar ws categorias
    private ArrayList<HashMap<String, String>> parseItemList(JSONObject json,
                                                             String array1, String key1, String key2) {
        // Turns the named array in a category reply into one map per element holding key1, key2,
        // "tipo", "nombre" and "estado". It returns null for an empty array or when any element
        // lacks one of these fields, never a partial list.
        ArrayList<HashMap<String, String>> result = null;
        try {
            result = new ArrayList<>();
            // getString returns the array field as text and JSONArray parses it back; a missing
            // field throws JSONException and yields null.
            JSONArray array = new JSONArray(json.getString(array1));
            if (array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    HashMap<String, String> item = new HashMap<>();
                    final JSONObject element = (JSONObject) array.get(i);
                    // Each value is read with getString, so numeric codes come back as text; a
                    // missing field aborts the whole parse.
                    item.put(key1, element.getString(key1));
                    item.put(key2, element.getString(key2));
                    item.put("tipo", element.getString("tipo"));
                    item.put("nombre", element.getString("nombre"));
                    item.put("estado", element.getString("estado"));
                    result.add(item);
                }
            } else {
                // An empty array gives null rather than an empty list, and the caller's addAll
                // then throws.
                result = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    /**
     * Maps an id/name array into rows with the fixed keys "id" and "nombre", which are what
     * selectSpinnerItem and the department and municipality listeners read. Example: an element
     * with "id_municipio" "03" and "nombre" "Centro" becomes a row with "id" "03" and "nombre"
     * "Centro". An empty array or any missing field returns null.
     */
    private ArrayList<HashMap<String, String>> parseIdNameList(JSONObject json,
                                                               String array1, String key1, String key2) {
        ArrayList<HashMap<String, String>> result = null;
        try {
            result = new ArrayList<>();
            JSONArray array = new JSONArray(json.getString(array1));
            if (array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    HashMap<String, String> item = new HashMap<>();
                    final JSONObject element = (JSONObject) array.get(i);
                    // The source id key differs per endpoint, but the row key is always "id".
                    item.put("id", element.getString(key1));
                    item.put("nombre", element.getString(key2));
                    result.add(item);
                }
            } else {
                result = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    /**
     * Replaces the list with a single "00" placeholder row and rebinds the spinner. The listeners
     * index this same list by position, so list and adapter must always be replaced together.
     * Each reset also puts the chosen ids of its level and the levels below back to "00".
     */
    private void resetMunicipios() {
        municipios = new ArrayList<>();
        municipios.clear();

        HashMap<String, String> item1 = new HashMap<>();
        item1.put("id", "00");
        item1.put("nombre", "Seleccione municipio");
        municipios.add(item1);

        // Rebinding puts the spinner on row 0, the placeholder, which the municipality listener
        // treats as nothing chosen.
        genericAdapter = new StringMapSpinnerAdapter(this, R.layout.row_spinner, municipios);
        spinnerMunicipio.setAdapter(genericAdapter);
        // Example: with level 1 on "12", this leaves all five ids at "00", while the category
        // spinners still show their old lists until their own resets run.
        selectedMunicipioId = selectedCategory1Id = selectedCategory2Id = selectedCategory3Id = selectedCategory4Id = "00";
    }


    private void resetCategories1() {
        // A new list object is created; the selection listeners read categories1 through the
        // field, so they index this list from now on.
        categories1 = new ArrayList<>();
        categories1.clear();

        HashMap<String, String> item1 = new HashMap<>();
        item1.put("codigoCategoria1", "00");
        item1.put("nombre", "Seleccione categoria");
        categories1.add(item1);

        categoryAdapter = new StringMapSpinnerAdapter(this, R.layout.row_spinner, categories1);
        spinnerSector.setAdapter(categoryAdapter);
        // After this, saveAddress sends "00" for level 1 and "0" for levels 2 to 4 unless a later
        // selection changes them.
        selectedCategory1Id = selectedCategory2Id = selectedCategory3Id = selectedCategory4Id = "00";
    }

    private void resetCategories2() {
        categories2 = new ArrayList<>();
        categories2.clear();

        HashMap<String, String> item1 = new HashMap<>();
        item1.put("codigoCategoria2", "00");
        item1.put("nombre", "Seleccione categoria 2");
        categories2.add(item1);

        categoryAdapter = new StringMapSpinnerAdapter(this, R.layout.row_spinner, categories2);
        spinnerCategoria2.setAdapter(categoryAdapter);
        // Levels 2 to 4 go back to "00" while level 1 keeps its choice.
        selectedCategory2Id = selectedCategory3Id = selectedCategory4Id = "00";
    }

    private void resetCategories3() {
        categories3 = new ArrayList<>();
        categories3.clear();

        HashMap<String, String> item1 = new HashMap<>();
        item1.put("codigoCategoria3", "00");
        item1.put("nombre", "Seleccione categoria 3");
        categories3.add(item1);

        categoryAdapter = new StringMapSpinnerAdapter(this, R.layout.row_spinner, categories3);
        spinnerCategoria3.setAdapter(categoryAdapter);
        // Levels 3 and 4 go back to "00"; levels 1 and 2 keep their choices.
        selectedCategory3Id = selectedCategory4Id = "00";
    }

    private void resetCategories4() {
        categories4 = new ArrayList<>();
        categories4.clear();

        HashMap<String, String> item1 = new HashMap<>();
        item1.put("codigoCategoria4", "00");
        item1.put("nombre", "Seleccione categoria 4");
        categories4.add(item1);

        categoryAdapter = new StringMapSpinnerAdapter(this, R.layout.row_spinner, categories4);
        spinnerCategoria4.setAdapter(categoryAdapter);
        // The last level has nothing below it, so only its own id is reset.
        selectedCategory4Id = "00";
    }


    /**
     * Unlike the other resets, this one leaves selectedDepartmentId and the lower ids as they are
     * and only rebinds the department spinner with its placeholder.
     */
    private void resetDepartments(){
        departments = new ArrayList();
        departments.clear();

        HashMap item1 = new HashMap();
        item1.put("id", "00");
        item1.put("nombre", "Seleccione departamento");
        departments.add(item1);

        genericAdapter = new StringMapSpinnerAdapter(this, R.layout.row_spinner, departments);
        spinnerDepartamentos.setAdapter(genericAdapter);
    }

    // ==========================================================================
    // ANDROID
    // ==========================================================================
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate arrives as android.R.id.home and finishes the activity;
        // any other item goes to the superclass.
        boolean res = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                res = true;
                break;
            default:
                res = super.onOptionsItemSelected(item);
                break;
        }
        return res;
    }

    /**
     * The lifecycle overrides only call through to the superclass.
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
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onClick(View v) {
        // Delete asks for confirmation first; only its OK button runs deleteAddress.
        if (v == buttonDeleteAddress) {
            dialog = new MessageDialog(DetailAddressActivity.this)
                    .setTitle(R.string.confirmacion)
                    .setMessage(R.string.eliminar_direccion)
                    .setPositiveButton(R.string.OK, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // eliminar direccion
                            try {
                                // Request failures arrive later in deleteAddress's own listeners;
                                // this catch only sees exceptions thrown while building or queuing
                                // the request.
                                deleteAddress();
                            } catch (Exception e) {
                                // Reports the exception with the "critical" level and a fixed
                                // message before printing the trace.
                                com.crash.reporting.ErrorReporter.report(e, "critical", "Error al eliminar direccion");
                                e.printStackTrace();
                            }
                            // The confirmation closes right away while the progress dialog shown
                            // by deleteAddress stays up until the reply.
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    })
            ;
            dialog.show();
        } else if (v == buttonSaveAddress) {
            try {
                // verificar datos
                if (TextUtils.isEmpty(editName.getText().toString().trim())) {
                    Toast.makeText(getApplicationContext(),
                            R.string.not_blank_name, Toast.LENGTH_SHORT).show();
                } else if (selectedDepartmentId.contentEquals("00")) {
                    Toast.makeText(getApplicationContext(),
                            R.string.not_blank_departament, Toast.LENGTH_SHORT).show();
                } else if (selectedMunicipioId.contentEquals("00")) {
                    Toast.makeText(getApplicationContext(),
                            R.string.not_blank_town, Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(editAddress.getText().toString().trim())) {
                    Toast.makeText(getApplicationContext(),
                            R.string.not_blank_other_address2, Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(editObservations.getText().toString().trim())) {
                    Toast.makeText(getApplicationContext(),
                            R.string.not_blank_observations, Toast.LENGTH_SHORT).show();
                } else {
                    // guardar cambios
                    saveAddress();
                }
            } catch (Exception e) {
                // Dismisses the progress dialog in case saveAddress had shown it before throwing,
                // then reports the failure to FirebaseCrash and ErrorReporter and shows a toast.
                progressDialog.dismiss();
                FirebaseCrash.report(new Exception(getString(R.string.message_get_address_save_error)));
                com.crash.reporting.ErrorReporter.report(e, "critical",
                        getString(R.string.message_get_address_save_error));
                Toast.makeText(getApplication(), getString(R.string.message_get_address_save_error),
                        Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }
    }

    private void deleteAddress() {
        // Posts the address id and token to the delete endpoint; the progress dialog stays up
        // until a reply or an error arrives.
        progressDialog.show();

        final JSONObject params = new JSONObject();

        try {
            params.put("secret_key", getString(R.string.apy_key_ws).toString());
            params.put("id_direccion", address.getIdDireccion());
            params.put("token", token);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final String url = ApiClient.getInstance().deleteAddressUrl;
        final Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Log.d("prueba ws", response.toString());
                progressDialog.dismiss();
                try {
                    // Missing reply fields throw JSONException, caught below; the progress dialog
                    // is already closed by then.
                    responseCode = response.getString("codigo_respuesta");
                    responseMessage = response.getString("mensaje_respuesta");
                    // Code "0" only shows the server message and leaves the address in place, both
                    // on screen and in the shared list.
                    if (responseCode.contentEquals("0")) {
                        dialog = new MessageDialog(DetailAddressActivity.this)
                                .setTitle(R.string.informacion)
                                .setMessage(responseMessage)
                                .setPositiveButton(R.string.OK, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                    }
                                })
                        ;
                        dialog.show();
                    } else {
                        // Any other code shows the message as a toast, removes the entry at
                        // position from ApiClient's addressList, tells AddressActivity's static
                        // adapter to refresh, and closes this screen.
                        Toast.makeText(getApplicationContext(), responseMessage, Toast.LENGTH_SHORT).show();
                        // An out-of-range position throws here, the catch below swallows it, and
                        // the screen stays open after the toast.
                        ApiClient.getInstance().addressList.remove(position);
                        AddressActivity.addressAdapter.notifyDataSetChanged();
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        final Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Failures only close the progress dialog and log; no message is shown to the
                // user.
                progressDialog.dismiss();
                VolleyLog.d("prueba ws", "Error: " + error.getMessage());
            }
        };

        final JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, params, responseListener, errorListener) {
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
        // Add the request to the queue...
        ApiClient.getInstance().addToRequestQueue(
                request,
                DetailAddressActivity.class.getName(),
                getApplicationContext());
    }
}
