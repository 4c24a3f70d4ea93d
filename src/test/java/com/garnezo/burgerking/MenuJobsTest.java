/*
 * Robolectric tests that drive the app as a user does: from MainActivity's four dashboard tiles
 * into the menu pager, the product detail, the cart and the "Lo nuevo" list, with
 * replacement.WebService answering every call. The private helpers chain together. dashboard()
 * builds MainActivity and waits for four tiles, tile() taps one, menu() opens the menu and waits
 * for the pager's adapter, and detail() goes on from there to ProductoDetalleActivity for a named
 * product. Tests shape the service first, holding, failing or withdrawing calls and products, then
 * assert on visible texts, dialogs, toasts, stored preferences and ApiClient.cartCount. Cart
 * contents are checked by building Cart from the intent the detail screen starts.
 */
package com.garnezo.burgerking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.garnezo.burgerking.activities.Cart;
import com.garnezo.burgerking.activities.CustomOrderActivity;
import com.garnezo.burgerking.activities.ProductoDetalleActivity;
import com.garnezo.burgerking.fragments.DashboardFragment;
import com.garnezo.burgerking.fragments.MyOrdersFragment;
import com.garnezo.burgerking.fragments.OfertFragment;
import com.garnezo.burgerking.fragments.ProductosFragment;
import com.garnezo.burgerking.fragments.Ubication_tab_fragment;
import com.garnezo.burgerking.model.Productos;
import com.garnezo.burgerking.view.HorizontalListView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import replacement.WebService;

