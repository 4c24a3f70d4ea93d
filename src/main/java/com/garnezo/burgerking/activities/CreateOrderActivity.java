/*
 * Collects delivery and billing data for an order and passes it, with the cart total, to the
 * payment screen. Fields are filled in from ApiClient's current user. The address comes back from
 * AddressActivity through onActivityResult. The order button checks the inputs before starting
 * SelectPayActivity, and the cart total received from Cart as "carrito_total" is sent on
 * unchanged.
 */
package com.garnezo.burgerking.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.garnezo.burgerking.ApiClient;
import com.garnezo.burgerking.R;
import com.garnezo.burgerking.model.Direcciones;
import com.garnezo.burgerking.view.DialogFactory;

public class CreateOrderActivity extends ActionBarActivity  {

    private EditText nameField;
    private EditText lastNameField;
    private EditText phoneField;
    private EditText billingNameField;
    private EditText nitField;
    private EditText observationsField;
    private TextView orderButton;
    private SharedPreferences prefs;
    private Spinner addressSpinner;
    private String token = "blank";
    private ProgressDialog progressDialog;
    private TextView addressNameView;
    /**
     * Stays null until AddressActivity returns an address; the order button will not continue
     * while it is null.
     */
    private Direcciones selectedAddress;
    /**
     * Text total received from Cart, used for the begin_checkout event and sent on to
     * SelectPayActivity.
     */
    private String cartTotal;
    private View addressContainer;
    /**
     * Request code matched in onActivityResult to recognise the AddressActivity result.
     */
    private final int addressRequestCode = 77;
    private FirebaseAnalytics analytics;
    private String defaultTotal = "0";
    private String defaultText = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_create_order);
        getSupportActionBar().setTitle(R.string.datos_entrega);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        nameField = (EditText)findViewById(R.id.editText_name);
        lastNameField = (EditText)findViewById(R.id.editText_lastName);
        phoneField = (EditText)findViewById(R.id.editText_phoneNumber);
        billingNameField = (EditText)findViewById(R.id.editText_billing_name);
        nitField = (EditText)findViewById(R.id.editText_NIT);
        addressSpinner = (Spinner) findViewById(R.id.Spinner_Address);
        observationsField = (EditText)findViewById(R.id.editText_observations);
        orderButton = (TextView)findViewById(R.id.Button_orderNow);
        addressContainer = (View) findViewById(R.id.LinearLayout_myAddress);
        addressNameView = (TextView)findViewById(R.id.TextView_nombreDireccion);
        progressDialog = DialogFactory.createProgressDialog(CreateOrderActivity.this, R.style.NewDialogBK);
        token = prefs.getString("token", token);
        // The starting intent must carry extras; Cart puts "carrito_total" in both of its
        // launches.
        cartTotal = getIntent().getExtras().getString("carrito_total");
        analytics = FirebaseAnalytics.getInstance(this);
        nameField.setText(ApiClient.getInstance().currentUser.getName());
        lastNameField.setText(ApiClient.getInstance().currentUser.getLastName());
        phoneField.setText(ApiClient.getInstance().currentUser.getPhone());
        billingNameField.setText(ApiClient.getInstance().currentUser.getName() + " " + ApiClient.getInstance().currentUser.getLastName());
        nitField.setText(ApiClient.getInstance().currentUser.getNit());

        try {
            // Null user fields become the text "null" when set or joined, so any field containing
            // that text is cleared; for example a name "Ana" with no last name gives "Ana null"
            // for billing, which is blanked. This is a substring test, so a real value containing
            // "null" is cleared too. Phone and NIT are not checked.
            if (billingNameField.getText().toString().trim().contains("null")) {
                billingNameField.setText("");
            }
            if (nameField.getText().toString().trim().contains("null")) {
                nameField.setText("");
            }
            if (lastNameField.getText().toString().trim().contains("null")) {
                lastNameField.setText("");
            }

            try {
                Bundle params = new Bundle();
                params.putString("coupon", "");
                params.putString("currency", "GTQ");
                params.putString("value", cartTotal);
                analytics.logEvent("begin_checkout", params);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }catch (Exception e){
            e.printStackTrace();
        }


        orderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Without a network, only the connection toast is shown and none of the fields
                    // are checked.
                    if(ApiClient.getInstance().isNetworkAvailable(CreateOrderActivity.this.getApplicationContext())){

                        // Billing name, phone and address are required, checked in that order and
                        // with the same message; first and last name are not required.
                        if (TextUtils.isEmpty(billingNameField.getText())) {
                            Toast.makeText(getApplicationContext(), R.string.message_debes_completar_informacion, Toast.LENGTH_SHORT).show();
                        } else if (TextUtils.isEmpty(phoneField.getText())) {
                            Toast.makeText(getApplicationContext(), R.string.message_debes_completar_informacion, Toast.LENGTH_SHORT).show();
                        } else if(selectedAddress == null){
                            Toast.makeText(getApplicationContext(), R.string.message_debes_completar_informacion, Toast.LENGTH_SHORT).show();
                        } else {

                            // An empty NIT is replaced with "C/F" in the field itself before
                            // validation, so that value must also pass isValidCode.
                            if (TextUtils.isEmpty(nitField.getText())) {
                                nitField.setText("C/F");
                            }

                            // isValidCode gets the trimmed NIT with the bounds 6 and 8, while the
                            // untrimmed field text is what is sent on.
                            if (!ApiClient.getInstance().isValidCode(nitField.getText().toString().trim(), 6, 8)) {
                                Toast.makeText(getApplicationContext(), R.string.message_nit_invalido, Toast.LENGTH_SHORT).show();
                            } else {
                                Intent selectPayIntent = new Intent(CreateOrderActivity.this, SelectPayActivity.class);
                                selectPayIntent.putExtra("obj_direccion", selectedAddress);
                                selectPayIntent.putExtra("obj_usuario", ApiClient.getInstance().currentUser);
                                selectPayIntent.putExtra("nit", nitField.getText().toString());
                                selectPayIntent.putExtra("nombre_facturacion", billingNameField.getText().toString());
                                selectPayIntent.putExtra("observaciones", observationsField.getText().toString());
                                // Appending an empty string turns the Editable into its String
                                // text for the extra.
                                selectPayIntent.putExtra("telefono", phoneField.getText()+"");
                                selectPayIntent.putExtra("carrito_total", cartTotal);
                                startActivity(selectPayIntent);
                            }
                        }
                    }else{
                        Toast.makeText(getApplicationContext(), R.string.error_conection, Toast.LENGTH_SHORT).show();
                    }

                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        });

        addressContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(CreateOrderActivity.this, AddressActivity.class);
                intent.putExtra("type_activity", "create_order");
                // The result comes back to onActivityResult under addressRequestCode, and
                // "create_order" is sent as type_activity.
                CreateOrderActivity.this.startActivityForResult(intent, addressRequestCode);

            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the request code and a non-null intent are checked, not resultCode; the intent must
        // carry "obj_direccion", because getNombre is called on it directly.
        if (requestCode == addressRequestCode && data != null)
        {
            selectedAddress = data.getParcelableExtra("obj_direccion");
            addressNameView.setText(selectedAddress.getNombre());
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Option Selected Handler of Action Bar
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
                result = true;
            } break;
            default: {
                result = super.onOptionsItemSelected(item);
            } break;
        }
        return result;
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
}
