/*
 * Drives the payment step of the app end to end under Robolectric: cash that is below or equal to
 * the cart total, a guest choosing cash, an order left pending, a card that is declined or
 * approved, and the result screen's two buttons. payScreen walks the same screens a user does
 * (login, cart, checkout, address picker, order now) and returns the payment screen. cash and
 * payByCard act on that screen, and resultOf advances the main looper until the result screen is
 * started. next takes started intents off one queue that the whole app shares, so the helpers must
 * call it in the same order the app starts screens.
 */
package com.garnezo.burgerking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.garnezo.burgerking.activities.AddressActivity;
import com.garnezo.burgerking.activities.Cart;
import com.garnezo.burgerking.activities.CreateOrderActivity;
import com.garnezo.burgerking.activities.FinallyOrderActivity;
import com.garnezo.burgerking.activities.LoginActivity;
import com.garnezo.burgerking.activities.SelectPayActivity;
import com.garnezo.burgerking.activities.TutorialCreditCardActivity;
import com.garnezo.burgerking.adapters.CartService;
import com.garnezo.burgerking.fragments.DashboardFragment;
import com.garnezo.burgerking.fragments.MyOrdersFragment;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import replacement.WebService;

/** Jobs 5-7: pay cash, pay by card, the order result screen's buttons. */
@RunWith(RobolectricTestRunner.class)
public class PayJobsTest {

    /**
     * Session token from Ui.logIn, set again by each call to payScreen and reused there to add the
     * product and save the address.
     */
    private String token;

    @Before
    public void setUp() {
        Ui.freshService();
    }

    @Test
    public void cashAtTheTotalCreatesTheOrderAndUnderItIsRefused() {
        // Every test except the guest test begins here, so each one starts logged in with one
        // product totalling 52.00.
        SelectPayActivity pay = payScreen();
        // 51.99 is below the total of 52.00, so the amount dialog stays open and a toast quotes
        // the total formatted as "52.00".
        MaterialDialog amount = cash(pay, "51.99");
        assertEquals(pay.getString(R.string.message_cantidad_efectivo_mayor, "52.00"), ShadowToast.getTextOfLatestToast());
        // The rejected dialog is dismissed by hand so that the next cash() finds a fresh dialog
        // with ShadowDialog.getLatestDialog.
        amount.dismiss();
        Ui.run(1500);
        // Null here means no screen was started after the refused amount had time to be processed.
        assertNull(next());

        // "52" equals the total and is accepted, so an order is created.
        cash(pay, "52");
        Intent result = resultOf(pay);
        assertEquals("orden_exitosa", result.getStringExtra("type_operacion"));
        assertEquals("Efectivo", result.getStringExtra("tipo_pago"));
        assertTrue(Ui.texts(screen(result)).contains(pay.getString(R.string.orden_procesada)));
    }

