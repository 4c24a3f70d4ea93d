/*
 * Robolectric tests for the "Mis órdenes" list, the order detail and reordering, each started from
 * MainActivity. Orders are made by order() and post(), which send the app's own ApiClient URLs
 * through its request queue and wait for each reply. WebService.setOrderStatus then moves an order
 * by its id, which counts up from 1 in order of creation. openFromDrawer() sets the shared fields
 * controller, main and list, which the other helpers read. tearDown pauses the controller after
 * each test, and openFromDrawer calls it before building a new activity, so the list's 30 s reload
 * thread of an earlier screen stops posting. Expected row texts are rebuilt from an order's date
 * with MONTHS and WEEKDAYS.
 */
package com.garnezo.burgerking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.widget.GridView;
import android.widget.ListView;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.garnezo.burgerking.activities.Cart;
import com.garnezo.burgerking.activities.DetailMyOrderActivity;
import com.garnezo.burgerking.activities.LoginActivity;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import replacement.WebService;

/** My orders, order detail and reorder, run from MainActivity against the replacement web service. */
@RunWith(RobolectricTestRunner.class)
public class MyOrdersJobsTest {

    /**
     * Indexed by month value minus 1, so month 3 gives MONTHS[2], "MAR".
     */
    private static final String[] MONTHS = {"ENE", "FEB", "MAR", "ABR", "MAY", "JUN", "JUL", "AGO", "SEP", "OCT", "NOV", "DIC"};
    /**
     * Indexed by ISO day-of-week value minus 1, so Monday (1) gives "Lunes" and Sunday (7) gives
     * "Domingo".
     */
    private static final String[] WEEKDAYS = {"Lunes", "Martes", "Miercoles", "Jueves", "Viernes", "Sábado", "Domingo"};

    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private RecyclerView list;

    @Before
    public void setUp() {
        Ui.freshService();
    }

