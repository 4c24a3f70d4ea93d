/*
 * Checks the on-device guest cart: it starts empty, keeps rows in the order they were added, and
 * removes them by element id while reporting how many rows went.
 */
package com.garnezo.burgerking.utils.database;

import static org.junit.Assert.assertEquals;

import com.garnezo.burgerking.model.Carrito;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The guest cart kept on the device. */
@RunWith(RobolectricTestRunner.class)
public class CartDatabaseHelperTest {

    @Test
    public void addsListsAndRemovesItemsByElementId() {
        CartDatabaseHelper db = new CartDatabaseHelper(RuntimeEnvironment.getApplication());
        assertEquals(0, db.getItems().size());
        db.addItem("101", "Hamburguesa", "35.00", "http://127.0.0.1:18080/img/101.png");
        db.addItem("205", "Papas", "12.50", "http://127.0.0.1:18080/img/205.png");

        ArrayList<Carrito> items = db.getItems();
        assertEquals(2, items.size());
        // Rows come back in the order they were added.
        assertEquals("101", items.get(0).getIdProducto());
        assertEquals("Hamburguesa", items.get(0).getNombreProducto());
        assertEquals("http://127.0.0.1:18080/img/205.png", items.get(1).getImagenProducto());

        // The element id is a String on Carrito, so it is parsed to match removeItem's int; one
        // matching row gives 1.
        assertEquals(1, (int) db.removeItem(Integer.parseInt(items.get(0).getIdElemento())));
        // An id with no row removes nothing, so the result is 0.
        assertEquals(0, (int) db.removeItem(999));
        items = db.getItems();
        assertEquals(1, items.size());
        assertEquals("205", items.get(0).getIdProducto());
    }
}
