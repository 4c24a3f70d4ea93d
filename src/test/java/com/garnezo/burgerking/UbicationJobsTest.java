/*
 * Tests the restaurant locations section: the map tab with its markers and balloon, the list tab,
 * and the detail screen. Most tests grant the location permission, open MainActivity, go to the
 * section through drawer item 2 with openFromDrawer, and wait with waitForMarkers until all three
 * markers are labelled. tabs switches between the map and list tabs directly. detail writes the
 * started intent to a Parcel and reads it back, and assertCamera reads the map's camera target by
 * reflection. setUp empties ApiClient.ubicationList, a static list that would otherwise carry one
 * test's locations into the next.
 */
package com.garnezo.burgerking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Parcel;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.garnezo.burgerking.activities.DetailUbicationActivity;
import com.garnezo.burgerking.fragments.MapFragment;
import com.garnezo.burgerking.model.Ubication;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import replacement.WebService;

/**
 * Restaurant locations: the map tab, the list tab and the location detail, opened from the
 * drawer's "Ubicaciones" or the dashboard tile, against the replacement service and the map stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class UbicationJobsTest {

    /**
     * The Robolectric application, used for permissions, the location service, the package manager
     * and the checkActivities flag.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Ui.freshService();
        // Without this, markers from an earlier test could satisfy the waits, and the permission
        // test's isEmpty check would fail.
        ApiClient.ubicationList.clear();
    }

    @Test
    public void mapShowsMarkersCentredOnUserAndBalloonOpensWazeAndDetail() throws Exception {
        // The permission and the location fix are set before MainActivity is built, so the map
        // centres on 14.61, -90.52.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(14.61);
        here.setLongitude(-90.52);
        shadowOf(locations()).simulateLocation(here);
        MainActivity main = openFromDrawer(Robolectric.buildActivity(MainActivity.class).setup());
        View map = waitForMarkers(main);
        assertCamera(map, 14.61, -90.52);

        // Marker views are labelled "name//index". Clicking the one with index 1 opens its
        // balloon.
        Ui.withText(map, "Restaurante Mixco//1").performClick();
        // The balloon's buttons respond to touches. The navigation link carries that location's
        // coordinates.
        touch(Ui.withText(map, "Waze"));
        assertEquals("waze://?ll=14.6332,-90.6064&navigate=yes",
                shadowOf(main).getNextStartedActivity().getDataString());
        // Touching the balloon's title opens the detail screen for location id "2".
        touch(Ui.withText(map, "Restaurante Mixco"));
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(DetailUbicationActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("2", ((Ubication) detail.getParcelableExtra("obj_ubication")).getId());
    }

    @Test
    public void gpsOffShowsDialogAndNoLoadsMarkersAtDefaultPosition() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // GPS is switched off before MainActivity starts, so opening the section shows the
        // enable-GPS dialog.
        shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView tiles = (GridView) main.findViewById(R.id.gridView_dashboard);
        ((View) Ui.withText(tiles, "Ubicaciones").getParent()).findViewById(R.id.imageView_dashboard).performClick();
        Ui.run(300);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.message_activar_gps),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Declining the dialog still loads the markers, and the camera uses ApiClient's default
        // coordinates.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        View map = waitForMarkers(main);
        assertCamera(map, ApiClient.defaultLatitude, ApiClient.defaultLongitude);
    }

    @Test
    public void mapAsksForPermissionAndLoadsOnceGranted() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = openFromDrawer(controller);
        // No permission was granted, so opening the map only records a request for fine location.
        Ui.run(500);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // Nothing is loaded while the permission is missing.
        assertTrue(ApiClient.ubicationList.isEmpty());

        // The user allows it: the system dialog closes and the screen resumes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Pause then resume stands for the system permission dialog closing. The markers load
        // after resume.
        controller.pause().resume();
        waitForMarkers(main);
    }

    @Test
    public void listTabShowsLocationsAndRowOpensDetail() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = openFromDrawer(Robolectric.buildActivity(MainActivity.class).setup());
        waitForMarkers(main);
        final ListView list = listTab(main);
        String rows = Ui.texts(list);
        // Each row shows name, address and hours on separate lines.
        assertTrue(rows, rows.contains("Restaurante Mixco\nCalzada San Juan 20-15, Mixco\n08:00 - 21:00"));
        // Row images load asynchronously, so the third row's image is waited for.
        Ui.waitUntil("the row images", () ->
                ((ImageView) list.getChildAt(2).findViewById(R.id.imageView_Ubication)).getDrawable() != null);

        // Row 1 is passed as both the position and the id. It opens location id "2", the same one
        // reached from the marker with index 1.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(DetailUbicationActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("2", ((Ubication) detail.getParcelableExtra("obj_ubication")).getId());

        // Back on the map tab: a new map shows the list already loaded, and its markers answer.
        tabs(main).setCurrentTab(0);
        View map = waitForMarkers(main);
        Ui.withText(map, "Restaurante Zona 10//0").performClick();
        assertTrue(Ui.texts(map), Ui.texts(map).contains("Restaurante Zona 10//0\nRestaurante Zona 10\nWaze"));
    }

    @Test
    public void listTabShowsALocationWithoutSchedulesWithNone() throws Exception {
        // Location "3" loses its schedules, so its row ends after the address and carries no hours
        // line.
        WebService.clearSchedules("3");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = openFromDrawer(Robolectric.buildActivity(MainActivity.class).setup());
        waitForMarkers(main);
        ListView list = listTab(main);
        String rows = Ui.texts(list);
        assertTrue(rows, rows.endsWith("Restaurante Mixco\nCalzada San Juan 20-15, Mixco\n08:00 - 21:00\n"
                + "Restaurante Antigua\n4a Calle Poniente 5, Antigua Guatemala\n"));

        DetailUbicationActivity detail = detail(main, list, 2);
        // The detail screen stays open when there are no schedules, and its open and close labels
        // are left empty.
        assertFalse(detail.isFinishing());
        String texts = Ui.texts(detail.getWindow().getDecorView());
        assertTrue(texts, texts.contains("Restaurante Antigua\n4a Calle Poniente 5, Antigua Guatemala\nAbre: \nCierra: \n"));
    }

    @Test
    public void detailShowsLocationServicesAndWazeNavigates() throws Exception {
        final DetailUbicationActivity detail = detailFromList(0);
        // The services list loads asynchronously. Location 0 has exactly these two services.
        Ui.waitUntil("the services", () -> Ui.texts(detail.findViewById(R.id.RecyclerView_services)).equals("Autoservicio\nWi-Fi\n"));
        String texts = Ui.texts(detail.getWindow().getDecorView());
        assertTrue(texts, texts.contains("Restaurante Zona 10\nAvenida La Reforma 10-00, Zona 10\nAbre: \n07:00\nCierra: \n22:00"));
        Ui.waitUntil("the image", () -> ((ImageView) detail.findViewById(R.id.imageView_Ubication)).getDrawable() != null);

        detail.findViewById(R.id.LinearLayout_waze).performClick();
        // The navigation link uses that location's coordinates.
        assertEquals("waze://?ll=14.5995,-90.5131&navigate=yes",
                shadowOf(detail).getNextStartedActivity().getDataString());
    }

    @Test
    public void detailWithoutServicesShowsNoneAndWithoutWazeOpensStore() throws Exception {
        DetailUbicationActivity detail = detailFromList(2);
        final RecyclerView services = (RecyclerView) detail.findViewById(R.id.RecyclerView_services);
        Ui.waitUntil("the services reply", () -> services.getAdapter() != null);
        // Row 2 has no services, so the adapter is set with no items.
        assertEquals(0, services.getAdapter().getItemCount());

        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze"));
        ResolveInfo storeApp = new ResolveInfo();
        storeApp.activityInfo = new ActivityInfo();
        storeApp.activityInfo.packageName = "com.android.vending";
        storeApp.activityInfo.name = "Store";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(store, storeApp);
        // With checkActivities on, starting an intent that resolves to no activity throws. The app
        // then falls back to the store link, and that is the intent recorded.
        shadowOf(app).checkActivities(true);
        detail.findViewById(R.id.LinearLayout_waze).performClick();
        assertEquals(store.getDataString(), shadowOf(detail).getNextStartedActivity().getDataString());
    }

    private LocationManager locations() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    private static MainActivity openFromDrawer(ActivityController<MainActivity> controller) {
        MainActivity main = controller.get();
        ListView items = (ListView) main.findViewById(R.id.list_view);
        // Drawer position 2 is the locations item. Ui.run lets the fragment replace the dashboard.
        items.performItemClick(null, 2, 0);
        Ui.run(300);
        return main;
    }

    /** The map tab's view once the three markers of the seed are on it. */
    private static View waitForMarkers(MainActivity main) {
        final View root = main.getWindow().getDecorView();
        // "//2" is the index of the last of the three locations, so once it is labelled, all the
        // markers are on the map.
        Ui.waitUntil("the markers", () -> Ui.withText(root, "Restaurante Antigua//2") != null);
        // The map tab's layout is returned so later searches stay inside the map.
        return root.findViewById(R.id.map_relative_layout);
    }

    private static ListView listTab(final MainActivity main) {
        // Tab 1 is the list. The rows are counted only after the ListView exists and has three
        // children.
        tabs(main).setCurrentTab(1);
        Ui.waitUntil("the rows", () -> main.findViewById(R.id.DynamicListView_Ubication) != null
                && ((ListView) main.findViewById(R.id.DynamicListView_Ubication)).getChildCount() == 3);
        return (ListView) main.findViewById(R.id.DynamicListView_Ubication);
    }

    /**
     * The tab host: Robolectric's TabHost shadow puts the tab indicators outside the TabWidget, so
     * a tap on one can't reach it; tests switch tabs as the widget's tap does.
     */
    private static TabHost tabs(MainActivity main) {
        // The fragment in content_frame must be the locations section. With any other fragment
        // shown, this cast fails.
        return (TabHost) main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
    }

    private DetailUbicationActivity detailFromList(int row) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = openFromDrawer(Robolectric.buildActivity(MainActivity.class).setup());
        waitForMarkers(main);
        return detail(main, listTab(main), row);
    }

    private static DetailUbicationActivity detail(MainActivity main, ListView list, int row) {
        // The row's view, position and id are all taken from the same index.
        list.performItemClick(list.getChildAt(row), row, row);
        // Handed over as the system does: written to a parcel and read back.
        Parcel parcel = Parcel.obtain();
        // The intent the row click started is written to the parcel and then read back from
        // position 0.
        shadowOf(main).getNextStartedActivity().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent intent = Intent.CREATOR.createFromParcel(parcel);
        // Without the Ubication class loader, getParcelableExtra on the copy could not find the
        // class to rebuild the location.
        intent.setExtrasClassLoader(Ubication.class.getClassLoader());
        return Robolectric.buildActivity(DetailUbicationActivity.class, intent).setup().get();
    }

    /** A finger on the view and off again: the balloon's buttons act on touches, not clicks. */
    private static void touch(View view) {
        // The touch is a DOWN then an UP at the same point (1, 1), with no movement in between.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** Where the map stand-in's camera points (it keeps the last CameraUpdate). */
    private static void assertCamera(View map, double latitude, double longitude) throws Exception {
        // Goes from the section fragment to its child tagged "mapa", and then to the map fragment
        // inside it.
        MapFragment tab = (MapFragment) ((MainActivity) map.getContext()).getSupportFragmentManager()
                .findFragmentById(R.id.content_frame).getChildFragmentManager().findFragmentByTag("mapa");
        GoogleMap googleMap = ((SupportMapFragment) tab.getChildFragmentManager().findFragmentById(R.id.map)).getMap();
        // The GoogleMap class on the test classpath must declare a "camera" field, and the stored
        // update must declare a "target" field. Otherwise getDeclaredField throws
        // NoSuchFieldException.
        Field camera = GoogleMap.class.getDeclaredField("camera");
        camera.setAccessible(true);
        Object update = camera.get(googleMap);
        Field target = update.getClass().getDeclaredField("target");
        target.setAccessible(true);
        LatLng at = (LatLng) target.get(update);
        // Coordinates must match to within 1e-9, which is effectively exact equality with the
        // values set.
        assertEquals(latitude, at.latitude, 1e-9);
        assertEquals(longitude, at.longitude, 1e-9);
    }
}
