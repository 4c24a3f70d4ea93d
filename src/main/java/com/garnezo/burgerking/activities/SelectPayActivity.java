/*
 * Lets a user pick cash or card payment, sends the order to the web service, then polls that
 * service until the order settles and hands the outcome to FinallyOrderActivity. The cash option
 * asks a signed-in user for the amount handed over and calls createOrder with "efectivo". The card
 * option runs a tutorial and then a card.io scan, whose result fills the card fields and calls
 * createOrder with "tarjeta". When the create response carries an order id, pollOrderStatus starts
 * queryOrderStatus and checks the shared orderStatus field after a delay, repeating while the
 * order stays pending. The response listeners and the delayed check share data only through
 * instance fields, which are finally copied into the launch intent.
 */
package com.garnezo.burgerking.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;
import com.garnezo.burgerking.ApiClient;
import com.garnezo.burgerking.MainActivity;
import com.garnezo.burgerking.R;
import com.garnezo.burgerking.model.Direcciones;
import com.garnezo.burgerking.model.Usuario;
import com.garnezo.burgerking.view.DialogFactory;
import com.garnezo.burgerking.view.MessageDialog;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Muestra los métodos de pago
 */
public class SelectPayActivity extends ActionBarActivity implements View.OnClickListener {
    /**
     * Shared by the create request and every poll round: each round shows it again, and it is
     * dismissed only when an outcome screen or error dialog is reached.
     */
    private ProgressDialog progressDialog;
    /**
     * Reassigned for every message shown; each button callback dismisses through this field, so it
     * closes whichever dialog was created last.
     */
    private MessageDialog dialog;
    private TextView cashButton, cardButton;
    private View cashLayout, cardLayout;
    private SharedPreferences preferences;
    /**
     * responseCode and responseMessage are overwritten both by the create response and by every
     * status query. cashAmount is set only by the cash input dialog, so it is null unless that
     * dialog ran.
     */
    private String token = "blank",
            responseCode = "0", responseMessage = "", nit, phone, invoiceName, observations, fiscalAddress, cartTotal, cashAmount;
    /**
     * Receipt data, first filled from the create response and then replaced by each status query
     * that parses, so the outcome screen gets the latest values received.
     */
    private String authorization = "", reference = "", amount = "", date = "", time = "", message = "";

    /**
     * retryCount counts calls to pollOrderStatus for the life of this activity and is never reset,
     * so a second order from the same instance starts with the earlier count.
     */
    private int orderId = 0, retryCount = 0;
    /**
     * Wait in milliseconds between starting a status query and checking orderStatus; 10000 ms per
     * round.
     */
    private static int retryDelayMs = 10000;
    /**
     * Kept as a string because it is read from, and parsed like, a string preference.
     */
    private String maxAttempts = "6";
    private FirebaseAnalytics analytics;
    /**
     * The two request codes let onActivityResult tell the scanner's result from the tutorial's.
     */
    private int scanRequestCode = 100;
    private int tutorialRequestCode = 101;
    private Usuario user;
    private Direcciones address;
    /**
     * Card fields are filled only from a card.io scan, just before createOrder("tarjeta").
     * guestFlag "1" marks a user without a session and is the default when the preference is
     * missing.
     */
    private String cardNumber = "", cardExpiry = "", cardCvv = "", guestFlag = "1";

    /**
     * "0" means pending; the delayed check in pollOrderStatus treats the initial "0" the same as a
     * pending answer.
     */
    private String orderStatus = "0";
    /**
     * Kept only as the latest parsed status response and its "orden" object.
     */
    private JSONObject orderStatusResponse;
    private JSONObject orderDescription;

