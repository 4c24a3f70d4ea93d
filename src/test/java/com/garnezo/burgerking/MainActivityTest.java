/*
 * Robolectric tests that build MainActivity and check its start-up jobs: the no-connection dialog,
 * the drawer's navigation to fragments and activities, the logged-in drawer header, the cart count
 * kept in the static ApiClient.cartCount, and the two-press back exit. Tests that need a logged-in
 * user log in and fill the cart before building the activity, so what the activity shows can only
 * come from its own start. Most tests build through the start helper. The network test sets the
 * network state on an unbuilt controller instead, because the check happens during setup.
 */
package com.garnezo.burgerking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.garnezo.burgerking.activities.AddressActivity;
import com.garnezo.burgerking.activities.LoginActivity;
import com.garnezo.burgerking.adapters.CartService;
import com.garnezo.burgerking.fragments.MyOrdersFragment;
import com.garnezo.burgerking.fragments.OfertFragment;
import com.garnezo.burgerking.fragments.ProductosFragment;
import com.garnezo.burgerking.fragments.Ubication_tab_fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import replacement.WebService;

/** The main screen's jobs: no-network dialog, drawer, logged-in header, cart badge, exit. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Application context used to resolve the string resources that the expected texts are
     * compared with.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Ui.freshService();
    }

    /**
     * Builds MainActivity through setup(), which runs create, start and resume, and returns the
     * activity.
     */
    private MainActivity start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.run(300);
        return main;
    }

    @Test
    public void withoutNetworkTheNoConnectionDialogClosesTheApp() {
        // The controller is only built here, not set up, so the network state can be changed
        // before the activity's creation looks at it.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        MainActivity main = controller.get();
        ShadowConnectivityManager network = shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE));
        // Both mobile and Wi-Fi are marked disconnected, so the activity sees no connection
        // whichever type it queries.
        for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            network.setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, true, NetworkInfo.State.DISCONNECTED));
        }
        controller.setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.noConexionRed), shadowOf(dialog).getMessage().toString());
        // The dialog's positive button is expected to finish the activity, which isFinishing then
        // confirms.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void drawerItemsOpenTheirScreensAndTheGuestHeaderOpensLogin() {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = screen.get();
        Ui.run(300);
        ListView drawer = (ListView) main.findViewById(R.id.list_view);
        // Drawer positions 1 to 4 map to these fragments in this order. Position 0 is not tapped
        // here; the guest's log-in entry is found by its text instead.
        Class<?>[] screens = {ProductosFragment.class, Ubication_tab_fragment.class, OfertFragment.class,
                MyOrdersFragment.class};
        // Each position p is checked against screens[p - 1], so adding a drawer entry means adding
        // its class here in the same order.
        for (int position = 1; position <= screens.length; position++) {
            drawer.performItemClick(null, position, position);
            Ui.run(200);
            Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
            assertEquals(screens[position - 1], shown.getClass());
        }
        // Position 5 starts AddressActivity as a new activity rather than swapping the content
        // frame, so the started intent is checked instead of the fragment.
        drawer.performItemClick(null, 5, 5);
        assertEquals(AddressActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        Ui.openDrawer(main);
        Ui.withText(drawer, app.getString(R.string.iniciar_sesion)).performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        screen.pause(); // stops the orders list's 30 s reload thread, which would post into later tests
    }

    @Test
    public void loggedInStartShowsTheUserNameAndTheServiceCartCount() {
        String token = Ui.logIn("ana", "secreto1");
        CartService cart = new CartService();
        // Two different products, each with quantity 1, so the count the activity later shows
        // should be 2.
        cart.addProductToCart(app.getString(R.string.apy_key_ws), token, "101", "1", app);
        cart.addProductToCart(app.getString(R.string.apy_key_ws), token, "201", "1", app);
        // Two toasts mean both adds have been answered before the count is reset.
        Ui.waitUntil("two items added", () -> ShadowToast.shownToastCount() == 2);
        Ui.waitForReplies(); // the counts the adds ask for, which would set it again
        // Zeroed after the adds' own count replies, so the value 2 asserted below can only come
        // from MainActivity's start.
        ApiClient.cartCount = 0;

        MainActivity main = start();
        ListView drawer = (ListView) main.findViewById(R.id.list_view);
        Ui.openDrawer(main);
        Ui.waitUntil("the user's header", () -> Ui.withText(drawer, "Ana López") != null);
        Ui.waitUntil("the cart count", () -> ApiClient.cartCount == 2);
    }

    @Test
    public void loggedInStartWhoseUserInfoFailsStillShowsTheDrawer() {
        Ui.logIn("ana", "secreto1");
        // The user-information call fails, yet the drawer's items must still appear and still
        // navigate.
        WebService.failCall("usuario/informacion");
        MainActivity main = start();
        ListView drawer = (ListView) main.findViewById(R.id.list_view);
        Ui.openDrawer(main);
        Ui.waitUntil("the drawer's items", () -> Ui.withText(drawer, app.getString(R.string.Order_now)) != null);
        drawer.performItemClick(null, 1, 1);
        Ui.run(200);
        assertEquals(ProductosFragment.class, main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getClass());
    }

    @Test
    public void guestCartCountIsZero() {
        // Zeroed first, so a guest start that never sets the count also passes. The test only
        // proves that nothing raises it above zero.
        ApiClient.cartCount = 0;
        start();
        Ui.run(500);
        assertEquals(0, ApiClient.cartCount);
    }

    @Test
    public void backTwiceExits() {
        MainActivity main = start();
        // The first back press only shows the exit toast and leaves the activity running; the
        // second one finishes it.
        main.onBackPressed();
        assertEquals(app.getString(R.string.message_click_back_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
