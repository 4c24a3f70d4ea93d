/*
 * Robolectric tests for the order-data screen reached from the cart's pay bar. checkout logs in,
 * saves an address named "Casa" directly on the service, and adds product 102. It then waits until
 * the main screen has loaded the profile and the cart shows Q 52.00, and builds the order screen
 * from the intent the pay bar started. pickAddress plays the address screen opened for a result
 * and hands its result back. refusal taps the order button and returns the toast text when nothing
 * opens. Because these helpers read the next started activity, checkout and pickAddress clear that
 * list so a later read sees only the next tap's intent.
 */
package com.garnezo.burgerking.activities;

import static com.garnezo.burgerking.activities.CartJobsTest.add;
import static com.garnezo.burgerking.activities.CartJobsTest.openCart;
import static com.garnezo.burgerking.activities.CartJobsTest.waitCart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garnezo.burgerking.ApiClient;
import com.garnezo.burgerking.MainActivity;
import com.garnezo.burgerking.R;
import com.garnezo.burgerking.Ui;
import com.garnezo.burgerking.model.Direcciones;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Checkout data (CreateOrderActivity), from the cart's pay bar. */
@RunWith(RobolectricTestRunner.class)
public class CheckoutJobsTest {

    @Before
    public void setUp() {
        Ui.freshService();
    }

    @Test
    public void checkoutIsFilledFromTheProfileAndTakesTheAddressPickedFromMyAddresses() throws Exception {
        // These fields come from the profile the main screen loaded. The billing name joins first
        // and last name into "Ana López".
        CreateOrderActivity order = checkout("ana", "secreto1", "Ana");
        assertEquals("Ana", Ui.text(order, R.id.editText_name));
        assertEquals("López", Ui.text(order, R.id.editText_lastName));
        assertEquals("55510001", Ui.text(order, R.id.editText_phoneNumber));
        assertEquals("Ana López", Ui.text(order, R.id.editText_billing_name));
        assertEquals("1234567", Ui.text(order, R.id.editText_NIT));

        pickAddress(order, "Casa");
        assertEquals("Casa", Ui.text(order, R.id.TextView_nombreDireccion));
        ((TextView) order.findViewById(R.id.editText_observations)).setText("Tocar el timbre");
        // The pay intent carries the picked address as a parcelable and the cart total as the
        // string 52.00, the price of the single line checkout added.
        order.findViewById(R.id.Button_orderNow).performClick();
        Intent pay = shadowOf(order).getNextStartedActivity();
        assertEquals(SelectPayActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals("Casa", ((Direcciones) pay.getParcelableExtra("obj_direccion")).getNombre());
        assertEquals("1234567", pay.getStringExtra("nit"));
        assertEquals("Ana López", pay.getStringExtra("nombre_facturacion"));
        assertEquals("55510001", pay.getStringExtra("telefono"));
        assertEquals("Tocar el timbre", pay.getStringExtra("observaciones"));
        assertEquals("52.00", pay.getStringExtra("carrito_total"));
    }

    @Test
    public void missingDataAnInvalidNitAndNoNetworkAreRefusedAndAnEmptyNitIsSentAsCF() throws Exception {
        CreateOrderActivity order = checkout("beto", "secreto2", "Alberto");
        String incomplete = order.getString(R.string.message_debes_completar_informacion);
        // Each step fixes the previous cause before breaking the next field, so each refusal comes
        // from the field just changed. This first one fails because no address has been picked
        // yet.
        assertEquals(incomplete, refusal(order)); // no address yet
        pickAddress(order, "Casa");
        field(order, R.id.editText_billing_name).setText("");
        assertEquals(incomplete, refusal(order));
        field(order, R.id.editText_billing_name).setText("Alberto Pérez");
        field(order, R.id.editText_phoneNumber).setText("");
        assertEquals(incomplete, refusal(order));
        field(order, R.id.editText_phoneNumber).setText("55510002");
        field(order, R.id.editText_NIT).setText("123-45");
        // A NIT with a dash, 123-45, gets its own message rather than the incomplete-data one.
        assertEquals(order.getString(R.string.message_nit_invalido), refusal(order));

        field(order, R.id.editText_NIT).setText("");
        ConnectivityManager network = (ConnectivityManager) order.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setDefaultNetworkActive(false);
        // With the default network inactive, the tap is refused with the connection error even
        // though the fields now pass.
        assertEquals(order.getString(R.string.error_conection), refusal(order));
        shadowOf(network).setDefaultNetworkActive(true);
        order.findViewById(R.id.Button_orderNow).performClick();
        // An empty NIT is not refused but reaches the pay screen as C/F.
        assertEquals("C/F", shadowOf(order).getNextStartedActivity().getStringExtra("nit"));
    }

    /**
     * Logs in, with a saved address "Casa" and a double burger in the cart, opens the cart from
     * the main screen (once it shows the profile) and taps its pay bar.
     */
    static CreateOrderActivity checkout(String user, String password, String name) throws Exception {
        String token = Ui.logIn(user, password);
        Ui.saveAddress(token, "Casa");
        add(token, "102");
        MainActivity main = CartJobsTest.main();
        Ui.waitForReplies(); // the profile (the user may be left from an earlier test)
        // Checking the name catches a profile left over from an earlier test, which would
        // otherwise fill the checkout fields.
        assertEquals(name, ApiClient.currentUser.getName());
        Cart cart = openCart(main).get();
        // 52.00 is product 102 alone.
        waitCart(cart, "Q 52.00", 1);
        // Clearing here makes the next started activity the one the pay bar opens.
        shadowOf(cart).clearNextStartedActivities();
        cart.findViewById(R.id.Button_pagarAhora).performClick();
        return Robolectric.buildActivity(CreateOrderActivity.class, shadowOf(cart).getNextStartedActivity()).setup().get();
    }

    /** "Mis direcciones", opened for a result; the address is tapped and handed back. */
    static void pickAddress(CreateOrderActivity order, String name) {
        order.findViewById(R.id.LinearLayout_myAddress).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(order).getNextStartedActivityForResult();
        AddressActivity addresses = Robolectric.buildActivity(AddressActivity.class, pick.intent).setup().get();
        ListView list = (ListView) addresses.findViewById(R.id.DynamicListView_Address);
        // The address list loads from the service, so the test waits for a row showing the name
        // before tapping it. The tapped row is that text view's parent.
        Ui.waitUntil("the addresses", () -> Ui.withText(list, name) != null);
        View row = (View) Ui.withText(list, name).getParent();
        list.performItemClick(row, list.getPositionForView(row), 0);
        // The address screen's result code and intent go back to the order screen as a return from
        // it would deliver them. Clearing afterwards keeps the pick intent from being read as the
        // order button's.
        shadowOf(order).receiveResult(pick.intent, shadowOf(addresses).getResultCode(), shadowOf(addresses).getResultIntent());
        shadowOf(order).clearNextStartedActivities();
    }

    /** Taps the order button: nothing opens, and the toast says why. */
    static String refusal(CreateOrderActivity order) {
        order.findViewById(R.id.Button_orderNow).performClick();
        // assertNull proves nothing opened. The text returned is the latest toast shown, so a tap
        // that showed no toast would return an older text.
        assertNull(shadowOf(order).getNextStartedActivity());
        return ShadowToast.getTextOfLatestToast();
    }

    static TextView field(CreateOrderActivity order, int id) {
        return (TextView) order.findViewById(id);
    }
}
