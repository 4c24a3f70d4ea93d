/*
 * Exercises the friends and gift screens under Robolectric. Each test logs in against a fresh
 * service, starts the main screen and taps drawer items by fixed position. Most checks find a list
 * row by the text it shows and climb up to the row view, then press its accept, reject, status or
 * add control and answer the confirmation dialog. Effects are verified on screen, through the
 * service's toast or message dialog, and by starting the main screen again, sometimes logged in as
 * the other user, to see the stored change from that side.
 */
package com.garnezo.burgerking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.garnezo.burgerking.activities.SearchFriendsActivity;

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

/**
 * Friends jobs (issue 12): the drawer's "Amigos" (list and requests tabs, search and add, remove)
 * and "Regala una hamburguesa". Seed: ana and beto (Alberto) are friends; carla asked ana.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendsJobsTest {

    /**
     * `performItemClick` receives these as both position and id, so reordering the drawer changes
     * which screen every test opens.
     */
    private static final int AMIGOS = 6, REGALA = 7; // drawer positions (0 is the header)

    @Before
    public void setUp() {
        // Resets the service before every test, so each one starts from the seeded friendships and
        // request.
        Ui.freshService();
    }

    @Test
    public void friendsTabListsFriendsWithNameAndPhoto() {
        MainActivity main = open("ana", "secreto1", AMIGOS);
        View row = row(main, "Alberto Pérez");
        ImageView photo = (ImageView) row.findViewById(R.id.imageView_perfil);
        // The photo loads after the row appears, so it is waited for separately.
        Ui.waitUntil("the friend's photo", () -> photo.getDrawable() != null);
        assertEquals(main.getString(R.string.amigos), main.getSupportActionBar().getTitle());
    }

    @Test
    public void turningThePhoneReloadsTheFriendsTabsOnlyWhileTheyAreShown() {
        Ui.logIn("ana", "secreto1");
        ActivityController<MainActivity> phone = Robolectric.buildActivity(MainActivity.class).setup();
        tap(phone.get(), AMIGOS);
        row(phone.get(), "Alberto Pérez");
        phone.recreate(); // turned on the friends screen: each tab asks for its own list again, no error
        Ui.waitForReplies();
        // No toast after the recreate is the check that the reloaded tabs raised no error.
        assertEquals(0, ShadowToast.shownToastCount());

        tap(phone.get(), AMIGOS);
        row(phone.get(), "Carla Méndez");
        // Switching to the gift screen leaves the friends screen before the next turn.
        tap(phone.get(), REGALA);
        Ui.waitForReplies();
        // With the requests reply held, a request still made for the removed tab would keep a
        // loading dialog open, and the wait below would then fail.
        WebService.hold("usuario/amigos/solicitudes");
        phone.recreate(); // turned after the friends screen was left: its requests tab is gone
        Ui.waitUntil("no loading dialog", () -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        // Released afterwards so the held reply does not linger into teardown.
        WebService.release();
    }

    @Test
    public void acceptingARequestMakesTheSenderAFriend() {
        MainActivity main = open("ana", "secreto1", AMIGOS);
        ((ViewPager) main.findViewById(R.id.ViewPager_Friends)).setCurrentItem(1);
        // With the pager moved to tab 1, the requests tab, the sender's row exposes its accept
        // control.
        row(main, "Carla Méndez").findViewById(R.id.LinearLayout_accept_request).performClick();
        confirm("¿Deseas aceptar la solicitud de Carla Méndez?");
        Ui.waitUntil("the service's message", () -> "Solicitud aceptada".equals(ShadowToast.getTextOfLatestToast()));
        // Once the request is accepted, its row is gone from every page of the pager.
        assertNull(Ui.withText(main.findViewById(R.id.ViewPager_Friends), "Carla Méndez"));

        // Starting the main screen again without a new login shows the sender among the friends
        // and the requests tab empty with the service's message.
        main = open(null, null, AMIGOS);
        row(main, "Carla Méndez");
        message("No tiene solicitudes de amistad");
    }

    @Test
    public void rejectingARequestDropsIt() {
        MainActivity main = open("ana", "secreto1", AMIGOS);
        // The pager stays on its first tab here. `row()` searches the whole window, and that
        // includes the requests page laid out next to it.
        row(main, "Carla Méndez").findViewById(R.id.LinearLayout_cancel_request).performClick();
        confirm("¿Deseas cancelar la solicitud de Carla Méndez?");
        Ui.waitUntil("the service's message", () -> "Solicitud rechazada".equals(ShadowToast.getTextOfLatestToast()));

        main = open(null, null, AMIGOS);
        message("No tiene solicitudes de amistad");
        assertNull(Ui.withText(main.findViewById(R.id.ViewPager_Friends), "Carla Méndez"));
    }

    @Test
    public void searchAndAddSendsARequestTheOtherUserSees() {
        SearchFriendsActivity search = searchScreen("beto", "secreto2");
        search(search, "carla");
        View carla = row(search, "Carla Méndez");
        // For a user with no relation yet, the status image is the add control.
        carla.findViewById(R.id.imageView_status).performClick();
        confirm("¿Te gustaría agregar a Carla Méndez como amigo?");
        Ui.waitUntil("the service's message", () -> "Solicitud de amistad enviada".equals(ShadowToast.getTextOfLatestToast()));

        // Logged in as the receiver, whose friends tab is empty and whose requests tab shows the
        // sender with an accept control.
        MainActivity main = open("carla", "secreto3", AMIGOS);
        message("Aún no tiene amigos");
        assertNotNull(row(main, "Alberto Pérez").findViewById(R.id.LinearLayout_accept_request));
    }

    @Test
    public void searchShowsTheFriendshipStateAndANoResultSearchLeavesTheNextOneWorking() {
        SearchFriendsActivity search = searchScreen("ana", "secreto1");
        search(search, "nadie");
        // The no-result dialog is dismissed before searching again, which checks that an empty
        // result does not stop later searches.
        confirm("No se encontraron usuarios");
        search(search, "e"); // beto (friend) and carla (asked ana)
        // The friend's row and the pending requester's row carry different status text.
        assertEquals("2", text(row(search, "Alberto Pérez"), R.id.textView_estatus));
        assertEquals("1", text(row(search, "Carla Méndez"), R.id.textView_estatus));
        // neither state offers an add; a pending request does nothing on a tap
        row(search, "Carla Méndez").findViewById(R.id.imageView_status).performClick();
        // `confirm` already dismissed the earlier dialog, so no leftover dialog can make this
        // check pass.
        assertFalse(latestShowing());
    }

    @Test
    public void removingAFriendAsksFirstThenDropsTheRow() {
        MainActivity main = open("ana", "secreto1", AMIGOS);
        View status = row(main, "Alberto Pérez").findViewById(R.id.imageView_status);
        status.performClick();
        // Declining keeps the friend. `Ui.run` gives any removal sent anyway time to take effect
        // before the check.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Ui.run(300);
        assertNotNull(Ui.withText(main.findViewById(R.id.ViewPager_Friends), "Alberto Pérez"));

        status.performClick();
        confirm(main.getString(R.string.quieres_borrar_este_amigo));
        Ui.waitUntil("the service's message", () -> "Amigo eliminado".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(Ui.withText(main.findViewById(R.id.ViewPager_Friends), "Alberto Pérez"));

        // The gift screen lists friends too, so its no-friends message confirms that the removal
        // was stored.
        open(null, null, REGALA);
        message("Aún no tiene amigos");
    }

    @Test
    public void giveABurgerListsTheFriends() {
        MainActivity main = open("ana", "secreto1", REGALA);
        row(main, "Alberto Pérez");
        // One row only, matching this user's single friendship in the seed.
        assertEquals(1, ((ListView) main.findViewById(R.id.DynamicListView_Friends)).getAdapter().getCount());
    }

    @Test
    public void aGuestGetsTheServicesMessage() {
        open(null, null, REGALA);
        // Without a login the screen still asks the service and shows its refusal text in a
        // dialog.
        message("Sesión no válida");
    }

    @Test
    public void withoutNetworkTheScreenOnlySaysSo() {
        // With the default network reported inactive, the screen's own connection toast is the
        // expected result.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
        open(null, null, REGALA);
        Ui.waitUntil("the toast", () -> "Error conexion!".equals(ShadowToast.getTextOfLatestToast()));
    }

    // ---- helpers ----

    /** Logs in (unless user is null), starts the app and taps the drawer item. */
    private static MainActivity open(String user, String pass, int position) {
        if (user != null) {
            Ui.logIn(user, pass);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ListView) main.findViewById(R.id.list_view)).performItemClick(null, position, position);
        Ui.run(200);
        return main;
    }

    private static void tap(MainActivity main, int position) {
        ((ListView) main.findViewById(R.id.list_view)).performItemClick(null, position, position);
        Ui.run(200);
    }

    private static SearchFriendsActivity searchScreen(String user, String pass) {
        MainActivity main = open(user, pass, AMIGOS);
        // The add-friend button must start the search screen, which is then built from that very
        // intent.
        main.findViewById(R.id.fab_add_friend).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchFriendsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SearchFriendsActivity.class, intent).setup().get();
    }

    /** Types the text and presses the keyboard's search key. */
    private static void search(SearchFriendsActivity search, String text) {
        EditText field = (EditText) search.findViewById(R.id.search_field);
        field.setText(text);
        // Sends the editor action that the keyboard's search key would send, reaching the screen's
        // editor-action listener.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** The list row showing the name, once it is there. */
    private static View row(android.app.Activity activity, String name) {
        View root = activity.getWindow().getDecorView();
        // Searches the whole window rather than one list, so rows on any page of the pager are
        // found.
        Ui.waitUntil(name, () -> Ui.withText(root, name) != null);
        View v = Ui.withText(root, name);
        // Climbs from the matching text view to the ListView's direct child, the row view that
        // holds the row's buttons. The match must sit inside a ListView.
        while (!(v.getParent() instanceof ListView)) {
            v = (View) v.getParent();
        }
        return v;
    }

    private static String text(View row, int id) {
        return ((android.widget.TextView) row.findViewById(id)).getText().toString();
    }

    private static boolean latestShowing() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // False when no dialog has been shown yet, as well as when the latest one is closed.
        return d != null && d.isShowing();
    }

    /** Waits for the dialog with this message. */
    private static AlertDialog message(String text) {
        // `contentEquals` compares against the CharSequence message without first turning it into
        // a String.
        Ui.waitUntil("the message " + text, () -> latestShowing()
                && text.contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The confirmation shows this message; OK. */
    private static void confirm(String text) {
        AlertDialog d = message(text);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Checks that the positive button closed the dialog, so a later `message()` wait cannot
        // match it again.
        assertFalse(d.isShowing());
    }
}
