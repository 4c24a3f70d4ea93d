/*
 * Drives the address screens end to end under Robolectric. Each test logs a user in against a
 * fresh service, then opens the address list either from the main screen's drawer or from
 * checkout. From there it works the add form, the edit screen or the delete confirmation through
 * real clicks, spinner picks and dialogs. The form's spinners form a chain that is filled from the
 * service one level at a time, so `choose` waits for each level to load before picking and for the
 * service replies after. Results are checked on screen and also by reading the stored addresses
 * back through the service with the token saved at login.
 */
package com.garnezo.burgerking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.garnezo.burgerking.activities.AddNewAddressActivity;
import com.garnezo.burgerking.activities.AddressActivity;
import com.garnezo.burgerking.activities.CreateOrderActivity;
import com.garnezo.burgerking.activities.DetailAddressActivity;
import com.garnezo.burgerking.activities.LoginActivity;
import com.garnezo.burgerking.adapters.StringMapSpinnerAdapter;
import com.garnezo.burgerking.model.Direcciones;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

import replacement.WebService;

/** The "my addresses" jobs: list, add, edit, delete, and the address handed back to checkout. */
@RunWith(RobolectricTestRunner.class)
public class AddressJobsTest {

    /**
     * Session token from `Ui.logIn`, used so that `address()` and `addresses()` act as the same
     * user the screens are logged in as. JUnit makes a new instance for each test, so it starts as
     * null and stays null in tests that never assign it.
     */
    private String token;

    @Before
    public void setUp() {
        // Resets the service before every test. The tests that read `addresses().getJSONObject(0)`
        // as the address they just added rely on the user starting with none stored.
        Ui.freshService();
    }

    /**
     * Adds an address through the name prompt and five picks. The chosen level-3 row has no
     * level-4 rows, so the fourth picker stays hidden, the street field appears, and the stored
     * record has level 4 as "0".
     */
    @Test
    public void addFromDrawerWalksTheWholeChainAndTheListShowsIt() throws Exception {
        token = Ui.logIn("ana", "secreto1");
        ActivityController<AddressActivity> listScreen = openFromDrawer();
        AddressActivity list = listScreen.get();
        AddNewAddressActivity form = addForm(list, "Casa");
        // The name typed in the prompt is carried into the form's name field.
        assertEquals("Casa", Ui.text(form, R.id.editText_nombreDireccion));

        choose(form, R.id.Spinner_Departamentos, "Guatemala");
        choose(form, R.id.Spinner_Municpio, "Guatemala");
        choose(form, R.id.Spinner_Sector, "Zona 10");
        choose(form, R.id.Spinner_Categoria2, "Oakland");
        choose(form, R.id.Spinner_Categoria3, "Torre Norte");
        // The street section appears only after the last pick's reply. Typing before this wait
        // would write into a view that is not yet shown.
        waitVisible(form, R.id.LinearLayout_direccion);
        assertEquals(View.GONE, form.findViewById(R.id.LinearLayout_seleccione4).getVisibility());
        type(form, R.id.editText_direccionOther, "5a avenida 10-20");
        form.findViewById(R.id.Button_saveAddress).performClick();
        ok("Dirección guardada");
        assertTrue(form.isFinishing());

        listScreen.pause().resume(); // back on the list, which reloads on resume
        ListView rows = (ListView) list.findViewById(R.id.DynamicListView_Address);
        // The row text joins street, sector name and level-2 name, for example "5a avenida 10-20"
        // + " Zona 10" + " Oakland". It is waited for because the reload answers asynchronously.
        Ui.waitUntil("the new row", () -> Ui.texts(rows).contains("5a avenida 10-20 Zona 10 Oakland"));
        assertTrue(Ui.texts(rows).contains("Casa"));
        // Reads the record straight from the service. Index 0 is this address because `setUp` left
        // the user with none.
        JSONObject saved = addresses().getJSONObject(0);
        assertEquals("101011", saved.getString("id_categoria3"));
        assertEquals("0", saved.getString("id_categoria4"));
    }

