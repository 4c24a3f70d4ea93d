/*
 * Shows one past order passed in through the intent and lets the user order it again. onCreate
 * fills the header from the parcelled Orden, choosing a tracking image, a status text and whether
 * the reorder row shows from its numeric status. When the network is up, loadOrderDetail then
 * posts the order id with the stored token and fills the product list from the reply through
 * parseProducts. The product list is also kept in ApiClient's shared cartHistoryList, which is
 * cleared when the request starts. The reorder button opens a confirmation whose OK calls reorder,
 * which posts the same parameters to a second endpoint and may open Cart.
 */
package com.garnezo.burgerking.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.nhaarman.listviewanimations.appearance.AnimationAdapter;
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.garnezo.burgerking.ApiClient;
import com.garnezo.burgerking.R;
import com.garnezo.burgerking.adapters.CartAdapter2;
import com.garnezo.burgerking.model.Carrito;
import com.garnezo.burgerking.model.Orden;
import com.garnezo.burgerking.view.MessageDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailMyOrderActivity extends ActionBarActivity implements View.OnClickListener {

	private TextView pedidoNo;
	private TextView totalOrder;
	private TextView fechaOrden;
	private TextView referenciaOrden;
	private TextView autorizacionOrden;
	private TextView mensajeOrden;
	private TextView textoOrden;
	private TextView metodoPago;
	private TextView noTarjeta;
	private TextView noAfiliacion;
	private TextView noAuditoria;
	private TextView tokenView;
	private DynamicListView orderList;
	public CartAdapter2 productAdapter;
	private AnimationAdapter animationAdapter;
	private TextView reorderButton;
	private View reorderLayout;
	private ImageView statusImage;
	private ProgressBar progressBar;
	private Orden order;
	/**
	 * Copy of the last order-detail reply, set in loadOrderDetail's listener and read only there.
	 */
	private JSONObject response;
	private SharedPreferences preferences;
	/**
	 * Session token sent with both requests; onCreate replaces the "blank" default with the
	 * "token" preference when one is stored.
	 */
	private String token = "blank";
	/**
	 * Code and message of the latest reply. The detail and reorder listeners both overwrite them,
	 * so they hold whichever reply came last.
	 */
	private String codigoRespuesta = "0";
	private String mensajeRespuesta = "";
	/**
	 * Holds the dialog built from the latest reply so its OK listener can dismiss it; each reply
	 * replaces it.
	 */
	private MessageDialog dialog;
	// The reorder confirmation has its own field: a reply may put its message in dialog while the
	// confirmation is open.
	private MessageDialog confirmDialog;
	private String tag = DetailMyOrderActivity.class.getName();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail_my_order);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    getSupportActionBar().setTitle(getString(R.string.message_detalle_orden));
		// The caller must put an Orden under "obj_order"; missing extras or a missing key end
		// onCreate with a NullPointerException.
		order = getIntent().getExtras().getParcelable("obj_order");
		
		Log.d("orden", order.toString());
	
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		token = preferences.getString("token", token);
		
		statusImage = (ImageView)findViewById(R.id.ImageView_statusOrder);
		
		pedidoNo = (TextView)findViewById(R.id.TextView_pedidoNo);
		fechaOrden = (TextView)findViewById(R.id.TextView_fechaOrden);
		metodoPago = (TextView)findViewById(R.id.TextView_metodopago);
		referenciaOrden = (TextView)findViewById(R.id.TextView_referenciaOrden);
		autorizacionOrden = (TextView)findViewById(R.id.TextView_autorizacionOrden);
		mensajeOrden = (TextView)findViewById(R.id.TextView_mensajeOrden);
		textoOrden = (TextView)findViewById(R.id.TextView_textoOrden);
		totalOrder = (TextView)findViewById(R.id.TextView_totalOrder);
		tokenView = (TextView)findViewById(R.id.TextView_token);
		
		noTarjeta = (TextView)findViewById(R.id.TextView_notarjeta);
		noAfiliacion = (TextView)findViewById(R.id.TextView_noafiliacion);
		noAuditoria = (TextView)findViewById(R.id.TextView_noauditoria);
		
		orderList = (DynamicListView)findViewById(R.id.DynamicListView_productOrder);
		progressBar = (ProgressBar)findViewById(R.id.ProgressBar_OrderProduct);
		reorderLayout = findViewById(R.id.LinearLayout_pedirDeNuevo);
		reorderButton = (TextView)findViewById(R.id.Button_reOrdendar);
		
		// The activity itself handles the click, and onClick checks that the view is this button.
		reorderButton.setOnClickListener(this);
		
		// Status is a numeric string. Example: "6" picks tracking_four_n, shows the reorder row
		// and sets message_entregada; "2" and "9" also show the row. A code outside 0 to 9 changes
		// neither image nor text. A non-numeric one throws at the first parse, so both stay as the
		// layout defines them and the error is reported.
		try{
			if(Integer.parseInt(order.getStatus()) == 1 || Integer.parseInt(order.getStatus()) == 8){
				statusImage.setImageResource(R.drawable.tracking_one_n);
				
			}else if(Integer.parseInt(order.getStatus()) == 2){
				reorderLayout.setVisibility(View.VISIBLE);
				statusImage.setImageResource(R.drawable.tracking_one_n);
				
			}else if(Integer.parseInt(order.getStatus()) == 0 || Integer.parseInt(order.getStatus()) == 4 || Integer.parseInt(order.getStatus()) == 3){
				statusImage.setImageResource(R.drawable.tracking_two_n);
				
			}else if(Integer.parseInt(order.getStatus()) == 5){
				statusImage.setImageResource(R.drawable.tracking_three_n);
			}else if(Integer.parseInt(order.getStatus()) == 6 || Integer.parseInt(order.getStatus()) == 7){
				statusImage.setImageResource(R.drawable.tracking_four_n);
				reorderLayout.setVisibility(View.VISIBLE);
			}else if(Integer.parseInt(order.getStatus()) == 9){
				statusImage.setImageResource(R.drawable.tracking_one_n);
				reorderLayout.setVisibility(View.VISIBLE);
			}
			
			// Each code from 0 to 9 has its own text, unlike the images, where several codes share
			// one.
			if(Integer.parseInt(order.getStatus()) == 0){
				textoOrden.setText(R.string.message_orden_aceptada);
			}else if(Integer.parseInt(order.getStatus()) == 1){
				textoOrden.setText(R.string.message_orden_pendiente_aprobar);
			}else if(Integer.parseInt(order.getStatus()) == 2){
				textoOrden.setText(R.string.message_orden_denegada);
			}else if(Integer.parseInt(order.getStatus()) == 3){
				textoOrden.setText(R.string.message_procesando);
			}else if(Integer.parseInt(order.getStatus()) == 4){
				textoOrden.setText(R.string.message_en_cocina);
			}else if(Integer.parseInt(order.getStatus()) == 5){
				textoOrden.setText(R.string.message_en_ruta);
			}else if(Integer.parseInt(order.getStatus()) == 6){
				textoOrden.setText(R.string.message_entregada);
			}else if(Integer.parseInt(order.getStatus()) == 7){
				textoOrden.setText(R.string.message_finalizada);
			}else if(Integer.parseInt(order.getStatus()) == 8){
				textoOrden.setText(R.string.message_orden_pendiente_procesar);
			}else if(Integer.parseInt(order.getStatus()) == 9){
				textoOrden.setText(R.string.message_orden_con_problemas);
			}
		}catch(NumberFormatException e){
			com.crash.reporting.ErrorReporter.report(e, "critical", "Error al obtner estado orden");
			e.printStackTrace();
		}
		
		pedidoNo.setText(String.format(getString(R.string.message_pedido_no), order.getOrderNumber()));
		tokenView.setText(String.format(getString(R.string.codigo_orden), order.getTag()));
		fechaOrden.setText(String.format(getString(R.string.message_fecha), order.getDate()));
		totalOrder.setText(String.format(getString(R.string.message_totalQ), order.getTotal()));
		
		// An empty or null authorization means no card details: only the payment method shows and
		// the six card and authorization lines are hidden. Otherwise each of them is filled from
		// the order.
		if(TextUtils.isEmpty(order.getAuthorization())){
			metodoPago.setText("Método de pago: " + order.getPaymentMethod());
			
			noAfiliacion.setVisibility(View.GONE);
			noAuditoria.setVisibility(View.GONE);
			noTarjeta.setVisibility(View.GONE);
			
			autorizacionOrden.setVisibility(View.GONE);
			referenciaOrden.setVisibility(View.GONE);
			mensajeOrden.setVisibility(View.GONE);
		}else{
			metodoPago.setText("Método de pago: " + order.getPaymentMethod());
			noTarjeta.setText("Número de Tarjeta: " + order.getCardNumber());
			noAfiliacion.setText("Número de afiliación: " + order.getAffiliationNumber());
			noAuditoria.setText("Número de auditoría: " + order.getAuditNumber());
			
			autorizacionOrden.setText(String.format(getString(R.string.message_autorizacion), order.getAuthorization()));
			referenciaOrden.setText(String.format(getString(R.string.message_referencia), order.getReference()));
			mensajeOrden.setText(String.format(getString(R.string.message_mensaje), order.getMessage()));
		}

		
		// Without a connection the screen closes after a toast, so no empty detail stays open. Any
		// exception thrown here is caught with no action, leaving the header as filled above.
		try {
			if(ApiClient.getInstance().isNetworkAvailable(this)){
				
				loadOrderDetail(order.getId());
			}else{
				
				Toast.makeText(this, R.string.error_conection, Toast.LENGTH_SHORT).show();
				finish();
			}
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Posts secret_key, token and the order id as JSON to orderDetailUrl, and the progress bar
	 * shows until either listener hides it. A reply whose codigo_respuesta is "0" shows its
	 * mensaje_respuesta and closes the screen on OK. Any other code lists the products from its
	 * "productos" array.
	 */
	private void loadOrderDetail(String orderId){
		
		progressBar.setVisibility(View.VISIBLE);
		
		JSONObject params = new JSONObject();
		// Cleared before the request so the shared list does not hold another order's products
		// while this one loads; the listener later replaces it with a new list.
		ApiClient.getInstance().cartHistoryList.clear();
		
		try {
			
			params.put("secret_key", getString(R.string.apy_key_ws).toString());
			params.put("token", token);
			params.put("id_orden", orderId);
			
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
		String url = ApiClient.getInstance().orderDetailUrl;
		Log.i(tag, "url->"+url);
		JsonObjectRequest jr = new JsonObjectRequest(Request.Method.POST, url, params, new Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				progressBar.setVisibility(View.GONE);

				Log.d("prueba ws", response.toString());
				try {
					
					// The reply is copied through its text into the field. A missing
					// codigo_respuesta or mensaje_respuesta throws and is only logged, leaving the
					// product list empty.
					DetailMyOrderActivity.this.response = new JSONObject(response.toString());
					
					codigoRespuesta = DetailMyOrderActivity.this.response.getString("codigo_respuesta");
					mensajeRespuesta = DetailMyOrderActivity.this.response.getString("mensaje_respuesta");
					
					if(codigoRespuesta.contentEquals("0")){
						
						dialog = new MessageDialog(DetailMyOrderActivity.this)
						.setTitle(R.string.informacion)
						.setMessage(mensajeRespuesta)
						.setPositiveButton(R.string.OK, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								
								dialog.dismiss();
								finish();
							}
						});
						dialog.show();
						
					}else{
						
						// The shared list is replaced rather than filled, so the list cleared
						// earlier is dropped.
						ApiClient.getInstance().cartHistoryList = DetailMyOrderActivity.this.parseProducts(DetailMyOrderActivity.this.response);
						
						// An empty list sets no adapter, so the list view gets no rows from this
						// reply.
						if(ApiClient.getInstance().cartHistoryList.size() > 0){
							productAdapter = new CartAdapter2(DetailMyOrderActivity.this, R.layout.row_my_orders_product, ApiClient.getInstance().cartHistoryList);
							// The product adapter is wrapped so its rows fade in, and the wrapper
							// is given the list view before it is set as that view's adapter.
							animationAdapter = new com.nhaarman.listviewanimations.appearance.simple.AlphaInAnimationAdapter(productAdapter);
							animationAdapter.setAbsListView(orderList);
							orderList.setAdapter(animationAdapter);		
						}	
					}	
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		}, new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Failures only hide the progress bar and log, so the screen keeps the header with
				// no products.
				progressBar.setVisibility(View.GONE);
				
				VolleyLog.d("prueba ws", "Error: " + error.getMessage());
				}
			}) {
			
			@Override
			public Request.Priority getPriority() {
				
				return super.getPriority();
			}
			
			@Override
			public Map<String, String> getHeaders() {
				// Sends only a JSON content type; the token travels in the body instead of a
				// header.
				String contentType= "application/json"; 
		        Map<String,String> headers = new HashMap<String, String>();
		        headers.put("Content-Type", contentType);
				return headers;
				}
		};
		
		// Adding request to request queue
		ApiClient.getInstance().addToRequestQueue(jr,DetailMyOrderActivity.class.getName(),getApplicationContext());
	}
	
	/**
	 * Builds a Carrito for each element of "productos", copying nine string fields, with the array
	 * read as text and parsed again. A missing "productos" or any missing field stops parsing,
	 * reports the error and returns the items read so far. For example, a failure on the third
	 * product gives a list of two.
	 */
	private ArrayList<Carrito> parseProducts(JSONObject response){
		
		ArrayList<Carrito> list = new ArrayList<Carrito>();
		
		try {
			
			JSONArray jArray = new JSONArray(response.getString("productos"));
		
			if(jArray.length()>0){
				
				for (int i = 0; i < jArray.length(); i++) {
					
					Carrito cart = new Carrito();
					JSONObject productJson = (JSONObject) jArray.get(i);
					
					cart.setIdElemento(productJson.getString("id_elemento"));
					cart.setIdProducto(productJson.getString("id_producto"));
					cart.setNombreProducto(productJson.getString("nombre_producto"));
					cart.setPrecioProducto(productJson.getString("precio_producto"));
					cart.setImagenProducto(productJson.getString("imagen_producto"));
					cart.setModificadores(productJson.getString("modificadores"));
					cart.setSide(productJson.getString("acompanamiento"));
					cart.setModifierCount(productJson.getString("cantidad_modificadores"));
					cart.setDrink(productJson.getString("bebida"));
					list.add(cart);
				}
			}
		} catch (JSONException e) {
			
			com.crash.reporting.ErrorReporter.report(e, "critical", "Producto no encontrado al obtener producto orden");
			e.printStackTrace();
		}
		return list;
	}
	
	/**
	 * Listener del botón de la barra de acción
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The Up arrow closes the screen, and other items go to the superclass.
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
			
		default:
			result =  super.onOptionsItemSelected(item);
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
	protected void onStart() {
		
		super.onStart();
	}

	@Override
	protected void onResume() {
		
		super.onResume();
	}

	@Override
	public void onClick(View view) {

		// Only the reorder button is wired to this listener; the identity check keeps other views
		// from opening the confirmation.
		if(view == reorderButton){
			
			confirmDialog = new MessageDialog(this)
			.setTitle(R.string.confirmacion)
			.setMessage(R.string.message_confirma_reorden)
			.setPositiveButton(R.string.OK, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					try {
						// Exceptions from building or queueing the request are reported, and the
						// confirmation is dismissed in either case.
						reorder(order.getId());
					} catch (Exception e) {
						com.crash.reporting.ErrorReporter.report(e, "critical", "Error al reordenar");
						e.printStackTrace();
					}
					
					confirmDialog.dismiss();
				}
			})
			.setNegativeButton(R.string.cancel, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					confirmDialog.dismiss();
				}
			});
			confirmDialog.show();
		}
		
	}
	
	/**
	 * Posts the same three parameters as loadOrderDetail to reorderUrl. Code "0" only shows the
	 * reply's message; any other code shows it and opens Cart on OK. Its listener overwrites the
	 * same reply fields and dialog as the detail request.
	 */
	public void reorder(String orderId){			
		JSONObject params = new JSONObject();
		
		try {
			
			params.put("secret_key", getString(R.string.apy_key_ws).toString());
			params.put("token", token);
			params.put("id_orden", orderId);
			
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
		String url = ApiClient.getInstance().reorderUrl;
		
		JsonObjectRequest jr = new JsonObjectRequest(Request.Method.POST, url, params, new Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				
				Log.d("prueba ws", response.toString());
				try {
								
					codigoRespuesta = response.getString("codigo_respuesta");
					mensajeRespuesta = response.getString("mensaje_respuesta");
					
					if(codigoRespuesta.contentEquals("0")){
						
						dialog = new MessageDialog(DetailMyOrderActivity.this)
						.setTitle(R.string.informacion)
						.setMessage(mensajeRespuesta)
						.setPositiveButton(R.string.OK, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
						dialog.show();
						
					}else{
						
						dialog = new MessageDialog(DetailMyOrderActivity.this)
						.setTitle(R.string.informacion)
						.setMessage(mensajeRespuesta)
						.setPositiveButton(R.string.OK, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
								
								// OK both dismisses the dialog and opens Cart, so this screen
								// stays beneath the cart.
								Intent cartIntent = new Intent(DetailMyOrderActivity.this, Cart.class);
								startActivity(cartIntent);
							}
						});
						dialog.show();
						
					}
						
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		}, new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {

				// Errors are logged and the user is told that the reorder did not happen.
				VolleyLog.d("prueba ws", "Error: " + error.getMessage());
				Toast.makeText(DetailMyOrderActivity.this, R.string.message_error, Toast.LENGTH_SHORT).show();
				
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
		ApiClient.getInstance().addToRequestQueue(jr,DetailMyOrderActivity.class.getName(),getApplicationContext());
	}
}