    @Test
    public void guestChoosingCashIsAskedToLogIn() {
        // A guest gets no address at checkout (the list asks to log in): the screen is opened as checkout opens it.
        Intent checkout = new Intent(RuntimeEnvironment.getApplication(), SelectPayActivity.class).putExtra("carrito_total", "52.00");
        // The intent carries only carrito_total and no address, which is what a guest reaches at
        // checkout.
        SelectPayActivity pay = Robolectric.buildActivity(SelectPayActivity.class, checkout).setup().get();
        pay.findViewById(R.id.Button_efectivo).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(pay.getString(R.string.message_guestMessageEfectivo), shadowOf(dialog).getMessage());
        // The negative button is the one that leads to login. next() must return LoginActivity as
        // the first screen started.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void anOrderStillPendingAfterMaxAttemptsIsSlowAndAnEmptyCartIsRefused() throws Exception {
        SelectPayActivity pay = payScreen();
        cash(pay, "52");
        // Polls every 20 ms with no limit until the create request reaches the web service, so
        // that the status set below applies to the order just created.
        while (WebService.lastRequest("usuario/pedidos/crear").isEmpty()) {
            Thread.sleep(20);
        }
        // Order 1 is held at status "0". Because the status never changes, the result screen gets
        // orden_lenta once the polls allowed by max_intentos ("2", checked in payScreen) are used
        // up.
        WebService.setOrderStatus(1, "0");
        Intent slow = resultOf(pay);
        assertEquals("orden_lenta", slow.getStringExtra("type_operacion"));
        assertTrue(Ui.texts(screen(slow)).contains(pay.getString(R.string.transaccion_lenta)));

        // The first order emptied the cart, so a second cash payment of the same amount is
        // refused.
        cash(pay, "52");
        // A ProgressDialog is shown while the request runs. The wait skips it so that the message
        // checked next comes from the dialog that follows it.
        Ui.waitUntil("the refusal", () -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals("El carrito está vacío", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertNull(next());
    }

    @Test
    public void cardIsDeclinedByDefaultAndTryAgainPutsTheItemsBackInTheCart() throws Exception {
        SelectPayActivity pay = payScreen();
        // setPaymentsApproved is not called here, so the gateway declines the card.
        Intent result = payByCard(pay);
        assertEquals("orden_denegada", result.getStringExtra("type_operacion"));
        JSONObject sent = new JSONObject(WebService.lastRequest("usuario/pedidos/crear"));
        // The four fields of the sent order are joined with spaces. Month 3 and year 2030 from the
        // scanned card show up as tarjeta_vence "3003".
        assertEquals("tarjeta 4111111111111111 3003 123", sent.getString("metodo_pago") + " " + sent.getString("tarjeta_numero")
                + " " + sent.getString("tarjeta_vence") + " " + sent.getString("tarjeta_cvv"));
        Activity denied = Robolectric.buildActivity(FinallyOrderActivity.class, result).setup().get();
        assertTrue(Ui.texts(denied.getWindow().getDecorView()).contains(denied.getString(R.string.orden_error)));

        denied.findViewById(R.id.Button_intentarDeNuevo).performClick();
        // peek leaves the intent in the queue, so the next() call below still returns it.
        Ui.waitUntil("the reorder", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent home = next();
        assertEquals("2", home.getStringExtra("isGetOrder"));
        // Building MainActivity with isGetOrder "2" makes it start the Cart screen, which the
        // following next() picks up.
        Robolectric.buildActivity(MainActivity.class, home).setup();
        Intent cartIntent = next();
        assertEquals(Cart.class.getName(), cartIntent.getComponent().getClassName());
        Cart cart = Robolectric.buildActivity(Cart.class, cartIntent).setup().get();
        TextView total = (TextView) cart.findViewById(R.id.textView_precioTotal);
        // The cart loads asynchronously. A total of Q 52.00 shows that the declined order's item
        // is back in the cart.
        Ui.waitUntil("the cart", () -> "Q 52.00".contentEquals(total.getText()));
        assertTrue(Ui.texts(cart.getWindow().getDecorView()).contains("Hamburguesa doble"));
    }

    @Test
    public void cardApprovedByTheGatewayShowsTheReceipt() {
        SelectPayActivity pay = payScreen();
        // Set before the card is scanned so that the gateway approves this payment.
        WebService.setPaymentsApproved(true);
        Intent result = payByCard(pay);
        assertEquals("orden_exitosa", result.getStringExtra("type_operacion"));
        String receipt = Ui.texts(screen(result));
        // The receipt shows the authorization code and a card number masked down to its last four
        // digits.
        assertTrue(receipt, receipt.contains(pay.getString(R.string.orden_procesada)) && receipt.contains("Autorización: 100001")
                && receipt.contains("Número de tarjeta: XXXXXXXXXXXX1111"));
    }

    @Test
    public void resultScreenKeepsShoppingOrShowsMyOrders() {
        SelectPayActivity pay = payScreen();
        cash(pay, "52");
        // A screen made from the successful cash order's result intent, on which both buttons are
        // tapped.
        FinallyOrderActivity done = Robolectric.buildActivity(FinallyOrderActivity.class, resultOf(pay)).setup().get();
        done.findViewById(R.id.Button_seguirComprando).performClick();
        MainActivity home = Robolectric.buildActivity(MainActivity.class, next()).setup().get();
        // "Keep shopping" opens MainActivity, which must end up with the dashboard fragment shown.
        Ui.waitUntil("the dashboard", () -> home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof DashboardFragment);

        done.findViewById(R.id.Button_verEstadoOrden).performClick();
        ActivityController<MainActivity> orders = Robolectric.buildActivity(MainActivity.class, next()).setup();
        // The orders list must load the single order created by this test.
        Ui.waitUntil("my orders", () -> orders.get().getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MyOrdersFragment
                && ApiClient.orderList.size() == 1);
        orders.pause(); // stops the list's 30 s reload thread
    }

    // ---- the way the app reaches the payment screen and the result ----

    /** Logged in as ana with product 102 (Q 52.00) in the cart: the cart's pay button, checkout, "order now". */
    private SelectPayActivity payScreen() {
        // Logs in fresh each time and keeps the token in the field for the calls below.
        token = Ui.logIn("ana", "secreto1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.waitForReplies(); // the profile and the settings (the user and the count may be left from an earlier test)
        // Both the profile name and the max_intentos setting must have arrived. The pending-order
        // test relies on this value being "2".
        assertEquals("Ana 2", ApiClient.currentUser.getName() + " " + Ui.pref("max_intentos", ""));
        // Adds product 102 once, using the API key from resources and the session token.
        new CartService().addProductToCart(main.getString(R.string.apy_key_ws), token, "102", "1", main);
        Ui.waitForReplies();
        assertEquals(1, ApiClient.cartCount);
        // Saves exactly one address, so the address list below waits for one row.
        Ui.saveAddress(token, "Casa");

        shadowOf(main).clickMenuItem(R.id.action_addCart);
        // The cart menu item starts the Cart screen, and next() returns its intent to build it.
        Cart cart = Robolectric.buildActivity(Cart.class, next()).setup().get();
        Ui.waitUntil("the cart total", () -> "Q 52.00".contentEquals(((TextView) cart.findViewById(R.id.textView_precioTotal)).getText()));
        cart.findViewById(R.id.Button_pagarAhora).performClick();
        CreateOrderActivity checkout = Robolectric.buildActivity(CreateOrderActivity.class, next()).setup().get();
        // Opens the address picker. Its intent is kept in pick so the result can be passed back to
        // checkout.
        checkout.findViewById(R.id.LinearLayout_myAddress).performClick();
        Intent pick = next();
        AddressActivity addresses = Robolectric.buildActivity(AddressActivity.class, pick).setup().get();
        ListView list = (ListView) addresses.findViewById(R.id.DynamicListView_Address);
        Ui.waitUntil("the addresses", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // Choosing row 0 sets the picker's result code and result intent.
        list.performItemClick(null, 0, 0);
        // Activities built one by one with Robolectric do not pass results to each other, so the
        // picker's result is handed to checkout by hand.
        shadowOf(checkout).receiveResult(pick, shadowOf(addresses).getResultCode(), shadowOf(addresses).getResultIntent());
        checkout.findViewById(R.id.Button_orderNow).performClick();
        // "Order now" starts SelectPayActivity with the checkout's extras.
        return Robolectric.buildActivity(SelectPayActivity.class, next()).setup().get();
    }

    /** Taps "cash", types the amount and confirms; returns the amount dialog. */
    private static MaterialDialog cash(SelectPayActivity pay, String amount) {
        pay.findViewById(R.id.Button_efectivo).performClick();
        // Cast to MaterialDialog, so this helper works only where cash opens the amount dialog.
        // The guest path opens an AlertDialog instead.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getInputEditText().setText(amount);
        // Confirms with the positive button. Validation or order creation happens from here on.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        return dialog;
    }

    /** Taps "card", continues the tutorial and hands back a scanned card as card.io does. */
    private Intent payByCard(SelectPayActivity pay) {
        pay.findViewById(R.id.Button_tarjeta).performClick();
        // The card button starts the tutorial first. Its intent is kept so the tutorial's result
        // can be sent back.
        Intent tutorialIntent = next();
        ActivityController<TutorialCreditCardActivity> shown = Robolectric.buildActivity(TutorialCreditCardActivity.class, tutorialIntent).setup();
        shown.recreate(); // the phone turned: the pages come back from the saved state with their pictures
        TutorialCreditCardActivity tutorial = shown.get();
        ImageView picture = (ImageView) tutorial.findViewById(R.id.ImageView_tutorialImage);
        // A missing drawable is turned into 0, so a lost image fails the equality check instead of
        // throwing.
        assertEquals(R.drawable.ic_cart, picture.getDrawable() == null ? 0 : shadowOf(picture.getDrawable()).getCreatedFromResId());
        tutorial.findViewById(R.id.Button_continuar).performClick();
        // The tutorial's result is passed back by hand, and the payment screen then starts the
        // card scanner.
        shadowOf(pay).receiveResult(tutorialIntent, shadowOf(tutorial).getResultCode(), shadowOf(tutorial).getResultIntent());
        Intent scan = next();
        assertEquals(CardIOActivity.class.getName(), scan.getComponent().getClassName());
        // The scanner must be asked for both the expiry date and the CVV, which the order request
        // sends later.
        assertTrue(scan.getBooleanExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, false) && scan.getBooleanExtra(CardIOActivity.EXTRA_REQUIRE_CVV, false));
        // A card as the scanner returns it: number, month 3, year 2030, CVV "123".
        Intent scanned = new Intent().putExtra(CardIOActivity.EXTRA_SCAN_RESULT, new CreditCard("4111111111111111", 3, 2030, "123", null, null));
        // RESULT_CARD_INFO is the result code that comes with a scanned card. The payment screen
        // then creates the order.
        shadowOf(pay).receiveResult(scan, CardIOActivity.RESULT_CARD_INFO, scanned);
        return resultOf(pay);
    }

    /** Runs the app until the payment screen opens the result screen, moving the 10 s status timer on. */
    private static Intent resultOf(SelectPayActivity pay) {
        // Checks at most six times. Each check that finds nothing moves the main looper on by 10 s
        // so the next status poll fires.
        for (int i = 0; i < 6; i++) {
            Ui.run(1500);
            Intent next = next();
            if (next != null) {
                // Any screen that starts must be the result screen. Another screen fails the test
                // instead of being skipped.
                assertEquals(FinallyOrderActivity.class.getName(), next.getComponent().getClassName());
                return next;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        }
        // Reached only after six checks with no screen started.
        throw new AssertionError("no result screen");
    }

    /** The screen the app started last (Robolectric keeps one list for the whole app). */
    private static Intent next() {
        // getNextStartedActivity removes the intent it returns, so each started screen can be read
        // once.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Builds a new result screen each time it is called and returns its root view, whose texts the
     * tests read.
     */
    private static View screen(Intent result) {
        return Robolectric.buildActivity(FinallyOrderActivity.class, result).setup().get().getWindow().getDecorView();
    }

}
