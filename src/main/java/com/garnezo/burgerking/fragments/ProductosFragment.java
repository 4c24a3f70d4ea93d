package com.garnezo.burgerking.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.crash.reporting.ErrorReporter;
import com.google.firebase.crash.FirebaseCrash;
import com.garnezo.burgerking.ApiClient;
import com.garnezo.burgerking.R;
import com.garnezo.burgerking.activities.Cart;
import com.garnezo.burgerking.adapters.ProductTabsAdapter;
import com.garnezo.burgerking.model.Categorias;
import com.garnezo.burgerking.model.Productos;
import com.garnezo.burgerking.view.DialogFactory;
import com.garnezo.burgerking.view.SlidingTabLayout;
import com.garnezo.burgerking.view.TutorialDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that loads categories, then products, from the web service and shows them as one tab
 * per category; it also reloads when the server schedule stored under "horario" changes.
 */
public class ProductosFragment extends Fragment {

    private View rootView;
    ViewPager viewPager;
    ProductTabsAdapter pagerAdapter;
    SlidingTabLayout tabLayout;
    SharedPreferences preferences;
    ActionBar actionBar;
    private String logTag = ProductosFragment.class.getName();

    private LayerDrawable cartIcon;
    private ProgressDialog loadingDialog;
    private ProgressDialog tutorialDialog;
    SharedPreferences.Editor editor;

    CharSequence[] tabTitles = {"Home", "Events"};
    int tabCount = 2;

    // Variables utilizadas para la peticion del listados de categorias de productos
    private JSONObject categoriesResponse;

    // Variables utilizadas para la peticion del listado de productos
    private JSONObject productsResponse;

    //Bandera para indicar si se despliega el tutorial de la seccion de lista de productos
    private String tutorialOrderNow = "0";

    //Bandera para indicar si el usuario esta logueado como tipo invitado
    private String guestFlag = "1";

    //Declaracion de variable para almacenar el token de autenticador para el usuario logueado de la API
    private String token = "blank";

    //Horario de la aplicacion
    private String schedule = "";

