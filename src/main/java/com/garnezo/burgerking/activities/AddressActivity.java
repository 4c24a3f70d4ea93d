/*
 * Shows the user's saved addresses fetched from the web service, and either opens one for detail
 * or hands one back to the calling screen. onResume starts each load unless the stored guest flag
 * is set, in which case it shows a login dialog instead; swipe-to-refresh and the return from the
 * add-address screen also call loadAddresses. loadAddresses posts the token to the address
 * endpoint, parseAddresses turns the reply into Direcciones objects, and the response handler
 * stores them in ApiClient's shared addressList and binds them to the list view. The type_activity
 * extra decides what a tap does: profile mode opens the detail screen, while order mode returns
 * the tapped address with result code 77. An order caller with no addresses is sent to the add
 * screen first, and after a successful add the first row of the reloaded list is returned.
 */
package com.garnezo.burgerking.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.crash.reporting.ErrorReporter;
import com.nhaarman.listviewanimations.appearance.AnimationAdapter;
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.garnezo.burgerking.ApiClient;
import com.garnezo.burgerking.MainActivity;
import com.garnezo.burgerking.R;
import com.garnezo.burgerking.adapters.AddressAdapter;
import com.garnezo.burgerking.fab.FloatingActionButton;
import com.garnezo.burgerking.model.Direcciones;
import com.garnezo.burgerking.view.DialogFactory;
import com.garnezo.burgerking.view.MessageDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressActivity extends ActionBarActivity {
	private DynamicListView addressList;
	private SwipeRefreshLayout refreshLayout;

	/**
	 * Read from the type_activity extra; only "perfil" and "create_order" change what a tap or an
	 * empty result does, and any other value leaves rows inert.
	 */
	private String typeActivity;
	private ProgressDialog progressDialog;
	/**
	 * Static, so it outlives this instance and holds the adapter built from the most recent
	 * handled response, which is empty after a failed parse.
	 */
	public static AddressAdapter addressAdapter;
	private AnimationAdapter animationAdapter;
	private String userId = "0";
	private SharedPreferences preferences;
	private String extraText = "";
	/**
	 * Sent as the token field of each request; it stays "blank" when no token is stored in
	 * preferences.
	 */
	private String token = "blank";
	/**
	 * Result code returned with the chosen address, both after a tap in order mode and after a
	 * first address is added.
	 */
	private final int resultCodeSelected = 77;
	private final int requestCodeNewAddress = 78; /* Introducir nueva dirección*/
	/**
	 * Set once the add screen returns data; the next successful load then returns the list's first
	 * address and finishes, without waiting for a tap.
	 */
	private boolean returnAfterAdd= false;

	/**
	 * Defaults to "1", so a device with no stored user_guest preference is treated as a guest and
	 * gets the login dialog instead of a load.
	 */
	private String userGuest = "1";
	private MessageDialog loginDialog;
	FloatingActionButton fab;

	private JSONObject response;
	/*----------------------------------------------------------------------------------------------
	oncreate
	----------------------------------------------------------------------------------------------*/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_address);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		getSupportActionBar().setTitle(getString(R.string.mis_direcciones));
		addressList = (DynamicListView) findViewById(R.id.DynamicListView_Address);
		fab= (FloatingActionButton) findViewById(R.id.fab);
		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.activity_main_swipe_refresh_layout);

		fab.attachToListView(addressList);

		typeActivity = getIntent().getStringExtra("type_activity");
		progressDialog= DialogFactory.createProgressDialog(this, R.style.NewDialogBK);
		refreshLayout.setColorSchemeColors(getResources().getColor(R.color.main_color_500),
				getResources().getColor(R.color.main_color_600),
				getResources().getColor(R.color.material_red_600));

		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showNewAddressPrompt();
			}
		});

		// Both values are read only here, once per creation; preference changes made later are not
		// seen until the activity is created again.
		token= preferences.getString("token", token);
		userGuest = preferences.getString("user_guest",userGuest);

		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				try{
					loadAddresses();
					// The request is asynchronous, so the swipe spinner stops at once while the
					// progress dialog covers the wait.
					refreshLayout.setRefreshing(false);
				}
				catch (Exception e) {
					ErrorReporter.report(e, "warning", "Error al obtener direcciones de ws");
					e.printStackTrace();
				}

			}
		});

	}/*----------------------------------------------------------------------------------------------
	/oncreate
	----------------------------------------------------------------------------------------------*/



	/*----------------------------------------------------------------------------------------------
	cargar direcciones
	----------------------------------------------------------------------------------------------*/
	private void loadAddresses() {

		// Dismissed by both the success and the error listener.
		progressDialog.show();

		JSONObject jsonBody = new JSONObject();

		try {

			// Replaces the shared list before the request, so until the reply arrives other
			// readers of ApiClient's list see no addresses.
			ApiClient.getInstance().addressList = new ArrayList<Direcciones>();
			ApiClient.getInstance().addressList.clear();
			jsonBody.put("secret_key", getString(R.string.apy_key_ws).toString());

			jsonBody.put("token", token);

		} catch (JSONException e) {
			progressDialog.dismiss();
			e.printStackTrace();
		}

		String URL_GET_DIRECCIONES = ApiClient.getInstance().addressesListUrl;
		JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST,
				URL_GET_DIRECCIONES, jsonBody, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {

				progressDialog.dismiss();
				Log.d("getDirecciones", response.toString());
				try {

						// Keeps a copy of the reply in the field, re-parsed from its text.
						AddressActivity.this.response = new JSONObject(response.toString());
						ApiClient.getInstance().addressList = parseAddresses(AddressActivity.this.response);

						// parseAddresses returns null both for an empty direcciones array and for
						// a reply missing any expected field, so both cases land in the else
						// branch.
						if (ApiClient.getInstance().addressList != null) {

							addressAdapter = new AddressAdapter(AddressActivity.this, R.layout.row_address, ApiClient.getInstance().addressList);
							animationAdapter = new com.nhaarman.listviewanimations.appearance.simple.AlphaInAnimationAdapter(addressAdapter);
							animationAdapter.setAbsListView(addressList);
							addressList.setAdapter(animationAdapter);

							// Example: after a first address is added, the reload returns, say,
							// three rows, and the row at index 0 is sent back, whichever one the
							// server lists first.
							if (returnAfterAdd){
								Intent resultIntent = new Intent();
								resultIntent.putExtra("obj_direccion", ApiClient.getInstance().addressList.get(0));
								AddressActivity.this.setResult(resultCodeSelected, resultIntent);
								AddressActivity.this.finish();

							}

							// The listener is replaced on each successful load; on a null result
							// both the old adapter and the old listener stay on the view.
							addressList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

									// Taps do nothing, with no message, when the network check
									// fails.
									if (ApiClient.getInstance().isNetworkAvailable(AddressActivity.this)) {

										if (typeActivity.contentEquals("perfil")) {
											Intent intent = new Intent(AddressActivity.this, DetailAddressActivity.class);

											// The tapped row's own address: after a failed or empty
											// reload the shared list no longer holds the rows shown.
											intent.putExtra("obj_direccion", (Direcciones) parent.getItemAtPosition(position));
											intent.putExtra("position", position);

											startActivity(intent);
										}

										else if (typeActivity.contentEquals("create_order")){

											Intent resultIntent = new Intent();
											resultIntent.putExtra("obj_direccion", (Direcciones) parent.getItemAtPosition(position));
											AddressActivity.this.setResult(resultCodeSelected, resultIntent);
											AddressActivity.this.finish();
										}

									}
								}
							});
						}

						else{

							// In order mode an account with no addresses goes straight to the add
							// screen, and its reply arrives in onActivityResult under request code
							// 78; in profile mode the list is left as it was.
							if (typeActivity.contentEquals("create_order")) {
								Intent intent = new Intent(AddressActivity.this, AddNewAddressActivity.class);
								intent.putExtra("type_activity", "first_address");
								startActivityForResult(intent, requestCodeNewAddress);
							}
						}


				} catch (JSONException e) {

					// Any failure while handling the reply leaves an empty shared list and an
					// empty adapter on screen, while the tap listener is left unchanged.
					ApiClient.getInstance().addressList= new ArrayList<Direcciones>();

					addressAdapter = new AddressAdapter(AddressActivity.this, R.layout.row_address, ApiClient.getInstance().addressList);
					animationAdapter = new com.nhaarman.listviewanimations.appearance.simple.AlphaInAnimationAdapter(addressAdapter);
					animationAdapter.setAbsListView(addressList);
					addressList.setAdapter(animationAdapter);
					e.printStackTrace();
				}

				catch (Exception e){
					ApiClient.getInstance().addressList= new ArrayList<Direcciones>();

					addressAdapter = new AddressAdapter(AddressActivity.this, R.layout.row_address, ApiClient.getInstance().addressList);
					animationAdapter = new com.nhaarman.listviewanimations.appearance.simple.AlphaInAnimationAdapter(addressAdapter);
					animationAdapter.setAbsListView(addressList);
					addressList.setAdapter(animationAdapter);
					e.printStackTrace();
				}

			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				progressDialog.dismiss();
				// A network or server error only shows a toast; the shared list stays the empty
				// one set before the request.
				Toast.makeText(AddressActivity.this, R.string.message_error, Toast.LENGTH_SHORT).show();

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
				// Declares the JSON body type for the server.
				headers.put("Content-Type", "application/json");
				return headers;
			}
		};

		// Queued on ApiClient's shared request queue, with this class's name as the tag.
		ApiClient.getInstance().addToRequestQueue(req,AddressActivity.class.getName(), getApplicationContext());

	}
	/*----------------------------------------------------------------------------------------------
	/cargar direcciones
	----------------------------------------------------------------------------------------------*/



	/*----------------------------------------------------------------------------------------------
	parsear direcciones
	----------------------------------------------------------------------------------------------*/
	private ArrayList<Direcciones> parseAddresses(JSONObject jsonObject) {
		ArrayList<Direcciones> direcciones;

		try {
			direcciones = new ArrayList<Direcciones>();

			// The direcciones value is read as a string and parsed again as an array; a missing
			// key or a non-array value throws and ends in null.
			JSONArray jsonArrayAddresses= new JSONArray(jsonObject.getString("direcciones"));

			// An empty array yields null rather than an empty list, and the caller treats that as
			// having no addresses yet.
			if(jsonArrayAddresses.length() > 0){

				for (int i = 0; i < jsonArrayAddresses.length(); i++) {
					Direcciones direccionsModel = new Direcciones();
					JSONObject object = (JSONObject) jsonArrayAddresses.get(i);
					// Every key read in this loop must exist; one missing key in any row turns the
					// whole result into null, not just that row.
					direccionsModel.setIdDireccion(object.getString("id_direccion"));
					direccionsModel.setNombre(object.getString("nombre"));
					direccionsModel.setIdPais(object.getString("id_pais"));
					direccionsModel.setIdDepartamento(object.getString("id_departamento"));
					direccionsModel.setIdMunicipio(object.getString("id_municipio"));
					direccionsModel.setIdCategoria1(object.getString("id_categoria1"));
					direccionsModel.setIdCategoria2(object.getString("id_categoria2"));
					direccionsModel.setIdCategoria3(object.getString("id_categoria3"));
					direccionsModel.setIdCategoria4(object.getString("id_categoria4"));
					direccionsModel.setDireccion(object.getString("direccion"));
					// Display text joins three fields with single spaces: direccion "Calle 5",
					// nombre_categoria1 "Zona 1" and nombre_categoria2 "Centro" give "Calle 5 Zona
					// 1 Centro".
					direccionsModel.setAddress(object.getString("direccion") + " " + object.getString("nombre_categoria1") + " " + object.getString("nombre_categoria2"));
					direccionsModel.setObservaciones(object.getString("observaciones"));


					direcciones.add(direccionsModel);
				}

			}

			else{
				direcciones=null;
			}

		} catch (JSONException e) {
			ErrorReporter.report(e, "warning", "parametro no obtenido de ws");
			direcciones=null;
			e.printStackTrace();

		}

		return direcciones;
	}/*----------------------------------------------------------------------------------------------
	/parsear direcciones
	----------------------------------------------------------------------------------------------*/




	/*----------------------------------------------------------------------------------------------
	onOptionsItemSelected
	----------------------------------------------------------------------------------------------*/
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id_item = item.getItemId();
		boolean result;
		// The action-bar up arrow just finishes, so the caller gets no result.
		if (id_item == android.R.id.home) {
			finish();
			result= true;
		}
		else {
			result= super.onOptionsItemSelected(item);

		}
		return result;
	}


	/*----------------------------------------------------------------------------------------------
	onStop
	----------------------------------------------------------------------------------------------*/
	@Override
	protected void onStop() {
		super.onStop();
	}/*----------------------------------------------------------------------------------------------
	/onStop
	----------------------------------------------------------------------------------------------*/




	/*----------------------------------------------------------------------------------------------
	onPause
	----------------------------------------------------------------------------------------------*/
	@Override
	protected void onPause() {
		super.onPause();
	}/*----------------------------------------------------------------------------------------------
	/onPause
	----------------------------------------------------------------------------------------------*/

	/*----------------------------------------------------------------------------------------------
	onResume
	----------------------------------------------------------------------------------------------*/
	@Override
	protected void onResume() {
		// Uses the flag read in onCreate, not a fresh preference read.
		if (userGuest.contentEquals("1")) {

			loginDialog = new MessageDialog(this).setTitle(R.string.app_name).setMessage(R.string.message_msgLogin).setPositiveButton(R.string.iniciar_sesion, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(AddressActivity.this, LoginActivity.class);
					// Login is started without a result, and this activity stays underneath it.
					startActivity(intent);
					loginDialog.dismiss();
				}
			}).setNegativeButton(R.string.backto, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(AddressActivity.this, MainActivity.class);
					startActivity(intent);
					loginDialog.dismiss();
				}
			});

			loginDialog.show();
		}

		else if (!isFinishing()){
			try{
				loadAddresses();

			}
			catch (Exception e) {
				e.printStackTrace();
			}

		}
		super.onResume();
	}/*----------------------------------------------------------------------------------------------
	/onResume
	----------------------------------------------------------------------------------------------*/


	/*----------------------------------------------------------------------------------------------
	onStart
	----------------------------------------------------------------------------------------------*/
	@Override
	protected void onStart() {
		super.onStart();
	}/*----------------------------------------------------------------------------------------------
	/onStart
	----------------------------------------------------------------------------------------------*/



	/*----------------------------------------------------------------------------------------------
	onActivityResult
	----------------------------------------------------------------------------------------------*/
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// The result code is not checked; any returned Intent counts as a saved address.
		if (requestCode== requestCodeNewAddress){

			if (data != null) {

				// Must be set before loadAddresses, since the response handler reads it to decide
				// whether to return at once.
				returnAfterAdd = true;
				try {
					loadAddresses();
				} catch (Exception e) {
					ErrorReporter.report(e, "critical", "al obtener direcciones");
					e.printStackTrace();
				}
			}
			else {
				// The add screen was left without saving: back to the order, not into it again.
				finish();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}/*----------------------------------------------------------------------------------------------
	/onActivityResult
	----------------------------------------------------------------------------------------------*/




	private void showNewAddressPrompt() {
		try {
			new MaterialDialog.Builder(this)
					.title(R.string.ingresar_nombre_direccion)
					.inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
					.input(getString(R.string.message_holder_nombre_address), null, new MaterialDialog.InputCallback() {

						@Override
						public void onInput(MaterialDialog dialog, CharSequence input) {
							String address = input.toString().trim();
							// Input is trimmed first, so a name made only of spaces counts as
							// empty, and the prompt is then shown again as a fresh dialog.
							if (TextUtils.isEmpty(address)) {
								Toast.makeText(AddressActivity.this, R.string.ingresar_nombre_direccion, Toast.LENGTH_SHORT).show();
								showNewAddressPrompt();
							}

							else{
								Intent intentDirection = new Intent(AddressActivity.this, AddNewAddressActivity.class);
								intentDirection.putExtra("type_activity", "perfil");
								intentDirection.putExtra("nombre_direccion", address);
								// Started without a request code; the list shows the new address
								// because onResume reloads it on return.
								startActivity(intentDirection);
							}

						}

					})
					.show();

		} catch (Exception e) {
			// Any failure to build or show the dialog is reported as critical, and no prompt
			// appears.
			ErrorReporter.report(e, "critical", "Error al desplegar promt nueva direccion");
			e.printStackTrace();
		}
	}

}
