package com.garnezo.burgerking.activities;

import android.content.Intent;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.garnezo.burgerking.ApiClient;
import com.garnezo.burgerking.R;
import com.garnezo.burgerking.fragments.ProductoDetalleFragment;

/**
 * Product detail screen. It hosts ProductoDetalleFragment, which reads the "producto" and
 * "sugerencia" extras itself, and shows the cart icon with its badge.
 */
public class ProductoDetalleActivity extends AppCompatActivity {

    /**
     * The cart icon of this screen; CartService refreshes its badge after an add to cart.
     */
    public static LayerDrawable cartIconDrawable;
    /**
     * Stays "blank" when no token is stored, and that value is passed on to the cart count request
     * as it stands.
     */
    private String token = "blank";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_producto_detalle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        token = PreferenceManager.getDefaultSharedPreferences(this).getString("token", token);

        // On a recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.FrameLayout_productoDetalle, new ProductoDetalleFragment())
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // The cart badge is drawn at once from the last known count and then refreshed from the
        // server for this token, as in MainActivity.
        cartIconDrawable = (LayerDrawable) menu.findItem(R.id.action_addCart).getIcon();
        // The static field now holds this screen's icon, replacing the one from any earlier detail
        // screen.
        ApiClient.updateBadge(getApplicationContext(), cartIconDrawable, ApiClient.cartCount);
        // A failed refresh is only printed, so the menu still shows with the last known count.
        try {
            ApiClient.loadCartCount(getApplicationContext(), cartIconDrawable, token);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The cart icon opens the cart, while Up only closes this screen.
        if (item.getItemId() == R.id.action_addCart) {
            startActivity(new Intent(this, Cart.class));
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