    /**
     * Same chain one level deeper. Picking a level-4 row still ends at the street field, the
     * stored record keeps that level-4 id, and the edit screen restores it as the spinner's
     * selection.
     */
    @Test
    public void aFourthLevelOpensTheAddressFieldsToAddAndToEdit() throws Exception {
        token = Ui.logIn("ana", "secreto1");
        ActivityController<AddressActivity> listScreen = openFromDrawer();
        AddressActivity list = listScreen.get();
        AddNewAddressActivity form = addForm(list, "Depto");
        choose(form, R.id.Spinner_Departamentos, "Guatemala");
        choose(form, R.id.Spinner_Municpio, "Guatemala");
        choose(form, R.id.Spinner_Sector, "Zona 10");
        choose(form, R.id.Spinner_Categoria2, "La Villa");
        choose(form, R.id.Spinner_Categoria3, "Torre Sur");
        choose(form, R.id.Spinner_Categoria4, "Edificio B");
        waitVisible(form, R.id.LinearLayout_direccion);
        type(form, R.id.editText_direccionOther, "Apartamento 7");
        form.findViewById(R.id.Button_saveAddress).performClick();
        ok("Dirección guardada");
        assertEquals("1010211", addresses().getJSONObject(0).getString("id_categoria4"));

        listScreen.pause().resume();
        DetailAddressActivity detail = openDetail(list, "Depto"); // waits for the address field
        assertEquals("Edificio B", selected(detail, R.id.Spinner_Categoria4));
    }

    /** The list's add button, the name prompt answered, and the form it opens. */
    private static AddNewAddressActivity addForm(AddressActivity list, String name) {
        // The add button first opens a text prompt. The form is started only after a name is
        // confirmed there.
        list.findViewById(R.id.fab).performClick();
        MaterialDialog prompt = (MaterialDialog) ShadowDialog.getLatestDialog();
        prompt.getInputEditText().setText(name);
        prompt.getActionButton(DialogAction.POSITIVE).performClick();
        // `getNextStartedActivity` removes the recorded intent from the list's queue. A later call
        // in the same test therefore sees only activities started after this form.
        return Ui.start(AddNewAddressActivity.class, shadowOf(list).getNextStartedActivity());
    }

    /**
     * Without a login the list shows a dialog instead of loading. The dialog's positive button
     * starts the login screen.
     */
    @Test
    public void guestIsAskedToLogIn() {
        // No `Ui.logIn` call here, so the list opens as a guest.
        AddressActivity list = openFromDrawer().get();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(list.getString(R.string.message_msgLogin), shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void swipeDownReloadsTheList() throws Exception {
        // The refresh listener runs when the spinner's animation ends, at a drawn frame.
        ShadowView.setUseRealViewAnimations(true);
        ShadowView.setUseRealDrawTraversals(true);
        try {
            token = Ui.logIn("ana", "secreto1");
            AddressActivity list = openFromDrawer().get();
            // Lets the first load finish before the other-device address is stored. After that,
            // only the swipe can bring the new address into the list.
            Ui.run(500);
            address("Oficina", "108", "0", "0", "0", "Calzada 2-30"); // added on another device
            View layout = list.findViewById(R.id.activity_main_swipe_refresh_layout);
            // All events share the down time `t` and use `t + y` as their event time. The move
            // loop sends 20 moves from y = 60 to y = 630 in 30-pixel steps, and the up lands at
            // 650. That 600-pixel pull from the down at 50 is what the test counts on to start a
            // refresh.
            long t = SystemClock.uptimeMillis();
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
            for (int y = 60; y <= 650; y += 30)
                layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 650, 0));
            ListView rows = (ListView) list.findViewById(R.id.DynamicListView_Address);
            Ui.waitUntil("the reloaded list", () -> Ui.texts(rows).contains("Calzada 2-30"));
        } finally {
            // Both switches are global to Robolectric. They are turned off in `finally` even when
            // the test fails, so later tests run on the default shadows.
            ShadowView.setUseRealViewAnimations(false);
            ShadowView.setUseRealDrawTraversals(false);
        }
    }

