/*
 * Shows a Google map of store locations, centred on the device position. On each resume it checks
 * location permission and whether GPS is on, and it collects a fix through LocationManager into
 * the latitude and longitude fields. It then either draws the cached ubicationList held by the
 * ApiClient singleton or posts a Volley request whose parsed reply refills that list and calls
 * populateMap. Each marker title carries the list index, which the shared info-window balloon uses
 * to start navigation or open the detail screen for that entry. onDestroyView drops the map,
 * removes the child map fragment and stops location updates.
 */
package com.garnezo.burgerking.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.garnezo.burgerking.ApiClient;
import com.garnezo.burgerking.R;
import com.garnezo.burgerking.activities.DetailUbicationActivity;
import com.garnezo.burgerking.model.Horarios;
import com.garnezo.burgerking.model.Ubication;
import com.garnezo.burgerking.utils.ButtonTouchListener;
import com.garnezo.burgerking.view.DialogFactory;
import com.garnezo.burgerking.view.MapWrapperLayout;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapFragment extends Fragment {
    private ProgressDialog progressDialog;
    private View rootView;
    /**
     * Starts at the ApiClient default coordinates, and the listener and location lookups overwrite
     * it. Across this class a pair of exactly 0.0 and 0.0 is treated as "no fix yet", which drives
     * the delayed retries and the error dialogs.
     */
    double latitude = ApiClient.getInstance().defaultLatitude;
    double longitude = ApiClient.getInstance().defaultLongitude;
    private GoogleMap googleMap;
    /**
     * Position of the marker tapped last. The marker click handler sets it, and it is reset to
     * null once the navigation intent has started.
     */
    private LatLng selectedLatLng=null;
    /**
     * One balloon view and its two buttons serve every marker. getInfoWindow points their touch
     * listeners at whichever marker is being shown.
     */
    private ViewGroup balloonView;
    private Button wazeButton;
    private Button titleButton;
    private ButtonTouchListener wazeTouchListener;
    private ButtonTouchListener titleTouchListener;

    private MapWrapperLayout mapWrapperLayout;
    /**
     * Nothing in this class assigns it, so it stays null. Because of that, the GPS branch of
     * updateLocationFromProviders depends only on whether GPS is enabled.
     */
    private Location lastLocation=null;
    private boolean initialized=true;
    public LocationManager locationManager;
    /**
     * Wait before each of the two fix checks in checkLocationAndLoad. At 5000 ms the error dialog
     * or the fetch comes about 10 seconds after the first check was posted.
     */
    private static int retryDelayMs = 5000;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once here and then shown or dismissed by fetchUbications, populateMap and
        // checkLocationAndLoad. All of those rely on onCreate having run first.
        progressDialog = DialogFactory.createProgressDialog(getActivity(), R.style.NewDialogBK);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        try {
            rootView = inflater.inflate(R.layout.fragment_map, container, false);

            mapWrapperLayout = (MapWrapperLayout) rootView.findViewById(R.id.map_relative_layout);

            if (Build.VERSION.SDK_INT >= 23) {
                // On API 23 and later the map is set up only if checkPermissions reports the fine
                // location permission, using request code 68. Older versions grant permissions at
                // install time, so they go straight to initializeMap.
                if (ApiClient.getInstance().checkPermissions(getActivity(), ApiClient.getInstance().locationPermissions, 68, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    try {
                        initializeMap();
                    } catch (Exception e) {
                        // A failure is reported as critical and the view is still returned, so the
                        // screen appears without a working map.
                        com.crash.reporting.ErrorReporter.report(e,"critical", "Error al iniciar el mapa");
                        e.printStackTrace();
                    }
                }
            } else {
                try {
                    initializeMap();
                } catch (Exception e) {
                    com.crash.reporting.ErrorReporter.report(e,"critical", "Error al iniciar el mapa");
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // If inflation itself threw, rootView may still be null here.
            return rootView;
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    /**
     * Turns a JSON array of objects with "apertura" and "cierre" keys into Horarios entries. On
     * malformed text or a missing key it logs the error and returns the entries built so far,
     * which may be none; it never returns null. Example: [{"apertura":"08:00","cierre":"22:00"}]
     * yields one Horarios with opening 08:00 and closing 22:00.
     */
    private ArrayList<Horarios> parseSchedules(String response){
        ArrayList<Horarios> horarios = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(response);

            if(jsonArray.length() > 0) {
                Horarios itemHorario ;
                for(int i = 0;i < jsonArray.length(); i++) {
                    itemHorario = new Horarios();
                    JSONObject obj = (JSONObject) jsonArray.get(i);

                    itemHorario.setOpeningTime(obj.getString("apertura"));
                    itemHorario.setClosingTime(obj.getString("cierre"));
                    horarios.add(itemHorario);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return horarios;
    }

    private void addUbicationMarker(Ubication ubicationInfo, int index){
        // The marker title carries the list index after "//" so the info window can find the ubication
        String item = ubicationInfo.getName()+"//"+index;
        // Coordinates arrive as strings, and parseDouble throws on an unparsable value.
        // populateMap catches that per marker, so one bad entry does not stop the others. Example:
        // a store named Centro at index 3 gets the title "Centro//3".
        MarkerOptions marker = new MarkerOptions().position(
                new LatLng(Double.parseDouble(ubicationInfo.getLatitude()), Double.parseDouble(ubicationInfo.getLongitude()))).title(item).icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.drawable.ic_burger_king));
        googleMap.addMarker(marker);
    }

    /**
     * Posts the secret key as a JSON body to ubicationsListUrl through the ApiClient request
     * queue, tagged with this class name. On success it replaces the shared ubicationList and
     * redraws the map; on error it only hides the progress dialog. The JSONException comes only
     * from building the body, and getActivity must be non-null when this is called.
     */
    public void fetchUbications() throws JSONException {
        progressDialog.show();
        JSONObject jsonBody = new JSONObject();
        jsonBody.put("secret_key", getActivity().getString(R.string.apy_key_ws).toString());

        // Declared final so the anonymous request subclass below can capture it in getBody.
        final String requestBody = jsonBody.toString();
        String url = ApiClient.getInstance().ubicationsListUrl;

        Response.Listener<String> stringListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                try {
                    JSONArray jsonArray = new JSONArray(response.toString());
                    // The list is cleared only after the reply parses as an array. If a later
                    // entry lacks a key, the catch below leaves the entries added before it in the
                    // list and skips populateMap for this reply.
                    ApiClient.getInstance().ubicationList.clear();

                    for(int i = 0;i < jsonArray.length(); i++) {
                        Ubication itemUbication = new Ubication();
                        JSONObject obj = (JSONObject) jsonArray.get(i);
                        itemUbication.setId(obj.getString("id_ubicacion"));
                        itemUbication.setName(obj.getString("nombre"));
                        itemUbication.setAddress(obj.getString("direccion"));
                        itemUbication.setPhone(obj.getString("telefono"));
                        // getString returns the text of the nested value, and parseSchedules
                        // parses that text again as an array. A value that is not an array text
                        // therefore gives an empty schedule list.
                        itemUbication.setSchedules(parseSchedules(obj.getString("horarios")));
                        itemUbication.setTodaySchedules(parseSchedules(obj.getString("horario_hoy")));
                        itemUbication.setImage(obj.getString("imagen"));
                        itemUbication.setLatitude(obj.getString("latitud"));
                        itemUbication.setLongitude(obj.getString("longitud"));
                        ApiClient.getInstance().ubicationList.add(itemUbication);
                    }

                    // Called only after every entry parsed, so the map never shows a list that is
                    // still half built.
                    populateMap();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
            }
        };

        // getBodyContentType() sets the JSON content type and getBody() supplies the body as
        // UTF-8 bytes.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, stringListener, errorListener) {
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() {
                try {
                    return requestBody == null ? null : requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", "request body", "utf-8");
                    return null;
                }
            }
        };

        // The request runs asynchronously; both listeners run later and dismiss the dialog shown
        // at the start of this method.
        ApiClient.getInstance().addToRequestQueue(stringRequest, MapFragment.class.getName(), getActivity());
    }

    /**
     * Redraws the map from ubicationList. It centres the camera on the current coordinates at zoom
     * 14, adds one marker per entry using the entry's index, and wires up the marker click handler
     * and the shared info-window balloon.
     */
    private void populateMap(){
        if(progressDialog != null)
            progressDialog.dismiss();
        if(googleMap == null){
            // Gets the map again when the view was recreated after onDestroyView set it to null.
            initializeMap();
        }
        // Clearing first removes the old markers, so calling this on every resume with a cached
        // list does not stack duplicate markers.
        googleMap.clear();
        googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(
                new LatLng(latitude, longitude), 14));
        for(int i = 0; i < ApiClient.getInstance().ubicationList.size(); i++){
            try {
                addUbicationMarker(ApiClient.getInstance().ubicationList.get(i), i);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(com.google.android.gms.maps.model.Marker marker) {
                selectedLatLng = marker.getPosition();
                // Returning false keeps the default behaviour, so the map still centres on the
                // marker and opens its info window.
                return false;
            }
        });

        try {
            // Hands the wrapper the map and a value of 59 dp converted to pixels for the current
            // screen density.
            mapWrapperLayout.init(googleMap, ApiClient.getInstance().dpToPx(getActivity(), 59));

            // Inflated without a parent, and a new balloon is made on each call. This replaces the
            // view and buttons that the listeners below refer to.
            balloonView = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.balloon_overlay, null);
            wazeButton = (Button) balloonView.findViewById(R.id.Button_waze);
            titleButton = (Button) balloonView.findViewById(R.id.button_title);

            //Listener Waze
            wazeTouchListener = new ButtonTouchListener(wazeButton, getResources().getDrawable(R.drawable.icon_waze), getResources().getDrawable(R.drawable.icon_waze)) {
                @Override
                protected void onButtonClick(View v, com.google.android.gms.maps.model.Marker marker) {
                    String item = marker.getTitle();
                    // Splitting the title on "//" gives the name and the index. The index chooses
                    // the entry in ubicationList, so the list must still match the markers when
                    // the button is tapped.
                    String[] titleParts=item.split("//");
                    try {
                        String waze = "waze://?ll=" + ApiClient.getInstance().ubicationList.get(Integer.parseInt(titleParts[1])).getLatitude() + "," + ApiClient.getInstance().ubicationList.get(Integer.parseInt(titleParts[1])).getLongitude() + "&navigate=yes";
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(waze));
                        MapFragment.this.startActivity(intent);
                        // Runs only after the intent started without throwing.
                        selectedLatLng=null;
                    } catch (ActivityNotFoundException ex) {
                        // When no installed app handles the waze link, this opens that app's store
                        // page instead.
                        Intent intent =
                                new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze"));
                        MapFragment.this.startActivity(intent);
                    }
                }
            };
            wazeButton.setOnTouchListener(wazeTouchListener);

            //Listener Titulo
            titleTouchListener = new ButtonTouchListener(titleButton, getResources().getDrawable(R.drawable.icon_waze), getResources().getDrawable(R.drawable.icon_waze)) {
                @Override
                protected void onButtonClick(View v, com.google.android.gms.maps.model.Marker marker) {

                    String item = marker.getTitle();
                    String[] titleParts=item.split("//");
                    Intent intent = new Intent(getActivity(), DetailUbicationActivity.class);
                    // Sends the whole Ubication object, chosen by the index in the marker title,
                    // to the detail screen.
                    intent.putExtra("obj_ubication", ApiClient.getInstance().ubicationList.get(Integer.parseInt(titleParts[1])));
                    MapFragment.this.startActivity(intent);
                }
            };
            titleButton.setOnTouchListener(titleTouchListener);

            googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                @Override
                public View getInfoWindow(com.google.android.gms.maps.model.Marker marker) {
                    String item = marker.getTitle();
                    String[] titleParts=item.split("//");
                    titleButton.setText(titleParts[0]);
                    wazeTouchListener.setMarker(marker);
                    titleTouchListener.setMarker(marker);
                    mapWrapperLayout.setMarkerWithInfoWindow(marker, balloonView);
                    return balloonView;
                }

                @Override
                public View getInfoContents(com.google.android.gms.maps.model.Marker marker) {
                    return null;
                }

            });
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only records the newest fix. The delayed checks in checkLocationAndLoad and the camera move
     * in populateMap read these values.
     */
    public LocationListener locationListener = new LocationListener()
    {
        public void onLocationChanged(Location location)
        {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }
        public void onStatusChanged(String provider, int status, Bundle extras)
        {

        }
        public void onProviderEnabled(String provider)
        {
        }
        public void onProviderDisabled(String provider)
        {
        }
    };

    //Metodo para obtener la ultima ubicacion conocida del dispositivo
    @SuppressLint("NewApi")
	@TargetApi(9)
    private boolean requestGpsLocation(LocationManager locationManager) {
        // Installs a thread policy that permits every operation on the calling thread before the
        // provider lookups run.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        boolean proceed = false;
        // Returns false only on this branch, after showing the GPS dialog. Otherwise it returns
        // true whether or not a fix was found, and exceptions from the lookups are swallowed.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            ApiClient.getInstance().showGpsDialog(getActivity());
        } else {
            try {
                // While latitude and longitude hold a position the finally block removes the
                // listener's updates; at 0,0 (no fix) they stay for the delayed checks of
                // checkLocationAndLoad until onDestroyView removes them.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 0,
                        locationListener);

                // Asks for the best enabled provider with fine accuracy that also supports
                // altitude, then uses its last known position if it has one.
                Criteria criteria = new Criteria();
                criteria.setAccuracy(Criteria.ACCURACY_FINE);
                criteria.setAltitudeRequired(true);

                String provider = locationManager.getBestProvider(criteria, true);
                if (provider == null || provider.equals("")) {
                    Toast.makeText(getActivity(), "No Provider Found",
                            Toast.LENGTH_SHORT).show();
                } else {
                    Location location = locationManager
                            .getLastKnownLocation(provider);
                    if (location != null) {
                        updateCoordinates(location);
                    } else {
                        // Without a cached fix from that provider, this falls back to asking the
                        // network and GPS providers directly.
                        updateLocationFromProviders();
                    }
                }
            } catch (Exception e) {

            } finally {
                if (latitude != 0.0 || longitude != 0.0) locationManager.removeUpdates(locationListener);
            }
            proceed = true;
        }
        return proceed;
    }

    /**
     * Registers updates on each enabled provider and copies each provider's last known position.
     * The network provider is read first and GPS second, so when both have a cached fix the GPS
     * one wins. It also reassigns the shared locationManager field. Any exception, including a
     * refused permission, is logged and leaves the coordinates unchanged.
     */
    public void updateLocationFromProviders() {
        try {
            locationManager = (LocationManager) getActivity()
                    .getSystemService(Context.LOCATION_SERVICE);
            // getting GPS status
            boolean isGPSEnabled = locationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);

            // getting network status
            boolean isNetworkEnabled = locationManager
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if (isGPSEnabled || isNetworkEnabled) {
                if (isNetworkEnabled) {
                    // Updates every 100 ms or every 1 m of movement, both delivered to the shared
                    // listener.
                    locationManager.requestLocationUpdates(
                            LocationManager.NETWORK_PROVIDER, 100, 1, locationListener);
                    Log.d("Network", "Network Enabled");
                    if (locationManager != null) {
                        Location location = locationManager
                                .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        if (location != null) {
                            latitude = location.getLatitude();
                            longitude = location.getLongitude();
                        }
                    }
                }
                if (isGPSEnabled && lastLocation == null) {
                    locationManager.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER, 100, 1, locationListener);
                    Log.d("GPS", "GPS Enabled");
                    if (locationManager != null) {
                        Location location = locationManager
                                .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        if (location != null) {
                            latitude = location.getLatitude();
                            longitude = location.getLongitude();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    public void updateCoordinates(Location location){
        this.latitude=location.getLatitude();
        this.longitude=location.getLongitude();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (Build.VERSION.SDK_INT >= 23) {
            if (ApiClient.getInstance().checkPermissions(getActivity(), ApiClient.getInstance().locationPermissions, 68, Manifest.permission.ACCESS_FINE_LOCATION)) {
                checkLocationAndLoad();
            }
        } else {
            checkLocationAndLoad();
        }
    }

    /**
     * Chooses how to load the map. With GPS off it shows a dialog. With GPS on and a location
     * permission granted it requests a fix, then either shows an error, draws the cached list,
     * waits for a fix or fetches from the server. Any exception is reported as critical.
     */
    private void checkLocationAndLoad(){
        try {

            progressDialog.show();

            locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            if (!(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))) {
                progressDialog.dismiss();
                // The first button opens the location settings, and onResume retries when the user
                // comes back. The second button fetches straight away with the current
                // coordinates, which may still be the defaults.
                ApiClient.getInstance().showGpsDialogWithListeners(getActivity(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        getActivity().startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        try {
                            fetchUbications();
                        } catch (Exception e) {

                        }
                    }
                });
            } else if (android.support.v4.app.ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || android.support.v4.app.ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // While there is no fix these updates stay active until onDestroyView removes them.
                // Meanwhile the listener keeps latitude and longitude current for the delayed checks below.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 0, locationListener);
                // requestGpsLocation returns false only when the GPS provider reports disabled,
                // even though it was found enabled just above. On that path a 0,0 position gets
                // the coordinate error dialog.
                if (!requestGpsLocation(locationManager)) {
                    if (latitude == 0.0 && longitude == 0.0) {
                        AlertDialog.Builder alertDialog2 = new AlertDialog.Builder(getActivity());
                        // Setting Dialog Title
                        alertDialog2.setCancelable(false);
                        alertDialog2.setTitle(R.string.GPS_Info);
                        // Setting Dialog Message
                        alertDialog2.setMessage(R.string.Error_coordinate_gps);
                        alertDialog2.setInverseBackgroundForced(true);

                        alertDialog2.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.dismiss();
                            }
                        });

                        // Showing Alert Message
                        alertDialog2.show();
                    }
                    progressDialog.dismiss();
                } else if (ApiClient.getInstance().ubicationList.size() > 0) {
                    populateMap();
                } else if (latitude == 0.0 && longitude == 0.0) {
                    // Worked timing: the first check runs 5000 ms later and fetches if a fix has
                    // arrived. If not, it shows the dialog again and checks once more after
                    // another 5000 ms, then shows the error dialog or fetches. Handler() binds to
                    // the looper of the calling thread.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            if (!isAdded()) return; // the screen was left during the wait
                            progressDialog.dismiss();
                            if (!(latitude == 0.0 && longitude == 0.0)) {
                                try {
                                    fetchUbications();
                                } catch (Exception e) {
                                }
                            } else {
                                progressDialog.show();
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        if (!isAdded()) return;
                                        progressDialog.dismiss();
                                        if (latitude == 0.0 && longitude == 0.0) {
                                                AlertDialog.Builder alertDialog2 = new AlertDialog.Builder(getActivity());
                                                // Setting Dialog Title
                                                alertDialog2.setCancelable(false);
                                                alertDialog2.setTitle(R.string.GPS_Info);
                                                // Setting Dialog Message
                                                alertDialog2.setMessage(R.string.Error_coordinate_gps);
                                                alertDialog2.setInverseBackgroundForced(true);
                                                alertDialog2.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                });
                                                // Showing Alert Message
                                                alertDialog2.show();
                                        } else {
                                            try {
                                                fetchUbications();
                                            } catch (Exception e) {
                                            }
                                        }
                                    }
                                }, retryDelayMs);
                            }
                        }
                    }, retryDelayMs);

                }
                else{
                    try {
                        // Reached when a fix exists and the cached list is empty.
                        fetchUbications();
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception e) {
            com.crash.reporting.ErrorReporter.report(e,"critical", "Error al iniciar el mapa datos");
            e.printStackTrace();
        }
    }

    /**
     * Fetches the map only while googleMap is null, so repeated calls do nothing once it is set.
     * It looks up the SupportMapFragment with id map in the child fragment manager, takes its map
     * synchronously and turns on the normal map type and the map controls.
     */
    private void initializeMap() {

        if (googleMap == null) {
            if (googleMap == null) {

                if (getActivity() == null || getActivity().getSupportFragmentManager() == null) {
                    googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    if (Build.VERSION.SDK_INT >= 23) {
                        if (ApiClient.getInstance().checkPermissions(getActivity(), ApiClient.getInstance().locationPermissions, 68, Manifest.permission.ACCESS_FINE_LOCATION)) {
                            googleMap.setMyLocationEnabled(true);
                        }
                    } else {
                        googleMap.setMyLocationEnabled(true);
                    }
                    googleMap.getUiSettings().setMyLocationButtonEnabled(true);
                    googleMap.getUiSettings().setZoomControlsEnabled(true);

                }else{
                    SupportMapFragment fmapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);

                    if (fmapFragment != null) {
                        googleMap = fmapFragment.getMap();
                        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        // The my-location layer is switched on only when the location permission
                        // is held on API 23 and later.
                        if (Build.VERSION.SDK_INT >= 23) {
                            if (ApiClient.getInstance().checkPermissions(getActivity(), ApiClient.getInstance().locationPermissions, 68, Manifest.permission.ACCESS_FINE_LOCATION)) {
                                googleMap.setMyLocationEnabled(true);
                            }
                        } else {
                            googleMap.setMyLocationEnabled(true);
                        }
                        googleMap.getUiSettings().setMyLocationButtonEnabled(true);
                        googleMap.getUiSettings().setZoomControlsEnabled(true);
                    }
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        googleMap = null; // the next view brings its own map fragment
        try {
            // Removes the child map fragment so the next view creates its own.
            // commitAllowingStateLoss lets this run even after state was saved. If the fragment is
            // missing, remove throws and the empty catch absorbs it.
            SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.remove(mapFragment);
            ft.commitAllowingStateLoss();
        } catch (Exception e) {

        }
        try {
            // Stops the updates left running by checkLocationAndLoad, requestGpsLocation and
            // updateLocationFromProviders. If locationManager was never set, the resulting
            // exception is swallowed.
            locationManager.removeUpdates(locationListener);
        } catch (Exception e) {

        }
    }
}
