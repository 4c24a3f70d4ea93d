/*
 * Central client for the app's JSON web service. It builds each endpoint URL from the base address
 * that Singleton_appController supplies, and keeps static lists and a current user that screens
 * share. Requests go out as POST calls through one lazily created Volley queue. Each request
 * method builds a JSON body holding the secret key from resources and the session token, then
 * wraps it in a JsonObjectRequest with a JSON content-type header. It passes that to
 * addToRequestQueue, which sets a tag and a 30-second retry policy. Replies are copied into the
 * shared lastResponse field and branch on "codigo_respuesta". Helpers for permissions, badges,
 * date and time labels, validation, bitmap encoding and location-settings dialogs sit beside them.
 */
package com.garnezo.burgerking;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.garnezo.burgerking.model.Carrito;
import com.garnezo.burgerking.model.Categorias;
import com.garnezo.burgerking.model.ComboOption;
import com.garnezo.burgerking.model.ComboProduct;
import com.garnezo.burgerking.model.Direcciones;
import com.garnezo.burgerking.model.Orden;
import com.garnezo.burgerking.model.Productos;
import com.garnezo.burgerking.model.Ubication;
import com.garnezo.burgerking.model.Usuario;
import com.garnezo.burgerking.utils.BadgeDrawable;
import com.garnezo.burgerking.utils.BitmapCache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used as a process-wide singleton. Most state is static and shared by every caller, while the
 * request queue, image loader and bitmap cache belong to the one instance that getInstance hands
 * out.
 */
public class ApiClient {

    /**
     * Fallback tag that addToRequestQueue gives a request when the caller passes a null or empty
     * tag.
     */
    public static final String TAG = ApiClient.class.getSimpleName();

    /**
     * Created on the first getInstance call and reused after that, so every request shares one
     * queue.
     */
    private static ApiClient instance = null;
    private static boolean isReady = false;
    /**
     * Overwritten by every response listener in this class, so it holds whichever reply arrived
     * most recently; code reading it later may see a different request's reply than the one it
     * sent.
     */
    private static JSONObject lastResponse;