    /**
     * After a reload fails, the rows already on screen must still open the address they show.
     */
    @Test
    public void aFailedReloadLeavesTheShownRowsOpeningTheirOwnAddress() throws Exception {
        token = Ui.logIn("ana", "secreto1");
        address("Oficina", "108", "0", "0", "0", "Calzada 2-30");
        ActivityController<AddressActivity> listScreen = openFromDrawer();
        ListView rows = (ListView) listScreen.get().findViewById(R.id.DynamicListView_Address);
        Ui.waitUntil("the row", () -> Ui.texts(rows).contains("Oficina"));
        // From here the list call is made to fail, so the resume below reloads without success.
        WebService.failCall("usuario/direcciones/lista");
        listScreen.pause().resume();
        // Lets the failed reply arrive before the tap. The row is then tapped against the list as
        // it stands after the failure.
        Ui.waitForReplies();
        DetailAddressActivity detail = openDetail(listScreen.get(), "Oficina");
        assertEquals("Calzada 2-30", Ui.text(detail, R.id.editText_direccionOther));
    }

    /**
     * Covers both ways checkout gets an address back: a user with none is sent straight to the add
     * form, and a user with some taps a row.
     */
    @Test
    public void checkoutGetsTheFirstAddressAddedThenATappedOne() throws Exception {
        token = Ui.logIn("beto", "secreto2");
        // Checkout is built with a cart total extra. Its address row starts the list for a result.
        Intent fromCart = new Intent(RuntimeEnvironment.getApplication(), CreateOrderActivity.class);
        fromCart.putExtra("carrito_total", "60.00");
        CreateOrderActivity order = Robolectric.buildActivity(CreateOrderActivity.class, fromCart).setup().get();
        order.findViewById(R.id.LinearLayout_myAddress).performClick();
        IntentForResult toList = shadowOf(order).getNextStartedActivityForResult();
        // The list is started from checkout's own intent. That launch is what makes it hand an
        // address back instead of opening the edit screen.
        ActivityController<AddressActivity> listScreen = Robolectric.buildActivity(AddressActivity.class, toList.intent).setup();
        AddressActivity list = listScreen.get();

        // No address yet: the add form opens first.
        Ui.waitUntil("the add form", () -> shadowOf(list).peekNextStartedActivityForResult() != null);
        IntentForResult toForm = shadowOf(list).getNextStartedActivityForResult();
        // `type_activity` "first_address" marks the form the list opened on its own for a user
        // with no addresses.
        assertEquals("first_address", toForm.intent.getStringExtra("type_activity"));
        // The list is paused while the form is on top and resumed after the result, in the order
        // the real lifecycle delivers them.
        listScreen.pause();
        AddNewAddressActivity form = Ui.start(AddNewAddressActivity.class, toForm.intent);
        type(form, R.id.editText_nombreDireccion, "Finca");
        choose(form, R.id.Spinner_Departamentos, "Sacatepéquez");
        choose(form, R.id.Spinner_Municpio, "Antigua Guatemala");
        choose(form, R.id.Spinner_Sector, "Centro");
        waitVisible(form, R.id.LinearLayout_direccion); // level 2 has only the "0" row
        type(form, R.id.editText_direccionOther, "1a calle 4");
        form.findViewById(R.id.Button_saveAddress).performClick();
        ok("Dirección guardada");
        // Robolectric does not pass results between the built activities. The form's result is
        // delivered to the list by hand, and later the list's result to checkout the same way.
        shadowOf(list).receiveResult(toForm.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        listScreen.resume();
        // On resume with the saved address, the list finishes by itself, handing that address back
        // without any tap.
        Ui.waitUntil("the list to hand the address back", list::isFinishing);
        shadowOf(order).receiveResult(toList.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        // Checkout shows the name of the address it received.
        assertEquals("Finca", Ui.text(order, R.id.TextView_nombreDireccion));

        // With addresses, a tap on a row hands that one back.
        address("Oficina", "108", "0", "0", "0", "Calzada 2-30");
        // Second round: the user now has two addresses, so the list stays open and waits for a
        // tap.
        order.findViewById(R.id.LinearLayout_myAddress).performClick();
        toList = shadowOf(order).getNextStartedActivityForResult();
        AddressActivity again = Robolectric.buildActivity(AddressActivity.class, toList.intent).setup().get();
        tapRow(again, "Oficina");
        assertTrue(again.isFinishing());
        // The chosen address travels back as the Parcelable extra "obj_direccion".
        Direcciones chosen = shadowOf(again).getResultIntent().getParcelableExtra("obj_direccion");
        assertEquals("Calzada 2-30", chosen.getDireccion());
        shadowOf(order).receiveResult(toList.intent, shadowOf(again).getResultCode(), shadowOf(again).getResultIntent());
        assertEquals("Oficina", Ui.text(order, R.id.TextView_nombreDireccion));
    }

    /**
     * Backing out of the automatic first-address form with nothing saved must close the list too,
     * without opening the form again.
     */
    @Test
    public void leavingTheFirstAddressFormUnsavedGoesBackToCheckout() {
        Ui.logIn("beto", "secreto2");
        Intent fromCart = new Intent(RuntimeEnvironment.getApplication(), CreateOrderActivity.class);
        fromCart.putExtra("carrito_total", "60.00");
        CreateOrderActivity order = Robolectric.buildActivity(CreateOrderActivity.class, fromCart).setup().get();
        order.findViewById(R.id.LinearLayout_myAddress).performClick();
        ActivityController<AddressActivity> listScreen = Robolectric.buildActivity(AddressActivity.class,
                shadowOf(order).getNextStartedActivityForResult().intent).setup();
        AddressActivity list = listScreen.get();
        Ui.waitUntil("the add form", () -> shadowOf(list).peekNextStartedActivityForResult() != null);
        IntentForResult toForm = shadowOf(list).getNextStartedActivityForResult();
        listScreen.pause();
        shadowOf(list).receiveResult(toForm.intent, Activity.RESULT_CANCELED, null); // back, nothing saved
        listScreen.resume();
        Ui.waitForReplies();
        assertTrue(list.isFinishing());
        // The form's intent was already taken at `toForm`, so null here shows that the list
        // started nothing new on resume.
        assertNull(shadowOf(list).getNextStartedActivityForResult());
    }

    /**
     * Walks the add form's checks in the order they fire: blank prompt name, then name,
     * department, town and street.
     */
    @Test
    public void addRefusesMissingFieldsAndALevelWithOnlyTheZeroRowEndsTheChain() throws Exception {
        token = Ui.logIn("ana", "secreto1");
        AddressActivity list = openFromDrawer().get();
        list.findViewById(R.id.fab).performClick();
        MaterialDialog prompt = (MaterialDialog) ShadowDialog.getLatestDialog();
        // A name of only spaces counts as blank: a toast appears and the prompt stays up.
        prompt.getInputEditText().setText("  ");
        prompt.getActionButton(DialogAction.POSITIVE).performClick();
        assertToast(list, R.string.ingresar_nombre_direccion);
        prompt = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing()); // asked again
        prompt.getInputEditText().setText("Trabajo");
        prompt.getActionButton(DialogAction.POSITIVE).performClick();
        AddNewAddressActivity form = Ui.start(AddNewAddressActivity.class, shadowOf(list).getNextStartedActivity());
        View save = form.findViewById(R.id.Button_saveAddress);

        // The name is cleared only once the departments have loaded. The blank-name toast is then
        // the first check on the form, and the department check comes next once a name is back.
        Ui.waitUntil("the departments", () -> position(form, R.id.Spinner_Departamentos, "Guatemala") >= 0);
        type(form, R.id.editText_nombreDireccion, "");
        save.performClick();
        assertToast(form, R.string.not_blank_name);
        type(form, R.id.editText_nombreDireccion, "Trabajo");
        save.performClick();
        assertToast(form, R.string.not_blank_departament);
        choose(form, R.id.Spinner_Departamentos, "Sacatepéquez");
        choose(form, R.id.Spinner_Municpio, "Antigua Guatemala");
        choose(form, R.id.Spinner_Sector, "Centro");
        // another department after a zone was chosen: neither its town nor its zone is kept
        choose(form, R.id.Spinner_Departamentos, "Guatemala");
        save.performClick();
        // The town check fires again because changing the department dropped the town and zone
        // picked before.
        assertToast(form, R.string.not_blank_town);
        choose(form, R.id.Spinner_Municpio, "Mixco");
        assertEquals(View.GONE, form.findViewById(R.id.LinearLayout_seleccione1).getVisibility()); // level 1 has only the "0" row
        assertEquals(View.VISIBLE, form.findViewById(R.id.LinearLayout_direccion).getVisibility());
        save.performClick();
        // Level 1 ends the chain for this town, so the street is the only field still missing.
        assertToast(form, R.string.not_blank_other_address2);

        type(form, R.id.editText_direccionOther, "Calzada 2-30");
        save.performClick();
        ok("Dirección guardada");
        JSONObject saved = addresses().getJSONObject(0);
        // The stored town is the one picked last and level 1 is "0". Nothing from the earlier
        // department survived.
        assertEquals("108", saved.getString("id_municipio"));
        assertEquals("0", saved.getString("id_categoria1"));
    }

    @Test
    public void editRestoresTheSavedChoicesAndSavesTheChange() throws Exception {
        token = Ui.logIn("ana", "secreto1");
        // Stored with ids for levels 1 to 3, so opening it must rebuild every spinner selection of
        // the chain.
        address("Casa", "101", "1010", "10101", "101011", "5a avenida 10-20");
        ActivityController<AddressActivity> listScreen = openFromDrawer();
        DetailAddressActivity detail = openDetail(listScreen.get(), "Casa");
        assertEquals("5a avenida 10-20", Ui.text(detail, R.id.editText_direccionOther));
        assertEquals("Guatemala", selected(detail, R.id.Spinner_Departamentos));
        assertEquals("Guatemala", selected(detail, R.id.Spinner_Municpio));
        assertEquals("Zona 10", selected(detail, R.id.Spinner_Sector));
        assertEquals("Oakland", selected(detail, R.id.Spinner_Categoria2));
        assertEquals("Torre Norte", selected(detail, R.id.Spinner_Categoria3));

        View save = detail.findViewById(R.id.Button_saveAddress);
        // A single space in the observations is refused even though the other fields are filled.
        type(detail, R.id.editText_observaciones, " ");
        save.performClick();
        assertToast(detail, R.string.not_blank_observations);
        // The observations still hold one space here, yet the toast is the name error. The name is
        // therefore checked before the observations.
        type(detail, R.id.editText_nombreDireccion, "");
        save.performClick();
        assertToast(detail, R.string.not_blank_name);

        type(detail, R.id.editText_nombreDireccion, "Casa");
        type(detail, R.id.editText_observaciones, "Portón negro");
        type(detail, R.id.editText_direccionOther, "6a avenida 1-10");
        save.performClick();
        ok("Dirección actualizada");
        assertTrue(detail.isFinishing());
        listScreen.pause().resume();
        ListView rows = (ListView) listScreen.get().findViewById(R.id.DynamicListView_Address);
        Ui.waitUntil("the changed row", () -> Ui.texts(rows).contains("6a avenida 1-10 Zona 10 Oakland"));
        // Editing only the text fields leaves the stored level-3 id unchanged.
        assertEquals("101011", addresses().getJSONObject(0).getString("id_categoria3"));
    }

    @Test
    public void editToAnotherDepartmentKeepsNoZoneOfTheEarlierOne() throws Exception {
        token = Ui.logIn("carla", "secreto3");
        // Town "301" makes `address()` file this under department "3", a different department from
        // the "Guatemala" picked below.
        address("Finca", "301", "3011", "0", "0", "1a calle 4");
        DetailAddressActivity detail = openDetail(openFromDrawer().get(), "Finca");
        assertEquals("Centro", selected(detail, R.id.Spinner_Sector));
        choose(detail, R.id.Spinner_Departamentos, "Guatemala");
        choose(detail, R.id.Spinner_Municpio, "Mixco");
        assertEquals(View.GONE, detail.findViewById(R.id.LinearLayout_seleccione1).getVisibility()); // level 1 has only the "0" row
        detail.findViewById(R.id.Button_saveAddress).performClick();
        ok("Dirección actualizada");
        JSONObject saved = addresses().getJSONObject(0);
        // Joined into one string so a failure shows both ids at once. "108 0" means the new town
        // with level 1 empty, and nothing of "3011" left.
        assertEquals("108 0", saved.getString("id_municipio") + " " + saved.getString("id_categoria1"));
    }

    @Test
    public void deleteAfterConfirmationRemovesTheRow() throws Exception {
        token = Ui.logIn("ana", "secreto1");
        address("Casa", "101", "1014", "0", "0", "14 calle 3-51");
        address("Oficina", "108", "0", "0", "0", "Calzada 2-30");
        ActivityController<AddressActivity> listScreen = openFromDrawer();
        DetailAddressActivity detail = openDetail(listScreen.get(), "Oficina");
        View delete = detail.findViewById(R.id.Button_deleteAddress);
        delete.performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(detail.getString(R.string.eliminar_direccion), shadowOf(confirm).getMessage().toString());
        // Declining keeps the address. `Ui.run` gives any delete sent anyway time to land before
        // the count is checked.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Ui.run(300);
        assertEquals(2, addresses().length());

        delete.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The screen closes once the service confirms, and the toast then carries the service's
        // message.
        Ui.waitUntil("the delete", detail::isFinishing);
        assertEquals("Dirección eliminada", ShadowToast.getTextOfLatestToast());
        ListView rows = (ListView) listScreen.get().findViewById(R.id.DynamicListView_Address);
        // The list behind the closed screen drops the row without a manual pause and resume.
        Ui.waitUntil("the row gone", () -> !Ui.texts(rows).contains("Oficina"));
        assertTrue(Ui.texts(rows).contains("Casa"));
        assertEquals(1, addresses().length());
    }

    /**
     * The address is deleted behind the open edit screen. Both save and delete then get the
     * service's refusal in a dialog, and the screen stays open.
     */
    @Test
    public void addressGoneElsewhereIsRefusedAndTheScreenStays() throws Exception {
        token = Ui.logIn("ana", "secreto1");
        address("Casa", "101", "1014", "0", "0", "14 calle 3-51");
        DetailAddressActivity detail = openDetail(openFromDrawer().get(), "Casa");
        type(detail, R.id.editText_observaciones, "Timbre");
        // Deletes the stored address straight through the service with the same token, as another
        // device would.
        Ui.post("usuario/direcciones/eliminar", new JSONObject().put("token", token)
                .put("id_direccion", addresses().getJSONObject(0).getString("id_direccion")));
        detail.findViewById(R.id.Button_saveAddress).performClick();
        ok("La dirección no existe");
        detail.findViewById(R.id.Button_deleteAddress).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ok("La dirección no existe");
        assertFalse(detail.isFinishing());
    }

    // ---- helpers ----

    /** Opens "Mis direcciones" from the drawer of the main screen, as the user does. */
    private static ActivityController<AddressActivity> openFromDrawer() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.openDrawer(main);
        ListView items = (ListView) main.findViewById(R.id.list_view);
        // Finds the drawer row by its label rather than by a fixed index. If several rows matched,
        // the last one would win; if none matched, `position` would stay -1.
        int position = -1;
        for (int i = 0; i < items.getChildCount(); i++)
            if (Ui.texts(items.getChildAt(i)).contains(main.getString(R.string.message_mis_direcciones))) position = i;
        items.performItemClick(items.getChildAt(position), position, position);
        Ui.run(200);
        Intent started = shadowOf(main).getNextStartedActivity();
        // The drawer launch carries `type_activity` "perfil", which sets it apart from the
        // checkout launch that expects an address back.
        assertEquals("perfil", started.getStringExtra("type_activity"));
        return Robolectric.buildActivity(AddressActivity.class, started).setup();
    }

