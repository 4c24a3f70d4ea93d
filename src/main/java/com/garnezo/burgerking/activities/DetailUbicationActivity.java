/*
 * Shows one store location passed through the intent: name, address, first opening and closing
 * times, a header image and a list of its services. onCreate fills the views from the parcelled
 * Ubication and then calls loadServices. That method posts the location id and, on reply, stores
 * the parsed services on the Ubication and shows them in a vertical RecyclerView. A button opens
 * Waze at the location's coordinates, or the Waze store page when no app handles the link, and a
 * toolbar item opens Cart.
 */
package com.garnezo.burgerking.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.squareup.picasso.Picasso;
import com.garnezo.burgerking.ApiClient;
import com.garnezo.burgerking.R;
import com.garnezo.burgerking.adapters.ServicesRecyclerAdapter;
import com.garnezo.burgerking.model.Ubication;
import com.garnezo.burgerking.model.UbicationServicios;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailUbicationActivity extends AppCompatActivity{
	private Ubication ubication;
	private TextView nameText;
	private TextView addressText;
	private TextView openingText;
	private TextView closingText;
	private ImageView ubicationImage;
	/**
	 * Copy of the last services reply, set only in loadServices' listener.
	 */
	private JSONObject response;
	private GridView servicesGrid;
	private RecyclerView servicesList;
	private View wazeButton;
	private ServicesRecyclerAdapter servicesAdapter;
	/**
	 * Created in onCreate before loadServices is called, and given to the RecyclerView only once
	 * services arrive.
	 */
	private LinearLayoutManager layoutManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail_ubication);
		Bundle extras = getIntent().getExtras();
		// The toolbar must become the action bar before getSupportActionBar is used below.
		setupToolbar();
		// The caller must put a Ubication under "obj_ubication"; missing extras fail here, and a
		// missing key fails at the first use of ubication.
		ubication = extras.getParcelable("obj_ubication");
		
		if (getSupportActionBar()!= null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			
		}
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("");

		nameText = (TextView) findViewById(R.id.TextView_NameUbication);
		ubicationImage = (ImageView) findViewById(R.id.imageView_Ubication);
		addressText = (TextView) findViewById(R.id.textView_AddressUbication);
		openingText = (TextView) findViewById(R.id.TextView_Apertura);
		closingText = (TextView) findViewById(R.id.TextView_Cierre);
		servicesGrid = (GridView) findViewById(R.id.GridView_services);
		wazeButton = findViewById(R.id.LinearLayout_waze);
		servicesList =(RecyclerView) findViewById(R.id.RecyclerView_services);
		
		CollapsingToolbarLayout collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
		collapsingToolbar.setTitle(ubication.getName());
		// A transparent expanded title means the location name shows only once the toolbar
		// collapses.
		collapsingToolbar.setExpandedTitleColor(getResources().getColor(android.R.color.transparent));
		
		layoutManager = new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false);
		
		// If loading the image throws, the error is reported and the screen carries on; the screen
		// closes only if reporting itself throws.
		try{
			
			Picasso.with(this )
			.load(ApiClient.identity(ubication.getImage()))
			
			.into(ubicationImage);
		}catch(Exception e){
			try{
				com.crash.reporting.ErrorReporter.report(e, "critical", "Error al desplegar imagen de direccion");
			}catch(Exception error){
				finish();
				error.printStackTrace();
				return;
			}
		}
		
		// Only the first schedule entry is shown; a location with an empty schedule list shows
		// none.
		try{
			
			nameText.setText(ubication.getName());
			addressText.setText(ubication.getAddress());

			if (!ubication.getSchedules().isEmpty()) {
				openingText.setText(ubication.getSchedules().get(0).getOpeningTime());
				closingText.setText(ubication.getSchedules().get(0).getClosingTime());
			}
			loadServices();
			
			wazeButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try {
						// The coordinates are joined with a comma, so latitude 14.6 and longitude
						// -90.5 give ll=14.6,-90.5 with navigation on. With no app for that
						// scheme, startActivity throws ActivityNotFoundException and the Waze
						// store page opens instead.
						String url = "waze://?ll=" + ubication.getLatitude() + "," + ubication.getLongitude() + "&navigate=yes";
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(intent);
				    } catch ( ActivityNotFoundException ex  ) {
				        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze"));
				        startActivity(intent);
				    }
				}
			});

		}catch(Exception e){
			finish();
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Posts secret_key and the location id as JSON to ubicationUrl. The reply's "servicios" array
	 * replaces the Ubication's services, and a new adapter on that list is set on the RecyclerView
	 * along with the layout manager from onCreate.
	 */
	public void loadServices(){
		JSONObject params = new JSONObject();
		
		try {

			params.put("secret_key", getString(R.string.apy_key_ws).toString());
			params.put("id_ubicacion", ubication.getId());

		} catch (JSONException e) {

			e.printStackTrace();
		}
		String url = ApiClient.getInstance().ubicationUrl;
		JsonObjectRequest jr = new JsonObjectRequest(Request.Method.POST, url, params, new Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {

				Log.d("prueba ws", response.toString());
				try {
					DetailUbicationActivity.this.response = new JSONObject(response.toString());

					ubication.setServices( parseServices(DetailUbicationActivity.this.response.getString("servicios")));
					servicesAdapter = new ServicesRecyclerAdapter(getApplicationContext(), R.layout.row_services, ubication.getServices());
					servicesList.setAdapter(servicesAdapter);
					servicesList.setLayoutManager(layoutManager);
				 
				} catch (JSONException e) {
					// A reply without "servicios" leaves the list empty, and the user is told, as
					// parseServices tells of a malformed one.
					Toast.makeText(getApplication(), R.string.message_error, Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		}, new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {

				VolleyLog.d("prueba ws", "Error: " + error.getMessage());
				// Network or server failures show a toast with the error's text, and the services
				// list stays empty.
				Toast.makeText(getApplication(), "Error" + error.toString(), Toast.LENGTH_SHORT).show();
				}
			}) {
			
			@Override
			public Request.Priority getPriority() {
				return super.getPriority();
			}
			
			@Override
			public Map<String, String> getHeaders() {
				
				String contentType= "application/json"; 
		        
		        Map<String,String> headers = new HashMap<String, String>();
		        headers.put("Content-Type", contentType);
				
				return headers;
				}
		};
		
		// Adding request to request queue
		ApiClient.getInstance().addToRequestQueue(jr,DetailUbicationActivity.class.getName(),getApplicationContext());
		
	}
	
	/**
	 * Each item needs "nombre" and "imagen_servicio". A missing key stops parsing, shows an error
	 * and returns the items read so far.
	 */
	private ArrayList<UbicationServicios> parseServices(String services){
		ArrayList<UbicationServicios> list = new ArrayList<UbicationServicios>();
		
		try {
			
			JSONArray jArray = new JSONArray(services);
			
			if(jArray.length()>0){
				for (int i = 0; i < jArray.length(); i++) {
					UbicationServicios ubicationServices = new UbicationServicios();
					JSONObject serviceJson = (JSONObject) jArray.get(i);
					ubicationServices.setName(serviceJson.getString("nombre"));
					ubicationServices.setImage(serviceJson.getString("imagen_servicio"));
					list.add(ubicationServices);
				}
			}
		}catch (JSONException e) {
			Toast.makeText(getApplication(), R.string.message_error, Toast.LENGTH_SHORT).show();
			com.crash.reporting.ErrorReporter.report(e, "critical", "Parametro no encontrado en servicio: obtener servicios ubicacion");
			e.printStackTrace();
		}
		
		return list;
	}

	/**
	 * Uses the layout's toolbar as the action bar; onCreate calls this before any
	 * getSupportActionBar call.
	 */
	private void setupToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarJN);
		setSupportActionBar(toolbar);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		
		switch (item.getItemId()) {
		
		// The cart icon opens the Cart screen, and Up closes this one.
		case R.id.action_addCart:
			Intent cartIntent = new Intent(this, Cart.class);
			startActivity(cartIntent);
			break;
		case android.R.id.home:
			finish();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	protected void onResume() {
		super.onResume();
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		
	}

	@Override
	protected void onDestroy() {
		
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		
		super.onStop();
	}

}