    /**
     * Read once when the class initialises; every URL below is concatenated from it then, so a
     * later change to the controller's address does not reach these constants.
     */
    public static final String baseUrl = Singleton_appController.getInstance().getWsUrl();
    public static final String configUrl = baseUrl+"configuraciones";
    public static final String ubicationsListUrl = baseUrl+"ubicaciones/lista";
    public static final String ubicationUrl = baseUrl+"ubicaciones/ubicacion";
    public static final String portadaImageUrl = baseUrl+"portada/imagen";
    public static final String categoriesUrl = baseUrl+"productos/categorias";
    public static final String scheduleUrl = baseUrl+"productos/horario";
    public static final String productsListUrl = baseUrl+"productos/lista";
    public static final String combosUrl = baseUrl+"productos/combos";
    public static final String drinksUrl = baseUrl+"productos/bebidas";
    public static final String loginUrl = baseUrl+"usuario/ingresar";
    public static final String facebookLoginUrl = baseUrl+"usuario/ingresar_facebook";
    public static final String registerUrl = baseUrl+"usuario/registro";
    public static final String facebookRegisterUrl = baseUrl+"usuario/registro_facebook";
    public static final String userInfoUrl = baseUrl+"usuario/informacion";
    public static final String editUserUrl = baseUrl+"usuario/editar";
    public static final String logoutUrl = baseUrl+"usuario/desconectar";
    public static final String addressesListUrl = baseUrl+"usuario/direcciones/lista";
    public static final String departmentsUrl = baseUrl+"ubicaciones/direcciones/departamento";
    public static final String municipalitiesUrl = baseUrl+"ubicaciones/direcciones/municipio";
    public static final String sectorsUrl = baseUrl+"ubicaciones/direcciones/sector";
    public static final String placesUrl = baseUrl+"ubicaciones/direcciones/lugares";
    public static final String category1Url = baseUrl+"ubicaciones/direcciones/categoria1";
    public static final String category2Url = baseUrl+"ubicaciones/direcciones/categoria2";
    public static final String category3Url = baseUrl+"ubicaciones/direcciones/categoria3";
    public static final String category4Url = baseUrl+"ubicaciones/direcciones/categoria4";
    public static final String createAddressUrl = baseUrl+"usuario/direcciones/crear";
    public static final String editAddressUrl = baseUrl+"usuario/direcciones/editar";
    public static final String deleteAddressUrl = baseUrl+"usuario/direcciones/eliminar";
    public static final String addToCartUrl = baseUrl+"usuario/carrito/agregar";
    public static final String cartListUrl = baseUrl+"usuario/carrito/lista";
    public static final String removeFromCartUrl = baseUrl+"usuario/carrito/eliminar";
    public static final String addMultipleToCartUrl = baseUrl+"usuario/carrito/agregar_multiple";
    public static final String cartByIdUrl = baseUrl+"usuario/carrito/carrito_lista_by_id";
    public static final String friendsBaseUrl = baseUrl+"usuario/amigos/";
    public static final String friendsListUrl = baseUrl+"usuario/amigos/lista";
    public static final String searchFriendsUrl = baseUrl+"usuario/amigos/buscar";
    public static final String addFriendUrl = baseUrl+"usuario/amigos/amigos_agregar";
    public static final String removeFriendUrl = baseUrl+"usuario/amigos/amigos_eliminar";
    public static final String rejectFriendUrl = baseUrl+"usuario/amigos/amigos_rechazar";
    public static final String acceptFriendUrl = baseUrl+"usuario/amigos/amigos_aceptar";
    public static final String friendRequestsUrl = baseUrl+"usuario/amigos/solicitudes";
    public static final String modificationsUrl = baseUrl+"productos/modificaciones";
    public static final String addModificationUrl = baseUrl+"/usuario/carrito/agregar_modificacion";
    public static final String addDrinkUrl = baseUrl+"/usuario/carrito/agregar_bebida" ;
    public static final String addComboUrl = baseUrl+"/usuario/carrito/agregar_combo";
    public static final String cartQuantityUrl = baseUrl+"/usuario/carrito/cantidad" ;
    public static final String createOrderUrl = baseUrl+"/usuario/pedidos/crear";
    public static final String consultOrderUrl = baseUrl+"/usuario/ordenes/consultar";
    public static final String ordersListUrl = baseUrl+"/usuario/ordenes/lista";
    public static final String orderDetailUrl = baseUrl+"/usuario/ordenes/detalle";
    public static final String reorderUrl = baseUrl+"/usuario/ordenes/reordenar";
    public static final String guestUrl = baseUrl+"usuario/guest";
    public static final String resetUrl = baseUrl+"usuario/reiniciar";
    /**
     * Built on the controller's secondary address instead of baseUrl, so it can point at a
     * different host from the other endpoints.
     */
    public static final String termsUrl = Singleton_appController.getInstance().getSecondaryWsUrl()+"terminos-y-condiciones";

    /**
     * Set by loadCartCount from the "cantidad" field; when the reply code is "0" only the badge is
     * redrawn at zero and this keeps its previous value.
     */
    public static int cartCount = 0;

    /**
     * Plain mutable statics in decimal degrees, so any caller can overwrite them for every screen
     * at once.
     */
    public static double defaultLatitude = 14.596918;
    public static double defaultLongitude = -90.521880;

    /**
     * Array form that ActivityCompat.requestPermissions expects; pass it to checkPermissions
     * together with the single permission to test.
     */
    public static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * Shared, unsynchronised lists that screens fill and clear directly; showGpsDialog empties
     * ubicationList when the user agrees to open location settings.
     */
    public static ArrayList<Ubication> ubicationList = new ArrayList<>();
    public static ArrayList<Categorias> categoryList = new ArrayList<>();
    public static ArrayList<Productos> productList = new ArrayList<>();
    public static ArrayList<Direcciones> addressList = new ArrayList<>();
    public static ArrayList<Carrito> cartList = new ArrayList<>();
    public static ArrayList<Carrito> cartItemList = new ArrayList<>();
    public static ArrayList<Usuario> userList = new ArrayList<>();
    public static ArrayList<Usuario> friendList = new ArrayList<>();
    public static ArrayList<Productos> comboList = new ArrayList<>();
    public static ArrayList<ComboOption> modifierList = new ArrayList<>();
    public static ArrayList<ComboProduct> drinkList = new ArrayList<>();
    public static ArrayList<Orden> orderList = new ArrayList<>();
    public static ArrayList<Carrito> cartHistoryList = new ArrayList<>();
    /**
     * Starts as an empty Usuario rather than null, so callers can read it before any login reply
     * arrives.
     */
    public static Usuario currentUser = new Usuario();