    /** Taps the list row showing the name once it is there. */
    private static void tapRow(AddressActivity list, String name) {
        ListView rows = (ListView) list.findViewById(R.id.DynamicListView_Address);
        Ui.waitUntil("row " + name, () -> Ui.texts(rows).contains(name));
        // Only rows currently laid out as children of the ListView are searched. If the named row
        // is not among them, the method returns without tapping.
        for (int i = 0; i < rows.getChildCount(); i++)
            if (Ui.texts(rows.getChildAt(i)).contains(name)) {
                rows.performItemClick(rows.getChildAt(i), i, i);
                return;
            }
    }

    /** Taps the row and opens the edit screen it starts, waiting until the saved chain is back. */
    private static DetailAddressActivity openDetail(AddressActivity list, String name) {
        tapRow(list, name);
        DetailAddressActivity detail = Ui.start(DetailAddressActivity.class, shadowOf(list).getNextStartedActivity());
        // The street section shows only after the saved chain has been restored. Spinner checks
        // made after this wait therefore see the restored picks.
        waitVisible(detail, R.id.LinearLayout_direccion);
        return detail;
    }

    /** Waits for the spinner to hold the named row, picks it and waits for what the pick asks the service. */
    private static void choose(Activity screen, int spinnerId, String name) {
        Spinner spinner = (Spinner) screen.findViewById(spinnerId);
        // Also waits for the spinner's enclosing section to be visible, since sections for levels
        // that have no rows stay hidden.
        Ui.waitUntil(name, () -> position(screen, spinnerId, name) >= 0
                && ((View) spinner.getParent()).getVisibility() == View.VISIBLE);
        spinner.setSelection(position(screen, spinnerId, name));
        // `Ui.run` lets the selection listener fire. `waitForReplies` then waits for the next
        // level's load that the pick started.
        Ui.run(100);
        Ui.waitForReplies();
    }

