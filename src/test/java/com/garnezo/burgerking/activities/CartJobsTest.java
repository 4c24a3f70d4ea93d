/*
 * Robolectric tests that drive the cart screen, opened from the main screen's cart icon, against
 * the replacement web service, which setUp resets before each test. A logged-in user's lines are
 * put on the server through CartService, while a guest's lines go straight into the local cart
 * database. Each test then opens the cart, waits until the total text and the row count both
 * match, and reads or taps the rows. The static helpers at the end are shared with the checkout
 * tests, which call add, openCart and waitCart in that same order.
 */
package com.garnezo.burgerking.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.garnezo.burgerking.MainActivity;
import com.garnezo.burgerking.R;
import com.garnezo.burgerking.Ui;
import com.garnezo.burgerking.adapters.CartService;
import com.garnezo.burgerking.utils.database.CartDatabaseHelper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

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
import org.robolectric.shadows.ShadowToast;

import replacement.WebService;

/** Cart jobs: the cart of a user and of a guest, removing a line, the minimum order. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp") // room for every row
public class CartJobsTest {

    @Before
    public void setUp() {
        // Restores the seed data and clears the set of unanswered requests, so waitForReplies in
        // one test never waits on a request from an earlier one.
        Ui.freshService();
    }

    @Test
    public void cartShowsTheUsersServerLinesAndTotalAndSwipeReloadsIt() throws Exception {
        String token = Ui.logIn("ana", "secreto1");
        add(token, "101", "201");
        ActivityController<Cart> c = openCart(main());
        Cart cart = c.get();
        // 47.00 is the burger's 35.00 plus the fries' 12.00. Waiting on the total and the row
        // count together keeps the rows from being read before the adapter has laid them all out.
        waitCart(cart, "Q 47.00", 2);
        List<View> rows = rows(cart); // newest first
        assertTrue(Ui.texts(rows.get(1)).startsWith("Hamburguesa clásica\n"));
        assertTrue(Ui.texts(rows.get(1)).contains("Q35.00\n"));
        assertTrue(Ui.texts(rows.get(0)).startsWith("Papas medianas\n"));
        // a burger can be personalised, fries can't; no line has modifiers yet
        assertTrue(Ui.texts(rows.get(1)).contains("Personalizar"));
        assertFalse(Ui.texts(rows.get(0)).contains("Personalizar"));
        assertEquals(View.GONE, rows.get(1).findViewById(R.id.ImageView_isModificador).getVisibility());

        // The line is added on the server only, so the open cart shows it only after the
        // pull-to-refresh reloads. 57.00 adds the soda's 10.00, and as the newest line the soda
        // becomes row 0.
        add(token, "301");
        swipeDown((ViewGroup) cart.findViewById(R.id.activity_main_swipe_refresh_layout));
        waitCart(cart, "Q 57.00", 3);
        assertTrue(Ui.texts(rows(cart).get(0)).startsWith("Gaseosa mediana\n"));
    }

    @Test
    public void aCartThatFailsToLoadLeavesNoLoadingDialog() {
        Ui.logIn("ana", "secreto1");
        WebService.failCall("usuario/carrito/lista");
        openCart(main());
        // The loading dialog is taken right after the cart opens, before the failing reply
        // arrives, so the assertion checks that the failure path hides that same dialog.
        Dialog loading = ShadowDialog.getLatestDialog();
        Ui.waitForReplies();
        assertFalse(loading.isShowing());
    }

    @Test
    public void guestCartIsPricedByTheServerAndRemovesTheTappedRowsUntilEmpty() {
        // No user logs in during this test, so the cart works from these local lines as a guest
        // cart.
        CartDatabaseHelper local = new CartDatabaseHelper(RuntimeEnvironment.getApplication());
        local.addItem("101", "Hamburguesa clásica", "35.00", "");
        local.addItem("201", "Papas medianas", "12.00", "");
        local.addItem("301", "Gaseosa mediana", "10.00", "");
        Cart cart = openCart(main()).get();
        waitCart(cart, "Q 57.00", 3);
        assertFalse(Ui.texts(cart.findViewById(R.id.DynamicListView_Cart)).contains("Personalizar"));

        // Guest rows keep the order the lines were added. Removing row 0 takes 35.00 off (57.00 to
        // 22.00), so it held the burger. Row 1 is then the soda, which leaves the fries at 12.00.
        remove(rows(cart).get(0));
        waitCart(cart, "Q 22.00", 2);
        remove(rows(cart).get(1));
        waitCart(cart, "Q 12.00", 1);
        assertEquals(cart.getString(R.string.message_remove_cart_successful), ShadowToast.getTextOfLatestToast());
        assertEquals("Papas medianas", local.getItems().get(0).getNombreProducto());

        // Removing the last line brings up the empty view. The total reads Q 0.00, the refresh
        // layout is gone, and the pay bar is invisible rather than gone.
        remove(rows(cart).get(0));
        Ui.waitUntil("the empty view", () -> cart.findViewById(R.id.LinearLayout_noData).isShown());
        assertEquals("Q 0.00", total(cart));
        assertEquals(View.GONE, cart.findViewById(R.id.activity_main_swipe_refresh_layout).getVisibility());
        assertEquals(View.INVISIBLE, cart.findViewById(R.id.RelativeLayout_FinalizaOrden).getVisibility());
    }

    @Test
    public void removingALineOfTheUsersCartDeletesThatLine() {
        String token = Ui.logIn("beto", "secreto2");
        add(token, "101", "201", "301");
        Cart cart = openCart(main()).get();
        waitCart(cart, "Q 57.00", 3);
        // The newest-first rows are 301, 201, 101, so row 1 is the fries. The total drops by 12.00
        // to 45.00, and the soda and burger keep their order.
        remove(rows(cart).get(1));
        waitCart(cart, "Q 45.00", 2);
        assertEquals("Producto eliminado del carrito", ShadowToast.getTextOfLatestToast());
        assertTrue(Ui.texts(rows(cart).get(0)).startsWith("Gaseosa mediana\n"));
        assertTrue(Ui.texts(rows(cart).get(1)).startsWith("Hamburguesa clásica\n"));
    }

    @Test
    public void aTotalUnderTheMinimumOrderIsRefusedAndClosesTheCart() {
        String token = Ui.logIn("carla", "secreto3");
        // One burger at 35.00 stays under the 40.00 minimum, so this total is what gets refused.
        add(token, "101");
        // the minimum follows the schedule stored by an earlier visit of the dashboard
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The first main screen stores the schedule. Pausing and resuming it after that is what
        // gets precio_horario stored, and the test waits to read it as 40.00 before opening the
        // cart.
        Ui.waitUntil("the schedule", () -> !Ui.pref("horario", "").isEmpty());
        main.pause().resume();
        Ui.waitUntil("the minimum order", () -> Ui.pref("precio_horario", "").equals("40.00"));
        Cart cart = openCart(main.get()).get();
        waitCart(cart, "Q 35.00", 1);

        cart.findViewById(R.id.Button_pagarAhora).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(cart.getString(R.string.message_carrito_cantidad, "40.00"),
                shadowOf(dialog).getMessage().toString());
        // The refusal opens no screen, and tapping the dialog's positive button is what finishes
        // the cart.
        assertEquals(null, shadowOf(cart).getNextStartedActivity());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(cart.isFinishing());
    }

    // ---- helpers (also used by the custom order and checkout tests) ----

    static MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Adds each product to the user's cart as the product screens do, one answer at a time. */
    static void add(String token, String... plus) {
        for (String plu : plus) {
            // Counting toasts before each call and waiting for one more means each reply arrives
            // before the next product is sent. The lines are therefore added in the order given,
            // which the row-order checks rely on.
            int toasts = ShadowToast.shownToastCount();
            new CartService().addProductToCart(RuntimeEnvironment.getApplication().getString(R.string.apy_key_ws),
                    token, plu, "1", RuntimeEnvironment.getApplication());
            Ui.waitUntil("adding " + plu, () -> ShadowToast.shownToastCount() > toasts);
        }
    }

    /** The cart icon of the main screen. */
    static ActivityController<Cart> openCart(MainActivity main) {
        // Clearing first makes getNextStartedActivity return the intent this menu click starts,
        // not one left by an earlier step.
        shadowOf(main).clearNextStartedActivities();
        shadowOf(main).clickMenuItem(R.id.action_addCart);
        return Robolectric.buildActivity(Cart.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    static String total(Cart cart) {
        return ((TextView) cart.findViewById(R.id.textView_precioTotal)).getText().toString();
    }

    static void waitCart(Cart cart, String total, int lines) {
        Ui.waitUntil("the total " + total, () -> total.equals(total(cart)) && rows(cart).size() == lines);
    }

    static List<View> rows(Cart cart) {
        ListView list = (ListView) cart.findViewById(R.id.DynamicListView_Cart);
        List<View> rows = new ArrayList<>();
        // Only the list's children, the rows laid out on screen, are counted. The h1000dp height
        // keeps every line laid out, so the count matches the cart's lines.
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    /** The row's delete icon (its id is the row position, so it is found next to "Eliminar"). */
    static void remove(View row) {
        ((ViewGroup) Ui.withText(row, "Eliminar").getParent()).getChildAt(0).performClick();
    }

    /**
     * Pulls the list down as a finger does. The host draws no frames, so the end of the spinner's
     * animation, which makes the layout call its refresh listener, is delivered here.
     */
    static void swipeDown(ViewGroup layout) throws Exception {
        long t = SystemClock.uptimeMillis();
        float[] ys = {10, 60, 200, 400};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < ys.length; i++) {
            // All events share the down time t and are 50 ms apart at x 100: a down at y 10, moves
            // to 60 and 200, and an up at 400. The layout sees one continuous 390-pixel pull.
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * i, actions[i], 100, ys[i], 0));
        }
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        // View's private onAnimationEnd is reached by reflection and called on the layout's child
        // at index 1. If the layout's child order differed, another view would get the call and
        // the refresh listener would never run.
        end.invoke(layout.getChildAt(1));
    }
}