    private RequestQueue requestQueue;
    private ImageLoader imageLoader ;
    /**
     * Stays null until getImageLoader first runs, because it is only assigned when the image
     * loader is created.
     */
    public BitmapCache bitmapCache;

    /**
     * Synchronized so two threads calling at once cannot each build a separate instance and queue.
     */
    public static synchronized ApiClient getInstance(){
        if(instance == null){
            instance = new ApiClient();
        }
        return instance;
    }

    /**
     * Tests only the single permission argument, but requests the whole permissions array when it
     * is missing. A false result means a system prompt has just been started; the user's answer
     * arrives later in the activity's onRequestPermissionsResult under the given request code. A
     * true result means the permission is already granted and no prompt was shown.
     */
    public boolean checkPermissions(Activity activity, String[] permissions, int code, String permission) {
        boolean hasAccessToLocationServices = true;
        if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, permissions,
                    code);
            hasAccessToLocationServices = false;
        }
        return hasAccessToLocationServices;
    }

    /**
     * Reuses the BadgeDrawable already in the ic_badge layer so the count changes in place; any
     * other drawable there, or none, is replaced by a new badge. mutate() comes before the swap so
     * the change does not spread to other drawables that share the same constant state.
     */
    public static void updateBadge(Context context, LayerDrawable layerDrawable,int count) {
        Drawable reuse = layerDrawable.findDrawableByLayerId(R.id.ic_badge);
        BadgeDrawable badge;
        if (reuse != null && reuse instanceof BadgeDrawable) {
            badge = (BadgeDrawable) reuse ;
        } else {
            badge = new BadgeDrawable(context);
        }
        badge.setCount(count) ;
        layerDrawable.mutate();
        layerDrawable.setDrawableByLayerId(R.id.ic_badge, badge);
    }

    /**
     * Only building the request body can throw the declared JSONException; problems in the reply
     * are caught inside the listener. The badge is redrawn only when a reply arrives, and a
     * network error just logs and leaves the badge and cartCount as they were.
     */
    public static void loadCartCount(final Context context, final LayerDrawable layerDrawable, String session) throws JSONException {
        JSONObject jsonBody = new JSONObject();
        jsonBody.put("secret_key", context.getString(R.string.apy_key_ws).toString());
        jsonBody.put("token", session);

        String url = ApiClient.getInstance().cartQuantityUrl;

        Response.Listener<JSONObject> resp = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("prueba ws", response.toString());
                try {
                    // Works on a fresh copy parsed from the reply text and stores it in the shared
                    // lastResponse field.
                    ApiClient.lastResponse = new JSONObject(response.toString());
                    if(!ApiClient.lastResponse.getString("codigo_respuesta").contentEquals("0")){
                        // A reply that lacks "cantidad" throws a JSONException here, which is
                        // caught below, so both the count and the badge stay unchanged.
                        ApiClient.cartCount = ApiClient.lastResponse.getInt("cantidad");
                        // The null check guards only this branch; the "0" branch below passes
                        // layerDrawable on without checking it.
                        if(layerDrawable!=null){
                            ApiClient.updateBadge(context, layerDrawable, ApiClient.cartCount);
                        }
                    }else {
                        ApiClient.updateBadge(context, layerDrawable, 0);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        Response.ErrorListener err = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("prueba ws", "Error: " + error.getMessage());
            }
        };
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                url, jsonBody, resp, err) {

            // Returns the inherited priority unchanged, so this request queues like any other.
            @Override
            public Request.Priority getPriority() {
                return super.getPriority();
            }

            // The only header sent is the content type; the session token travels in the JSON body
            // instead.
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };

        // Tagged with the full class name, so RequestQueue.cancelAll with that tag drops any
        // cart-count request still pending.
        ApiClient.getInstance().addToRequestQueue(jsonObjReq, ApiClient.class.getName(), context);
    }

    /**
     * Returns its argument unchanged.
     */
    public static String identity(String elem) {
        return elem;
    }

    /**
     * Adding 0.5 before the int cast rounds to the nearest pixel: at density 1.5, 15dp gives 22.5
     * + 0.5 = 23.0, so the result is 23 px. If reading the display metrics throws, the result is
     * 0.
     */
    public static int dpToPx(Context context, float dp) {
        int px = 0 ;
        try {
            px = (int) (context.getResources().getDisplayMetrics().density * dp + 0.5f);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return px;
    }

    /**
     * If building the body fails, the error is only logged and the request still goes out with
     * whatever fields were set. Both branches show the server's message, so success and refusal
     * look the same to the user. The message is read before the code is checked, so a reply
     * without "mensaje_respuesta" shows no toast at all.
     */
    public static void addFriend(String session, String id_destinatario, final Context context){
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("secret_key", context.getString(R.string.apy_key_ws).toString());
            jsonBody.put("token", session);
            jsonBody.put("id_destinatario",id_destinatario);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = ApiClient.getInstance().addFriendUrl;
        Response.Listener<JSONObject> resp = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    ApiClient.lastResponse = new JSONObject(response.toString());
                    String codigo = ApiClient.lastResponse.getString("codigo_respuesta");
                    String respuesta = ApiClient.lastResponse.getString("mensaje_respuesta");
                    if(!codigo.contentEquals("0")){
                        Toast.makeText(context, respuesta, Toast.LENGTH_SHORT).show();
                    }else {
                        Toast.makeText(context, respuesta, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        Response.ErrorListener err = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("prueba ws", "Error: " + error.getMessage());
            }
        };
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                url, jsonBody, resp, err) {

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

        ApiClient.getInstance().addToRequestQueue(jsonObjReq, "agregar_amigo", context);
    }

    /**
     * Identifies the friend by user id, while accept and reject identify a pending request by
     * request id; the response handling matches addFriend.
     */
    public static void removeFriend(String session, String id_usuario, final Context context){
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("secret_key", context.getString(R.string.apy_key_ws).toString());
            jsonBody.put("token", session);
            jsonBody.put("id_usuario",id_usuario);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = ApiClient.getInstance().removeFriendUrl;
        Response.Listener<JSONObject> resp = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    ApiClient.lastResponse = new JSONObject(response.toString());
                    String codigo = ApiClient.lastResponse.getString("codigo_respuesta");
                    String respuesta = ApiClient.lastResponse.getString("mensaje_respuesta");
                    if(!codigo.contentEquals("0")){
                        Toast.makeText(context, respuesta, Toast.LENGTH_SHORT).show();
                    }else {
                        Toast.makeText(context, respuesta, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        Response.ErrorListener err = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("prueba ws", "Error: " + error.getMessage());
            }
        };
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                url, jsonBody, resp, err) {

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

        ApiClient.getInstance().addToRequestQueue(jsonObjReq, "elimar_amigo", context);
    }

    /**
     * Sends the id of a pending friend request, the same body shape that rejectFriend uses; only
     * the endpoint differs.
     */
    public static void acceptFriend(String session, String id_solicitud, final Context context){
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("secret_key", context.getString(R.string.apy_key_ws).toString());
            jsonBody.put("token", session);
            jsonBody.put("id_solicitud",id_solicitud);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = ApiClient.getInstance().acceptFriendUrl;
        Response.Listener<JSONObject> resp = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    ApiClient.lastResponse = new JSONObject(response.toString());
                    String codigo = ApiClient.lastResponse.getString("codigo_respuesta");
                    String respuesta = ApiClient.lastResponse.getString("mensaje_respuesta");
                    if(!codigo.contentEquals("0")){
                        Toast.makeText(context, respuesta, Toast.LENGTH_SHORT).show();
                    }else {
                        Toast.makeText(context, respuesta, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        Response.ErrorListener err = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("prueba ws", "Error: " + error.getMessage());
            }
        };
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                url, jsonBody, resp, err) {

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

        ApiClient.getInstance().addToRequestQueue(jsonObjReq, "aceptar_amigo", context);
    }

    /**
     * Shares the tag "aceptar_amigo" with acceptFriend, so cancelling that tag on the queue drops
     * pending accept and reject requests together.
     */
    public static void rejectFriend(String session, String id_solicitud, final Context context){
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("secret_key", context.getString(R.string.apy_key_ws).toString());
            jsonBody.put("token", session);
            jsonBody.put("id_solicitud",id_solicitud);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = ApiClient.getInstance().rejectFriendUrl;
        Response.Listener<JSONObject> resp = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    ApiClient.lastResponse = new JSONObject(response.toString());
                    String codigo = ApiClient.lastResponse.getString("codigo_respuesta");
                    String respuesta = ApiClient.lastResponse.getString("mensaje_respuesta");
                    if(!codigo.contentEquals("0")){
                        Toast.makeText(context, respuesta, Toast.LENGTH_SHORT).show();
                    }else {
                        Toast.makeText(context, respuesta, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        Response.ErrorListener err = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("prueba ws", "Error: " + error.getMessage());
            }
        };
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                url, jsonBody, resp, err) {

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

        ApiClient.getInstance().addToRequestQueue(jsonObjReq, "aceptar_amigo", context);
    }

    public static boolean isValidEmail(String email) {
        final Matcher matcher = Pattern.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$").matcher(email);

        return matcher.matches();
    }

    /**
     * True as soon as any interface the ConnectivityManager lists reports CONNECTED. It returns
     * false when the service or the list is null, or when no interface is connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        boolean hasProvider = false;
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] networkInfo;
        int i;
        if (connectivity != null) {
            networkInfo = connectivity.getAllNetworkInfo();
            if (networkInfo != null)
                for (i = 0; i < networkInfo.length; i++) {
                    if (networkInfo[i].getState() == NetworkInfo.State.CONNECTED) {
                        hasProvider = true;
                        break;
                    }
                }
        }
        return hasProvider;
    }

    /**
     * Calendar.MONTH is zero-based, so 0 maps to "ENE" and 11 to "DIC". SimpleDateFormat is
     * lenient by default, so an out-of-range month such as 13 rolls into the next year instead of
     * failing. A date that cannot be parsed at all gives an empty string.
     */
    public static String getMonthAbbreviation(String date) {
        String month = "";
        try{
            // Uses the default locale and time zone. DateFormat.parse reads from the start of the
            // text and ignores anything after the date, so a date followed by a time still parses.
            DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date d = sdf.parse(date);
            Calendar c = Calendar.getInstance();
            c.setTime(d);
            if (c.get(Calendar.MONTH) == 0) {
                month = "ENE";
            } else if (c.get(Calendar.MONTH) == 1) {
                month = "FEB";
            } else if (c.get(Calendar.MONTH) == 2) {
                month = "MAR";
            } else if (c.get(Calendar.MONTH) == 3) {
                month = "ABR";
            } else if (c.get(Calendar.MONTH) == 4) {
                month = "MAY";
            } else if (c.get(Calendar.MONTH) == 5) {
                month = "JUN";
            } else if (c.get(Calendar.MONTH) == 6) {
                month = "JUL";
            } else if (c.get(Calendar.MONTH) == 7) {
                month = "AGO";
            } else if (c.get(Calendar.MONTH) == 8) {
                month = "SEP";
            } else if (c.get(Calendar.MONTH) == 9) {
                month = "OCT";
            } else if (c.get(Calendar.MONTH) == 10) {
                month = "NOV";
            } else if (c.get(Calendar.MONTH) == 11) {
                month = "DIC";
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return month;
    }

    /**
     * Gives the day with no leading zero, such as "9" rather than "09", and an empty string when
     * the text does not parse. A null date throws a NullPointerException, which this catch does
     * not handle.
     */
    public static String getDayOfMonth(String date) {
        String day = "";
        try{
            DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date d = sdf.parse(date);
            Calendar c = Calendar.getInstance();
            c.setTime(d);
            day = c.get(Calendar.DAY_OF_MONTH) + "";
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return day;
    }

    /**
     * Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, which is the order the
     * Spanish names below follow. An unparseable date gives an empty string.
     */
    public static String getDayOfWeekName(String date) {
        String day = "";
        try{
            DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date d = sdf.parse(date);
            Calendar c = Calendar.getInstance();
            c.setTime(d);
            Log.i("day of week", c.get(Calendar.DAY_OF_WEEK) + "");
            if (c.get(Calendar.DAY_OF_WEEK) == 1) {
                day = "Domingo";
            } else if (c.get(Calendar.DAY_OF_WEEK) == 2) {
                day = "Lunes";
            } else if (c.get(Calendar.DAY_OF_WEEK) == 3) {
                day = "Martes";
            } else if (c.get(Calendar.DAY_OF_WEEK) == 4) {
                day = "Miercoles";
            } else if (c.get(Calendar.DAY_OF_WEEK) == 5) {
                day = "Jueves";
            } else if (c.get(Calendar.DAY_OF_WEEK) == 6) {
                day = "Viernes";
            } else if (c.get(Calendar.DAY_OF_WEEK) == 7) {
                day = "Sábado";
            } else if (c.get(Calendar.DAY_OF_WEEK) == 8) {
                day = "Domingo";
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return day;
    }

    /**
     * Delegates to isAfterTime against "11:00:00". The test is strictly after, so exactly
     * "11:00:00" gives "Desayuno", and so does unparseable text, because isAfterTime returns false
     * on a ParseException. A null hora makes the parse throw a NullPointerException, which the
     * catch here absorbs, so the result is an empty string.
     */
    public static String getMealPeriod (String hora) {
        String meal = "";
        try {
            if(isAfterTime(hora, "11:00:00")){
                meal = "Almuerzo";
            } else {
                meal = "Desayuno";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return meal;
    }

    // Compares the start time with the end time; the end time plus one hour is only logged.
    public static boolean isAfterTime(String fechaEntrada, String fechaFin) {
        boolean isAfter = true ;
        Date ahora;
        Date horaSistema;
        Date horaEntrada;
        Date horaFin;

        try {
            ahora = new Date();
            DateFormat hourFormatter = new SimpleDateFormat("HH:mm:ss");
            // Formatting and then parsing drops the date, so the current time lands on the same
            // base day as the parsed arguments; the value is only written to the log.
            horaSistema = hourFormatter.parse(hourFormatter.format(ahora));
            horaEntrada = hourFormatter.parse(fechaEntrada);
            horaFin = hourFormatter.parse(fechaFin);
            Calendar c = Calendar.getInstance();
            c.setTime(horaFin);
            c.add(Calendar.HOUR, 1);
            Log.i("horaSistema",horaSistema+"");
            Log.i("horaInicio",horaEntrada+"");
            Log.i("horaFin +1",c.getTime()+"");
            // Date.after is strict: "11:30:00" against "11:00:00" gives true, while equal times
            // fall into the else branch and give false.
            if (horaEntrada.after(horaFin)) {
                Log.i("estado telefono", "hora de almuerzo");
            } else {
                Log.i("estado telefono", "hora de desayuno");
                isAfter = false;
            }
        } catch (ParseException e) {
            e.printStackTrace();
            // Either argument failing to parse as HH:mm:ss gives false rather than the initial
            // true.
            isAfter = false;
        }
        return isAfter;
    }

    /**
     * Created on the first call using that call's context; contexts passed to later calls are
     * ignored because the existing queue is returned.
     */
    public RequestQueue getRequestQueue(Context context){
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }
        return requestQueue;
    }

    public ImageLoader getImageLoader(Context context){
        // Called first because the ImageLoader constructor below reads the requestQueue field
        // directly, which would still be null before any request had been queued.
        getRequestQueue(context);
        if (imageLoader == null) {
            // Assigns bitmapCache in the same expression, so the public field and the loader's
            // cache are the same object.
            imageLoader = new ImageLoader(requestQueue, bitmapCache = new BitmapCache());
        }
        return imageLoader;
    }

    public <T> void addToRequestQueue(Request<T> request, String tag, Context context) {
        // TextUtils.isEmpty treats null the same as an empty string, so both fall back to TAG.
        request.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        // Replaces any retry policy the caller set. With Volley's defaults of one retry and a
        // backoff multiplier of 1, the first attempt waits 30000 ms and the retry waits 30000 +
        // 30000 × 1 = 60000 ms before the error listener runs.
        request.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        getRequestQueue(context).add(request);
    }

    /**
     * PNG is lossless, so the quality value of 100 has no effect. Base64.DEFAULT wraps its output
     * with line breaks, which the receiving side must accept. A null bitmap or a failure closing
     * the stream gives an empty string.
     */
    public String encodeBitmap(Bitmap bitmap) {
        if(bitmap==null){
            return "";
        }else {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                byte[] b = baos.toByteArray();
                baos.close();
                return Base64.encodeToString(b, Base64.DEFAULT);
            } catch (IOException e) {
                return "";
            }
        }
    }

    public void showGpsDialog(final Context context){
        // Cannot be dismissed with Back or a tap outside, so the user must choose one of the two
        // buttons.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.message_activar_gps)
                .setCancelable(false)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        // Reaches the static list through the instance; the effect is the same as
                        // ApiClient.ubicationList.clear().
                        ApiClient.getInstance().ubicationList.clear();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Same message and non-cancelable setup as showGpsDialog, but the caller supplies both button
     * actions. AlertDialog still dismisses on a button whose listener is null.
     */
    public void showGpsDialogWithListeners(final Context context, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.message_activar_gps)
                .setCancelable(false)
                .setPositiveButton(android.R.string.yes, positiveListener)
                .setNegativeButton(android.R.string.no, negativeListener);
        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * "C/F" in any letter case passes with no further checks. Any other code must be ASCII letters
     * and digits only, with a length from min to max inclusive: "abc123" with min 6 and max 10
     * passes, and "ab-12" fails on the hyphen. A null code throws.
     */
    public static boolean isValidCode(String code, int min, int max) {
        boolean validar = true;
        if (!code.toUpperCase().contentEquals("C/F")) {
            final Matcher matcher = Pattern.compile("^[a-zA-Z0-9]+$").matcher(code);
            validar = matcher.matches();
            if (validar) {
                int codigolength = code.trim().length();
                if (!(min <= codigolength && max >= codigolength)) {
                    validar = false;
                }
            }
        }
        return validar;
    }

    /**
     * Joins two characters from the first "/" part with a two-digit sector from the second, so
     * "XY07/5" gives "07" + "05" = "0705". A null argument throws from split, which is outside the
     * try blocks.
     */
    public String buildCode(String jurisdiccion) {
        String codigo = "";
        String[] vector = jurisdiccion.split("/");
        String numeroSector = "00";
        try {
            // With no "/" the missing second part throws an ArrayIndexOutOfBoundsException, which
            // the catch absorbs, so the sector stays "00".
            int numero = Integer.parseInt(vector[1]);
            // The parsed value is used, so a leading zero is not doubled ("AB12/03" gives "1203").
            // Values of 10 or more keep all their digits, so "AB12/123" gives "12123", which is
            // longer than four characters.
            if (numero > 9) {
                numeroSector = numero + "";
            } else {
                numeroSector = "0" + numero;
            }
        } catch (Exception e) {
            // keeps "00" when the sector part is missing or not a number
        }
        String numerodepartamento = "00";
        try {
            // Takes the characters at positions 2 and 3; a first part shorter than four characters
            // throws here and leaves "00".
            numerodepartamento = vector[0].substring(2, 4);
        } catch (Exception e) {
            e.printStackTrace();
        }
        codigo = numerodepartamento + numeroSector;
        return codigo;
    }
}
