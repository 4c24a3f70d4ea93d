/*
 * Shows the detail screen for one product. At creation it reads the product, the stored login
 * token and a suggestion category, then fills in the image, name, description and price, and
 * connects the quantity stepper and the two add-to-cart controls to onClick. When the category is
 * non-empty, it posts a JSON request through the shared ApiClient queue and turns the reply into a
 * horizontal strip of suggested products. Adding to the cart goes through CartService when the
 * stored token differs from the default "blank". Otherwise it writes one local database row per
 * unit of quantity. The personalize control then opens the cart screen with a flag, and the
 * options menu has a cart shortcut.
 */
package com.garnezo.burgerking.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.squareup.picasso.Picasso;
import com.garnezo.burgerking.ApiClient;
import com.garnezo.burgerking.R;
import com.garnezo.burgerking.adapters.CartService;
import com.garnezo.burgerking.adapters.ProductArrayAdapter;
import com.garnezo.burgerking.activities.Cart;
import com.garnezo.burgerking.model.Productos;
import com.garnezo.burgerking.utils.database.CartDatabaseHelper;
import com.garnezo.burgerking.view.HorizontalListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own click listener, and onClick tells the four controls apart by comparing
 * the clicked view with the stored field references, so those fields must be set in onCreateView
 * before any click can arrive.
 */
public class ProductoDetalleFragment extends Fragment implements View.OnClickListener {


    private View rootView, addCartLayout, layoutOtherProduct, addCartPersonalizeLayout;
    private Productos producto;
    private ImageView imageProducto;
    private TextView textNombreProducto, textDescripcion, textPrecio, textAgregarCon;
    private HorizontalListView otherProductsList;
    private ScrollView scrollDetail;
    /*Seteo del control de incremento de productos*/
    private Button btnMin, btnPlus;
    private EditText editCountProduct;

    /*instancia de otros productos que son mostrados*/
    private ArrayList<Productos> otherProducts;
    private ProductArrayAdapter otherProductsAdapter;

    /*declaracion del progressbar de los otros productos*/
    private ProgressBar progressBarOtherProduct;

    /*token del usuario para agregar a carrito*/
    private String token = "blank";
    /**
     * defaultToken marks a user with no stored token: token starts with the same "blank" value, so
     * a missing "token" preference sends every add to the local cart branch.
     */
    private String defaultToken = "blank", defaultValueTwo = "blank";
    private String category;
    /*webservice*/
    private JSONObject otherProductsResponse;
    /*Obtenemos el tipo de usuario*/
    private SharedPreferences prefs;
    private String userGuest = "1";