    // parse the variables from the succesfull order created
    private String maskedCardNumber;
    /**
     * Default to "Efectivo" with empty card fields whenever the response has no authorization.
     */
    private String paymentType;
    private String affiliation;
    private String auditNumber;
    private String logTag = SelectPayActivity.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_pay);

        // habilitar la flecha para regresar, y elige el titulo del actionbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Stored as a string and parsed with Integer.parseInt on every poll; if the preference was
        // never saved the default of 6 attempts applies.
        maxAttempts = preferences.getString("max_intentos", maxAttempts);
        getSupportActionBar().setTitle(getString(R.string.forma_de_pago));

        // getExtras() is dereferenced directly, so the activity must be started with extras; the
        // address and user must be present for createOrder to build its body.
        cartTotal = getIntent().getExtras().getString("carrito_total");
        address = getIntent().getParcelableExtra("obj_direccion");
        user = getIntent().getParcelableExtra("obj_usuario");
        nit = getIntent().getExtras().getString("nit");
        phone = getIntent().getExtras().getString("telefono");
        invoiceName = getIntent().getExtras().getString("nombre_facturacion");
        observations = getIntent().getExtras().getString("observaciones");
        fiscalAddress = getIntent().getExtras().getString("direccion_fiscal");
        // Created once and reused by createOrder and every poll round.
        progressDialog = DialogFactory.createProgressDialog(SelectPayActivity.this, R.style.NewDialogBK);

        // Falls back to "blank" when no token has been stored.
        token = preferences.getString("token", token);
        guestFlag = preferences.getString("user_guest", guestFlag);

        // carga las variables de la vista
        cashButton = (TextView) findViewById(R.id.Button_efectivo);
        cardButton = (TextView) findViewById(R.id.Button_tarjeta);
        cashLayout = findViewById(R.id.LinearLayout_pagoEfectivo);
        cardLayout = findViewById(R.id.LinearLayout_pagoTarjeta);
        analytics = FirebaseAnalytics.getInstance(this);

        // Both the label and its enclosing layout call onClick, so a tap on either area selects
        // the same payment method.
        cashButton.setOnClickListener(this);
        cardButton.setOnClickListener(this);
        cardLayout.setOnClickListener(this);
        cashLayout.setOnClickListener(this);

        // firebase inicializar
        analytics = FirebaseAnalytics.getInstance(this);
    }

    /**
     * Crear la orden
     * paymentMethod: tarjeta o efectivo
     */
    private void createOrder(final String paymentMethod) {
        // The body is built in order: credentials, customer, contact and billing, address ids,
        // notes, then payment fields that depend on paymentMethod.
        JSONObject params = new JSONObject();
        progressDialog.show();

        // preparar datos para el post
        try {
            params.put("secret_key", (getString(R.string.apy_key_ws)).toString());

            // usuario
            params.put("token", token);
            // A guest sends the billing name as "nombre", while "apellido" below is always read
            // from user, so user must be non-null in both cases.
            if (guestFlag.contentEquals("1")) {
                params.put("nombre", invoiceName);
            } else {
                params.put("nombre", user.getName());
            }
            params.put("apellido", user.getLastName());

            // otros datos a enviar
            params.put("telefono", phone);
            params.put("nit", nit);
            params.put("nombre_facturacion", invoiceName);

            // direccion
            params.put("id_direccion", address.getIdDireccion());
            params.put("id_pais", address.getIdPais());
            params.put("id_departamento", address.getIdDepartamento());
            params.put("id_municipio", address.getIdMunicipio());
            params.put("id_categoria1", address.getIdCategoria1());
            params.put("id_categoria2", address.getIdCategoria2());
            params.put("id_categoria3", address.getIdCategoria3());
            params.put("id_categoria4", address.getIdCategoria4());
            params.put("direccion", address.getDireccion());

            // otros datos
            params.put("observaciones", observations);
            params.put("direccion_fiscal", fiscalAddress);
            params.put("plataforma", "Android");

            // metodo de pago
            if (paymentMethod.contentEquals("efectivo")) {
                params.put("metodo_pago", paymentMethod);
                params.put("pago", cashAmount);
                params.put("tarjeta_numero", "");
                params.put("tarjeta_propietario", "");
            } else {
                // The card branch leaves "pago" empty and sends the scanned number, the billing
                // name as owner, the encoded expiry and the CVV.
                params.put("metodo_pago", paymentMethod);
                params.put("pago", "");
                params.put("tarjeta_numero", cardNumber);
                params.put("tarjeta_propietario", invoiceName);
                params.put("tarjeta_vence", cardExpiry);
                params.put("tarjeta_cvv", cardCvv);
            }
        } catch (JSONException e) {
            // On a JSON error the failure is reported and shown, but execution continues and the
            // request is still sent with whatever keys were already put.
            String error = getString(R.string.message_get_create_order_error);
            FirebaseCrash.report(new Exception(error));
            com.crash.reporting.ErrorReporter.report(e, "critical", getString(R.string.message_get_create_order_error));
            Toast.makeText(getApplicationContext(), getString(R.string.message_get_create_order_error), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }

        //enviar post
        Log.d("prueba ws", "params-->" + paramsForLog(params));

        // get the create order url address
        ApiClient apiClient = ApiClient.getInstance();
        String createOrderUrl = ApiClient.createOrderUrl;

        // Volley delivers this on the main thread, so it can drive dialogs and start
        // pollOrderStatus directly.
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Dismissed here, and pollOrderStatus shows it again when an id arrives.
                progressDialog.dismiss();
                Log.d("prueba ws", "createOrder-->" + response.toString());

                // obtener datos de respuesta
                try {
                    // Both keys are required; if either is missing, JSONException skips every
                    // branch below and only a toast is shown.
                    responseCode = response.getString("codigo_respuesta");
                    responseMessage = response.getString("mensaje_respuesta");

                    // errorres de respuestas
                    if (responseCode.contentEquals("0")) {// hubo un error
                        dialog = new MessageDialog(SelectPayActivity.this)
                                .setTitle(R.string.informacion)
                                .setMessage(responseMessage)
                                .setPositiveButton(R.string.OK, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        dialog.dismiss();
                                    }
                                });
                        dialog.show();
                    } else if (responseCode.contentEquals("-1")) {
                        dialog = new MessageDialog(SelectPayActivity.this)
                                .setTitle(R.string.informacion)
                                .setMessage(responseMessage)
                                .setPositiveButton(R.string.OK, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        dialog.dismiss();
                                        // ir a menu nuevamente
                                        Intent intent = new Intent(SelectPayActivity.this, MainActivity.class);
                                        // NEW_TASK with CLEAR_TASK removes this activity and
                                        // everything below it, so Back cannot return to the
                                        // payment screen.
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(intent);
                                    }
                                });
                        dialog.show();
                    } else {
                        // obtener datos del parser y lanzar pantalla finalizar compra
                        if (response.has("id_orden")) {
                            orderId = response.getInt("id_orden");
                            authorization = response.getString("autorizacion");
                            reference = response.getString("referencia");
                            amount = response.getString("monto");
                            date = response.getString("fecha");
                            time = response.getString("hora");
                            message = response.getString("mensaje");

                            // Cash defaults are set first, and card details are read only when
                            // "autorizacion" is non-empty; card responses then also need the four
                            // card keys.
                            maskedCardNumber = "";
                            paymentType = "Efectivo";
                            affiliation = "";
                            auditNumber = "";
                            if (authorization.contentEquals("")) {
                                maskedCardNumber = "";
                                paymentType = "Efectivo";
                            } else {
                                paymentType = response.getString("medio_pago");
                                affiliation = response.getString("numero_afiliacion");
                                maskedCardNumber = response.getString("numero_tarjeta");
                                auditNumber = response.getString("numero_auditoria");
                            }

                            // firebase: registrar la compra
                            try {
                                // Logged as a purchase worth cartTotal in GTQ with the order id as
                                // transaction id; an analytics failure is caught so polling still
                                // starts.
                                Bundle params = new Bundle();
                                params.putString("coupon", "");
                                params.putString("currency", "GTQ");
                                params.putString("value", cartTotal);
                                params.putString("tax", "0");
                                params.putString("shipping", "0");
                                params.putString("transaction_id", orderId + "");
                                analytics.logEvent("ecommerce_purchase", params);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Poll for the order status using a timer. While the order is still pending, continue to poll for it until it finishes
                            // the pooling for order status will look at the actual retry count and the maximum default retry count amount
                            pollOrderStatus();
                        } else {

                            // An accepted code without an order id is treated as a failed send and
                            // leads back to the menu.
                            dialog = new MessageDialog(SelectPayActivity.this)
                                    .setTitle(R.string.informacion)
                                    .setMessage(getString(R.string.message_get_send_order_error))
                                    .setPositiveButton(R.string.OK, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            dialog.dismiss();
                                            // ir a menu nuevamente
                                            Intent intent = new Intent(SelectPayActivity.this, MainActivity.class);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            startActivity(intent);
                                        }
                                    });
                            dialog.show();
                        }
                    }
                } catch (JSONException jsonEx) {
                    FirebaseCrash.report(new Exception(getString(R.string.message_get_send_order_error)));
                    com.crash.reporting.ErrorReporter.report(jsonEx, "critical", getString(R.string.message_get_send_order_error));
                    Toast.makeText(getApplicationContext(), getString(R.string.message_get_send_order_error), Toast.LENGTH_SHORT).show();
                    jsonEx.printStackTrace();
                } catch (Exception ex) {
                    FirebaseCrash.report(new Exception(getString(R.string.message_get_send_order_error)));
                    com.crash.reporting.ErrorReporter.report(ex, "critical", getString(R.string.message_get_send_order_error));
                    Toast.makeText(getApplicationContext(), getString(R.string.message_get_send_order_error), Toast.LENGTH_SHORT).show();
                    ex.printStackTrace();
                }
            }
        };
        // Network or HTTP failure: a generic error dialog, and the user stays on the screen to try
        // again.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("prueba ws", "Error: " + error.getMessage());
                progressDialog.dismiss();

                dialog = new MessageDialog(SelectPayActivity.this)
                        .setTitle(R.string.informacion)
                        .setMessage(getString(R.string.message_error))
                        .setPositiveButton(R.string.OK, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });
                dialog.show();
            }
        };
        // getPriority only defers to the default; getHeaders replaces all headers with a JSON
        // content type.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, createOrderUrl, params, responseListener, errorListener) {
            @Override
            public Request.Priority getPriority() {
                return super.getPriority();
            }

            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        apiClient = apiClient.getInstance();
        // Queued through the shared ApiClient under the AddNewAddressActivity class name as tag.
        apiClient.addToRequestQueue(request, AddNewAddressActivity.class.getName(), getApplicationContext());
    }

    /**
     * Hacer polling de consulta de orden hasta obtener estado
     */
    private void pollOrderStatus() {
        // Each round re-shows the progress dialog so it stays up across the delay.
        progressDialog.show();

        // Parsed every round, so the preference value must be an integer string.
        int maxRetryCount = Integer.parseInt(maxAttempts);
        retryCount++;
        // The count is raised before the check. With the default 6, calls 1 to 6 each send a query
        // and wait 10000 ms, and call 7 gives up, so roughly 60 s pass before the slow-order
        // outcome.
        if (retryCount > maxRetryCount) { // si el contador de intentos es mayor al maximo, mandar a finallyOrderActivity
            progressDialog.dismiss();

            Intent intent = new Intent(this, FinallyOrderActivity.class);

            // "orden_lenta" passes the latest receipt fields even though the order has not
            // settled.
            intent.putExtra("type_operacion", "orden_lenta");
            intent.putExtra("id_orden", orderId);
            intent.putExtra("autorizacion", authorization);
            intent.putExtra("referencia", reference);
            intent.putExtra("monto", amount);
            intent.putExtra("fecha", date);
            intent.putExtra("hora", time);
            intent.putExtra("mensaje", message);
            intent.putExtra("numero_tarjeta_after", maskedCardNumber);
            intent.putExtra("tipo_pago", paymentType);
            intent.putExtra("afiliacion", affiliation);
            intent.putExtra("auditoria", auditNumber);

            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else { // seguir intentando por el estado de la orden
            // first, call the order consult order service

            try {
                // The query is asynchronous; its answer only updates fields, and the delayed check
                // below reads them.
                queryOrderStatus(orderId);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The check runs after retryDelayMs whether or not the query has answered; if no
            // answer has ever arrived, orderStatus is still "0", so the order counts as pending
            // and is polled again.
            new Handler().postDelayed(new Runnable() {
                public void run() {

                    // The value must parse as an integer. 0 polls again, 2 is the denied outcome,
                    // and every other value counts as success.
                    if (Integer.parseInt(orderStatus) == 0) {// si la orden todavia esta pendiente
                        try {
                            pollOrderStatus();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        if (Integer.parseInt(orderStatus) == 2) {// si la orden tuvo error
                            // mandar a finish tuvo error
                            progressDialog.dismiss();

                            Intent intent = new Intent(SelectPayActivity.this, FinallyOrderActivity.class);

                            // The three outcome intents differ only in "type_operacion"; the
                            // receipt extras are the same fields each time.
                            intent.putExtra("type_operacion", "orden_denegada");
                            intent.putExtra("id_orden", orderId);
                            intent.putExtra("autorizacion", authorization);
                            intent.putExtra("referencia", reference);
                            intent.putExtra("monto", amount);
                            intent.putExtra("fecha", date);
                            intent.putExtra("hora", time);
                            intent.putExtra("mensaje", message);
                            intent.putExtra("numero_tarjeta_after", maskedCardNumber);
                            intent.putExtra("tipo_pago", paymentType);
                            intent.putExtra("afiliacion", affiliation);
                            intent.putExtra("auditoria", auditNumber);

                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        } else {// todo salio bien
                            // mandar a finish satisfactorio
                            progressDialog.dismiss();

                            Intent intent = new Intent(SelectPayActivity.this, FinallyOrderActivity.class);

                            intent.putExtra("type_operacion", "orden_exitosa");
                            intent.putExtra("id_orden", orderId);
                            intent.putExtra("autorizacion", authorization);
                            intent.putExtra("referencia", reference);
                            intent.putExtra("monto", amount);
                            intent.putExtra("fecha", date);
                            intent.putExtra("hora", time);
                            intent.putExtra("mensaje", message);
                            intent.putExtra("numero_tarjeta_after", maskedCardNumber);
                            intent.putExtra("tipo_pago", paymentType);
                            intent.putExtra("afiliacion", affiliation);
                            intent.putExtra("auditoria", auditNumber);

                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        }
                    }
                }
            }, retryDelayMs);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isSelected;

        // The up arrow just finishes this activity instead of navigating to a parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            isSelected = true;
        } else {
            isSelected = super.onOptionsItemSelected(item);
        }

        return isSelected;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        // These lifecycle overrides only delegate; a check already posted by pollOrderStatus still
        // runs while the activity is paused or stopped.
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        // Identity comparison with the four views registered in onCreate picks cash or card; any
        // other view does nothing.
        if (v == cashLayout || v == cashButton) {
            try {
                // Cash needs a session: a guest gets a dialog whose second button opens
                // LoginActivity and does not return here.
                if (guestFlag.contentEquals("1")) {// no tiene session iniciada
                    dialog = new MessageDialog(SelectPayActivity.this)
                            .setTitle(R.string.app_name)
                            .setMessage(R.string.message_guestMessageEfectivo)
                            .setPositiveButton(R.string.OK, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(R.string.iniciar_sesion, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent(SelectPayActivity.this, LoginActivity.class);
                                    startActivity(intent);
                                    dialog.dismiss();
                                }
                            });
                    dialog.show();
                } else {
                    // dialog donde se ingrea el monto del efectivo
                    try {
                        // The title is the string resource formatted with cartTotal, so the user
                        // sees the total to cover.
                        new MaterialDialog.Builder(SelectPayActivity.this)
                                .title(String.format(getString(R.string.coloca_cantidad_efectivo), cartTotal))
                                .inputType(InputType.TYPE_CLASS_NUMBER)
                                .input(null, null, new MaterialDialog.InputCallback() {
                                    @Override
                                    public void onInput(MaterialDialog dialog, CharSequence input) {
                                        // primero mostrar error si el input esta vacio
                                        cashAmount = input.toString().trim();
                                        if (TextUtils.isEmpty(cashAmount)) {
                                            Toast.makeText(SelectPayActivity.this, R.string.ingresa_cantidad_efectivo, Toast.LENGTH_SHORT).show();
                                        } else {
                                            // extraer ingreso a doble para validar a ver si es mayor o menor
                                            if (Double.parseDouble(cartTotal) <= Double.parseDouble(cashAmount)) {
                                                try {
                                                    // crear la orden
                                                    createOrder("efectivo");

                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            } else {
                                                //mostrar alerta de que el monto debe ser mayor  al total
                                                Toast.makeText(SelectPayActivity.this, String.format(getString(R.string.message_cantidad_efectivo_mayor), cartTotal), Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    }
                                })
                                .show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // pago con tarjeta de credito
        else if (v == cardLayout || v == cardButton) {
            // mostrar el tutorial y luego la actividad de io.card
            Intent cardIntent = new Intent(this, TutorialCreditCardActivity.class);
            startActivityForResult(cardIntent, tutorialRequestCode);
        }

    }

    /**
     * Recibe el resultado del tutorial (lanza el escaneo de card.io)
     * y el resultado del escaneo (crea la orden con los datos de la tarjeta)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // resultado de card.io, extraer los datos de la tarjeta
        if (requestCode == scanRequestCode) {
            String resultDisplayStr;
            // No data or no scan extra counts as a cancelled scan and only logs that.
            if (data != null && data.hasExtra("io.card.payment.scanResult")) {
                CreditCard scanResult = data.getParcelableExtra("io.card.payment.scanResult");

                // armar el texto con los datos escaneados para el log
                resultDisplayStr = "Card Number: " + scanResult.getRedactedCardNumber() + "\n";

                if (scanResult.isExpiryValid()) {
                    resultDisplayStr += "Expiration Date: " + scanResult.expiryMonth + "/" + scanResult.expiryYear + "\n";
                }

                if (scanResult.cvv != null) {
                    // Never log or display a CVV
                    resultDisplayStr += "CVV has " + scanResult.cvv.length() + " digits.\n";
                }

                if (scanResult.postalCode != null) {
                    resultDisplayStr += "Postal Code: " + scanResult.postalCode + "\n";
                }

                // The order is created only when card.io returns a formatted number; otherwise
                // only the log line is written.
                if (scanResult.getFormattedCardNumber() != null) {
                    // en este punto ya tengo todos los datos y crearia la orden
                    try {
                        // Spaces inserted for display are stripped, e.g. "1234 5678" becomes
                        // "12345678".
                        cardNumber = scanResult.getFormattedCardNumber().replaceAll(" ", "");
                        // Year goes first because buildCode receives the value in
                        // year/month order.
                        cardExpiry = ApiClient.getInstance().buildCode(scanResult.expiryYear + "/" + scanResult.expiryMonth);
                        // Fields are set before createOrder because it reads them when it builds
                        // the body; any exception here stops the order with only a stack trace.
                        cardCvv = scanResult.cvv;
                        // crear la orden con datos de tarjeta de credito
                        createOrder("tarjeta");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                Log.i("result scanner", "-resultDisplayStr-" + resultDisplayStr);
            } else {
                resultDisplayStr = "Scan was canceled.";
                Log.i("result scanner", "-resultDisplayStr-" + resultDisplayStr);
            }
        }

        // lanzar activity actividad card.io scan
        else if (requestCode == tutorialRequestCode) {
            // Any non-null result opens the scanner, whatever the result code; a null result, as
            // when the tutorial is backed out of, stops the card flow.
            if (data != null) {
                // lanza actividad io card para obtener los datos
                Intent scanIntent = new Intent(this, CardIOActivity.class);
                // Expiry and CVV are required so createOrder gets both; the postal code is not
                // asked for.
                scanIntent.putExtra("io.card.payment.requireExpiry", true);
                scanIntent.putExtra("io.card.payment.requireCVV", true);
                scanIntent.putExtra("io.card.payment.requirePostalCode", false);
                scanIntent.putExtra("io.card.payment.hideLogo", true);
                scanIntent.putExtra("io.card.payment.intentSenderIsPayPal", false);
                // include the manual entry button
                scanIntent.putExtra("io.card.payment.suppressManual", false);
                startActivityForResult(scanIntent, scanRequestCode);
            }
        }
    }

    private void queryOrderStatus(int id_orden) {
        // The body holds only the API key and the order id.
        JSONObject params = new JSONObject();

        try {
            params.put("secret_key", getString(R.string.apy_key_ws).toString());
            params.put("id_orden", id_orden);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiClient apiClient = ApiClient.getInstance();
        String url = ApiClient.consultOrderUrl;
        Log.i(logTag, "url->" + url);
        Log.i(logTag, "params->" + paramsForLog(params));

        // Listener errors are only logged, so a failed query leaves orderStatus and the receipt
        // fields unchanged for the delayed check.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("prueba ws", "consulta estado orden-" + response.toString());

                // obtener los datos de la consulta
                try {
                    // Keys are read in order; a missing key stops the rest, but fields assigned
                    // before it, including orderStatus, keep their new values.
                    orderStatusResponse = new JSONObject(response.toString());
                    responseCode = orderStatusResponse.getString("codigo_respuesta");
                    responseMessage = orderStatusResponse.getString("mensaje_respuesta");
                    orderStatus = orderStatusResponse.getString("estado_orden");
                    authorization = orderStatusResponse.getString("autorizacion");
                    reference = orderStatusResponse.getString("referencia");
                    amount = orderStatusResponse.getString("monto");
                    date = orderStatusResponse.getString("fecha");
                    time = orderStatusResponse.getString("hora");
                    message = orderStatusResponse.getString("mensaje");

                    maskedCardNumber = "";
                    paymentType = "Efectivo";
                    affiliation = "";
                    auditNumber = "";
                    // An empty authorization means a cash order and resets the card fields to
                    // their defaults.
                    if (authorization.contentEquals("")) {
                        maskedCardNumber = "";
                        paymentType = "Efectivo";
                    } else {
                        orderDescription = new JSONObject(orderStatusResponse.getString("orden"));
                        String orderDescriptionString = orderDescription.getString("descripcion").trim();
                        // The card details sit in the pipe-separated "descripcion" of the nested
                        // "orden" JSON string. Positions 6 to 9 are card number, affiliation,
                        // payment type and audit number, so at least ten fields are needed; fewer
                        // raise an exception that is caught below.
                        String[] ordenDescripcion = orderDescriptionString.split("\\|");
                        maskedCardNumber = ordenDescripcion[6];
                        paymentType = ordenDescripcion[8];
                        affiliation = ordenDescripcion[7];
                        auditNumber = ordenDescripcion[9];
                    }

                    if (responseCode.contentEquals("0")) {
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
            public Request.Priority getPriority() {
                return super.getPriority();
            }

            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };

        apiClient = apiClient.getInstance();
        // Tagged with the DetailMyOrderActivity class name.
        apiClient.addToRequestQueue(request, DetailMyOrderActivity.class.getName(), getApplicationContext());
    }

    // copia de los parametros sin llave, token ni datos de tarjeta, para el log
    private static String paramsForLog(JSONObject params) {
        try {
            // The copy is rebuilt from the serialized text, so removing keys leaves the request
            // body untouched.
            JSONObject copy = new JSONObject(params.toString());
            copy.remove("secret_key");
            copy.remove("token");
            copy.remove("tarjeta_numero");
            copy.remove("tarjeta_vence");
            copy.remove("tarjeta_cvv");
            return copy.toString();
        } catch (JSONException e) {
            // On failure nothing is logged instead of the raw parameters.
            return "";
        }
    }
}
