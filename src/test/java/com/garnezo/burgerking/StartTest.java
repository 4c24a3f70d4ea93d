/*
 * Starts MainActivity, waits until the dashboard's cover image is loaded, checks the dashboard
 * tiles and the drawer, and saves both views as PNG files through write. Native graphics mode
 * makes draw() produce real pixels, so the images show what is on screen.
 */
package com.garnezo.burgerking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: MainActivity against the replacement web service. Run alone (README) it prints
 * what the screen shows and writes target/start.png (dashboard) and target/start-drawer.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Before
    public void setUp() {
        Ui.freshService();
    }

    @Test
    public void startShowsDashboardCoverMenuDrawerAndBadge() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final GridView grid = (GridView) main.findViewById(R.id.gridView_dashboard);
        final ImageView cover = (ImageView) main.findViewById(R.id.FeedImageView_dashboard);
        // The cover image loads asynchronously. Drawing before it arrives would leave it blank.
        Ui.waitUntil("the cover image", () -> cover.getDrawable() != null);
        assertEquals(4, grid.getAdapter().getCount());
        assertNotNull(MainActivity.icon);
        View root = main.getWindow().getDecorView();
        String dashboard = Ui.texts(root);
        assertTrue(dashboard, dashboard.contains(main.getString(R.string.Order_now)));
        write(root, "start.png");

        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        ListView items = (ListView) main.findViewById(R.id.list_view);
        // Opened without animation, so the drawer is fully open after the short run that follows.
        drawer.openDrawer(GravityCompat.START, false);
        Ui.run(500);
        String drawerTexts = Ui.texts(items);
        assertTrue(drawerTexts, drawerTexts.contains(main.getString(R.string.iniciar_sesion)));
        // The drawer's adapter count is checked against 7 + 1 items.
        assertEquals(7 + 1, items.getAdapter().getCount());
        write(root, "start-drawer.png");
        System.out.println("== Dashboard ==\n" + dashboard + "== Drawer ==\n" + drawerTexts
                + "== Cart badge: " + ApiClient.cartCount + " ==\nScreens: target/start.png, target/start-drawer.png");
    }

    private static void write(View root, String name) throws Exception {
        // The bitmap takes the root view's size, so the view must already be laid out. A width or
        // height of 0 makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist, or FileOutputStream throws
        // FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream(new File("target", name))) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