    /**
     * Matches on the row's "nombre" value. It returns -1 while the adapter is null or lacks the
     * row, and the waits read -1 as "not ready yet".
     */
    private static int position(Activity screen, int spinnerId, String name) {
        StringMapSpinnerAdapter adapter = (StringMapSpinnerAdapter) ((Spinner) screen.findViewById(spinnerId)).getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++)
            if (name.equals(adapter.getRow(i).get("nombre"))) return i;
        return -1;
    }

    private static String selected(Activity screen, int spinnerId) {
        Spinner spinner = (Spinner) screen.findViewById(spinnerId);
        // Reads the "nombre" of the adapter row at the spinner's current selection.
        return ((StringMapSpinnerAdapter) spinner.getAdapter()).getRow(spinner.getSelectedItemPosition()).get("nombre");
    }

    private static void waitVisible(Activity screen, int id) {
        Ui.waitUntil("view shown", () -> screen.findViewById(id).getVisibility() == View.VISIBLE);
    }

    private static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    private static void assertToast(Activity screen, int message) {
        assertEquals(screen.getString(message), ShadowToast.getTextOfLatestToast());
        // Clears the toast history so a later `assertToast` cannot pass on this same message.
        ShadowToast.reset();
    }

    /** Waits for the message dialog with this text and presses its OK. */
    private static void ok(String message) {
        // Matches the message text as well as the showing state, because an earlier dialog can
        // still be the latest one while the next one is pending.
        Ui.waitUntil("dialog " + message, () -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && message.equals(shadowOf(d).getMessage().toString());
        });
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Stores an address for the logged-in user straight through the service (another device). */
    private void address(String name, String municipio, String c1, String c2, String c3, String street) throws Exception {
        // `id_departamento` is the first character of the town id: "108" gives "1" and "301" gives
        // "3". Level 4 is always "0", and every address gets the same observations.
        JSONObject q = new JSONObject().put("token", token).put("nombre", name).put("id_pais", "01")
                .put("id_departamento", municipio.substring(0, 1)).put("id_municipio", municipio)
                .put("id_categoria1", c1).put("id_categoria2", c2).put("id_categoria3", c3).put("id_categoria4", "0")
                .put("direccion", street).put("observaciones", "Timbre");
        // A `codigo_respuesta` of "1" is taken as success. Any other value fails the test before
        // the screens are opened.
        assertEquals("1", Ui.post("usuario/direcciones/crear", q).getString("codigo_respuesta"));
    }

    private JSONArray addresses() throws Exception {
        // Returns the user's addresses in the order the service lists them.
        return Ui.post("usuario/direcciones/lista", new JSONObject().put("token", token)).getJSONArray("direcciones");
    }

}