    public static ProductosFragment newInstance() {
        ProductosFragment fragment = new ProductosFragment();
        return fragment;

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Preferences are read once here, so values written elsewhere later are not seen until the
        // fragment is recreated; only the schedule is reread in loadSchedule.
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // "0" means the product list tutorial has not been shown yet; any other stored value
        // suppresses it.
        tutorialOrderNow = preferences.getString("tutorial_order_now", tutorialOrderNow);
        //Recuperando de SharedPreferences si el usuario actual esta logueado como tipo invitado
        guestFlag = preferences.getString("user_guest", guestFlag);
        //Recuperando de SharedPreferences el token del usuario actual logueado
        token = preferences.getString("token", token);
        schedule = preferences.getString("horario", schedule);

        // The dialog is created here because loadCategories shows it and the products callbacks
        // dismiss it; calling either before this method would fail on a null dialog.
        loadingDialog = DialogFactory.createProgressDialog(getActivity(), com.garnezo.burgerking.R.style.NewDialogBK);

        // A failure setting the title is only reported, so the fragment still opens without an
        // action bar title.
        try {
            actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
            actionBar.setTitle(R.string.productos);
        }catch (Exception e) {
            FirebaseCrash.report(new Exception(getString(R.string.message_set_action_bar_title_error)));
            ErrorReporter.report(e, "critical", getString(R.string.message_set_action_bar_title_error));
            e.printStackTrace();
        }

        // The superclass call comes last, after the preferences, the dialog and the title are set
        // up.
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // If inflation fails the exception is swallowed and a null view is returned, leaving
        // viewPager and tabLayout null for the products callback.
        try {
            rootView = inflater.inflate(R.layout.fragment_productos, container, false);

            //Inicializando el componente de navegacion horizontal del tipo tab pager
            viewPager = (ViewPager) rootView.findViewById(R.id.ViewPager_Productos);

            tabLayout = (SlidingTabLayout) rootView.findViewById(R.id.tabs);
        }catch (Exception e) {
            e.printStackTrace();
        }

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        //Limpiando las opciones de menu actualmente habilidatas
        menu.clear();
        //Seteando el menu del toolbar
        inflater.inflate(R.menu.main, menu);

        // The cast assumes the cart icon in R.menu.main is a LayerDrawable; another drawable type
        // throws ClassCastException here.
        final MenuItem menuItem = menu.findItem(R.id.action_addCart);
        cartIcon = (LayerDrawable) menuItem.getIcon();
        //Actualizando el icono del carrito en el toolbar para que no muestre ningun numero de referencia de items en el carrito
        ApiClient.updateBadge(getActivity(), cartIcon, 0);
        try {
            ApiClient.getInstance().loadCartCount(getActivity(), cartIcon, token);

        }catch (Exception e) {
            e.printStackTrace();
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Categories are requested only when a network is available; offline, no request is sent and
     * the pager stays empty.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        try {
            if(ApiClient.getInstance().isNetworkAvailable(getActivity())) {

                loadCategories();

            }

        }catch (Exception e) {
            FirebaseCrash.report(new Exception(getString(R.string.message_get_categories_error)));
            ErrorReporter.report(e, "critical", getString(R.string.message_get_categories_error));
            e.printStackTrace();

        }

        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Step one of a chain: categories are fetched first and only a non-null category list triggers
     * loadProducts, which builds the tabs.
     */
    private void loadCategories() {
        // The dialog stays open until the products request finishes; if this categories request
        // fails or brings no categories, its own listeners dismiss it.
        loadingDialog.show();

        //Contenido del JSON
        JSONObject object = new JSONObject();
        // A fresh shared list for each load: the tabs' adapter keeps the old one until the reply
        // builds the new tabs.
        ApiClient.getInstance().categoryList = new ArrayList<Categorias>();
        try {
            //Agregando valores al objecto json del estado del pedido del usuario
            object.put("secret_key", getString(R.string.apy_key_ws).toString());

        }catch (JSONException e) {
            e.printStackTrace();
        }

        String url_webservice = ApiClient.getInstance().categoriesUrl;

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject resp) {
                Log.d("prueba ws", resp.toString());
                try {
                    categoriesResponse = new JSONObject(resp.toString());

                    // parseCategories returns null for an empty array or a parse error, and that
                    // null is stored in the shared ApiClient list.
                    ApiClient.getInstance().categoryList = parseCategories(categoriesResponse);

                    if(ApiClient.getInstance().categoryList != null) {

                        loadProducts();

                    } else {
                        loadingDialog.dismiss(); // no categories: no products request will close it
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };

        //Listener para el case que se presente un error al realiar la peticion al WS de obtener la lista de categorias
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadingDialog.dismiss();
                VolleyLog.d("prueba ws", "Error: " + error.getMessage());

            }
        };

        //Configuracion de la request que se envia al WS de obtener la lista de categorias
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url_webservice, object, responseListener, errorListener) {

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

        //Enviando la request creado anterior al WS de obtener la lista de categorias
        ApiClient.getInstance().addToRequestQueue(jsonObjectRequest, ProductosFragment.class.getName(), getActivity());
    }

    /**
     * Returns one Categorias per element of "categorias", in server order, or null when the array
     * is empty or any field is missing.
     */
    private  ArrayList<Categorias> parseCategories(JSONObject response) {
        //Declarando variables para formar la lista de categorias al renderizar la pantalla de ventas
        JSONArray json_list = null;
        JSONObject json_item = null;
        ArrayList<Categorias> categories_list = null;

        try {
            //Creando array para la lista de categorias
            categories_list = new ArrayList<>();
            //Definiendo el array que obtendrá las categorias del WS
            json_list = new JSONArray(response.getString("categorias"));
            //Verificador para determinar si existe categorias a mostrar en pantalla
            if(json_list.length() > 0) {
                //Recorriendo la lista d ecategorias obtenidas del WS
                for(int i = 0; i < json_list.length(); i++)  {
                    //Instanciacion de un objeto que contendrá los valores del objeto categoria para crear la categoria en el array categories_list
                    Categorias category_to_list = new Categorias();
                    //Obteniendo el objeto categoria del json_list
                    json_item = (JSONObject) json_list.get(i);
                    //Obteniendo el valor id_categoria
                    category_to_list.setIdCategoria(json_item.getString("id_categoria"));
                    //Obteniendo el valor descripcion
                    category_to_list.setNombre(json_item.getString("descripcion"));
                    //Agregando la categoria creada anteriormente a la lista de categorias para ser mostrado en pantalla
                    categories_list.add(category_to_list);

                }

            }else {
                // An empty array returns null rather than an empty list, so callers check for null
                // to mean nothing to show.
                categories_list = null;
            }

        } catch (JSONException e) {
            FirebaseCrash.report(new Exception(getString(R.string.message_get_category_params_error)));
            ErrorReporter.report(e, "critical", getString(R.string.message_get_category_params_error));
            e.printStackTrace();
            // One malformed item discards the whole list, including items already parsed.
            categories_list = null;

        }

        return categories_list;
    }

    /**
     * Returns one Productos per element of "productos", or null when the array is empty or any
     * required field is missing or mistyped.
     */
    private ArrayList<Productos> parseProducts(JSONObject response) {
        //Declarando variables para formar la lista de productos al renderizar la pantalla de ventas
        JSONArray json_list = null;
        JSONObject json_item = null;
        ArrayList<Productos> products_list = null;

        try {

            //Creando array para la lista de productos
            products_list = new ArrayList<>();
            //Definiendo el array que obtendra los productos del WS
            json_list = new JSONArray(response.getString("productos"));
            //Verificador para determinar si existe productos a mostrar en pantalla
            if(json_list.length() > 0) {
                //Recorriendo el array de productos obtenidos del WS
                for(int i = 0; i < json_list.length(); i++)  {
                    //Instanciacion de un objeto que contendrá los valores del objeto producto para crear el producto en el array products_list
                    Productos product_to_list = new Productos();
                    //Obteniendo el objeto producto del json_list
                    json_item = (JSONObject) json_list.get(i);
                    //Obteniendo el valor plu
                    product_to_list.setPlu(json_item.getString("plu"));
                    //Obteniendo el valor id_categoria
                    product_to_list.setIdCategoria(json_item.getString("id_categoria"));
                    //Obteniendo el valor categoria
                    product_to_list.setCategoria(json_item.getString("categoria"));
                    //Obteniendo el valor precio
                    product_to_list.setPrice(json_item.getDouble("precio"));
                    //Obteniendo el valor nombre
                    product_to_list.setName(json_item.getString("nombre"));
                    //Obteniendo el valor descripcion
                    product_to_list.setDescripcion(json_item.getString("descripcion"));
                    //Obteniendo el valor imagen
                    product_to_list.setImage(json_item.getString("imagen"));
                    //Obteniendo el valor imagen_large
                    product_to_list.setImagenLarge(json_item.getString("imagen_large"));
                    //Obteniendo el valor sugerencia
                    product_to_list.setSuggestion(json_item.getString("sugerencia"));
                    //Obteniendo el valor modificadores
                    product_to_list.setModificadores(json_item.getInt("modificadores"));
                    //Agregando el producto creado anteriormente a la lista de productos para ser mostrado en pantalla
                    products_list.add(product_to_list);

                }

            }else {
                // As with categories, empty means null, which stops the tabs from being built.
                products_list = null;
            }

        } catch (JSONException e) {
            FirebaseCrash.report(new Exception(getString(R.string.message_get_products_param_error)));
            ErrorReporter.report(e, "critical", getString(R.string.message_get_products_param_error));
            e.printStackTrace();
            products_list = null;

        }

        return products_list;
    }

    /**
     * Step two of the chain; it is only called from the categories callback, so categoryList is
     * already filled when this reply arrives.
     */
    private void loadProducts() {
        //Contenido del JSON
        JSONObject object = new JSONObject();
        ApiClient.getInstance().productList = new ArrayList<Productos>();
        try {
            //Agregando valores al objecto json
            object.put("secret_key", getString(R.string.apy_key_ws).toString());
            // An empty "categoria" is sent with the request for the product list.
            object.put("categoria", "");

        }catch (JSONException e) {
            e.printStackTrace();
        }

        String url_webservice = ApiClient.getInstance().productsListUrl;

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject resp) {
                // The dialog is dismissed first so it closes even when parsing or building the
                // tabs fails below.
                loadingDialog.dismiss();

                Log.d("prueba ws", "getProductos-" + resp.toString());
                try {
                    productsResponse = new JSONObject(resp.toString());

                    ApiClient.getInstance().productList = parseProducts(productsResponse);

                    // Tabs are built only when both lists exist; otherwise the pager keeps its
                    // previous adapter, or none.
                    if(ApiClient.getInstance().productList != null && ApiClient.getInstance().categoryList != null && isAdded()) {
                        // The pages go into this fragment's child fragment manager, so they are
                        // restored and removed with it; they are built only while the fragment is
                        // added: a reply that comes after the menu was left is dropped.
                        pagerAdapter = new ProductTabsAdapter(getChildFragmentManager(), ApiClient.getInstance().categoryList, ApiClient.getInstance().productList);
                        viewPager.setAdapter(pagerAdapter);
                        // Assigning ViewPager View and setting the adapter

                        // Assiging the Sliding Tab Layout View
                        tabLayout.setDistributeEvenly(true);

                        //Asignando color al indicador de seleccion
                        tabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
                            @Override
                            public int getIndicatorColor(int position) {
                                return getResources().getColor(R.color.material_deep_orange_800);
                            }
                        });

                        // Setting the ViewPager For the SlidingTabsLayout
                        tabLayout.setViewPager(viewPager);

                        // The flag is not updated here, so the tutorial appears on every load
                        // while "tutorial_order_now" stays "0".
                        if (tutorialOrderNow.contentEquals("0")) {
                            try {
                                // Below API 19 the tutorial is skipped completely.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { // El tutorial solo se muestra desde Android 4.4
                                    tutorialDialog = TutorialDialog.create(getActivity(), 1, R.style.themeTutorial);
                                    tutorialDialog.show();
                                }
                            }catch (Exception e) {
                                FirebaseCrash.report(new Exception(getString(R.string.message_get_tutorial_display_error)));
                                ErrorReporter.report(e, "critical", getString(R.string.message_get_tutorial_display_error));
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (JSONException e) {
                    FirebaseCrash.report(new Exception(getString(R.string.message_get_products_error)));
                    ErrorReporter.report(e, "critical", getString(R.string.message_get_products_error));
                    e.printStackTrace();
                }catch (Exception e) {
                    FirebaseCrash.report(new Exception(getString(R.string.message_get_products_error)));
                    ErrorReporter.report(e, "critical", getString(R.string.message_get_products_error));
                    e.printStackTrace();
                }

            }
        };

        //Listener para el caso que se presente un error al realiar la peticion al WS de obtener la lista de productos
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadingDialog.dismiss();
                VolleyLog.d("prueba ws", "Error: " + error.getMessage());

            }
        };

        //Configuracion del request que se envia al WS de obtener la lista de productos
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url_webservice, object, responseListener, errorListener) {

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

        //Enviando la request creado anterior al WS de obtener la lista de productos
        ApiClient.getInstance().addToRequestQueue(jsonObjectRequest, ProductosFragment.class.getName(), getActivity());

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //Decidiendo acciones dependiendo la opcion de menu que se seleccione
        switch (item.getItemId()) {
            case R.id.action_addCart:
                Intent intent = new Intent(getActivity(), Cart.class);
                getActivity().startActivity(intent);
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * The schedule is checked on every resume, so returning to the screen can trigger a full
     * reload of categories and products.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.i(logTag, "onResume");

        try {
            loadSchedule();
        }catch (Exception e) {
            FirebaseCrash.report(new Exception(getString(R.string.message_get_horario_error)));
            ErrorReporter.report(e, "critical", getString(R.string.message_get_horario_error));
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Compares the server's "horario" with the stored one and reloads the catalog only when they
     * differ, ignoring case.
     */
    private void loadSchedule() {
        schedule = preferences.getString("horario", schedule);
        //Contenido del JSON
        JSONObject object = new JSONObject();
        try {
            //Agregando valores al objecto json
            object.put("secret_key", getString(R.string.apy_key_ws).toString());

        }catch (JSONException e) {
            e.printStackTrace();
        }

        String url_webservice = ApiClient.getInstance().scheduleUrl;

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject resp) {
                Log.d(logTag, resp.toString());
                try {
                    String response_code = "";

                    // The reply is stored in categoriesResponse, overwriting the last categories
                    // reply.
                    categoriesResponse = new JSONObject(resp.toString());
                    response_code = resp.getString("codigo_respuesta");

                    // getString throws if "mensaje_respuesta" is missing, so such a reply is
                    // dropped before the schedule is compared.
                    resp.getString("mensaje_respuesta");

                    // A "codigo_respuesta" of "0" leaves both the catalog and the stored schedule
                    // unchanged.
                    if (!response_code.contentEquals("0")) {
                        //Si el horario cambio se vuelven a cargar las categorias
                        if(!ProductosFragment.this.schedule.equalsIgnoreCase(resp.getString("horario"))) {

                            loadCategories();
                        }
                        // The new value is saved after loadCategories is only queued, so the next
                        // resume sees the new schedule even if that reload fails.
                        editor = preferences.edit();
                        editor.putString("horario", resp.getString("horario"));
                        editor.commit();
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };

        //Listener para el case que se presente un error al realiar la peticion al WS de obtener el horario
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(logTag, "Error: " + error.getMessage());

            }
        };

        //Configuracion de la request que se envia al WS de obtener el horario
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url_webservice, object, responseListener, errorListener) {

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

        //Enviando la request creado anterior al WS de obtener el horario
        ApiClient.getInstance().addToRequestQueue(jsonObjectRequest, DashboardFragment.class.getName(), getActivity());

    }
}
