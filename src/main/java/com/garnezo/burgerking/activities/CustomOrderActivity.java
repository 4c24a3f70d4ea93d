/*
 * Lets the customer customise one order line, keyed by the "id_elemento" extra, and saves the
 * choices to a web service. On creation it queues three POST requests that fill shared ApiClient
 * lists: customisable products (comboList, shown through ProductAdapter in a horizontal
 * RecyclerView), side options (modifierList) and drinks (drinkList). The side and drink lists each
 * drive a single-choice picker whose choice lives in the items' selected flags. Every reply
 * carries "codigo_respuesta", where "0" means the service refused and "mensaje_respuesta" is
 * shown. Pressing save queues up to three more requests, for the adapter's chosen products, the
 * flagged side and the flagged drink. It then closes the screen after dismissDelay unless
 * showSaveFailure has recorded a refusal or error first.
 */
package com.garnezo.burgerking.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.firebase.crash.FirebaseCrash;
import com.garnezo.burgerking.ApiClient;
import com.garnezo.burgerking.R;
import com.garnezo.burgerking.adapters.ProductAdapter;
import com.garnezo.burgerking.model.ComboOption;
import com.garnezo.burgerking.model.ComboProduct;
import com.garnezo.burgerking.model.Productos;
import com.garnezo.burgerking.view.DialogFactory;
import com.garnezo.burgerking.view.HorizontalListView;
import com.garnezo.burgerking.view.MessageDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered in onCreate as the save button's click handler; every other clickable view gets its
 * own anonymous listener.
 */
public class CustomOrderActivity extends ActionBarActivity implements View.OnClickListener {