/**
 * Menu jobs (issue 6): the menu by schedule with its tabs and tutorial, the product detail, adding
 * to the cart (logged in, as a guest, and "personalizar"), "Lo nuevo" and the dashboard tiles.
 * Seed: Hamburguesas 101-103, Acompañamientos 201-202, Bebidas 301-302, Postres 401; new: 102,
 * 202, 401.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest {

    /**
     * Child indices in the dashboard grid. The tiles test maps 0 to 3 onto the menu, locations,
     * offers and orders fragments, so NEW (2) opens OfertFragment.
     */
    private static final int MENU = 0, NEW = 2; // dashboard tiles

    @Before
    public void setUp() {
        Ui.freshService();
    }

    @Test
    public void menuShowsACategoryTabEachWithItsProductsAndTheTutorialOnce() {
        MainActivity main = dashboard();
        // Left before the products arrive: they come after the menu is gone, then it opens again.
        WebService.hold("productos/lista");
        // The products call is held, so its reply cannot arrive while the menu is still showing.
        tile(main, MENU);
        // Waiting for the recorded request makes sure the held call has really been made before
        // the menu is left.
        Ui.waitUntil("the products asked for", () -> !WebService.lastRequest("productos/lista").isEmpty());
        // The fragment is kept so the test can later see that it has been detached (getActivity()
        // returns null).
        Fragment left = shown(main);
        main.onBackPressed();
        Ui.waitUntil("the menu gone", () -> left.getActivity() == null && shown(main) instanceof DashboardFragment);
        // The held reply is released to the detached fragment. The menu opened next must still
        // load normally despite that late reply.
        WebService.release();
        Ui.waitForReplies();
        ViewPager pager = menu(main);
        // Tab titles come in the category order Hamburguesas, Acompañamientos, Bebidas, Postres,
        // each ending in a newline as joined by the text collector.
        assertEquals("Hamburguesas\nAcompañamientos\nBebidas\nPostres\n", Ui.texts(main.findViewById(R.id.tabs)));
        String page = Ui.texts(pager);
        assertTrue(page, page.contains("Hamburguesa clásica\nHamburguesa doble\nHamburguesa de pollo\n"));
        // The vanilla ice cream is in the fourth tab, and its row is not among the views built
        // with the first page.
        assertFalse(page, page.contains("Helado de vainilla"));
        ImageView image = image(pager, "Hamburguesa de pollo");
        Ui.waitUntil("the product image", () -> loaded(image));
        // Opening the menu stores the schedule text under the "horario" preference.
        assertEquals("11:00 AM - 10:00 PM", Ui.pref("horario", ""));

        // The tutorial dialog must be up on the first opening of the menu.
        Dialog tutorial = ShadowDialog.getLatestDialog();
        assertTrue(tutorial.isShowing());
        Ui.withText(tutorial.getWindow().getDecorView(), main.getString(R.string.OK)).performClick();
        // Pressing OK stores "1" under "tutorial_order_now". The next opening reads this flag and
        // keeps the tutorial closed.
        assertEquals("1", Ui.pref("tutorial_order_now", "0"));
        main.onBackPressed();
        // Reopening the menu must not show the tutorial again, so the latest dialog is expected to
        // be closed.
        menu(main);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aServerErrorOnTheCategoriesClosesTheLoadingDialog() {
        MainActivity main = dashboard();
        // The categories call fails. After its error reply the loading dialog must be dismissed
        // and not stay over the screen.
        WebService.failCall("productos/categorias");
        tile(main, MENU);
        Ui.waitUntil("the categories asked for", () -> !WebService.lastRequest("productos/categorias").isEmpty());
        Ui.waitForReplies();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void productOpensItsDetailWithPriceDescriptionImageAndSuggestions() {
        ProductoDetalleActivity detail = detail("Hamburguesa doble");
        String texts = Ui.texts(detail.findViewById(R.id.FrameLayout_productoDetalle));
        // The detail's texts start with name, description and price. Each suggestion follows as
        // name, price and an "Agregar" button.
        assertTrue(texts, texts.startsWith("Hamburguesa doble\nDos carnes a la parrilla con queso.\nQ52.00\n"));
        assertTrue(texts, texts.contains("Gaseosa mediana\nQ10.00\nAgregar\nTé frío\nQ11.00\nAgregar\n"));
        ImageView image = (ImageView) detail.findViewById(R.id.ImageView_Producto);
        Ui.waitUntil("the large image", () -> image.getDrawable() != null);
    }

    @Test
    public void loggedInAddSendsTheQuantityToTheServerCartAndTheBadge() {
        Ui.logIn("ana", "secreto1");
        ProductoDetalleActivity detail = detail("Hamburguesa doble");
        EditText quantity = (EditText) detail.findViewById(R.id.EditText_countProduct);
        // The minus button does not go below 1.
        detail.findViewById(R.id.Button_min).performClick();
        assertEquals("1", quantity.getText().toString());
        quantity.setText(""); // a cleared quantity counts as 1
        // Pressing minus on a cleared field also gives 1, the same as pressing it on "1".
        detail.findViewById(R.id.Button_min).performClick();
        assertEquals("1", quantity.getText().toString());
        // From a cleared field, two plus presses give 1 + 1 + 1 = 3, which becomes the 3 in
        // cartCount.
        quantity.setText("");
        detail.findViewById(R.id.Button_plus).performClick();
        detail.findViewById(R.id.Button_plus).performClick();
        detail.findViewById(R.id.RelativeLayout_addCart).performClick();
        Ui.waitUntil("the toast", () -> "Producto agregado al carrito".equals(ShadowToast.getTextOfLatestToast()));
        Ui.waitForReplies(); // the count the add asks for (an earlier test may have left the same one)
        assertEquals(3, ApiClient.cartCount);
        // Adding one suggested drink raises the server count from 3 to 4.
        Ui.withText(detail.findViewById(R.id.HorizontalListView_otherProducts), "Agregar").performClick(); // one drink
        Ui.waitForReplies();
        assertEquals(4, ApiClient.cartCount);

        shadowOf(detail).clickMenuItem(R.id.action_addCart);
        Cart cart = Robolectric.buildActivity(Cart.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        // The expected total is 3 × Q52.00 = Q156.00 for the burgers plus Q10.00 for the drink,
        // giving Q166.00.
        Ui.waitUntil("the cart", () -> Ui.texts(cart.findViewById(R.id.textView_precioTotal)).equals("Q 166.00\n"));
        String lines = Ui.texts(cart.findViewById(R.id.DynamicListView_Cart)); // newest first
        assertTrue(lines, lines.startsWith("Gaseosa mediana\nQ10.00\n") && lines.contains("Hamburguesa doble\nQ52.00\n"));
    }

    @Test
    public void personalizarAddsTheProductAndOpensTheCartOnItsCustomisation() throws Exception {
        String token = Ui.logIn("ana", "secreto1");
        Ui.post("usuario/carrito/agregar", new JSONObject().put("token", token).put("id_producto", "201")
                .put("cantidad_productos", "1")); // the cart already holds fries, line 1001
        ProductoDetalleActivity detail = detail("Hamburguesa doble");
        // "Personalizar" adds the product and opens Cart directly, so the intent is checked before
        // the cart is built from it.
        detail.findViewById(R.id.RelativeLayout_addCart_personalize).performClick();
        Intent open = shadowOf(detail).getNextStartedActivity();
        assertEquals(Cart.class.getName(), open.getComponent().getClassName());
        // Cleared so that only an activity started by the cart, not one left by the detail screen,
        // can satisfy the wait below.
        shadowOf(detail).clearNextStartedActivities();
        Cart cart = Robolectric.buildActivity(Cart.class, open).setup().get();
        // One-element array so the lambda can store the intent it finds for the asserts after the
        // wait.
        Intent[] custom = {null};
        Ui.waitUntil("the customisation", () -> (custom[0] = shadowOf(cart).getNextStartedActivity()) != null);
        assertEquals(CustomOrderActivity.class.getName(), custom[0].getComponent().getClassName());
        assertEquals("1002", custom[0].getStringExtra("id_elemento"));
        assertEquals("2", custom[0].getStringExtra("modificador_unico"));
        CustomOrderActivity order = Robolectric.buildActivity(CustomOrderActivity.class, custom[0]).setup().get();
        Ui.waitUntil("the modifiers", () -> Ui.texts(order.getWindow().getDecorView()).contains("Extra queso"));
    }

    @Test
    public void guestAddGoesToTheLocalCartWhichTheServicePrices() {
        ProductoDetalleActivity detail = detail("Hamburguesa clásica");
        // One plus press raises the quantity from 1 to 2.
        detail.findViewById(R.id.Button_plus).performClick();
        detail.findViewById(R.id.RelativeLayout_addCart).performClick();
        // For a guest the add is local, so the toast is checked at once without waiting for a
        // reply.
        assertEquals("Producto agregado al carrito", ShadowToast.getTextOfLatestToast());
        HorizontalListView suggestions = (HorizontalListView) detail.findViewById(R.id.HorizontalListView_otherProducts);
        Ui.withText(suggestions, "Agregar").performClick();
        // Two burgers plus one suggestion give three rows in the local cart database, one row per
        // unit.
        assertEquals(3, new com.garnezo.burgerking.utils.database.CartDatabaseHelper(detail).getItems().size());

        shadowOf(detail).clickMenuItem(R.id.action_addCart);
        Cart cart = Robolectric.buildActivity(Cart.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        // Two clásicas at Q35.00 make Q70.00. The rest of the Q82.00 total is the suggestion's
        // price as priced by the service.
        Ui.waitUntil("the cart", () -> Ui.texts(cart.findViewById(R.id.textView_precioTotal)).equals("Q 82.00\n"));
        ListView lines = (ListView) cart.findViewById(R.id.DynamicListView_Cart);
        assertEquals(3, lines.getAdapter().getCount());
        assertTrue(Ui.texts(lines).startsWith("Hamburguesa clásica\nQ35.00\n"));
    }

    @Test
    public void loNuevoListsTheNewProductsEachOpeningItsDetail() {
        MainActivity main = dashboard();
        tile(main, NEW);
        RecyclerView list = offers(main);
        // The adapter holds one item more than the three new seed products.
        assertEquals(3 + 1, list.getAdapter().getItemCount());
        Ui.waitUntil("the rows", () -> list.getChildCount() > 2);
        // Child 1 is taken as the first product's image. It is checked only for having a drawable
        // at all.
        ImageView first = (ImageView) list.getChildAt(1);
        Ui.waitUntil("the offer image", () -> first.getDrawable() != null);
        // Child 2 is expected to open "Aros de cebolla", which the intent's Productos extra
        // confirms before the detail is built.
        list.getChildAt(2).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals("Aros de cebolla", ((Productos) open.getParcelableExtra("producto")).getName());
        ProductoDetalleActivity detail = Robolectric.buildActivity(ProductoDetalleActivity.class, open).setup().get();
        assertTrue(Ui.texts(detail.findViewById(R.id.FrameLayout_productoDetalle)).startsWith("Aros de cebolla\n"));
        // No suggestion for this product: the "Agregar con" row is hidden.
        assertEquals(View.GONE, detail.findViewById(R.id.TextView_agregarCon).getVisibility());
    }

    @Test
    public void dashboardTilesOpenTheirSectionsAndBackReturnsToTheDashboard() {
        MainActivity main = dashboard();
        Class<?>[] sections = {ProductosFragment.class, Ubication_tab_fragment.class, OfertFragment.class, MyOrdersFragment.class};
        for (int i = 0; i < sections.length; i++) {
            // After each section, back must return to the dashboard fragment with its grid visible
            // again, before the next tile is tapped.
            tile(main, i);
            Ui.run(300);
            assertEquals(sections[i], shown(main).getClass());
            main.onBackPressed();
            Ui.run(300);
            assertEquals(DashboardFragment.class, shown(main).getClass());
            assertTrue(main.findViewById(R.id.gridView_dashboard).isShown());
        }
    }

    @Test
    public void withoutNetworkTheMenuAndLoNuevoRequestNothing() {
        MainActivity main = dashboard();
        // Waits until the start-up schedule has been stored, so that request has been answered
        // before the network is turned off.
        Ui.waitUntil("the stored schedule", () -> !Ui.pref("horario", "").isEmpty());
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
        tile(main, MENU);
        Ui.run(1000);
        assertNull(((ViewPager) main.findViewById(R.id.ViewPager_Productos)).getAdapter());
        assertNull(ShadowDialog.getLatestDialog());
        ((ListView) main.findViewById(R.id.list_view)).performItemClick(null, 3, 3); // drawer: "Lo nuevo"
        Ui.run(1000);
        assertEquals(OfertFragment.class, shown(main).getClass());
        assertNull(((RecyclerView) main.findViewById(R.id.RecyclerView_Ofert)).getAdapter());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void emptyCategoryKeepsItsTabEmptyAndItsSuggestionsHidden() {
        // Withdrawing 401, the only seed dessert, leaves the Postres tab with no products.
        WebService.withdrawProduct("401");
        MainActivity main = dashboard();
        ViewPager pager = menu(main);
        // Page 3 is the fourth tab, Postres, as its title confirms.
        pager.setCurrentItem(3);
        Ui.run(300);
        assertEquals("Postres", pager.getAdapter().getPageTitle(3));
        assertEquals(0, list(pager, 3).getAdapter().getCount());

        ProductoDetalleActivity detail = detail("Hamburguesa de pollo");
        // With the desserts withdrawn, the chicken burger's suggestion list gets no adapter at
        // all.
        assertNull(((HorizontalListView) detail.findViewById(R.id.HorizontalListView_otherProducts)).getAdapter());
    }

    @Test
    public void loNuevoWithNothingNewShowsTheServiceMessageAndTheMenuStillLoads() {
        // These are the three seed products marked new, so the new list comes back empty.
        for (String plu : new String[] {"102", "202", "401"}) {
            WebService.withdrawProduct(plu);
        }
        MainActivity main = dashboard();
        tile(main, NEW);
        Ui.waitUntil("the message", () -> shows("No hay productos disponibles"));
        assertNull(((RecyclerView) main.findViewById(R.id.RecyclerView_Ofert)).getAdapter());
        main.onBackPressed();
        // Opening the menu after that message must still work.
        menu(main);
    }

    @Test
    public void addRefusedByTheServiceShowsItsMessage() {
        Ui.logIn("ana", "secreto1");
        ProductoDetalleActivity detail = detail("Hamburguesa doble");
        ((EditText) detail.findViewById(R.id.EditText_countProduct)).setText("0");
        detail.findViewById(R.id.RelativeLayout_addCart).performClick();
        Ui.waitUntil("the message", () -> shows("Cantidad no válida"));
    }

    // ---- the app as a user drives it ----

    private static MainActivity dashboard() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The grid has its four tiles only once the dashboard is fully laid out.
        Ui.waitUntil("the dashboard", () -> ((GridView) main.findViewById(R.id.gridView_dashboard)).getChildCount() == 4);
        return main;
    }

    private static void tile(MainActivity main, int index) {
        // The grid is looked up afresh on every call, because after a back press it belongs to a
        // rebuilt dashboard and an old reference would point at detached views.
        Ui.waitUntil("the dashboard", () -> main.findViewById(R.id.gridView_dashboard) != null
                && ((GridView) main.findViewById(R.id.gridView_dashboard)).getChildCount() == 4);
        ((GridView) main.findViewById(R.id.gridView_dashboard)).getChildAt(index).findViewById(R.id.imageView_dashboard).performClick();
    }

    private static ViewPager menu(MainActivity main) {
        tile(main, MENU);
        // Waits for both the pager and its adapter, because the adapter is only set once the
        // categories are in.
        Ui.waitUntil("the tabs", () -> main.findViewById(R.id.ViewPager_Productos) != null
                && ((ViewPager) main.findViewById(R.id.ViewPager_Productos)).getAdapter() != null);
        Ui.waitForReplies(); // the first opening loads twice: on start and for the new schedule
        return (ViewPager) main.findViewById(R.id.ViewPager_Productos);
    }

    private static RecyclerView offers(MainActivity main) {
        Ui.waitUntil("the offers", () -> main.findViewById(R.id.RecyclerView_Ofert) != null
                && ((RecyclerView) main.findViewById(R.id.RecyclerView_Ofert)).getAdapter() != null);
        return (RecyclerView) main.findViewById(R.id.RecyclerView_Ofert);
    }

    /** Opens the menu, closes the tutorial if it shows, and taps the product's picture. */
    private static ProductoDetalleActivity detail(String product) {
        MainActivity main = dashboard();
        ViewPager pager = menu(main);
        // The tutorial shows only on the first opening. Every shown dialog is checked, and only an
        // open one with an OK button is closed.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) { // the tutorial, if it shows
            View ok = dialog.isShowing() ? Ui.withText(dialog.getWindow().getDecorView(), main.getString(R.string.OK)) : null;
            if (ok != null) {
                ok.performClick();
            }
        }
        // Pages forward from 0 until the product's title appears. A product that is on no page
        // keeps this loop running without end.
        for (int page = 0; image(pager, product) == null; page++) {
            pager.setCurrentItem(page);
            Ui.run(100);
        }
        image(pager, product).performClick();
        // The picture tap starts ProductoDetalleActivity. It is built from that intent, as the app
        // would start it.
        Intent open = shadowOf(main).getNextStartedActivity();
        ProductoDetalleActivity detail = Robolectric.buildActivity(ProductoDetalleActivity.class, open).setup().get();
        // The suggestions' progress bar disappears once their reply is handled, so callers can
        // read the suggestions straight away.
        Ui.waitUntil("the suggestions", () -> detail.findViewById(R.id.progressBar_otherProduct).getVisibility() == View.GONE);
        return detail;
    }

    /** Whether a message dialog with this text is up (loading dialogs may have come after it). */
    private static boolean shows(String message) {
        // Every shown dialog is scanned, not only the latest, because a loading dialog opened
        // later would hide the message from getLatestDialog().
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                return true;
            }
        }
        return false;
    }

    private static ImageView image(View root, String product) {
        View title = Ui.withText(root, product);
        // Relies on the row layout putting the product image as first child of the title's parent.
        // Returns null when no view carries the title.
        return title == null ? null : (ImageView) ((ViewGroup) title.getParent()).getChildAt(0);
    }

    /** The tab's list, once the pager has built the tab's view. */
    private static ListView list(ViewPager pager, int page) {
        // One-element array so the lambda can hand back the fragment whose view it found.
        Fragment[] tab = {null};
        // instantiateItem is called again on each check, until the fragment it returns has a view.
        Ui.waitUntil("tab " + page, () -> (tab[0] = (Fragment) pager.getAdapter().instantiateItem(pager, page)).getView() != null);
        return (ListView) tab[0].getView().findViewById(R.id.ListView_productos);
    }

    private static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Picasso puts its own drawable in once the picture has arrived (the placeholder is plain). */
    private static boolean loaded(ImageView image) {
        // Checks the class name, so a plain placeholder drawable does not count as a loaded
        // picture.
        return image.getDrawable() != null && image.getDrawable().getClass().getSimpleName().equals("PicassoDrawable");
    }
}
