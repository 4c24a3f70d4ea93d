/*
 * Drives the account screens end to end under Robolectric. Each test builds real activities, fills
 * fields, clicks buttons and follows the Intents they start, then checks preferences, field
 * errors, dialogs and the service's own answers through the Ui helpers. Replies arrive
 * asynchronously, so the helpers poll with Ui.waitUntil for the next started screen, the next
 * message dialog or the drawer header instead of asserting at once. Native graphics mode gives
 * bitmaps real pixels, which the photo checks compare. Ui.freshService runs before every test, and
 * tearDown restores the demo Facebook profile so a profile set by one test does not reach the
 * next.
 */
package com.garnezo.burgerking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.facebook.FacebookSignIn;
import com.garnezo.burgerking.activities.AddressActivity;
import com.garnezo.burgerking.activities.ForgotPasswordActivity;
import com.garnezo.burgerking.activities.LoginActivity;
import com.garnezo.burgerking.activities.PerfilActivity;
import com.garnezo.burgerking.activities.RegisterActivity;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs: log in (mail, Facebook), register, forgot password, profile, log out. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountJobsTest {

    @Before
    public void setUp() {
        Ui.freshService();
    }

    @After
    public void tearDown() {
        FacebookSignIn.setProfile(FacebookSignIn.DEMO_PROFILE);
    }

    @Test
    public void logInFromGuestHeaderStoresSessionAndShowsName() {
        // setup() runs create, start and resume, so the drawer can be opened right away.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.openDrawer(main);
        main.findViewById(R.id.TextView_login).performClick();
        // The login screen is built from the Intent the main screen fired, so the test also proves
        // the tap navigated there.
        LoginActivity login = Ui.start(LoginActivity.class, nextStarted(main));
        type(login, R.id.editText_user, "ana@example.com");
        type(login, R.id.editText_password, "secreto1");
        login.findViewById(R.id.Button_login).performClick();

        // A successful login starts a new main screen; the checks below come after waiting for it,
        // so they see the stored session.
        Intent restart = nextStarted(login);
        // "blank" is the value for no session, the same value the logout test expects after
        // logging out.
        assertTrue(Ui.pref("token", "blank").startsWith("tk"));
        assertEquals("0", Ui.pref("user_guest", ""));
        assertEquals("ana@example.com", Ui.pref("user", ""));
        assertEquals("secreto1", Ui.pref("pass", ""));
        // The header shows first and last name joined by a space, taken from the service's user
        // data rather than from the typed mail.
        assertEquals("Ana López", header(Ui.start(MainActivity.class, restart)));
    }

    @Test
    public void logInRefusesEmptyFieldsAndShowsTheWrongPasswordMessage() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The user field is checked first, so with both fields empty its error is the one that
        // appears.
        login.findViewById(R.id.Button_login).performClick();
        assertError(login, R.id.editText_user, R.string.not_blank_email);
        type(login, R.id.editText_user, "ana");
        login.findViewById(R.id.Button_login).performClick();
        assertError(login, R.id.editText_password, R.string.not_blank_password);
        // Validation fails before any request is made, so not even a progress dialog has opened.
        assertNull(ShadowDialog.getLatestDialog());

        type(login, R.id.editText_password, "secreto9");
        login.findViewById(R.id.Button_login).performClick();
        // nextMessage(null) accepts any showing message dialog, since none existed before this
        // tap.
        assertEquals("Usuario o contraseña incorrectos", nextMessage(null));
        assertEquals("blank", Ui.pref("token", "blank"));
        // A refused login keeps the default token and starts no screen.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void facebookSignInOfAKnownUserLogsIn() {
        // This profile matches an account the service already knows, so the Facebook button logs
        // in directly.
        FacebookSignIn.setProfile(new FacebookSignIn.Profile("100200300", "fb-tk", "beto@example.com", "Alberto", "Pérez"));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.Button_facebook).performClick();
        Intent restart = nextStarted(login);
        assertEquals("0", Ui.pref("user_guest", ""));
        assertEquals("Alberto Pérez", header(Ui.start(MainActivity.class, restart)));
    }

    @Test
    public void facebookSignInOfANewUserRegistersThroughTheFacebookForm() {
        // A profile the service does not know leads to the register screen instead of logging in.
        FacebookSignIn.setProfile(new FacebookSignIn.Profile("555", "fb-tk", "dora@example.com", "Dora", "Ruiz"));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.Button_facebook).performClick();
        RegisterActivity register = Ui.start(RegisterActivity.class, nextStarted(login));
        // The form is filled from the profile: the user name is first and last name without a
        // space, and the password fields are hidden for a Facebook sign-up.
        assertEquals("DoraRuiz", Ui.text(register, R.id.EditText_User));
        assertEquals("dora@example.com", Ui.text(register, R.id.editText_email));
        assertEquals(View.GONE, register.findViewById(R.id.editText_password).getVisibility());
        assertEquals(View.GONE, register.findViewById(R.id.editText_confirmPassword).getVisibility());

        type(register, R.id.editText_phoneNumber, "55510009");
        register.findViewById(R.id.Button_register).performClick();
        Intent restart = nextStarted(register);
        assertEquals("0", Ui.pref("user_guest", ""));
        assertEquals("Dora Ruiz", header(Ui.start(MainActivity.class, restart)));
    }

    @Test
    public void facebookRegisterWithATakenEmailShowsTheServiceMessage() {
        FacebookSignIn.setProfile(new FacebookSignIn.Profile("556", "fb-tk", "ana@example.com", "Ana", "Otra"));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.Button_facebook).performClick();
        RegisterActivity register = Ui.start(RegisterActivity.class, nextStarted(login));
        // The register screen opens a dialog of its own; remembering it lets nextMessage skip it
        // and wait for the service's reply.
        Dialog welcome = ShadowDialog.getLatestDialog();
        type(register, R.id.editText_phoneNumber, "55510009");
        register.findViewById(R.id.Button_register).performClick();
        assertEquals("El correo ya está registrado", nextMessage(welcome));
        assertEquals("blank", Ui.pref("token", "blank"));
    }

    @Test
    public void registerByMailFromLoginThenLogIn() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // This leaves a Facebook-filled register screen behind; the second register screen must
        // still show its password fields, so the Facebook mode is not carried over.
        login.findViewById(R.id.Button_facebook).performClick(); // a Facebook sign-up, abandoned
        Ui.start(RegisterActivity.class, nextStarted(login));
        login.findViewById(R.id.TextView_register).performClick();
        RegisterActivity register = Ui.start(RegisterActivity.class, nextStarted(login));
        assertEquals(View.VISIBLE, register.findViewById(R.id.editText_password).getVisibility());
        fillRegister(register, "dora@example.com");
        register.findViewById(R.id.Button_register).performClick();
        // Registration does not log in: it shows a success message, OK closes the screen, and the
        // new credentials then work against the service.
        assertEquals(register.getString(R.string.mensaje_registro_exitoso), nextMessage(null));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(register.isFinishing());
        // The user name and password are the ones fillRegister typed.
        assertTrue(Ui.logIn("dora", "clave123").startsWith("tk"));
    }

    @Test
    public void registerRefusesBadFormsAndATakenEmailAndOpensTheTerms() {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // Each pair is a field id and the error expected when only that field is left blank.
        int[][] fields = {{R.id.EditText_User, R.string.not_blank_user}, {R.id.editText_email, R.string.not_blank_email},
                {R.id.editText_name, R.string.not_blank_name}, {R.id.editText_lastName, R.string.not_blank_lastName},
                {R.id.editText_phoneNumber, R.string.not_blank_phoneNumber}, {R.id.editText_password, R.string.not_blank_password},
                {R.id.editText_confirmPassword, R.string.not_blank_confirmPassword}};
        // Each round refills a valid form and blanks one field with a single space, so a space
        // alone is refused while the other fields pass.
        for (int[] field : fields) {
            fillRegister(register, "dora@example.com");
            type(register, field[0], " ");
            register.findViewById(R.id.Button_register).performClick();
            assertError(register, field[0], field[1]);
        }
        fillRegister(register, "dora@example.com");
        // A five-character password is refused with a toast, not a field error; fillRegister's
        // password has eight characters.
        type(register, R.id.editText_password, "abc12");
        type(register, R.id.editText_confirmPassword, "abc12");
        register.findViewById(R.id.Button_register).performClick();
        assertEquals(register.getString(R.string.password_validate_length_characteres), ShadowToast.getTextOfLatestToast());
        fillRegister(register, "dora@example.com");
        type(register, R.id.editText_confirmPassword, "clave124");
        register.findViewById(R.id.Button_register).performClick();
        assertError(register, R.id.editText_password, R.string.not_blank_noEqualsPass);
        // A mail with nothing after the domain name is refused on the device.
        fillRegister(register, "dora@example");
        register.findViewById(R.id.Button_register).performClick();
        assertError(register, R.id.editText_email, R.string.correo_not_Valida);
        // None of the local refusals above opened a dialog.
        assertNull(ShadowDialog.getLatestDialog());

        // This mail belongs to an existing account, so only the service can refuse it, and no
        // screen is started.
        fillRegister(register, "carla@example.com");
        register.findViewById(R.id.Button_register).performClick();
        assertEquals("El correo ya está registrado", nextMessage(null));
        assertNull(shadowOf(register).getNextStartedActivity());

        register.findViewById(R.id.TextView_linkTerminos).performClick();
        Intent terms = shadowOf(register).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        // The terms link opens a viewer on the base service URL from resources plus a fixed path.
        assertEquals(register.getString(R.string.URL_WS2) + "terminos-y-condiciones", terms.getDataString());
    }

    @Test
    public void forgotPasswordFromLoginShowsTheServiceMessage() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.TextView_forgotPassword).performClick();
        ForgotPasswordActivity forgot = Ui.start(ForgotPasswordActivity.class, nextStarted(login));
        // An empty mail is refused before any request is sent.
        forgot.findViewById(R.id.Button_resetPassword).performClick();
        assertError(forgot, R.id.editText_email, R.string.not_blank_email);
        assertNull(ShadowDialog.getLatestDialog());

        type(forgot, R.id.editText_email, "beto@example.com");
        forgot.findViewById(R.id.Button_resetPassword).performClick();
        // Taken just after the tap; nextMessage then waits for a message dialog other than this
        // one.
        Dialog sent = ShadowDialog.getLatestDialog();
        assertEquals("Le enviamos a su correo las instrucciones para cambiar su contraseña", nextMessage(sent));
        type(forgot, R.id.editText_email, "nadie@example.com");
        forgot.findViewById(R.id.Button_resetPassword).performClick();
        // A mail the service has no account for gets its refusal text.
        assertEquals("No hay una cuenta con ese correo", nextMessage(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void profileShowsDataAndSavesEditsToTheServiceAndTheDrawer() throws Exception {
        // The main screen built after this opens as logged in, which the header wait inside
        // openProfile depends on.
        String token = Ui.logIn("ana", "secreto1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PerfilActivity perfil = openProfile(main);
        assertEquals("ana", Ui.text(perfil, R.id.EditText_User));
        assertEquals("ana@example.com", Ui.text(perfil, R.id.editText_email));
        assertEquals("55510001", Ui.text(perfil, R.id.editText_phoneNumber));
        assertEquals("1234567", Ui.text(perfil, R.id.editText_NIT));
        // The form shows the stored password.
        assertEquals("secreto1", Ui.text(perfil, R.id.editText_password));
        ImageView photo = (ImageView) perfil.findViewById(R.id.ImageView_perfil);
        // The photo loads asynchronously; this account's picture is 48 pixels wide.
        Ui.waitUntil("the photo", () -> bitmap(photo).getWidth() == 48);

        type(perfil, R.id.editText_name, "Anabel");
        type(perfil, R.id.editText_phoneNumber, "55519999");
        type(perfil, R.id.editText_email, "anabel@example.com");
        type(perfil, R.id.editText_password, "nueva123");
        type(perfil, R.id.editText_confirmPassword, "nueva123");
        perfil.findViewById(R.id.Button_guardar).performClick();
        assertEquals("Perfil actualizado", nextMessage(null));
        // The drawer name on the main screen, which is still open, updates from the save without a
        // restart.
        assertEquals("Anabel López", MainActivity.username.getText().toString());
        // Reads the account back from the service to prove the edits were sent, not only shown.
        JSONObject info = Ui.post("usuario/informacion", new JSONObject().put("token", token));
        assertEquals("Anabel", info.getString("nombre"));
        assertEquals("55519999", info.getString("telefono"));
        assertEquals("anabel@example.com", info.getString("correo"));
        // "1" is the service's success code; logging in with the new password returns it.
        assertEquals("1", Ui.post("usuario/ingresar", new JSONObject().put("usuario", "ana").put("pass", "nueva123"))
                .getString("codigo_respuesta"));
        // opened again, the form holds the new password, so a later save keeps it
        assertEquals("nueva123", Ui.text(openProfile(main), R.id.editText_password));
    }

    @Test
    public void facebookUserSavesTheProfileWithoutAPassword() throws Exception {
        FacebookSignIn.setProfile(new FacebookSignIn.Profile("100200300", "fb-tk", "beto@example.com", "Alberto", "Pérez"));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.Button_facebook).performClick();
        PerfilActivity perfil = openProfile(Ui.start(MainActivity.class, nextStarted(login)));
        // The password field is hidden for a Facebook account, and the save still succeeds without
        // one.
        assertEquals(View.GONE, perfil.findViewById(R.id.editText_password).getVisibility());
        type(perfil, R.id.editText_phoneNumber, "55512345");
        perfil.findViewById(R.id.Button_guardar).performClick();
        assertEquals("Perfil actualizado", nextMessage(null));
        assertEquals("55512345", Ui.post("usuario/informacion", new JSONObject().put("token", Ui.pref("token", "")))
                .getString("telefono"));
    }

    @Test
    public void profileRefusesBadFormsAndShowsTheServiceRefusal() {
        Ui.logIn("ana", "secreto1");
        PerfilActivity perfil = openProfile(Robolectric.buildActivity(MainActivity.class).setup().get());
        // The dialog present after opening the profile; the assertSame below proves none of the
        // local refusals opened another.
        Dialog before = ShadowDialog.getLatestDialog();
        type(perfil, R.id.editText_phoneNumber, "");
        perfil.findViewById(R.id.Button_guardar).performClick();
        assertError(perfil, R.id.editText_phoneNumber, R.string.not_blank_phoneNumber);
        type(perfil, R.id.editText_phoneNumber, "55510001");
        // Three characters fails the length check, reported by a toast.
        type(perfil, R.id.editText_password, "abc");
        type(perfil, R.id.editText_confirmPassword, "abc");
        perfil.findViewById(R.id.Button_guardar).performClick();
        assertEquals(perfil.getString(R.string.password_validate_length_characteres), ShadowToast.getTextOfLatestToast());
        // The length now passes but the two passwords differ, which puts the mismatch error on the
        // password field.
        type(perfil, R.id.editText_password, "secreto1");
        perfil.findViewById(R.id.Button_guardar).performClick();
        assertError(perfil, R.id.editText_password, R.string.not_blank_noEqualsPass);
        type(perfil, R.id.editText_confirmPassword, "secreto1");
        type(perfil, R.id.editText_email, "ana@");
        perfil.findViewById(R.id.Button_guardar).performClick();
        assertError(perfil, R.id.editText_email, R.string.correo_not_Valida);
        assertSame(before, ShadowDialog.getLatestDialog());

        // This mail belongs to another existing account, so the service refuses the save.
        type(perfil, R.id.editText_email, "beto@example.com");
        type(perfil, R.id.editText_name, "Otra");
        perfil.findViewById(R.id.Button_guardar).performClick();
        assertEquals("El correo ya está registrado", nextMessage(before));
        // After a refused save the drawer name is unchanged, even though the name field was
        // edited.
        assertEquals("Ana López", MainActivity.username.getText().toString());
    }

    @Test
    public void profilePhotoFromTheGalleryIsCroppedAndSentWithTheSave() throws Exception {
        Ui.logIn("carla", "secreto3");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PerfilActivity perfil = openProfile(main);
        ImageView photo = (ImageView) perfil.findViewById(R.id.ImageView_perfil);
        // Both the form and the drawer must first show the old 48px photo; width is -1 while the
        // loader has emptied a view, so this cannot pass on a half-loaded view.
        Ui.waitUntil("the old photo", () -> width(photo) == 48 && width(MainActivity.userPic) == 48);
        // Granted up front so no permission request interrupts the photo flow.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.CAMERA");
        perfil.findViewById(R.id.ImageView_perfil).performClick();
        ListView options = (ListView) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView();
        // The second option, index 1, starts the gallery pick.
        options.performItemClick(null, 1, 1);

        ShadowActivity shadow = shadowOf(perfil);
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        // The crop library's request codes tell the pick step and the crop step apart.
        assertEquals(Crop.REQUEST_PICK, pick.requestCode);
        Uri picked = png(new File(perfil.getCacheDir(), "gallery.png"), 80, Color.BLUE);
        // The pick result is an 80px blue PNG written to the cache directory and returned as the
        // gallery would return it.
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        assertEquals(Crop.REQUEST_CROP, crop.requestCode);
        assertEquals(picked, crop.intent.getData());
        // The crop Intent names where the cropped image should go; the test writes a 40px green
        // PNG at that URI and returns it as the crop result.
        Uri cropped = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        png(new File(cropped.getPath()), 40, Color.GREEN);
        shadow.receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, cropped));
        // The form shows the cropped picture at once, before any save.
        assertEquals(40, bitmap(photo).getWidth());

        perfil.findViewById(R.id.Button_guardar).performClick();
        assertEquals("Perfil actualizado", nextMessage(null));
        // After the save, the user's image URL serves the uploaded picture; its 40px size and
        // green centre match the cropped file, not the 80px picked one.
        HttpURLConnection get = (HttpURLConnection) new URL(ApiClient.currentUser.getImage()).openConnection();
        try (InputStream in = get.getInputStream()) {
            Bitmap served = BitmapFactory.decodeStream(in);
            assertEquals(40, served.getWidth());
            assertEquals(Color.GREEN, served.getPixel(20, 20));
        }
        // the new photo in the drawer and in the profile opened again
        Ui.waitUntil("the drawer's new photo", () -> width(MainActivity.userPic) == 40 && bitmap(MainActivity.userPic).getPixel(20, 20) == Color.GREEN);
        // Opening the profile again must also load the new photo.
        ImageView again = (ImageView) openProfile(main).findViewById(R.id.ImageView_perfil);
        Ui.waitUntil("the profile's new photo", () -> width(again) == 40 && bitmap(again).getPixel(20, 20) == Color.GREEN);
    }

    @Test
    public void profileResetsTutorialsAndOpensMyAddresses() {
        Ui.logIn("ana", "secreto1");
        PerfilActivity perfil = openProfile(Robolectric.buildActivity(MainActivity.class).setup().get());
        // Marks the tutorial as seen; commit writes synchronously, so the value is stored before
        // the reset runs.
        android.preference.PreferenceManager.getDefaultSharedPreferences(perfil).edit().putString("tutorial_order_now", "1").commit();
        perfil.findViewById(R.id.Button_resetTutorial).performClick();
        // The reset sets the flag that TutorialDialog writes back to "0".
        assertEquals("0", Ui.pref("tutorial_order_now", ""));
        assertEquals(perfil.getString(R.string.mesajeResetTutoriales), ShadowToast.getTextOfLatestToast());
        perfil.findViewById(R.id.LinearLayout_myAddress).performClick();
        Intent addresses = shadowOf(perfil).getNextStartedActivity();
        assertEquals(AddressActivity.class.getName(), addresses.getComponent().getClassName());
        // This extra tells the addresses screen it was opened from the profile.
        assertEquals("perfil", addresses.getStringExtra("type_activity"));
    }

    @Test
    public void logOutAfterConfirmationClearsTheSessionAndShowsTheGuestHeader() throws Exception {
        String token = Ui.logIn("ana", "secreto1");
        PerfilActivity perfil = openProfile(Robolectric.buildActivity(MainActivity.class).setup().get());
        perfil.findViewById(R.id.Button_logut).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(perfil.getString(R.string.msgLogout), shadowOf(confirm).getMessage().toString());
        // Declining the confirmation leaves the session token in place.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(token, Ui.pref("token", "blank"));
        perfil.findViewById(R.id.Button_logut).performClick();
        // Drops any Intents queued so far, so nextStarted can only return the one fired by
        // confirming.
        shadowOf(perfil).clearNextStartedActivities();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Intent restart = nextStarted(perfil);
        // Logout writes "blank" to the token and the password and marks the user as a guest.
        assertEquals("blank", Ui.pref("token", ""));
        assertEquals("blank", Ui.pref("pass", ""));
        assertEquals("1", Ui.pref("user_guest", ""));
        // The old token no longer works on the service either: asking for its user info answers
        // code "0".
        assertEquals("0", Ui.post("usuario/informacion", new JSONObject().put("token", token)).getString("codigo_respuesta"));
        MainActivity main = Ui.start(MainActivity.class, restart);
        Ui.openDrawer(main);
        assertEquals(main.getString(R.string.iniciar_sesion), Ui.text(main, R.id.TextView_login));
        // The guest header has no user name view at all.
        assertNull(main.findViewById(R.id.TextView_User));
    }

    // ---- helpers ----

    /** Opens the drawer of a logged-in main screen and taps its header's settings icon. */
    private static PerfilActivity openProfile(MainActivity main) {
        // Waits for the logged-in header first, because the settings icon is part of it.
        header(main);
        main.findViewById(R.id.imageView_settings).performClick();
        return Ui.start(PerfilActivity.class, nextStarted(main));
    }

    /** The name the logged-in drawer header shows once the user info has arrived. */
    private static String header(MainActivity main) {
        Ui.openDrawer(main);
        Ui.waitUntil("the user header", () -> main.findViewById(R.id.TextView_User) != null);
        return Ui.text(main, R.id.TextView_User);
    }

    private static Intent nextStarted(Activity activity) {
        Intent[] next = {null};
        // Polls until the activity has started something; the one-element array lets the lambda
        // hand the Intent back, and each call takes one queued Intent.
        Ui.waitUntil("a started screen", () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Waits for a message dialog other than the given one and returns its message. */
    private static String nextMessage(Dialog before) {
        Ui.waitUntil("a message", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // Progress dialogs and the dialog passed in are skipped, and the dialog must be
            // showing, so an earlier message that was dismissed does not count.
            return d != null && d != before && !(d instanceof ProgressDialog) && d.isShowing();
        });
        // The message dialog is read as an AlertDialog.
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    private static void fillRegister(Activity register, String email) {
        type(register, R.id.EditText_User, "dora");
        type(register, R.id.editText_email, email);
        type(register, R.id.editText_name, "Dora");
        type(register, R.id.editText_lastName, "Ruiz");
        type(register, R.id.editText_phoneNumber, "55510009");
        type(register, R.id.editText_password, "clave123");
        type(register, R.id.editText_confirmPassword, "clave123");
    }

    private static void type(Activity activity, int id, String text) {
        EditText field = (EditText) activity.findViewById(id);
        // Clears any earlier error, so assertError sees only an error set by the next click.
        field.setError(null);
        field.setText(text);
    }

    private static void assertError(Activity activity, int id, int message) {
        // String.valueOf turns a missing error into "null", so the check fails with readable text
        // instead of a null-pointer exception.
        assertEquals(activity.getString(message), String.valueOf(((EditText) activity.findViewById(id)).getError()));
    }

    private static Bitmap bitmap(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    /** The width of the picture shown, -1 while none is (the loader empties the view first). */
    private static int width(ImageView view) {
        return view.getDrawable() instanceof BitmapDrawable ? bitmap(view).getWidth() : -1;
    }

    private static Uri png(File file, int size, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        // eraseColor fills every pixel, so any sampled pixel, such as the centre at (20, 20), has
        // this colour.
        bitmap.eraseColor(color);
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the colour comes back exactly when the file is decoded.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

}