    /**
     * Every response listener below overwrites responseJson, responseCode and responseMessage, so
     * they hold only the reply handled last; each listener reads them back right after setting
     * them and never relies on them later.
     */
    private String responseCode = "0";
    private String responseMessage = "";
    private HorizontalListView horizontalList;
    /**
     * Null until a non-empty product list arrives; onClick skips the whole product step while it
     * is null.
     */
    private ProductAdapter adapter;
    private TextView modifierText, beverageText, descriptionText, saveButton;
    private View bebidaLayout, acompanamientoLayout, customProduct2Layout;
    private JSONObject responseJson;
    private String elementId, maxSelectableText, modifierCountText;
    private RecyclerView productsRecycler;
    private LinearLayoutManager layoutManager;
    private Spinner spinnerCustom1, spinnerCustom2, personalizeSpinner1, personalizeSpinner2;
    /**
     * Each call that shows a message builds a new dialog and stores it here, and that dialog's OK
     * listener dismisses it through this field.
     */
    private MessageDialog infoDialog;
    /**
     * Created once and reused: shown while products load and again during a save, and dismissed by
     * the products reply, by showSaveFailure and by the delayed close in onClick.
     */
    private ProgressDialog progressDialog;
    /**
     * Milliseconds the save waits before closing the screen; 5000 gives the queued save requests
     * five seconds to report a failure through showSaveFailure.
     */
    private static int dismissDelay = 5000;
    /**
     * Picker labels are built from modifierList and drinkList in list order, so a dialog's chosen
     * position indexes straight into the same list.
     */
    private String[] modifierNames, beverageNames;
    /**
     * The defaults apply until a loaded item has "agregado" equal to "1". The beverage default of
     * 0 preselects the first drink.
     */
    int selectedModifierIndex = 0, selectedBeverageIndex = 0;
    /**
     * Set when a save is refused or fails; the screen then stays open until its message is read.
     */
    private boolean saveFailed = false;
    private String logTag = CustomOrderActivity.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_order);

        // The up arrow shown here is handled in onOptionsItemSelected, which finishes the activity
        // without saving.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        //Cambia texto de ActionBar
        getSupportActionBar().setTitle(getString(R.string.personaliza_orden));

        //Recibe datos por intent
        elementId = getIntent().getExtras().getString("id_elemento");
        // "modificador_unico" feeds the description text and is handed to ProductAdapter; the
        // "id_elemento" read just above keys every load and every save request this screen sends.
        maxSelectableText = getIntent().getExtras().getString("modificador_unico");
        modifierCountText = getIntent().getExtras().getString("cantidad_modificadores");

        //Find Views
        horizontalList = (HorizontalListView) findViewById(R.id.HorizontalListView_customProduct1);
        spinnerCustom1 = (Spinner) findViewById(R.id.Spinner_custom1);
        spinnerCustom2 = (Spinner) findViewById(R.id.Spinner_custom2);
        modifierText = (TextView) findViewById(R.id.TextView_customProduct1);
        beverageText = (TextView) findViewById(R.id.TextView_customProduct2);
        personalizeSpinner1 = (Spinner) findViewById(R.id.Spinner_personaliza1);
        personalizeSpinner2 = (Spinner) findViewById(R.id.Spinner_personaliza2);

        // customProduct2Layout is hidden only when the drinks service refuses, while
        // acompanamientoLayout and bebidaLayout are made visible only once sides or drinks
        // actually arrive.
        customProduct2Layout = findViewById(R.id.LinearLayout_customProduct2);
        acompanamientoLayout = findViewById(R.id.LinearLayout_acompanamiento);

        bebidaLayout = findViewById(R.id.LinearLayout_bebida);
        descriptionText = (TextView) findViewById(R.id.TextView_descriptionModificadores);
        saveButton = (TextView) findViewById(R.id.Button_guardar);

        productsRecycler = (RecyclerView) findViewById(R.id.RecyclerView_customProduct1);

        progressDialog = DialogFactory.createProgressDialog(this, R.style.NewDialogBK);

        saveButton.setOnClickListener(this);

        // A limit of "0" gets the generic prompt; any other value, e.g. "2", is formatted into the
        // "up to x options" text as given, without being parsed as a number.
        if (maxSelectableText.contentEquals("0"))
            descriptionText.setText(R.string.personaliza_tu_orden_a_tu_gusto);
        else
            descriptionText.setText(String.format(getString(R.string.puedes_seleccionar_hasta_x_opciones), maxSelectableText));

        // Attached to the RecyclerView only together with the adapter, once a non-null product
        // list has arrived.
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);

        // The three loads are only queued here and answer later; nothing orders their replies, and
        // each listener touches only its own shared list and views. If one of them throws while
        // building its body, the loads after it are not queued.
        try {
            loadProducts(elementId);
            loadCombos(elementId);
            loadBeverages(elementId);
        } catch (Exception e) {
            com.crash.reporting.ErrorReporter.report(e, "critical", "Error obtener modificadores");
            // The failure goes to both crash reporters and the screen stays open with whatever
            // loads were already queued.
            FirebaseCrash.report(new Exception("Error obtener modificadores"));
            e.printStackTrace();
        }

        // This listener only sets the label from the fixed R.array.bebidas list and changes no
        // drinkList flag. When the drinks reply has items, loadBeverages replaces it with a
        // listener bound to drinkList, since a view keeps a single click listener.
        beverageText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    new MaterialDialog.Builder(CustomOrderActivity.this)
                            .title(R.string.select)
                            .items(R.array.bebidas)
                            .itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
                                @Override
                                public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                    beverageText.setText(text);
                                    return true;
                                }
                            })
                            .positiveText("Aceptar")
                            .show();
                } catch (Exception e) {
                    com.crash.reporting.ErrorReporter.report(e, "critical", "Error consultar dialog bebidas");
                    FirebaseCrash.report(new Exception("Error consultar dialog bebidas"));
                    e.printStackTrace();
                }

            }
        });

    }

    /**
     * This loads the products that can be customized into the horizontal list. It empties comboList
     * before the request is queued, so until the response arrives the shared list is empty. It puts
     * in a new list, as an empty reply for an earlier line leaves comboList null.
     */
    private void loadProducts(String elementId) throws JSONException {

        // Only this loader shows progress, and its reply dismisses it whatever the outcome, so the
        // dialog can close while sides or drinks are still loading.
        progressDialog.show();

        JSONObject jsonObject = new JSONObject();
        ApiClient.getInstance().comboList = new ArrayList<Productos>();
        jsonObject.put("secret_key", getString(R.string.apy_key_ws).toString());
        // The same element id goes into every request body, so the loads and the saves all refer
        // to one order line.
        jsonObject.put("id_elemento", elementId);

        Log.i(logTag, "url->" + ApiClient.getInstance().modificationsUrl);
        Log.i(logTag, "params->" + elementId);

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                progressDialog.dismiss();

                Log.d("prueba ws", response.toString());
                try {
                    // A reply without "codigo_respuesta" or "mensaje_respuesta" throws
                    // JSONException and is dropped, leaving comboList as the empty list set before
                    // the request.
                    responseJson = new JSONObject(response.toString());
                    responseCode = responseJson.getString("codigo_respuesta");
                    responseMessage = responseJson.getString("mensaje_respuesta");

                    // Unlike the side and drink loaders, a refusal here only informs: OK dismisses
                    // the dialog but keeps the screen open with no adapter, so save then skips the
                    // product step.
                    if (responseCode.contentEquals("0")) {
                        infoDialog = new MessageDialog(CustomOrderActivity.this)
                                .setTitle(R.string.informacion)
                                .setMessage(responseMessage)
                                .setPositiveButton(R.string.OK, new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        infoDialog.dismiss();
                                    }
                                });
                        infoDialog.show();
                    } else {
                        // parseProducts returns null for an empty or malformed list, which is why
                        // the null check below must come before the adapter is built.
                        ApiClient.getInstance().comboList = parseProducts(responseJson);
                        if (ApiClient.getInstance().comboList != null) {
                            // The adapter is handed the list stored in ApiClient, and onClick
                            // later reads the customer's selections back through
                            // adapter.getProducts().
                            adapter = new ProductAdapter(CustomOrderActivity.this, R.layout.row_horizontal_custom_order_2, ApiClient.getInstance().comboList, maxSelectableText);
                            productsRecycler.setAdapter(adapter);
                            productsRecycler.setLayoutManager(layoutManager);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };

        // A network or HTTP error only hides the progress and logs it; no adapter is made, so a
        // later save sends no product request.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                VolleyLog.d("prueba ws", "Error: " + error.getMessage());
            }
        };

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, ApiClient.getInstance().modificationsUrl, jsonObject, listener, errorListener) {
            @Override
            public Request.Priority getPriority() {
                return super.getPriority();
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                // Only a JSON Content-Type header is supplied; the body is the JSONObject built
                // above.
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };

        // Load requests are tagged with Cart's class name, while the three save requests are
        // tagged with this activity's name.
        ApiClient.getInstance().addToRequestQueue(jsonRequest, Cart.class.getName(), getApplicationContext());

    }


    /**
     * This loads the side options ("combos") into modifierList and turns modifierText into a
     * picker over their variation names. modifierList is emptied first, so a failed load leaves
     * no side of an earlier line to be saved for this one.
     */
    private void loadCombos(String elementId) throws JSONException {

        JSONObject jsonObject = new JSONObject();
        ApiClient.getInstance().modifierList = new ArrayList<ComboOption>();
        jsonObject.put("secret_key", getString(R.string.apy_key_ws).toString());
        jsonObject.put("id_elemento", elementId);

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {


                Log.d("getCambio1", response.toString());
                try {
                    responseJson = new JSONObject(response.toString());
                    responseCode = responseJson.getString("codigo_respuesta");
                    responseMessage = responseJson.getString("mensaje_respuesta");

                    // Here a refusal closes the whole screen once its message is acknowledged,
                    // through showMessageAndClose.
                    if (responseCode.contentEquals("0")) {
                        showMessageAndClose(responseMessage);
                    } else {
                        // parseCombos always returns a list, never null, so size() can be called
                        // directly; items parsed before a bad entry are kept and shown.
                        ApiClient.getInstance().modifierList = parseCombos(responseJson);
                        if (ApiClient.getInstance().modifierList.size() > 0) {
                            acompanamientoLayout.setVisibility(View.VISIBLE);

                            // Names and flags are read in the same loop, so position i of
                            // modifierNames is item i of modifierList. If several items are
                            // flagged "1", the last one sets both index and label; if none is, the
                            // index keeps its earlier value and the label stays as laid out.
                            modifierNames = new String[ApiClient.getInstance().modifierList.size()];
                            for (int i = 0; i < ApiClient.getInstance().modifierList.size(); i++) {
                                modifierNames[i] = ApiClient.getInstance().modifierList.get(i).getVariationName();

                                if (ApiClient.getInstance().modifierList.get(i).getSelected().contentEquals("1")) {
                                    selectedModifierIndex = i;
                                    modifierText.setText(ApiClient.getInstance().modifierList.get(i).getVariationName());
                                }

                            }

                            modifierText.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(final View v) {

                                    // The index is recomputed from the flags on each open, so the
                                    // dialog preselects the current choice even after earlier
                                    // picks.
                                    for (int i = 0; i < ApiClient.getInstance().modifierList.size(); i++) {
                                        if (ApiClient.getInstance().modifierList.get(i).getSelected().contentEquals("1")) {
                                            selectedModifierIndex = i;
                                        }
                                    }

                                    new MaterialDialog.Builder(CustomOrderActivity.this)
                                            .title(R.string.select)
                                            .items(modifierNames)
                                            .itemsCallbackSingleChoice(selectedModifierIndex, new MaterialDialog.ListCallbackSingleChoice() {
                                                @Override
                                                public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                                    modifierText.setText(text);
                                                    // Clearing the first "1" and then flagging "which"
                                                    // leaves exactly one flagged side whenever at most
                                                    // one was flagged before. For example, flags 0,1,0
                                                    // and a pick at position 2 give 0,0,1, and save then
                                                    // sends the third item's product id.
                                                    for (int i = 0; i < ApiClient.getInstance().modifierList.size(); i++) {
                                                        if (ApiClient.getInstance().modifierList.get(i).getSelected().contentEquals("1")) {
                                                            ApiClient.getInstance().modifierList.get(i).setSelected("0");
                                                            break;
                                                        }
                                                    }
                                                    ApiClient.getInstance().modifierList.get(which).setSelected("1");
                                                    return true;
                                                }
                                            })
                                            .positiveText("Aceptar")
                                            .show();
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

        // A failed side load is only logged; modifierList stays the empty list set above, so save
        // sends no side.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("prueba ws", "Error: " + error.getMessage());
            }
        };

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, ApiClient.getInstance().combosUrl, jsonObject, listener, errorListener) {
            @Override
            public Request.Priority getPriority() {
                return super.getPriority();
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };

        ApiClient.getInstance().addToRequestQueue(jsonRequest, Cart.class.getName(), getApplicationContext());

    }


    /**
     * This loads the drinks into drinkList. The picker labels come from each item's "nombre" field
     * through getName. drinkList is emptied first, as modifierList in loadCombos.
     */
    private void loadBeverages(String elementId) throws JSONException {

        JSONObject jsonObject = new JSONObject();
        ApiClient.getInstance().drinkList = new ArrayList<ComboProduct>();
        jsonObject.put("secret_key", getString(R.string.apy_key_ws).toString());
        jsonObject.put("id_elemento", elementId);

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                Log.d("prueba ws", response.toString());
                try {
                    responseJson = new JSONObject(response.toString());
                    responseCode = responseJson.getString("codigo_respuesta");
                    responseMessage = responseJson.getString("mensaje_respuesta");

                    // A drinks refusal hides the drink block and, as with sides, closes the screen
                    // once OK is pressed.
                    if (responseCode.contentEquals("0")) {
                        customProduct2Layout.setVisibility(View.GONE);
                        showMessageAndClose(responseMessage);
                    } else {
                        // The same rules as for sides apply: the list is never null, beverageNames
                        // is indexed like drinkList, the last flagged item sets index and label,
                        // and each pick leaves one item flagged.
                        ApiClient.getInstance().drinkList = parseComboProducts(responseJson);
                        if (ApiClient.getInstance().drinkList.size() > 0) {
                            bebidaLayout.setVisibility(View.VISIBLE);

                            beverageNames = new String[ApiClient.getInstance().drinkList.size()];
                            for (int i = 0; i < ApiClient.getInstance().drinkList.size(); i++) {
                                beverageNames[i] = ApiClient.getInstance().drinkList.get(i).getName();

                                if (ApiClient.getInstance().drinkList.get(i).getSelected().contentEquals("1")) {
                                    selectedBeverageIndex = i;
                                    beverageText.setText(ApiClient.getInstance().drinkList.get(i).getName());
                                }

                            }

                            // This replaces the fixed-list listener set in onCreate, so from here
                            // on a pick updates drinkList, which is what save reads.
                            beverageText.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(final View v) {

                                    for (int i = 0; i < ApiClient.getInstance().drinkList.size(); i++) {
                                        if (ApiClient.getInstance().drinkList.get(i).getSelected().contentEquals("1")) {
                                            selectedBeverageIndex = i;
                                        }
                                    }

                                    new MaterialDialog.Builder(CustomOrderActivity.this)
                                            .title(R.string.select)
                                            .items(beverageNames)
                                            .itemsCallbackSingleChoice(selectedBeverageIndex, new MaterialDialog.ListCallbackSingleChoice() {
                                                @Override
                                                public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                                    beverageText.setText(text);
                                                    for (int i = 0; i < ApiClient.getInstance().drinkList.size(); i++) {
                                                        if (ApiClient.getInstance().drinkList.get(i).getSelected().contentEquals("1")) {
                                                            ApiClient.getInstance().drinkList.get(i).setSelected("0");
                                                            break;
                                                        }
                                                    }
                                                    ApiClient.getInstance().drinkList.get(which).setSelected("1");
                                                    return true;
                                                }
                                            })
                                            .positiveText("Aceptar")
                                            .show();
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

        // As with sides, a failed load leaves drinkList empty and save sends no drink.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("prueba ws", "Error: " + error.getMessage());
            }
        };

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, ApiClient.getInstance().drinksUrl, jsonObject, listener, errorListener) {
            @Override
            public Request.Priority getPriority() {
                return super.getPriority();
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };

        ApiClient.getInstance().addToRequestQueue(jsonRequest, Cart.class.getName(), getApplicationContext());

    }


    /**
     * Builds one Productos per entry of "productos" by reading the value as text and parsing it as
     * an array, which also accepts an array value, since org.json's getString turns it into its
     * JSON text. It returns null, not an empty list, when the array is empty or a field is
     * missing, and entries already parsed are then dropped. A non-object entry throws
     * ClassCastException, which only the caller's catch handles.
     */
    private ArrayList<Productos> parseProducts(JSONObject responseJson) {
        ArrayList<Productos> productos = null;
        Productos myProduct;
        try {
            productos = new ArrayList<Productos>();
            JSONArray products = new JSONArray(responseJson.getString("productos"));

            if (products.length() > 0) {

                for (int i = 0; i < products.length(); i++) {
                    myProduct = new Productos();

                    JSONObject myProductJson = (JSONObject) products.get(i);

                    myProduct.setPlu(myProductJson.getString("plu"));

                    // Price parsing has its own try, so a missing or unparseable price is caught
                    // here and the product is still added with its name, quantity and image.
                    try {
                        // For example "25.50" gives the text "Q25.50", and the line below turns it
                        // into the price 25.5.
                        if (!myProductJson.getString("precio").contentEquals("0.00"))
                            myProduct.setPriceText("Q" + myProductJson.getString("precio"));
                        else
                            myProduct.setPriceText("Q0.00");

                        // A JSON null comes back from getString as the text "null", which is
                        // mapped to 0.0 instead of being parsed.
                        if (!"null".equals(myProductJson.getString("precio")))
                            myProduct.setPrice(Double.parseDouble(myProductJson.getString("precio")));
                        else
                            myProduct.setPrice(0.0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    myProduct.setName(myProductJson.getString("nombre"));
                    // The "agregado" value is stored as the quantity; onClick reads product
                    // quantities either as "1"/"0" flags or as counts, depending on the adapter's
                    // state.
                    myProduct.setQuantity(myProductJson.getString("agregado"));
                    myProduct.setImage(myProductJson.getString("imagen"));

                    productos.add(myProduct);
                }

            } else {
                productos = null;
            }
        } catch (JSONException e) {
            com.crash.reporting.ErrorReporter.report(e, "critical", "Parametro no encontrado en obtener modificadores");
            FirebaseCrash.report(new Exception("Parametro no encontrado en obtener modificadores"));
            e.printStackTrace();
            productos = null;
        }
        return productos;
    }


    /**
     * Unlike parseProducts, it always returns a list: empty when "combos" is empty, and holding
     * the entries before the failing one when a field is missing, since the error is reported but
     * the list is kept. Each item keeps the product id, which addCombo sends, and the variation
     * name, which the picker shows.
     */
    private ArrayList<ComboOption> parseCombos(JSONObject responseJson) {

        ArrayList<ComboOption> combos = new ArrayList<ComboOption>();
        ComboOption myCombo;

        try {
            JSONArray combosArray = new JSONArray(responseJson.getString("combos"));

            if (combosArray.length() > 0) {

                for (int i = 0; i < combosArray.length(); i++) {
                    myCombo = new ComboOption();

                    JSONObject myComboJson = (JSONObject) combosArray.get(i);

                    myCombo.setProductId(myComboJson.getString("id_producto"));
                    myCombo.setElementId(myComboJson.getString("id_elemento"));
                    myCombo.setName(myComboJson.getString("nombre"));
                    // The flag is only ever compared with "1", and the picker sets it to "0" or
                    // "1".
                    myCombo.setSelected(myComboJson.getString("agregado"));
                    myCombo.setVariationName(myComboJson.getString("nombre_variacion"));

                    combos.add(myCombo);
                }
            }
        } catch (JSONException e) {
            com.crash.reporting.ErrorReporter.report(e, "critical", "Parametro no encontrado en obtener parseJsonCombo1");
            FirebaseCrash.report(new Exception("Parametro no encontrado en obtener parseJsonCombo1"));
            e.printStackTrace();
        }
        return combos;
    }

    /**
     * Drinks are parsed by the same rules as parseCombos: the list is never null, and earlier
     * entries are kept when a field is missing. The price stays a string; the plu is what
     * addBeverage sends and the name is the picker label.
     */
    private ArrayList<ComboProduct> parseComboProducts(JSONObject responseJson) {
        ArrayList<ComboProduct> options = new ArrayList<ComboProduct>();
        ComboProduct myOpt;
        try {
            JSONArray products = new JSONArray(responseJson.getString("productos"));

            if (products.length() > 0) {

                for (int i = 0; i < products.length(); i++) {
                    myOpt = new ComboProduct();

                    JSONObject myProductJson = (JSONObject) products.get(i);

                    myOpt.setPlu(myProductJson.getString("plu"));
                    myOpt.setPrice(myProductJson.getString("precio"));
                    myOpt.setName(myProductJson.getString("nombre"));
                    myOpt.setSelected(myProductJson.getString("agregado"));

                    options.add(myOpt);

                }
            }
        } catch (JSONException e) {
            com.crash.reporting.ErrorReporter.report(e, "critical", "Parametro no encontrado en obtener parseJsonCombo2");
            FirebaseCrash.report(new Exception("Parametro no encontrado en obtener parseJsonCombo2"));
            e.printStackTrace();
        }
        return options;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home)
            finish();
        else
            return super.onOptionsItemSelected(item);

        return true;
    }


    @Override
    protected void onStop() {
        Log.i("onStop", "stop");
        super.onStop();
    }

    @Override
    protected void onPause() {

        Log.i("onPause", "pause");
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    public void onClick(View v) {

        if (v == saveButton) {

            try {
                // Shown before any request is queued; either the delayed close or showSaveFailure
                // dismisses it.
                progressDialog.show();
                if (adapter != null) {

                    if (adapter.isToggled()) {

                        JSONArray jsonArray = new JSONArray();

                        for (int i = 0; i < adapter.getProducts().size(); i++) {
                            // Only a quantity of exactly "1" counts here. For example, quantities
                            // "1","0","1" for plus A, B, C give [{"id":A},{"id":C}].
                            if (adapter.getProducts().get(i).getQuantity().contentEquals("1")) {
                                JSONObject jsonObject = new JSONObject();
                                try {
                                    jsonObject.put("id", adapter.getProducts().get(i).getPlu());
                                    jsonArray.put(jsonObject);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        if (jsonArray != null) {
                            try {

                                // An empty selection is still sent, as a single entry with an
                                // empty id rather than as an empty array.
                                if (jsonArray.length() == 0) {
                                    JSONObject jsonObject = new JSONObject();
                                    try {
                                        jsonObject.put("id", "");
                                        jsonArray.put(jsonObject);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                sendSelectedModifiers(jsonArray);
                            } catch (Exception e) {
                                com.crash.reporting.ErrorReporter.report(e, "critical", "Error al agregar modificador");
                                FirebaseCrash.report(new Exception("Error al agregar modificador"));
                                e.printStackTrace();
                            }
                        }

                    } else if (adapter.isSelectionChanged()) {

                        // This branch builds the same payload as the toggled branch, where only a
                        // quantity of "1" counts.
                        JSONArray jsonArray = new JSONArray();

                        for (int i = 0; i < adapter.getProducts().size(); i++) {
                            if (adapter.getProducts().get(i).getQuantity().contentEquals("1")) {
                                JSONObject jsonObject = new JSONObject();
                                try {
                                    jsonObject.put("id", adapter.getProducts().get(i).getPlu());
                                    jsonArray.put(jsonObject);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        if (jsonArray != null) {
                            try {

                                // The same empty-selection rule as in the toggled branch applies.
                                if (jsonArray.length() == 0) {
                                    JSONObject jsonObject = new JSONObject();
                                    try {
                                        jsonObject.put("id", "");
                                        jsonArray.put(jsonObject);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                sendSelectedModifiers(jsonArray);
                            } catch (Exception e) {
                                com.crash.reporting.ErrorReporter.report(e, "critical", "Error al agregar modificador");
                                FirebaseCrash.report(new Exception("Error al agregar modificado"));
                                e.printStackTrace();
                            }
                        }

                    } else if (adapter.isQuantityChanged()) {

                        JSONArray jsonArray = new JSONArray();

                        try {
                            for (int i = 0; i < adapter.getProducts().size(); i++) {
                                // Here quantities are counts: plu A at "3" and B at "0" give three
                                // {"id":A} entries and none for B.
                                if (!adapter.getProducts().get(i).getQuantity().contentEquals("0")) {
                                    // one entry per unit of the selected quantity
                                    for (int j = 0; j < Integer.parseInt(adapter.getProducts().get(i).getQuantity()); j++) {
                                        JSONObject jsonObject = new JSONObject();
                                        try {
                                            jsonObject.put("id", adapter.getProducts().get(i).getPlu());
                                            jsonArray.put(jsonObject);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        } catch (NumberFormatException e) {
                            com.crash.reporting.ErrorReporter.report(e, "critical", "Error al agregar modificador");
                            FirebaseCrash.report(new Exception("Error al agregar modificador"));
                            e.printStackTrace();
                        }

                        if (jsonArray != null) {
                            try {

                                // If every quantity was "0", the single empty-id entry is sent
                                // instead of an empty array.
                                if (jsonArray.length() == 0) {
                                    JSONObject jsonObject = new JSONObject();
                                    try {
                                        jsonObject.put("id", "");
                                        jsonArray.put(jsonObject);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                sendSelectedModifiers(jsonArray);
                            } catch (Exception e) {
                                com.crash.reporting.ErrorReporter.report(e, "critical", "Error al agregar modificador");
                                FirebaseCrash.report(new Exception("Error al agregar modificador"));
                                e.printStackTrace();
                            }
                        }
                    }

                }
            } catch (Exception e) {

            }

            // Only the first side flagged "1" is saved, by its product id, and a failure building
            // that request does not stop the drink step. Nothing is sent when no side is flagged,
            // e.g. when none came flagged and the picker was never used.
            if (ApiClient.getInstance().modifierList.size() > 0) {
                for (int i = 0; i < ApiClient.getInstance().modifierList.size(); i++)
                    if (ApiClient.getInstance().modifierList.get(i).getSelected().contentEquals("1")) {
                        try {
                            addCombo(elementId, ApiClient.getInstance().modifierList.get(i).getProductId());
                        } catch (Exception e) {
                            com.crash.reporting.ErrorReporter.report(e, "critical", "Error al agregar combo1");
                            FirebaseCrash.report(new Exception("Error al agregar combo1"));
                            e.printStackTrace();
                        }
                        break;
                    }

            }

            // Only the first flagged drink is sent, and its plu is passed to addBeverage as the
            // product id.
            if (ApiClient.getInstance().drinkList.size() > 0) {
                for (int i = 0; i < ApiClient.getInstance().drinkList.size(); i++)
                    if (ApiClient.getInstance().drinkList.get(i).getSelected().contentEquals("1")) {

                        try {
                            addBeverage(elementId, ApiClient.getInstance().drinkList.get(i).getPlu());
                        } catch (Exception e) {
                            com.crash.reporting.ErrorReporter.report(e, "critical", "Error al agregarBebida");
                            FirebaseCrash.report(new Exception("Error al agregar agregarBebida"));
                            e.printStackTrace();
                        }

                        break;
                    }

            }

            // The screen closes after a fixed delay, not when the requests answer, unless one of
            // them has failed by then. sendSelectedModifiers, addCombo and addBeverage are only
            // queued above, so any of them still in flight after dismissDelay completes after the
            // activity has finished.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    progressDialog.dismiss();
                    // saveFailed is set by showSaveFailure and never cleared, so once any save
                    // request has failed, the screen waits for the message's OK, which closes it.
                    if (!saveFailed)
                        CustomOrderActivity.this.finish();
                }
            }, dismissDelay);

        }
    }

    /**
     * Posts the chosen product entries under "elementos" together with the element id. comboList
     * is cleared first, but the payload was already built from the adapter, so the clear does not
     * change what is sent. A reply coded "0" or a network error goes to showSaveFailure; a success
     * does nothing here, and the delayed finish in onClick closes the screen.
     */
    private void sendSelectedModifiers(JSONArray jsonArray) throws JSONException {

        JSONObject jsonObject = new JSONObject();
        ApiClient.getInstance().comboList.clear();
        jsonObject.put("secret_key", getString(R.string.apy_key_ws).toString());
        jsonObject.put("elementos", jsonArray);
        jsonObject.put("id_elemento", elementId);

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                Log.d("prueba ws", response.toString());
                try {
                    responseJson = new JSONObject(response.toString());
                    responseCode = responseJson.getString("codigo_respuesta");
                    responseMessage = responseJson.getString("mensaje_respuesta");

                    if (responseCode.contentEquals("0")) {
                        showSaveFailure(responseMessage);
                    } else {

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("prueba ws", "Error: " + error.getMessage());
                showSaveFailure(getString(R.string.error));
            }
        };

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, ApiClient.getInstance().addModificationUrl, jsonObject, listener, errorListener) {
            @Override
            public Request.Priority getPriority() {
                return super.getPriority();
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };

        // Save requests are tagged with this activity's class name, unlike the loads.
        ApiClient.getInstance().addToRequestQueue(jsonRequest, CustomOrderActivity.class.getName(), getApplicationContext());

    }

    /**
     * This posts the chosen drink for the current element. A refusal or an error is shown by
     * showSaveFailure.
     */
    private void addBeverage(String elementId, String productId) throws JSONException {

        // The body names the element and, under "id_producto", the flagged drink's plu as passed
        // from onClick.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("secret_key", getString(R.string.apy_key_ws).toString());
        jsonObject.put("id_elemento", elementId);
        jsonObject.put("id_producto", productId);

        Log.i("agregarBebida-params", elementId + " " + productId);
        Log.i("agregarBebida-url", ApiClient.getInstance().addDrinkUrl);


        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                Log.d("prueba ws", response.toString());
                try {
                    responseJson = new JSONObject(response.toString());
                    responseCode = responseJson.getString("codigo_respuesta");
                    responseMessage = responseJson.getString("mensaje_respuesta");

                    if (responseCode.contentEquals("0")) {
                        showSaveFailure(responseMessage);
                    } else {

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };

        // A network or HTTP error counts as a failed save too and shows the generic error string.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("prueba ws", "Error: " + error.getMessage());
                showSaveFailure(getString(R.string.error));
            }
        };

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, ApiClient.getInstance().addDrinkUrl, jsonObject, listener, errorListener) {
            @Override
            public Request.Priority getPriority() {
                return super.getPriority();
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };

        ApiClient.getInstance().addToRequestQueue(jsonRequest, CustomOrderActivity.class.getName(), getApplicationContext());

    }

    /**
     * This posts the chosen side option by its product id. As with addBeverage, a refusal or an
     * error is shown by showSaveFailure.
     */
    private void addCombo(String elementId, String productId) throws JSONException {

        // The body names the element and the flagged side's product id, the value parseCombos read
        // from "id_producto".
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("secret_key", getString(R.string.apy_key_ws).toString());
        jsonObject.put("id_elemento", elementId);
        jsonObject.put("id_producto", productId);

        Log.i("agregarCombo-params", elementId + " " + productId);
        Log.i("agregarCombo-url", ApiClient.getInstance().addComboUrl);

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                Log.d("prueba ws", response.toString());
                try {
                    responseJson = new JSONObject(response.toString());
                    responseCode = responseJson.getString("codigo_respuesta");
                    responseMessage = responseJson.getString("mensaje_respuesta");

                    if (responseCode.contentEquals("0")) {
                        showSaveFailure(responseMessage);
                    } else {

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("prueba ws", "Error: " + error.getMessage());
                showSaveFailure(getString(R.string.error));
            }
        };

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, ApiClient.getInstance().addComboUrl, jsonObject, listener, errorListener) {
            @Override
            public Request.Priority getPriority() {
                return super.getPriority();
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };

        ApiClient.getInstance().addToRequestQueue(jsonRequest, CustomOrderActivity.class.getName(), getApplicationContext());

    }

    /**
     * A save the service refused or could not take: the message is shown and OK closes the screen,
     * so the customisation is not taken as saved. Once the screen has closed there is nothing to
     * show it on.
     */
    private void showSaveFailure(String message) {
        // A reply that arrives after the delayed finish, or after OK on an earlier message has
        // closed the screen, is dropped here.
        if (isFinishing())
            return;
        // Set before the message is shown, so the delayed close in onClick, if still pending, only
        // hides the progress and leaves the screen open for the message.
        saveFailed = true;
        progressDialog.dismiss();
        showMessageAndClose(message);
    }

    /** Shows the message; OK closes the screen. */
    private void showMessageAndClose(String message) {
        // Used by the side and drink load refusals and by showSaveFailure; each call builds a new
        // dialog and stores it in infoDialog, which the OK listener reads when clicked.
        infoDialog = new MessageDialog(CustomOrderActivity.this)
                .setTitle(R.string.informacion)
                .setMessage(message)
                .setPositiveButton(R.string.OK, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        infoDialog.dismiss();
                        // finish is what ends the screen after a refused load or a failed save;
                        // dismissing the dialog alone would leave it open.
                        CustomOrderActivity.this.finish();
                    }
                });
        infoDialog.show();
    }

}