    /*carrito local para usuarios que no estan iniciando sesion*/
    private CartDatabaseHelper localCartStore;
    private CartService cartWebService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The fallback is the field's current value, so a missing key leaves token at "blank"
        // rather than null.
        token = prefs.getString("token", token);
        userGuest = prefs.getString("user_guest", userGuest);
        // The product and category come from the host activity's intent extras, not from fragment
        // arguments, so this fragment only works inside an activity launched with "producto" and
        // "sugerencia".
        producto = getActivity().getIntent().getParcelableExtra("producto");
        category = getActivity().getIntent().getStringExtra("sugerencia");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        try {
            // attachToRoot is false because the fragment framework attaches the returned view to
            // the container itself.
            rootView = inflater.inflate(R.layout.fragment_producto_detalle, container, false);

            imageProducto = (ImageView) rootView.findViewById(R.id.ImageView_Producto);
            textNombreProducto = (TextView) rootView.findViewById(R.id.TextView_nombreProducto);
            textDescripcion = (TextView) rootView.findViewById(R.id.TextView_descricion);
            textPrecio = (TextView) rootView.findViewById(R.id.textView_precioIndividual);
            otherProductsList = (HorizontalListView) rootView.findViewById(R.id.HorizontalListView_otherProducts);
            /*botones para la catidad de productos*/
            btnMin = (Button) rootView.findViewById(R.id.Button_min);
            btnPlus = (Button) rootView.findViewById(R.id.Button_plus);
            editCountProduct = (EditText) rootView.findViewById(R.id.EditText_countProduct);
            /*Agregar producto*/
            addCartLayout = (View) rootView.findViewById(R.id.RelativeLayout_addCart);
            layoutOtherProduct = (View) rootView.findViewById(R.id.LinearLayout_otherProduct);
            progressBarOtherProduct = (ProgressBar)rootView.findViewById(R.id.progressBar_otherProduct);
            addCartPersonalizeLayout = (View) rootView.findViewById(R.id.RelativeLayout_addCart_personalize);
            /*Instancia del scrollview*/
            scrollDetail = (ScrollView)rootView.findViewById(R.id.ScrollView_detailProduct);
            textAgregarCon = (TextView)rootView.findViewById(R.id.TextView_agregarCon);

            //Establecemos la cantidad incial por defecto
            editCountProduct.setText("1");

            // producto is read in onCreate from the host's intent, which must carry it before the view is
            // built; if it is null, the outer catch swallows the exception and a partly filled
            // view is returned.
            Picasso.with(getActivity()).load(ApiClient.identity(producto.getImagenLarge())).into(imageProducto);

            textNombreProducto.setText(producto.getName());
            textDescripcion.setText(producto.getDescripcion());
            // The text shown is "Q" followed by getPrice(2), the same string the local cart stores
            // in onClick, so the shown and stored prices match.
            textPrecio.setText("Q" + producto.getPrice(2));

            //Listener de los botones
            btnMin.setOnClickListener(this);
            // The minus, plus and both add-to-cart controls all route to onClick below.
            btnPlus.setOnClickListener(this);
            addCartLayout.setOnClickListener(this);
            addCartPersonalizeLayout.setOnClickListener(this);
            //llenar la lista de productos para contrarestar a este producto
            try {
                // category comes from the host's "sugerencia" extra; while it is null, contentEquals throws,
                // the inner catch logs it, and the suggestion section is left in its layout state
                // instead of being hidden.
                if(!category.contentEquals(""))
                loadOtherProducts();
                else{
                    // An empty category hides the suggestion list, its spinner and its heading
                    // together.
                    layoutOtherProduct.setVisibility(View.GONE);
                    progressBarOtherProduct.setVisibility(View.GONE);
                    textAgregarCon.setVisibility(View.GONE);
                }
            }catch (Exception ex) {
                com.crash.reporting.ErrorReporter.report(ex, "critical", "Error al consultar productos sugeridos");
                ex.printStackTrace();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return rootView;
    }

    /**
     * The list must exist before fetchOtherProducts runs, because that method calls clear() on it
     * right away.
     */
    private void loadOtherProducts() {
        try {
            otherProducts = new ArrayList<Productos>();
            fetchOtherProducts(category);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /*obtenemos los otros productos para que sean mostrados*/
    private void fetchOtherProducts(String category) {
        // The spinner stays visible until either the response listener or the error listener hides
        // it.
        progressBarOtherProduct.setVisibility(View.VISIBLE);
        JSONObject json = new JSONObject();
        otherProducts.clear();
        try {
            // If building the body throws, the error is only printed and the request still goes
            // out with whatever fields were added.
            json.put("secret_key", getString(R.string.apy_key_ws).toString());
            json.put("categoria", category);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = ApiClient.getInstance().productsListUrl;
        com.android.volley.Response.Listener<JSONObject> responseListener = new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                //ocultamos el progreso
                progressBarOtherProduct.setVisibility(View.GONE);

                Log.d("prueba ws", response.toString());
                try {
                    // The reply is copied into a new JSONObject held in a field; the parsed list
                    // replaces otherProducts wholesale.
                    otherProductsResponse = new JSONObject(response.toString());
                    otherProducts = parseProducts(otherProductsResponse);  //llenar objeto productos con lo enviado por el web service
                    // parseProducts returns null for an empty array or any bad element, and in
                    // that case no adapter is set, so the strip stays empty.
                    if (otherProducts != null) {
                        // The token is handed to the adapter as well.
                        otherProductsAdapter = new ProductArrayAdapter(getActivity(), R.layout.row_horizontal_other_products, otherProducts, token);

                        otherProductsList.setAdapter(otherProductsAdapter);
                        //Aseguramos que no deje el scroll para que tenga un scroll aparte
                        otherProductsList.setOnTouchListener(new View.OnTouchListener() {
                            // Setting on Touch Listener for handling the touch inside ScrollView
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                // Asking the parent not to intercept stops the enclosing
                                // ScrollView from taking the gesture, so the horizontal list can
                                // scroll. Returning false lets the list still handle the event
                                // itself.
                                v.getParent().requestDisallowInterceptTouchEvent(true);
                                return false;
                            }
                        });
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the error is only logged and the spinner hidden, so the suggestion
                // strip stays empty with no message to the user.
                com.android.volley.VolleyLog.d("prueba ws", "Error: " + error.getMessage());
                progressBarOtherProduct.setVisibility(View.GONE);
            }
        };
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url, json, responseListener, errorListener) {
            @Override
            public Priority getPriority() {
                // This only defers to the default priority.
                return super.getPriority();
            }

            @Override
            public Map<String, String> getHeaders() {
                // The returned map holds only the JSON content type; no other header is sent with
                // this request.
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        // The request is queued under this class's name as its tag, together with the activity.
        ApiClient.getInstance().addToRequestQueue(jsonObjReq, ProductoDetalleFragment.class.getName(), getActivity());
    }

    /**
     * Builds one Productos per array element, or returns null when the array is empty or any
     * element lacks a key or has a wrong type. For example, {"productos":[]} gives null, and one
     * element missing "sugerencia" discards the whole list.
     */
    private ArrayList<Productos> parseProducts(JSONObject response) {
        ArrayList<Productos> productos = null;

        try {
            productos = new ArrayList<Productos>();
            // "productos" is read as a string and parsed again, which accepts a JSON array value
            // because getString returns its text form.
            JSONArray arrayProductos = new JSONArray(response.getString("productos"));
            if (arrayProductos.length() > 0) {
                for (int i = 0; i < arrayProductos.length(); i++) {
                    Productos prod = new Productos();

                    JSONObject productJson = (JSONObject) arrayProductos.get(i);

                    prod.setPlu(productJson.getString("plu"));
                    prod.setIdCategoria(productJson.getString("id_categoria"));
                    prod.setCategoria(productJson.getString("categoria"));
                    // org.json's getDouble also accepts numeric strings such as "25.5";
                    // non-numeric text throws and voids the whole list.
                    prod.setPrice(productJson.getDouble("precio"));
                    prod.setName(productJson.getString("nombre"));
                    prod.setDescripcion(productJson.getString("descripcion"));
                    prod.setImage(productJson.getString("imagen"));
                    prod.setImagenLarge(productJson.getString("imagen_large"));
                    prod.setSuggestion(productJson.getString("sugerencia"));

                    productos.add(prod);
                }
            } else {
                productos = null;
            }

        } catch (JSONException ex) {
            com.crash.reporting.ErrorReporter.report(ex, "critical", "Parametro no obtenido en productos sugeridos");
            ex.printStackTrace();
            productos = null;
        }
        return productos;
    }

    /**
     * The add-to-cart paths skip the digit check done for the stepper buttons. In the local
     * branch, typed text such as "abc" makes parseInt throw and ends in the catch with the error
     * toast.
     */
    @Override
    public void onClick(View v) {

        // For the minus and plus buttons a cleared (or too long) quantity counts as the default 1.
        if ((v == btnMin || v == btnPlus) && !editCountProduct.getText().toString().matches("[0-9]{1,9}"))
            editCountProduct.setText("1");
        //Click al boton menos
        if (v == btnMin) {

            // Minus stops at "1", so the quantity never goes below one through this button.
            // Example: "3" becomes "2", and "1" stays "1".
            if (!editCountProduct.getText().toString().contentEquals("1")) {
                editCountProduct.setText("" + (Integer.parseInt(editCountProduct.getText().toString()) - 1));
            }
            //Click al boton mas
        } else if (v == btnPlus) {

            // Plus is blocked only at "0", which the buttons never produce; there is no upper
            // bound but the nine digits read above.
            if (!editCountProduct.getText().toString().contentEquals("0")) {
                // Example: "9" becomes "10". "999999999" becomes "1000000000", which has ten
                // digits, so the next press first resets it to "1" and then makes it "2".
                editCountProduct.setText("" + (Integer.parseInt(editCountProduct.getText().toString()) + 1));
            }
            //el producto simple es agregado
        } else if (v == addCartLayout) {

            try {
                // Any token other than "blank" counts as a logged-in user and uses the web cart.
                if (!token.contentEquals(defaultToken)) {
                    //webservice de agregar carrito
                    cartWebService = new CartService();

                    // The quantity is sent as the raw text of the field, with no parsing here.
                    cartWebService.addProductToCart(getString(R.string.apy_key_ws), token, producto.getPlu(), editCountProduct.getText().toString(), getActivity());

                } else {
                    localCartStore = new CartDatabaseHelper(getActivity());

                    //iterar la cantidad para agregar de uno en uno
                    for (int i = 0; i < Integer.parseInt(editCountProduct.getText().toString()); i++) {

                        // One row is added per unit, so a quantity of 3 calls addItem three times
                        // with the same plu, name, price and image. The result of addItem does not
                        // change the flow.
                        if (localCartStore.addItem(producto.getPlu(), producto.getName(), "" + producto.getPrice(2), producto.getImage()))
                            ;
                    }
                    // The success toast here belongs only to the local branch.
                    Toast.makeText(getActivity(), R.string.message_add_cart_successful, Toast.LENGTH_SHORT).show();
                }

                // After a successful add, the screen scrolls to the bottom of the detail view.
                scrollDetail.fullScroll(ScrollView.FOCUS_DOWN);
            } catch (Exception e) {
                com.crash.reporting.ErrorReporter.report(e, "critical", "Error al agregar producto a carrito");
                Toast.makeText(getActivity(), "Error!!", Toast.LENGTH_SHORT).show();
                e.printStackTrace();

            } finally {
                // Both helpers are dropped after every click, success or failure, so none is kept
                // from one click to the next.
                cartWebService = null;
                localCartStore = null;
            }

        } else if (v == addCartPersonalizeLayout) {
            try {
                // Same two add paths as the plain add, except that no scroll follows.
                if (!token.contentEquals(defaultToken)) {
                    cartWebService = new CartService();

                    cartWebService.addProductToCart(getString(R.string.apy_key_ws), token, producto.getPlu(), editCountProduct.getText().toString(), getActivity());

                } else {
                    localCartStore = new CartDatabaseHelper(getActivity());

                    //iterar la cantidad para agregar de uno en uno
                    for (int i = 0; i < Integer.parseInt(editCountProduct.getText().toString()); i++) {

                        if (localCartStore.addItem(producto.getPlu(), producto.getName(), "" + producto.getPrice(2), producto.getImage()))
                            ;
                    }
                    Toast.makeText(getActivity(), R.string.message_add_cart_successful, Toast.LENGTH_SHORT).show();
                }
                // The cart screen opens right after the add call returns, with "personalizar" set
                // to "1" to mark this entry.
                Intent mIntent = new Intent(getActivity(), Cart.class);
                mIntent.putExtra("personalizar", "1");
                getActivity().startActivity(mIntent);
            } catch (Exception e) {
                com.crash.reporting.ErrorReporter.report(e, "critical", "Seleccionar personalizar producto");
                Toast.makeText(getActivity(), "Error!!", Toast.LENGTH_SHORT).show();
                e.printStackTrace();

            } finally {
                cartWebService = null;
                localCartStore = null;
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is cleared first so the items inflated earlier by the activity are replaced,
        // not duplicated, by the main menu.
        menu.clear();
        inflater.inflate(R.menu.main, menu);
        // get the layer drawable for the menu item
        LayerDrawable icon = (LayerDrawable) menu.findItem(R.id.action_addCart).getIcon();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean resultado;
        switch (item.getItemId()) {

            // The toolbar cart item opens Cart without the "personalizar" extra, unlike the
            // personalize control.
            case R.id.action_addCart: {
                Intent mIntent = new Intent(getActivity(), Cart.class);
                getActivity().startActivity(mIntent);
                resultado = true;
                break;
            }
            default:
                // Any other item goes to the default handling, and its result is returned as is.
                resultado = super.onOptionsItemSelected(item);
        }
        return resultado;
    }
}
