/*
 * Builds an address by walking a chain of dependent spinners: department, then municipality, then
 * up to four category levels. Each list is fetched by a POST request keyed on the id chosen one
 * level up. Every list starts with a placeholder whose id or code is "00". Picking the placeholder
 * resets and hides every level below it, and picking a real entry requests the next level. A level
 * whose first returned code is "0" ends the chain early and opens the free-text address and
 * observations fields. The chosen ids live in shared fields that the reset methods and the
 * listeners keep in step, and onClick checks them before saveAddress posts the whole address and
 * reports the server's reply in a dialog.
 */
package com.garnezo.burgerking.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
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
import com.garnezo.burgerking.ApiClient;
import com.garnezo.burgerking.R;
import com.garnezo.burgerking.adapters.StringMapSpinnerAdapter;
import com.garnezo.burgerking.model.Pais;
import com.garnezo.burgerking.view.DialogFactory;
import com.garnezo.burgerking.view.MessageDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddNewAddressActivity extends ActionBarActivity implements View.OnClickListener {

    private ArrayList<Pais> countries = new ArrayList<Pais>();
    /**
     * Row lists behind the two location spinners. Each row maps "id" and "nombre", and the "00"
     * placeholder always sits at index 0, so a spinner position indexes straight into its list.
     */
    private ArrayList<HashMap<String, String>> departments;
    private ArrayList<HashMap<String, String>> municipalities;
    /**
     * Row lists for the four category levels. Their rows are keyed by codigoCategoria1 to
     * codigoCategoria4 rather than "id", and like the location lists they keep the placeholder at
     * index 0.
     */
    private ArrayList<HashMap<String, String>> categories1;
    private ArrayList<HashMap<String, String>> categories2;
    private ArrayList<HashMap<String, String>> categories3;
    private ArrayList<HashMap<String, String>> categories4;
    private Spinner countrySpinner, departmentSpinner, municipioSpinner, sectorSpinner, detailSectorSpinner,category2Spinner,category3Spinner, category4Spinner;
    /**
     * Both are overwritten by every reset and every response, so each holds whichever adapter was
     * built last and neither stays tied to one spinner.
     */
    private StringMapSpinnerAdapter locationAdapter,categoryAdapter;
    private ProgressDialog progressDialog;

    private String countryId = "";
    /**
     * Current selection at each level. departmentId stays null until the department listener first
     * runs. The others start at the "00" placeholder code, which onClick and saveAddress treat as
     * nothing chosen, and the reset methods put them back to "00" from the reset level downward.
     */
    private String departmentId = null, secondaryId = null, municipioId="00", category1Id="00",category2Id="00",category3Id="00",category4Id="00", detailId = null;
    /**
     * Containers for the municipality selector and category selectors 1 to 4. Their visibility,
     * together with addressLayout and observationsLayout, shows how far down the chain the user
     * has got.
     */
    private View municipioLayout, selectLayout1,selectLayout2,selectLayout3,selectLayout4;
    /**
     * Hold the last save reply. A code of "0" keeps the screen open, and any other code closes it
     * once the dialog is confirmed.
     */
    private String responseCode = "0", responseMessage = "";
    private TextView saveButton, sectorTextView;
    private EditText nameEditText, otherAddressEditText, observationsEditText;
    private SharedPreferences preferences;
    /**
     * Replaced in onCreate by the stored "token" preference; this value is kept only when no token
     * is stored.
     */
    private String token = "blank";
    private MessageDialog messageDialog;
    /**
     * Handed back to the caller only when activityType is "first_address" and the save reply code
     * is not "0".
     */
    private final int resultCode = 78;
    /**
     * Read from the type_activity extra. "perfil" prefills the name field, and "first_address"
     * makes a closing save also set resultCode.
     */
    private String activityType;
    private View addressLayout,observationsLayout;
    /**
     * Set only for the "perfil" type, from the nombre_direccion extra.
     */
    private String addressName=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_new_address);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.agregar_direccion));
        // The default shared preferences are where the session token sent by saveAddress is read
        // from.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        countrySpinner = (Spinner) findViewById(R.id.Spinner_Paises);
        departmentSpinner = (Spinner) findViewById(R.id.Spinner_Departamentos);
        municipioSpinner = (Spinner) findViewById(R.id.Spinner_Municpio);
        sectorSpinner = (Spinner) findViewById(R.id.Spinner_Sector);
        category2Spinner = (Spinner) findViewById(R.id.Spinner_Categoria2);
        category3Spinner = (Spinner) findViewById(R.id.Spinner_Categoria3);
        category4Spinner = (Spinner) findViewById(R.id.Spinner_Categoria4);
        detailSectorSpinner = (Spinner) findViewById(R.id.Spinner_DetalleSector);
        sectorTextView = (TextView) findViewById(R.id.TextView_Sector);
        nameEditText = (EditText) findViewById(R.id.editText_nombreDireccion);
        otherAddressEditText = (EditText) findViewById(R.id.editText_direccionOther);
        observationsEditText = (EditText) findViewById(R.id.editText_observaciones);
        saveButton = (TextView) findViewById(R.id.Button_saveAddress);
        municipioLayout = (View) findViewById(R.id.LinearLayout_municipio);
        selectLayout1 = (View) findViewById(R.id.LinearLayout_seleccione1);
        selectLayout2 = (View) findViewById(R.id.LinearLayout_seleccione2);
        selectLayout3 = (View) findViewById(R.id.LinearLayout_seleccione3);
        selectLayout4 = (View) findViewById(R.id.LinearLayout_seleccione4);
        addressLayout = (View) findViewById(R.id.LinearLayout_direccion);
        observationsLayout = (View) findViewById(R.id.LinearLayout_observaciones);
        token = preferences.getString("token", token);

        // Callers must start this activity with extras that hold type_activity, because
        // getExtras() is dereferenced directly and the value is compared without a null check
        // below.
        activityType= getIntent().getExtras().getString("type_activity");

        saveButton.setOnClickListener(this);
        // Created once here and reused; saveAddress shows it and both of its request listeners
        // dismiss it.
        progressDialog = DialogFactory.createProgressDialog(this, R.style.NewDialogBK);

        // If the network connection is available, load the departments related to the country
        if (ApiClient.getInstance().isNetworkAvailable(AddNewAddressActivity.this)) {
            try {
                // The country is fixed at "01" here, and saveAddress sends the same "01" as
                // id_pais, so the countries list and country spinner take no part in the flow.
                loadDepartments("01");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Only the profile entry point prefills the name, from an extra that the same caller must
        // supply.
        if(activityType.contentEquals("perfil")){
            addressName = getIntent().getExtras().getString("nombre_direccion");
            nameEditText.setText(addressName);
        }
    }



    /**
     * Gives the municipality spinner a fresh one-item list holding only the "00" placeholder. The
     * list is a new object, so listeners that read `municipalities` see the placeholder and no
     * stale entries. Each reset also puts the chosen ids of its level and the levels below back to
     * "00", so no choice made under another department or town is saved.
     */
    private void resetMunicipioSpinner(){
        municipalities = new ArrayList<HashMap<String, String>>();
        municipalities.clear();
        HashMap<String, String> toSelectMunicipio = new HashMap<String, String>();
        toSelectMunicipio.put("id", "00");
        toSelectMunicipio.put("nombre", "Selecciona municipio");
        municipalities.add(toSelectMunicipio);
        locationAdapter = new StringMapSpinnerAdapter(AddNewAddressActivity.this, R.layout.row_spinner, municipalities);
        municipioSpinner.setAdapter(locationAdapter);
        municipioId = category1Id = category2Id = category3Id = category4Id = "00";
    }

    /**
     * Same one-placeholder pattern as resetMunicipioSpinner, but departmentId and every lower id
     * are left as they are.
     */
    private void resetDepartmentSpinner(){
        departments = new ArrayList<HashMap<String, String>>();
        departments.clear();
        HashMap<String, String> toSelectDepartment = new HashMap<String, String>();
        toSelectDepartment.put("id", "00");
        toSelectDepartment.put("nombre", "Selecciona departamento");
        departments.add(toSelectDepartment);
        locationAdapter = new StringMapSpinnerAdapter(AddNewAddressActivity.this, R.layout.row_spinner, departments);
        departmentSpinner.setAdapter(locationAdapter);
    }

    /**
     * Clears category1Id through category4Id, and so follows the rule that a category reset clears
     * its own id and every id below it. The placeholder is keyed by codigoCategoria1 because the
     * level 1 listener reads that key.
     */
    private void resetCategory1Spinner(){
        categories1 = new ArrayList<HashMap<String, String>>();
        categories1.clear();
        HashMap<String, String> toSelectCategory1 = new HashMap<String, String>();
        toSelectCategory1.put("codigoCategoria1", "00");
        toSelectCategory1.put("nombre", "Selecciona");
        categories1.add(toSelectCategory1);
        categoryAdapter = new StringMapSpinnerAdapter(AddNewAddressActivity.this, R.layout.row_spinner, categories1);
        sectorSpinner.setAdapter(categoryAdapter);
        category1Id = category2Id = category3Id = category4Id = "00";
    }

    /**
     * Clears category2Id to category4Id and leaves category1Id, so the level 1 choice survives a
     * reset of the levels under it.
     */
    private void resetCategory2Spinner(){
        categories2 = new ArrayList<HashMap<String, String>>();
        categories2.clear();
        HashMap<String, String> toSelectCategory2 = new HashMap<String, String>();
        toSelectCategory2.put("codigoCategoria2", "00");
        toSelectCategory2.put("nombre", "Selecciona");
        categories2.add(toSelectCategory2);
        categoryAdapter = new StringMapSpinnerAdapter(AddNewAddressActivity.this, R.layout.row_spinner, categories2);
        category2Spinner.setAdapter(categoryAdapter);
        category2Id = category3Id = category4Id = "00";
    }

    /**
     * Clears only category3Id and category4Id, so the choices at levels 1 and 2 are kept.
     */
    private void resetCategory3Spinner(){
        categories3 = new ArrayList<HashMap<String, String>>();
        categories3.clear();
        HashMap<String, String> toSelectCategory3 = new HashMap<String, String>();
        toSelectCategory3.put("codigoCategoria3", "00");
        toSelectCategory3.put("nombre", "Selecciona");
        categories3.add(toSelectCategory3);
        categoryAdapter = new StringMapSpinnerAdapter(AddNewAddressActivity.this, R.layout.row_spinner, categories3);
        category3Spinner.setAdapter(categoryAdapter);
        category3Id = category4Id = "00";
    }

    /**
     * Clears only category4Id; nothing sits below level 4.
     */
    private void resetCategory4Spinner(){
        categories4 = new ArrayList<HashMap<String, String>>();
        categories4.clear();
        HashMap<String, String> toSelectCategory4= new HashMap<String, String>();
        toSelectCategory4.put("codigoCategoria4", "00");
        toSelectCategory4.put("nombre", "Selecciona");
        categories4.add(toSelectCategory4);
        categoryAdapter = new StringMapSpinnerAdapter(AddNewAddressActivity.this, R.layout.row_spinner, categories4);
        category4Spinner.setAdapter(categoryAdapter);
        category4Id = "00";
    }


    /**
     * Requests the departments of a country and wires the department spinner. The spinner is reset
     * to its placeholder at once, so only the placeholder shows while the request is in flight.
     * The response then appends the rows after it and installs a new adapter and the selection
     * listener.
     */
    private void loadDepartments(String countryId) {
        final JSONObject params = new JSONObject();
        departments = new ArrayList<HashMap<String, String>>();
        departments.clear();
        // resetDepartmentSpinner replaces departments with another new list that holds the
        // placeholder, and it is that list the response appends to.
        resetDepartmentSpinner();
        try {
            // Every request in this class carries the same secret key from a string resource, plus
            // the one id its endpoint filters by.
            params.put("secret_key", getString(R.string.apy_key_ws).toString());
            params.put("id_pais", countryId);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        // The endpoint address comes from the shared ApiClient singleton.
        String url = ApiClient.getInstance().departmentsUrl;
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(
                Request.Method.POST, url, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("prueba ws", response.toString());
                try {
                    JSONObject jsonObject = new JSONObject(response.toString());
                    // Appending keeps the placeholder at index 0. For example, two returned
                    // departments A and B give [placeholder, A, B], so spinner position 2 reads
                    // B's id.
                    departments.addAll(parseItems(jsonObject, "departamentos", "id_departamento", "nombre"));
                    if (departments != null) {
                        // A new adapter over the grown list replaces the placeholder-only adapter
                        // set by the reset.
                        locationAdapter = new StringMapSpinnerAdapter(AddNewAddressActivity.this, R.layout.row_spinner, departments);
                        departmentSpinner.setAdapter(locationAdapter);
                        // The listener is attached only after the real rows are in place, and it
                        // reads the departments field on every call, so a position always indexes
                        // the list now shown.
                        departmentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                try {
                                    // Position i maps directly into departments because the
                                    // adapter was built over that same list.
                                    departmentId = departments.get(i).get("id");
                                    // The placeholder clears everything below it. The municipality
                                    // list and all four category lists go back to placeholders
                                    // with ids of "00", and every lower selector and the address
                                    // fields are hidden.
                                    if(departmentId.contentEquals("00")){
                                        resetMunicipioSpinner();
                                        resetCategory1Spinner();
                                        resetCategory2Spinner();
                                        resetCategory3Spinner();
                                        resetCategory4Spinner();
                                        selectLayout1.setVisibility(View.GONE);
                                        selectLayout2.setVisibility(View.GONE);
                                        selectLayout3.setVisibility(View.GONE);
                                        selectLayout4.setVisibility(View.GONE);
                                        municipioLayout.setVisibility(View.GONE);
                                        addressLayout.setVisibility(View.GONE);
                                        observationsLayout.setVisibility(View.GONE);
                                    }else {
                                        // A real department starts the municipality request, and
                                        // the municipality selector becomes visible only when that
                                        // response arrives.
                                        loadMunicipios(departmentId);
                                    }
                                } catch (Exception e) {
                                    // A failure while handling a selection is only logged, and the
                                    // screen stays as it was.
                                    e.printStackTrace();
                                }
                            }
                            @Override
                            public void onNothingSelected(AdapterView<?> adapterView) {
                            }
                        });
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
                // On a network error only a log entry is written. The department spinner keeps
                // just its placeholder, so a save is then refused by the department check in
                // onClick.
                VolleyLog.d("prueba ws", "Error: " + error.getMessage());
            }
        }) {

            // Returns Volley's default priority unchanged; every request below does the same.
            @Override
            public Priority getPriority() {
                return super.getPriority();
            }

            // Marks the body as JSON. The params object passed to the JsonObjectRequest
            // constructor is what Volley sends as that body.
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        // Queues the request on the shared ApiClient, passing this class's name and the
        // application context.
        ApiClient.getInstance().addToRequestQueue(jsObjRequest, AddNewAddressActivity.class.getName(), getApplicationContext());
    }

    /**
     * Requests the municipalities of the chosen department, following loadDepartments one level
     * down. resetMunicipioSpinner also clears municipioId and all category ids, so a change of
     * department never leaves an older municipality or category selected.
     */
    private void loadMunicipios(String departmentId) {
        final JSONObject params = new JSONObject();
        municipalities = new ArrayList<HashMap<String, String>>();
        municipalities.clear();
        resetMunicipioSpinner();
        try {
            params.put("secret_key", getString(R.string.apy_key_ws).toString());
            params.put("id_departamento", departmentId);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        String url = ApiClient.getInstance().municipalitiesUrl;
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(
                Request.Method.POST, url, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("prueba ws", response.toString());
                try {
                    JSONObject jsonObject = new JSONObject(response.toString());
                    // The rows land after the placeholder. For example, three municipalities give
                    // a four-row list, and position 1 is the first municipality.
                    municipalities.addAll(parseItems(jsonObject, "municipios", "id_municipio", "nombre"));
                    if (municipalities != null) {
                        locationAdapter = new StringMapSpinnerAdapter(AddNewAddressActivity.this, R.layout.row_spinner, municipalities);
                        municipioSpinner.setAdapter(locationAdapter);
                        // The municipality selector is revealed only here, after its list has
                        // arrived.
                        municipioLayout.setVisibility(View.VISIBLE);
                        municipioSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                try {
                                    // Reads the municipalities field, which resetMunicipioSpinner
                                    // replaces on each reset, so a position always matches the
                                    // list currently shown.
                                    municipioId = municipalities.get(i).get("id");
                                    // The placeholder resets all four category levels and hides
                                    // their selectors and the address fields. The municipality
                                    // list itself is left intact.
                                    if(municipioId.contentEquals("00")){
                                        resetCategory1Spinner();
                                        resetCategory2Spinner();
                                        resetCategory3Spinner();
                                        resetCategory4Spinner();
                                        selectLayout1.setVisibility(View.GONE);
                                        selectLayout2.setVisibility(View.GONE);
                                        selectLayout3.setVisibility(View.GONE);
                                        selectLayout4.setVisibility(View.GONE);
                                        addressLayout.setVisibility(View.GONE);
                                        observationsLayout.setVisibility(View.GONE);
                                    }else {
                                        // A real municipality requests the level 1 categories.
                                        loadCategories1(municipioId);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            @Override
                            public void onNothingSelected(AdapterView<?> adapterView) {
                            }
                        });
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
                // Only logged: the municipality spinner keeps just the placeholder set by the
                // reset, so onClick will refuse to save.
                VolleyLog.d("prueba ws", "Error: " + error.getMessage());
            }
        }) {

            @Override
            public Priority getPriority() {
                return super.getPriority();
            }

            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        ApiClient.getInstance().addToRequestQueue(jsObjRequest, AddNewAddressActivity.class.getName(), getApplicationContext());
    }

    /**
     * Requests the level 1 categories for a municipality. Unlike the location lists, the rows are
     * parsed with parseItemsWithDetails, so each one keeps both code keys plus tipo, nombre and
     * estado, and the listener reads codigoCategoria1.
     */
    private void loadCategories1(String municipioId) {
        final JSONObject params = new JSONObject();
        categories1 = new ArrayList<HashMap<String, String>>();
        resetCategory1Spinner();
        try {
            params.put("secret_key", getString(R.string.apy_key_ws).toString());
            params.put("id_municipio", municipioId);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        String url = ApiClient.getInstance().category1Url;
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(
                Request.Method.POST, url, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("prueba wsgetCategoria1-", response.toString());

                try {
                    JSONObject jsonObject = new JSONObject(response.toString());
                    // The last key argument is codigoMunicipio, so each row holds both codes
                    // rather than an id and name pair.
                    ArrayList<HashMap<String, String>> cat1 = parseItemsWithDetails(jsonObject, "categoria1", "codigoCategoria1","codigoMunicipio");

                    // cat1 is appended after the placeholder. cat1 itself holds no placeholder, so
                    // cat1.get(0) below is the first server row.
                    categories1.addAll(cat1);

                    if (categories1 != null) {
                        categoryAdapter = new StringMapSpinnerAdapter(AddNewAddressActivity.this, R.layout.row_spinner, categories1);
                        sectorSpinner.setAdapter(categoryAdapter);

                        String firstCat = cat1.get(0).get("codigoCategoria1");

                        // A first server code of "0" marks a level with nothing to choose: every
                        // category selector hides and the address and observations fields open at
                        // once. For example, a reply whose first row has codigoCategoria1 "0" ends
                        // the chain right after the municipality.
                        if(firstCat.contentEquals("0")){
                            selectLayout1.setVisibility(View.GONE);
                            selectLayout2.setVisibility(View.GONE);
                            selectLayout3.setVisibility(View.GONE);
                            selectLayout4.setVisibility(View.GONE);
                            addressLayout.setVisibility(View.VISIBLE);
                            observationsLayout.setVisibility(View.VISIBLE);
                        }
                        else{
                            // Otherwise selector 1 shows, and its listener drives the next level
                            // the same way the municipality listener drove this one.
                            selectLayout1.setVisibility(View.VISIBLE);
                            sectorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                    try {
                                        // With [placeholder, X, Y] in categories1, picking
                                        // position 1 stores X's codigoCategoria1.
                                        category1Id = categories1.get(i).get("codigoCategoria1");
                                        // The placeholder clears levels 2 to 4, sets their ids
                                        // back to "00" and hides their selectors and the address
                                        // fields, while the level 1 selector stays visible.
                                        if(category1Id.contentEquals("00")){
                                            resetCategory2Spinner();
                                            resetCategory3Spinner();
                                            resetCategory4Spinner();
                                            category2Id="00";
                                            category3Id="00";
                                            category4Id="00";
                                            selectLayout2.setVisibility(View.GONE);
                                            selectLayout3.setVisibility(View.GONE);
                                            selectLayout4.setVisibility(View.GONE);
                                            addressLayout.setVisibility(View.GONE);
                                            observationsLayout.setVisibility(View.GONE);
                                        }else {
                                            // A real level 1 code requests level 2.
                                            loadCategories2(category1Id);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                @Override
                                public void onNothingSelected(AdapterView<?> adapterView) {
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
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("prueba ws", "Error: " + error.getMessage());
            }
        }) {

            @Override
            public Priority getPriority() {
                return super.getPriority();
            }

            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        ApiClient.getInstance().addToRequestQueue(jsObjRequest, AddNewAddressActivity.class.getName(), getApplicationContext());
    }

    /**
     * Requests the level 2 categories for the chosen level 1 code. Its success path mirrors level
     * 1. On a network error it shows a short toast and returns the view to the level 1 selector,
     * with levels 2 to 4 hidden.
     */
    private void loadCategories2(String category1id) {
        final JSONObject params = new JSONObject();
        categories2 = new ArrayList<HashMap<String, String>>();
        resetCategory2Spinner();
        try {
            params.put("secret_key", getString(R.string.apy_key_ws).toString());
            params.put("id_categoria1", category1id);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        String url = ApiClient.getInstance().category2Url;
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(
                Request.Method.POST, url, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("prueba ws", response.toString());

                try {
                    JSONObject jsonObject = new JSONObject(response.toString());
                    Log.i("jsonObject.toString()--", ""+response.toString());
                    // Rows keep both the parent code, codigoCategoria1, and their own
                    // codigoCategoria2.
                    ArrayList<HashMap<String, String>> cat2 = parseItemsWithDetails(jsonObject, "categoria2", "codigoCategoria1", "codigoCategoria2");
                    categories2.addAll(cat2);

                    if (categories2 != null) {
                        categoryAdapter = new StringMapSpinnerAdapter(AddNewAddressActivity.this, R.layout.row_spinner, categories2);
                        category2Spinner.setAdapter(categoryAdapter);

                        // As at level 1, cat2 holds only server rows, so index 0 is the first
                        // returned entry and not the placeholder.
                        String firstCat = cat2.get(0).get("codigoCategoria2");

                        // A first code of "0" ends the chain at level 1. Selectors 2 to 4 hide and
                        // the address fields open, while category1Id keeps the level 1 code
                        // already chosen.
                        if(firstCat.contentEquals("0")){
                            selectLayout2.setVisibility(View.GONE);
                            selectLayout3.setVisibility(View.GONE);
                            selectLayout4.setVisibility(View.GONE);
                            addressLayout.setVisibility(View.VISIBLE);
                            observationsLayout.setVisibility(View.VISIBLE);
                        }else {
                            // Shows selector 2 and attaches its listener, which reads categories2
                            // on each selection.
                            selectLayout2.setVisibility(View.VISIBLE);
                            category2Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                    try {
                                        // Position i indexes categories2, whose index 0 is the
                                        // placeholder.
                                        category2Id = categories2.get(i).get("codigoCategoria2");
                                        // The placeholder clears levels 3 and 4, sets their ids to
                                        // "00" and hides them and the address fields, so the user
                                        // must pick again before the form reopens.
                                        if (category2Id.contentEquals("00")) {
                                            resetCategory3Spinner();
                                            resetCategory4Spinner();
                                            category4Id = "00";
                                            category3Id = "00";
                                            selectLayout3.setVisibility(View.GONE);
                                            selectLayout4.setVisibility(View.GONE);
                                            addressLayout.setVisibility(View.GONE);
                                            observationsLayout.setVisibility(View.GONE);
                                        } else {
                                            loadCategories3(category2Id);
                                        }
                                    } catch (Exception e) {
                                        // At this level a failure while handling a selection also
                                        // makes selector 3 visible before the error is logged.
                                        selectLayout3.setVisibility(View.VISIBLE);
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> adapterView) {
                                }
                            });
                        }
                    }else{
                        selectLayout1.setVisibility(View.VISIBLE);
                        selectLayout2.setVisibility(View.GONE);
                        selectLayout3.setVisibility(View.GONE);
                        selectLayout4.setVisibility(View.GONE);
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
                // Shown only when the level 2 request fails. The lines after it put the selectors
                // back to level 1 only, so the user can pick another level 1 entry.
                Toast.makeText(getApplicationContext(),"on response error volley",Toast.LENGTH_SHORT).show();
                selectLayout1.setVisibility(View.VISIBLE);
                selectLayout2.setVisibility(View.GONE);
                selectLayout3.setVisibility(View.GONE);
                selectLayout4.setVisibility(View.GONE);
            }
        }) {

            @Override
            public Priority getPriority() {
                return super.getPriority();
            }

            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        ApiClient.getInstance().addToRequestQueue(jsObjRequest, AddNewAddressActivity.class.getName(), getApplicationContext());
    }

    /**
     * Loads level 3 categories. The level 3 spinner is reset to its placeholder before the request;
     * the response then fills it.
     */
    private void loadCategories3(String category2Id) {
        final JSONObject params = new JSONObject();
        categories3 = new ArrayList<HashMap<String, String>>();
        resetCategory3Spinner();
        try {
            params.put("secret_key", getString(R.string.apy_key_ws).toString());
            params.put("id_categoria2", category2Id);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        String url = ApiClient.getInstance().category3Url;
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(
                Request.Method.POST, url, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("getCategoria3", response.toString());
                try {
                    JSONObject jsonObject = new JSONObject(response.toString());
                    Log.i("jsonObject.toString()--", ""+response.toString());
                    // Rows keep the parent codigoCategoria2 and their own codigoCategoria3.
                    ArrayList<HashMap<String, String>> cat3=parseItemsWithDetails(jsonObject, "categoria3", "codigoCategoria2", "codigoCategoria3");
                    categories3.addAll(cat3);

                    if (categories3 != null) {
                        categoryAdapter = new StringMapSpinnerAdapter(AddNewAddressActivity.this, R.layout.row_spinner, categories3);
                        category3Spinner.setAdapter(categoryAdapter);

                        String firstCat = cat3.get(0).get("codigoCategoria3");

                        // A first code of "0" ends the chain at level 2. Selectors 3 and 4 hide
                        // and the address fields open, and category2Id keeps the level 2 code
                        // already picked.
                        if(firstCat.contentEquals("0")){
                            selectLayout3.setVisibility(View.GONE);
                            selectLayout4.setVisibility(View.GONE);
                            addressLayout.setVisibility(View.VISIBLE);
                            observationsLayout.setVisibility(View.VISIBLE);
                        }else{
                            selectLayout3.setVisibility(View.VISIBLE);
                            category3Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                    try {
                                        // Position i indexes categories3, whose index 0 is the
                                        // placeholder.
                                        category3Id = categories3.get(i).get("codigoCategoria3");
                                        // The placeholder clears level 4 and hides it and the
                                        // address fields, while selectors 1 to 3 stay as they are.
                                        if (category3Id.contentEquals("00")) {
                                            resetCategory4Spinner();
                                            category4Id = "00";
                                            selectLayout4.setVisibility(View.GONE);
                                            addressLayout.setVisibility(View.GONE);
                                            observationsLayout.setVisibility(View.GONE);
                                        } else {
                                            // A real level 3 code requests level 4.
                                            loadCategories4(category3Id);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                @Override
                                public void onNothingSelected(AdapterView<?> adapterView) {
                                }
                            });
                        }
                    }else{
                        selectLayout1.setVisibility(View.VISIBLE);
                        selectLayout2.setVisibility(View.VISIBLE);
                        selectLayout3.setVisibility(View.GONE);
                        selectLayout4.setVisibility(View.GONE);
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
                // On a network error the view goes back to selectors 1 and 2 only, so the level 2
                // choice can be changed again.
                VolleyLog.d("prueba ws", "Error: " + error.getMessage());
                selectLayout1.setVisibility(View.VISIBLE);
                selectLayout2.setVisibility(View.VISIBLE);
                selectLayout3.setVisibility(View.GONE);
                selectLayout4.setVisibility(View.GONE);
            }
        }) {

            @Override
            public Priority getPriority() {
                return super.getPriority();
            }

            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        ApiClient.getInstance().addToRequestQueue(jsObjRequest, AddNewAddressActivity.class.getName(), getApplicationContext());
    }

    /**
     * Loads level 4 categories, the last level. Picking a level 4 entry records its code and
     * opens the address fields.
     */
    private void loadCategories4(String category3Id) {
        final JSONObject params = new JSONObject();
        categories4 = new ArrayList<HashMap<String, String>>();
        resetCategory4Spinner();
        try {
            params.put("secret_key", getString(R.string.apy_key_ws).toString());
            params.put("id_categoria3", category3Id);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        String url = ApiClient.getInstance().category4Url;
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(
                Request.Method.POST, url, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("prueba ws", response.toString());
                try {
                    JSONObject jsonObject = new JSONObject(response.toString());
                    Log.i("jsonObject.toString()--", "" + response.toString());
                    // Rows keep the parent codigoCategoria3 and their own codigoCategoria4.
                    ArrayList<HashMap<String, String>> cat4 = parseItemsWithDetails(jsonObject, "categoria4", "codigoCategoria3", "codigoCategoria4");
                    categories4.addAll(cat4);
                    if (categories4 != null) {
                        categoryAdapter = new StringMapSpinnerAdapter(AddNewAddressActivity.this, R.layout.row_spinner, categories4);
                        category4Spinner.setAdapter(categoryAdapter);

                        String firstCat = cat4.get(0).get("codigoCategoria4");

                        // A first code of "0" means level 3 is the last level with choices.
                        // Selector 4 hides and the address fields open.
                        if(firstCat.contentEquals("0")){
                            selectLayout4.setVisibility(View.GONE);
                            addressLayout.setVisibility(View.VISIBLE);
                            observationsLayout.setVisibility(View.VISIBLE);
                        }else{
                            selectLayout4.setVisibility(View.VISIBLE);
                            category4Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                    try {
                                        // Position i indexes categories4, whose index 0 is the
                                        // placeholder.
                                        category4Id = categories4.get(i).get("codigoCategoria4");
                                        // A real level 4 entry ends the chain and opens the address
                                        // fields; the placeholder hides them, as at the other levels.
                                        if (category4Id.contentEquals("00")) {
                                            addressLayout.setVisibility(View.GONE);
                                            observationsLayout.setVisibility(View.GONE);
                                        } else {
                                            addressLayout.setVisibility(View.VISIBLE);
                                            observationsLayout.setVisibility(View.VISIBLE);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                @Override
                                public void onNothingSelected(AdapterView<?> adapterView) {
                                }
                            });
                        }
                    } else {
                        selectLayout1.setVisibility(View.VISIBLE);
                        selectLayout2.setVisibility(View.VISIBLE);
                        selectLayout3.setVisibility(View.VISIBLE);
                        selectLayout4.setVisibility(View.GONE);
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
                // On a network error selectors 1 to 3 stay visible and level 4 hides, so the level
                // 3 choice can be made again.
                VolleyLog.d("prueba ws", "Error: " + error.getMessage());
                selectLayout1.setVisibility(View.VISIBLE);
                selectLayout2.setVisibility(View.VISIBLE);
                selectLayout3.setVisibility(View.VISIBLE);
                selectLayout4.setVisibility(View.GONE);
            }
        }) {

            @Override
            public Priority getPriority() {
                return super.getPriority();
            }

            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        ApiClient.getInstance().addToRequestQueue(jsObjRequest, AddNewAddressActivity.class.getName(), getApplicationContext());
    }

    /**
     * Turns the named JSON array into spinner rows keyed "id" and "nombre", copying the values
     * found under nodeId and nodeName. It returns null, not an empty list, when the array is
     * empty, when the list key is missing or when any element lacks either field; a partly built
     * list is dropped on such an error.
     */
    private ArrayList<HashMap<String, String>> parseItems(JSONObject jsonObject, String list, String nodeId, String nodeName) {
        ArrayList<HashMap<String, String>> alLocation = null;
        try {
            alLocation = new ArrayList<HashMap<String, String>>();
            // The field is read with getString and parsed again, so it may hold either a JSON
            // array or a string that contains one.
            JSONArray jsonArr = new JSONArray(jsonObject.getString(list));

            HashMap<String, String> beHashMap;
            JSONObject json_data;

            // For example, {"departamentos":[{"id_departamento":"05","nombre":"X"}]} with nodeId
            // id_departamento gives the single row {id:"05", nombre:"X"}.
            if (jsonArr.length() > 0) {
                for (int i = 0; i < jsonArr.length(); i++) {
                    beHashMap = new HashMap<String, String>();
                    json_data = (JSONObject) jsonArr.get(i);
                    beHashMap.put("id", json_data.getString(nodeId));
                    beHashMap.put("nombre", json_data.getString(nodeName));
                    alLocation.add(beHashMap);
                }
            } else {
                alLocation = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            alLocation = null;
        }
        return alLocation;
    }

    /**
     * Like parseItems, but the rows keep the JSON key names: the values of nodeId and nodeName are
     * stored under those same keys, plus tipo, nombre and estado. It returns null on an empty
     * array or a missing field.
     */
    private ArrayList<HashMap<String, String>> parseItemsWithDetails(JSONObject jsonObject, String list, String nodeId, String nodeName) {
        ArrayList<HashMap<String, String>> alLocation = null;
        try {
            alLocation = new ArrayList<HashMap<String, String>>();
            JSONArray jsonArr = new JSONArray(jsonObject.getString(list));

            HashMap<String, String> beHashMap;
            JSONObject json_data;

            if (jsonArr.length() > 0) {
                for (int i = 0; i < jsonArr.length(); i++) {
                    beHashMap = new HashMap<String, String>();
                    json_data = (JSONObject) jsonArr.get(i);
                    beHashMap.put(nodeId, json_data.getString(nodeId));
                    beHashMap.put(nodeName, json_data.getString(nodeName));
                    // tipo, nombre and estado are needed in every element; if any of them is
                    // missing, the JSONException makes the whole result null.
                    beHashMap.put("tipo", json_data.getString("tipo"));
                    beHashMap.put("nombre", json_data.getString("nombre"));
                    beHashMap.put("estado", json_data.getString("estado"));
                    alLocation.add(beHashMap);
                }
            } else {
                alLocation = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            alLocation = null;
        }
        return alLocation;
    }

    /**
     * Posts the collected address and reports the reply in a MessageDialog. The progress dialog
     * shown first is dismissed by both the success listener and the error listener.
     */
    private void saveAddress() {
        progressDialog.show();

        // Lower category levels that were never picked are sent as "0" instead of the "00"
        // placeholder, and category1Id is not converted. For example, a chain that stopped after
        // level 1 code "07" sends id_categoria1 "07" and "0" for levels 2, 3 and 4. The fields
        // themselves change, so they stay "0" until a listener or a reset sets them again.
        if(category2Id.contentEquals("00"))
            category2Id="0";

        if(category3Id.contentEquals("00"))
            category3Id="0";

        if(category4Id.contentEquals("00"))
            category4Id="0";

        JSONObject params = new JSONObject();
        try {
            params.put("secret_key", getString(R.string.apy_key_ws).toString());
            // The token read from preferences in onCreate.
            params.put("token", token);
            // "-1" is sent as the phone id when the current user has none.
            if (ApiClient.getInstance().currentUser.getPhoneId() != null) {
                params.put("id_telefono", ApiClient.getInstance().currentUser.getPhoneId());
            } else {
                params.put("id_telefono", "-1");
            }
            params.put("nombre", nameEditText.getText());
            // Matches the "01" used to load the departments in onCreate.
            params.put("id_pais", "01");
            params.put("id_departamento", departmentId);
            params.put("id_municipio", municipioId);
            params.put("id_categoria1", category1Id);
            params.put("id_categoria2", category2Id);
            params.put("id_categoria3", category3Id);
            params.put("id_categoria4", category4Id);
            // Both free-text fields are sent whatever their layouts' visibility; onClick has
            // already required the address to be non-blank.
            params.put("direccion", otherAddressEditText.getText());
            params.put("observaciones", observationsEditText.getText());

        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        Log.i("new address", "url-"+ApiClient.getInstance().createAddressUrl);
        String url = ApiClient.getInstance().createAddressUrl;
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(
                Request.Method.POST, url, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                progressDialog.dismiss();
                Log.d("prueba ws", response.toString());
                try {
                    // If either field is missing from the reply, getString throws and the
                    // exception is only logged. The progress dialog is already dismissed, so no
                    // message appears.
                    responseCode = response.getString("codigo_respuesta");
                    responseMessage = response.getString("mensaje_respuesta");
                    // Code "0" only shows the message and leaves the screen open for another try;
                    // any other code closes the screen once OK is pressed.
                    if (responseCode.contentEquals("0")) {
                        messageDialog = new MessageDialog(AddNewAddressActivity.this).setTitle(R.string.informacion).setMessage(responseMessage).setPositiveButton(R.string.OK, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                messageDialog.dismiss();
                            }
                        });
                        messageDialog.show();
                    } else {
                        messageDialog = new MessageDialog(AddNewAddressActivity.this).setTitle(R.string.informacion).setMessage(responseMessage).setPositiveButton(R.string.OK, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                messageDialog.dismiss();
                                // Only the "first_address" caller receives resultCode 78, with an
                                // empty intent; other callers just see the screen finish.
                                if (activityType.contentEquals("first_address")) {
                                    Intent intent = new Intent();
                                    AddNewAddressActivity.this.setResult(resultCode, intent);
                                    AddNewAddressActivity.this.finish();
                                } else {
                                    AddNewAddressActivity.this.finish();
                                }
                            }
                        });
                        messageDialog.show();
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
                // A network failure shows the generic error string and keeps the screen and its
                // entries for another attempt.
                progressDialog.dismiss();
                messageDialog = new MessageDialog(AddNewAddressActivity.this).setTitle(R.string.informacion).setMessage(R.string.error).setPositiveButton(R.string.OK, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        messageDialog.dismiss();
                    }
                });
                messageDialog.show();
            }
        }) {

            @Override
            public Priority getPriority() {
                return super.getPriority();
            }

            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        ApiClient.getInstance().addToRequestQueue(jsObjRequest, AddNewAddressActivity.class.getName(), getApplicationContext());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // The action bar's up arrow, enabled in onCreate, closes the screen without setting a
        // result.
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onStop() {
        // These lifecycle overrides only call the superclass and add no behaviour.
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
     * Checks run in a fixed order: name, department, municipality, free-text address. Only the
     * first failing check shows a toast. Categories are not validated here. If no department has
     * been selected yet (the list has not loaded), departmentId is null and the department toast
     * is shown.
     */
    @Override
    public void onClick(View v) {
        if (v == saveButton) {
            try {
                if (TextUtils.isEmpty(nameEditText.getText().toString().trim())) {
                    Toast.makeText(getApplicationContext(), R.string.not_blank_name, Toast.LENGTH_SHORT).show();
                } else if(departmentId == null || departmentId.contentEquals( "00")){
                    Toast.makeText(getApplicationContext(), R.string.not_blank_departament, Toast.LENGTH_SHORT).show();
                }else if(municipioId.contentEquals( "00")) {
                    Toast.makeText(getApplicationContext(), R.string.not_blank_town, Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(otherAddressEditText.getText().toString().trim())) {
                    Toast.makeText(getApplicationContext(), R.string.not_blank_other_address2, Toast.LENGTH_SHORT).show();
                } else {
                    // Reached only when all four checks pass; saveAddress then sends the category
                    // ids as they stand.
                    saveAddress();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
