/*
 * Drives the cart and customisation screens end to end under Robolectric. Each test logs in, adds
 * products, opens the cart, opens a line's customisation through its "Personalizar" button, makes
 * choices and saves, then resumes the cart and checks the totals and row texts it reloads. The
 * static helpers below carry these steps so each test reads as a sequence of user actions.
 * personalise builds the started screen by hand, because Robolectric only records the Intent of
 * startActivity. Some tests remove a line through CartService behind the screen's back, or make
 * the screen's option loads fail through WebService.failCall, to check the messages and the
 * loading dialog.
 */
package com.garnezo.burgerking.activities;

import static com.garnezo.burgerking.activities.CartJobsTest.add;
import static com.garnezo.burgerking.activities.CartJobsTest.openCart;
import static com.garnezo.burgerking.activities.CartJobsTest.rows;
import static com.garnezo.burgerking.activities.CartJobsTest.waitCart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.garnezo.burgerking.ApiClient;
import com.garnezo.burgerking.R;
import com.garnezo.burgerking.Ui;
import com.garnezo.burgerking.adapters.CartService;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import replacement.WebService;

/** Customising a cart line: modifiers, side and drink, from the row's "Personalizar". */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class CustomOrderJobsTest {

    @Before
    public void setUp() {
        Ui.freshService();
    }

    @Test
    public void savingModifierSideAndDrinkShowsThemInTheCart() {
        add(Ui.logIn("ana", "secreto1"), "101");
        ActivityController<Cart> c = openCart(CartJobsTest.main());
        Cart cart = c.get();
        waitCart(cart, "Q 35.00", 1);

        CustomOrderActivity custom = personalise(cart, 0);
        RecyclerView mods = options(custom, 3);
        // The picks below need the side and drink sections, so the test waits until both are shown
        // after the screen's loads answer.
        Ui.waitUntil("side and drink", () -> custom.findViewById(R.id.LinearLayout_acompanamiento).isShown()
                && custom.findViewById(R.id.LinearLayout_bebida).isShown());
        assertEquals(custom.getString(R.string.personaliza_tu_orden_a_tu_gusto), Ui.text(custom, R.id.TextView_descriptionModificadores));
        tap(mods, "Extra queso");
        // Tapping a card's image selects it, which shows its check mark.
        assertEquals(View.VISIBLE, card(mods, "Extra queso").findViewById(R.id.ImageView_checkProduct).getVisibility());
        pick(custom, R.id.TextView_customProduct1, "Aros de cebolla (+Q3.00)");
        pick(custom, R.id.TextView_customProduct2, "Té frío grande");
        save(custom);

        reload(c);
        // Q 47.00 is Q 35.00 plus the Q12.00 that the cheese, the onion rings and the drink add;
        // the row writes the price without the space.
        waitCart(cart, "Q 47.00", 1);
        assertTrue(Ui.texts(rows(cart).get(0)).contains("Aros de cebolla (+Q3.00)\nTé frío grande\nQ47.00\n"));
        assertEquals(View.VISIBLE, rows(cart).get(0).findViewById(R.id.ImageView_isModificador).getVisibility());
    }

    @Test
    public void aSaveTheServiceRefusesIsToldAndTheScreenStaysUntilRead() {
        add(Ui.logIn("ana", "secreto1"), "101");
        Cart cart = openCart(CartJobsTest.main()).get();
        waitCart(cart, "Q 35.00", 1);
        CustomOrderActivity custom = personalise(cart, 0);
        options(custom, 3);
        // The option loads answer before the line is removed, so the refusal comes from the save
        // and not from the loads, as it does in the test where the line is gone before the screen
        // opens.
        Ui.waitForReplies();
        pick(custom, R.id.TextView_customProduct2, "Té frío grande");
        // removed meanwhile on another device
        int toasts = ShadowToast.shownToastCount();
        new CartService().removeProductFromCart(cart.getString(R.string.apy_key_ws),
                ApiClient.getInstance().cartList.get(0).getIdElemento(), RuntimeEnvironment.getApplication());
        Ui.waitUntil("the removal", () -> ShadowToast.shownToastCount() > toasts);

        // The button is clicked directly rather than through save, because save would wait for a
        // close that must not happen here.
        custom.findViewById(R.id.Button_guardar).performClick();
        Ui.waitUntil("the refusal", () -> messages().size() == 1);
        assertEquals("El producto ya no está en el carrito", shadowOf(messages().get(0)).getMessage().toString());
        Ui.run(5500); // past the delay that closes a saved customisation
        assertFalse(custom.isFinishing());
        messages().get(0).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(custom.isFinishing());
    }

    @Test
    public void modifiersArePickOneOrUpToNUnits() {
        add(Ui.logIn("beto", "secreto2"), "102", "103"); // listed newest first
        ActivityController<Cart> c = openCart(CartJobsTest.main());
        Cart cart = c.get();
        waitCart(cart, "Q 92.00", 2);

        // "1": a second pick is refused until the first is taken back with its badge
        CustomOrderActivity one = personalise(cart, 0);
        RecyclerView mods = options(one, 2);
        // This line allows one option, and its description names that limit.
        assertEquals("Puedes seleccionar hasta 1 opciones", Ui.text(one, R.id.TextView_descriptionModificadores));
        tap(mods, "Salsa barbacoa");
        tap(mods, "Salsa picante");
        // With the one slot taken, the second pick is refused, so its badge stays hidden.
        assertEquals(View.GONE, badge(mods, "Salsa picante"));
        // The chosen card's badge takes the pick back and frees the slot for the second sauce.
        card(mods, "Salsa barbacoa").findViewById(R.id.LinearLayout_badgeAdd).performClick();
        tap(mods, "Salsa picante");
        save(one);

        // "2": at most two units in all, here both of one modifier (Q5.00 each)
        reload(c);
        waitCart(cart, "Q 92.00", 2);
        CustomOrderActivity upTo = personalise(cart, 1);
        mods = options(upTo, 2);
        tap(mods, "Extra queso");
        tap(mods, "Extra queso");
        tap(mods, "Extra queso");
        // The third tap would go past the limit of two units, so the count stays at 2.
        assertEquals("2", ((TextView) card(mods, "Extra queso").findViewById(R.id.TextView_badgeCount)).getText().toString());
        save(upTo);

        reload(c);
        // Q 92.00 to Q 102.00 is the two Extra queso units at Q5.00 each; the sauce swap leaves
        // the total unchanged.
        waitCart(cart, "Q 102.00", 2);
        mods = options(personalise(cart, 0), 2);
        // Reopening the first line shows the saved choice: the second sauce is marked and the
        // first is not.
        assertEquals(View.VISIBLE, badge(mods, "Salsa picante"));
        assertEquals(View.GONE, badge(mods, "Salsa barbacoa"));
    }

    @Test
    public void aLineNoLongerInTheCartShowsTheMessageAndClosesTheScreen() {
        add(Ui.logIn("carla", "secreto3"), "101");
        Cart cart = openCart(CartJobsTest.main()).get();
        waitCart(cart, "Q 35.00", 1);
        // removed meanwhile on another device
        int toasts = ShadowToast.shownToastCount();
        new CartService().removeProductFromCart(cart.getString(R.string.apy_key_ws),
                ApiClient.getInstance().cartList.get(0).getIdElemento(), RuntimeEnvironment.getApplication());
        Ui.waitUntil("the removal", () -> ShadowToast.shownToastCount() > toasts);

        CustomOrderActivity custom = personalise(cart, 0);
        // Every load of the screen is refused for the missing line, so one message stacks up per
        // reply, and each must be accepted before the screen is finishing.
        Ui.waitUntil("the three replies", () -> messages().size() == 3);
        for (AlertDialog d : messages()) {
            assertEquals("El producto ya no está en el carrito", shadowOf(d).getMessage().toString());
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        assertTrue(custom.isFinishing());
    }

    @Test
    public void aLineWithoutModifiersLeavesTheNextLinesToLoadTheirs() {
        add(Ui.logIn("ana", "secreto1"), "101", "201"); // fries newest, customised first
        // the cart as "Agregar y personalizar" opens it: on the customisation of its first line
        Intent open = new Intent(RuntimeEnvironment.getApplication(), Cart.class).putExtra("personalizar", "1");
        Cart cart = Robolectric.buildActivity(Cart.class, open).setup().get();
        // A one-slot array lets the lambda store the Intent, since a local captured by a lambda
        // must be effectively final.
        Intent[] fries = {null};
        // Cart starts the customisation itself when it opens with this extra, so the test polls
        // for the Intent that Cart records.
        Ui.waitUntil("the customisation", () -> (fries[0] = shadowOf(cart).getNextStartedActivity()) != null);
        // Building the fries screen lets its loads run, which is the case under test.
        Robolectric.buildActivity(CustomOrderActivity.class, fries[0]).setup();
        Ui.waitForReplies();

        waitCart(cart, "Q 47.00", 2);
        // The next line still gets its three modifiers after a line that has none.
        options(personalise(cart, 1), 3);
    }

    @Test
    public void failedLoadsLeaveNoLoadingDialogAndSaveNothingOfAnEarlierLine() {
        add(Ui.logIn("beto", "secreto2"), "101", "101");
        ActivityController<Cart> c = openCart(CartJobsTest.main());
        Cart cart = c.get();
        // Q 70.00 is the two lines of Q 35.00 each.
        waitCart(cart, "Q 70.00", 2);
        CustomOrderActivity first = personalise(cart, 0);
        Ui.waitUntil("side and drink", () -> first.findViewById(R.id.LinearLayout_acompanamiento).isShown()
                && first.findViewById(R.id.LinearLayout_bebida).isShown());
        pick(first, R.id.TextView_customProduct1, "Aros de cebolla (+Q3.00)");
        pick(first, R.id.TextView_customProduct2, "Té frío grande");
        save(first);
        reload(c);

        // Failing all three loads makes the second screen open with nothing loaded.
        WebService.failCall("productos/modificaciones");
        WebService.failCall("productos/combos");
        WebService.failCall("productos/bebidas");
        CustomOrderActivity second = personalise(cart, 1);
        Ui.waitForReplies();
        // The latest dialog is the loading one, and a failed load must still close it.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        save(second);
        reload(c);
        assertTrue(Ui.texts(rows(cart).get(0)).contains("Aros de cebolla (+Q3.00)\nTé frío grande\n"));
        // The second line must not pick up the side or drink saved for the first one.
        assertFalse(Ui.texts(rows(cart).get(1)).contains("Aros de cebolla"));
        assertFalse(Ui.texts(rows(cart).get(1)).contains("Té frío grande"));
    }

    /**
     * ProgressDialog extends AlertDialog, so it is excluded; otherwise the loading dialogs would
     * count as messages.
     */
    static List<AlertDialog> messages() {
        List<AlertDialog> list = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && !(d instanceof ProgressDialog)) list.add((AlertDialog) d);
        }
        return list;
    }

    /** Back on the cart: it reloads the lines (its progress dialog is up until they arrive). */
    static void reload(ActivityController<Cart> cart) {
        // Pausing and resuming makes the cart reload its lines.
        cart.pause().resume();
        // The dialog is read right after the resume, so the latest one is the loading dialog just
        // shown and not an older one.
        Dialog loading = ShadowDialog.getLatestDialog();
        Ui.waitUntil("the cart reloaded", () -> !loading.isShowing());
    }

    /** The row's "Personalizar". */
    static CustomOrderActivity personalise(Cart cart, int row) {
        // Clearing first makes sure the next started activity is the one this click starts, not
        // one left from an earlier step.
        shadowOf(cart).clearNextStartedActivities();
        Ui.withText(rows(cart).get(row), "Personalizar").performClick();
        // setup() takes the new activity through create, start and resume, so its loads begin.
        return Robolectric.buildActivity(CustomOrderActivity.class, shadowOf(cart).getNextStartedActivity()).setup().get();
    }

    static RecyclerView options(CustomOrderActivity custom, int count) {
        RecyclerView list = (RecyclerView) custom.findViewById(R.id.RecyclerView_customProduct1);
        // A RecyclerView only has children for rows it has laid out, so this count relies on every
        // option fitting on the h1000dp screen.
        Ui.waitUntil("the modifiers", () -> list.getChildCount() == count);
        return list;
    }

    static View card(RecyclerView list, String name) {
        // The card is the grandparent of the view that shows the name.
        return (View) Ui.withText(list, name).getParent().getParent();
    }

    static void tap(RecyclerView list, String name) {
        card(list, name).findViewById(R.id.ImageView_Product).performClick();
        Ui.run(100);
    }

    static int badge(RecyclerView list, String name) {
        // The badge is VISIBLE while the modifier is chosen and GONE otherwise.
        return card(list, name).findViewById(R.id.LinearLayout_badgeModification).getVisibility();
    }

    /** Opens the field's picker, checks the option and accepts. */
    static void pick(CustomOrderActivity custom, int field, String option) {
        custom.findViewById(field).performClick();
        // The latest dialog is the picker that the click has just opened.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The options can arrive after the picker opens, so the test waits for the wanted one.
        Ui.waitUntil(option, () -> Ui.withText(dialog.getView(), option) != null);
        ((View) Ui.withText(dialog.getView(), option).getParent()).performClick();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(option, Ui.text(custom, field));
    }

    /** "Guardar": the screen closes a few seconds later, its saves may still be on the way. */
    static void save(CustomOrderActivity custom) {
        custom.findViewById(R.id.Button_guardar).performClick();
        // The screen only finishes after a delay, so the test waits for it rather than checking at
        // once.
        Ui.waitUntil("the screen to close", custom::isFinishing);
        Ui.waitForReplies();
    }

}