    /** Leaving the screen stops its 30 s reload thread. */
    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause();
        }
    }

    @Test
    public void myOrdersListNewestFirstWithDateMealAndTheStatusTheKitchenMovesOn() throws Exception {
        String token = Ui.logIn("ana", "secreto1");
        // The first order has a side and a drink. Its date and time are kept to build the expected
        // row texts.
        JSONObject first = order(token, "101", "501", "601");
        order(token, "201", null, null);
        // Order 1 gets status "6", which the list shows with the "Pedir de nuevo" button. The
        // newer order 2 keeps "Ver orden".
        WebService.setOrderStatus(1, "6");
        openFromDrawer();
        Ui.waitUntil("both statuses", () -> rows().contains("Ver orden\n"));
        LocalDate day = LocalDate.parse(first.getString("fecha"));
        // A plain string compare works for zero-padded HH:mm:ss. For example, "14:30:00" sorts
        // after "11:00:00" and gives "Almuerzo", while "11:00:00" itself gives "Desayuno".
        String meal = first.getString("hora").compareTo("11:00:00") > 0 ? "Almuerzo" : "Desayuno";
        String row = MONTHS[day.getMonthValue() - 1] + "\n" + day.getDayOfMonth() + "\n"
                + WEEKDAYS[day.getDayOfWeek().getValue() - 1] + "\n" + meal + "\n";
        // Newest first: order 2 in progress, then the delivered order 1. Both orders are made in
        // the same run, so one row text stands for both.
        assertEquals(main.getString(R.string.my_orders) + "\n" + row + "Ver orden\n" + row + "Pedir de nuevo\n", rows());

        // The kitchen moves the newest order on; the list reloads itself every 30 s.
        WebService.setOrderStatus(2, "6");
        // Order 2 is now moved as well. Without the list's own 30 s reload the new status would
        // never appear, since nothing else reopens the screen.
        Ui.run(20000);
        Ui.waitUntil("the new status", () -> rows().endsWith("Pedir de nuevo\n" + row + "Pedir de nuevo\n"));
    }

    @Test
    public void rowsScrolledOntoOlderOrdersShowTheirOwnStatus() throws Exception {
        String token = Ui.logIn("ana", "secreto1");
        // Sixteen orders give more rows than fit on screen, so rows get reused while scrolling.
        for (int i = 0; i < 16; i++) {
            order(token, "201", null, null);
        }
        WebService.hold("usuario/ordenes/consultar");
        openFromDrawer();
        Ui.waitUntil("the rows", () -> list.getChildCount() > 1);
        // The rows move on to older orders while the newest orders' statuses are on the way.
        scroll(100);
        // Ids 9 to 16 are the eight newest orders, shown at the top, and their statuses change
        // while the status replies are held.
        for (int id = 9; id <= 16; id++) {
            WebService.setOrderStatus(id, "6");
        }
        WebService.release();
        Ui.waitForReplies();
        // At the bottom only the older, in-progress orders show. A reused row must show its own
        // order's status, not the reply meant for the order it showed before.
        assertTrue(rows(), rows().contains("Ver orden") && !rows().contains("Pedir de nuevo"));

        // Rows that showed the delivered newest orders move on to the older orders in progress.
        scroll(-100);
        Ui.waitUntil("the delivered orders", () -> rows().contains("Pedir de nuevo"));
        // Scrolling back down again, after the delivered rows have shown, must not carry "Pedir de
        // nuevo" onto the older orders' rows.
        scroll(100);
        Ui.waitForReplies();
        assertTrue(rows(), rows().contains("Ver orden") && !rows().contains("Pedir de nuevo"));
    }

    @Test
    public void orderDetailShowsLinesWithSideDrinkAndPriceStatusPaymentAndCode() throws Exception {
        String token = Ui.logIn("ana", "secreto1");
        order(token, "101", "502", "602");
        openFromDrawer();
        Ui.waitUntil("the status", () -> rows().contains("Ver orden"));
        final Activity detail = openDetail("Ver orden");
        Ui.waitUntil("the lines", () -> texts(detail).contains("Hamburguesa clásica"));
        String shown = texts(detail);
        // Each expected text must be followed by a newline, so it has to match a whole line and
        // not only the start of one.
        for (String text : new String[]{"Tu orden está pendiente de aprobación", "Pedido No. 101", "Código de orden: AND-1",
                "Total: Q 42.00", "Método de pago: Efectivo", "Hamburguesa clásica\nAros de cebolla (+Q3.00)\nTé frío grande\nQ42.00"}) {
            assertTrue(text + " in " + shown, shown.contains(text + "\n"));
        }
        // An order still in progress offers no reorder button in its detail.
        assertFalse(shown, shown.contains("Pedir de nuevo"));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp") // the card data leaves the lines no room on the default 470dp screen
    public void cardPaidOrderDetailShowsTheCardAuthorisationAndReference() throws Exception {
        String token = Ui.logIn("ana", "secreto1");
        // Approved payments make the card order come back with its authorisation and reference,
        // which the expected text then reuses.
        WebService.setPaymentsApproved(true);
        // The extra pairs come after the defaults, and JSONObject.put replaces the earlier
        // "metodo_pago", so this order is paid by card.
        JSONObject paid = order(token, "201", null, null, "metodo_pago", "tarjeta", "tarjeta_numero", "4111111111111111");
        openFromDrawer();
        final Activity detail = openDetail("Ver orden");
        Ui.waitUntil("the lines", () -> texts(detail).contains("Papas medianas"));
        assertTrue(texts(detail), texts(detail).contains("Método de pago: VISA\nNúmero de Tarjeta: XXXXXXXXXXXX1111\n"
                + "Número de afiliación: 0012345\nNúmero de auditoría: 000001\nAutorización: " + paid.getString("autorizacion")
                + "\nReferencia: " + paid.getString("referencia") + "\nMensaje: Transacción aprobada\n"));
    }

    @Test
    public void deliveredOrderIsReorderedFromTheListAndTheCartOpensWithIt() throws Exception {
        String token = Ui.logIn("ana", "secreto1");
        order(token, "101", "502", "602");
        WebService.setOrderStatus(1, "6");
        openFromDrawer();
        final Activity detail = openDetail("Pedir de nuevo");
        Ui.waitUntil("the lines", () -> texts(detail).contains("Hamburguesa clásica"));
        assertTrue(texts(detail).contains("Tu orden fue entregada\n"));
        Ui.withText(detail.getWindow().getDecorView(), "Pedir de nuevo").performClick();
        // Tapping the button only asks for confirmation. Nothing is sent until the positive button
        // is pressed.
        assertEquals("¿Deseas pedir de nuevo esta orden?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        click(AlertDialog.BUTTON_POSITIVE);
        Ui.waitUntil("the reply", () -> "Los productos de la orden se agregaron a su carrito"
                .contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        // Closing the success message starts Cart, which must then show the reordered line with
        // its side, drink and price.
        click(AlertDialog.BUTTON_POSITIVE);
        Intent next = shadowOf(detail).getNextStartedActivity();
        assertEquals(Cart.class.getName(), next.getComponent().getClassName());
        final Cart cart = Robolectric.buildActivity(Cart.class, next).setup().get();
        Ui.waitUntil("the cart", () -> texts(cart).contains("Hamburguesa clásica\nAros de cebolla (+Q3.00)\nTé frío grande\nQ42.00\n"));
    }

    @Test
    public void guestOpeningMyOrdersFromTheDashboardIsAskedToLogIn() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        final GridView grid = (GridView) main.findViewById(R.id.gridView_dashboard);
        Ui.waitUntil("the dashboard", () -> grid.getChildCount() == 4);
        // Child 3 is the orders tile. A guest gets a log-in prompt instead of the list.
        grid.getChildAt(3).findViewById(R.id.imageView_dashboard).performClick();
        Ui.run(300);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.message_msgLogin), shadowOf(dialog).getMessage());
        Ui.run(31000); // a guest's list is not reloaded every 30 s: no loading dialog over the prompt
        // The same dialog is still the latest, so no loading dialog has opened over the prompt.
        assertSame(dialog, ShadowDialog.getLatestDialog());
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The positive button starts LoginActivity and closes the prompt.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void noOrdersLeaveTheListEmptyAndAnUnreadableStatusShowsTheErrorText() throws Exception {
        String token = Ui.logIn("ana", "secreto1");
        openFromDrawer();
        // With no orders, the loading dialog closes and the list gets no adapter.
        Ui.waitUntil("the reply", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertNull(list.getAdapter());
        order(token, "201", null, null);
        // A status text the app cannot read shows "Error al consultar" and no button on the row.
        WebService.setOrderStatus(1, "en camino");
        openFromDrawer();
        Ui.waitUntil("the row", () -> rows().contains("Error al consultar"));
        assertFalse(rows().contains("Ver orden"));
    }

    @Test
    public void detailClosesOfflineAndOnAnOrderTheServiceNoLongerKnows() throws Exception {
        String token = Ui.logIn("ana", "secreto1");
        order(token, "201", null, null);
        // Status "7" also shows the "Pedir de nuevo" button.
        WebService.setOrderStatus(1, "7");
        openFromDrawer();
        final Activity detail = openDetail("Pedir de nuevo");
        Ui.waitUntil("the lines", () -> texts(detail).contains("Papas medianas"));

        // After the service is reset it no longer knows the order. The reorder is refused with its
        // message, and the detail stays open with nothing started.
        WebService.reset();
        Ui.withText(detail.getWindow().getDecorView(), "Pedir de nuevo").performClick();
        click(AlertDialog.BUTTON_POSITIVE);
        Ui.waitUntil("the refusal", () -> "La orden no existe".contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        click(AlertDialog.BUTTON_POSITIVE);
        assertNull(shadowOf(detail).getNextStartedActivity());
        assertFalse(detail.isFinishing());

        // Reopening the detail now fails on loading the order. Its refusal dialog finishes the
        // screen once confirmed.
        final Activity again = openDetail("Pedir de nuevo");
        Ui.waitUntil("the refusal", () -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("La orden no existe", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(again.isFinishing());

        // The mobile network is marked disconnected. The detail then only shows the
        // connection-error toast and finishes without asking the service.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, false));
        Activity offline = openDetail("Pedir de nuevo");
        assertEquals(main.getString(R.string.error_conection), ShadowToast.getTextOfLatestToast());
        assertTrue(offline.isFinishing());
    }

    /** Opens MainActivity for the logged-in user and taps "Mis órdenes" in the drawer. */
    private void openFromDrawer() {
        // Pauses any earlier MainActivity first, so its reload thread stops before a second one
        // starts.
        tearDown();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // Cleared so the next started intent read by openDetail comes from this list and not from
        // an earlier screen.
        shadowOf(main).clearNextStartedActivities();
        final ListView drawer = (ListView) main.findViewById(R.id.list_view);
        Ui.waitUntil("the drawer", () -> drawer.getAdapter() != null);
        // Drawer position 4 is "Mis órdenes".
        drawer.performItemClick(null, 4, 4);
        Ui.waitUntil("my orders", () -> main.findViewById(R.id.RecyclerView_myOrders) != null);
        list = (RecyclerView) main.findViewById(R.id.RecyclerView_myOrders);
    }

    /** Taps the row button with this text and opens the screen it starts. */
    private Activity openDetail(String button) {
        Ui.waitUntil("the button " + button, () -> Ui.withText(list, button) != null);
        Ui.withText(list, button).performClick();
        // The row button must start DetailMyOrderActivity, which is then built from that very
        // intent.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(DetailMyOrderActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(DetailMyOrderActivity.class, next).setup().get();
    }

    /** Scrolls the list by dy pixels at a time, as a finger does, to its end in that direction. */
    private void scroll(int dy) {
        // A positive dy scrolls toward the end of the list (older orders, since newest come
        // first), a negative dy back toward the top. The loop stops when no more scrolling in that
        // direction is possible.
        while (list.canScrollVertically(dy)) {
            list.scrollBy(0, dy);
            Ui.run(20);
        }
    }

    private String rows() {
        return Ui.texts(list);
    }

    private static String texts(Activity activity) {
        return Ui.texts(activity.getWindow().getDecorView());
    }

    private static void click(int button) {
        // Always presses a button of the latest alert dialog, so any newer dialog would take the
        // click.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        Ui.run(100);
    }

    /** An order as the checkout makes it (cart line, side, drink, address, cash unless payment says otherwise). */
    static JSONObject order(String token, String plu, String side, String drink, String... payment) throws JSONException {
        // Adds the product, then reads the cart to find the new line's id.
        post(ApiClient.addToCartUrl, "token", token, "id_producto", plu, "cantidad_productos", "1");
        JSONArray lines = post(ApiClient.cartListUrl, "token", token).getJSONArray("carrito_elementos");
        String line = lines.getJSONObject(0).getString("id_elemento"); // newest first
        // A null side skips both the side and the drink, so a drink passed with no side is
        // ignored.
        if (side != null) {
            post(ApiClient.addComboUrl, "id_elemento", line, "id_producto", side);
            post(ApiClient.addDrinkUrl, "id_elemento", line, "id_producto", drink);
        }
        // An address is saved on every call, and the first one the service lists is used.
        Ui.saveAddress(token, "Casa");
        String address = post(ApiClient.addressesListUrl, "token", token).getJSONArray("direcciones")
                .getJSONObject(0).getString("id_direccion");
        // Defaults are cash with "pago" of 500. These pairs come first, so the payment pairs added
        // after them replace any key they repeat.
        List<String> pairs = new ArrayList<>(Arrays.asList("token", token, "id_direccion", address, "metodo_pago", "efectivo", "pago", "500"));
        pairs.addAll(Arrays.asList(payment));
        return post(ApiClient.createOrderUrl, pairs.toArray(new String[0]));
    }

    /** Posts one of the app's calls through ApiClient's queue and waits for the reply. */
    static JSONObject post(String url, String... pairs) throws JSONException {
        Context app = RuntimeEnvironment.getApplication();
        // Every body carries the API key from the app's resources under "secret_key", then the
        // key/value pairs in order.
        JSONObject body = new JSONObject().put("secret_key", app.getString(R.string.apy_key_ws));
        // Pairs are read as key, value, key, value. An odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < pairs.length; i += 2) {
            body.put(pairs[i], pairs[i + 1]);
        }
        final JSONObject[] reply = {null};
        // An error reply is turned into an empty JSONObject so the wait still ends. A caller
        // reading a missing array from it then gets a JSONException.
        ApiClient.getInstance().addToRequestQueue(new JsonObjectRequest(Request.Method.POST, url, body,
                r -> reply[0] = r, e -> reply[0] = new JSONObject()), "test", app);
        Ui.waitUntil(url, () -> reply[0] != null);
        return reply[0];
    }
}
