/*
 * Keeps a shopping cart in a local SQLite table named carrito and reads it back as Carrito
 * objects. The table is created when the database is first opened; a version change drops and
 * recreates it, discarding every stored row. addItem inserts one row, removeItem deletes a row by
 * its generated id, and getItems returns all rows. Each method opens the database itself.
 */
package com.garnezo.burgerking.utils.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garnezo.burgerking.model.Carrito;

import java.util.ArrayList;

public class CartDatabaseHelper extends SQLiteOpenHelper {

    public CartDatabaseHelper(Context context) {
        // Version 1 of bk.db; raising this number makes onUpgrade run on the next open.
        super(context, "bk.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

        // AUTOINCREMENT gives each row a fresh id_elemento that SQLite does not reuse after a
        // delete, and removeItem identifies rows by that id.
        sqLiteDatabase.execSQL("CREATE TABLE carrito(id_elemento INTEGER PRIMARY KEY AUTOINCREMENT," +
                "id_producto TEXT," +
                "nombre_producto CHAR(25)," +
                "precio_producto TEXT," +
                "imagen_producto CHAR(50))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS carrito");
        onCreate(sqLiteDatabase);
    }

    public boolean addItem (String id_producto,String nombre_producto,String precio_producto,String imagen_producto){
        boolean response = true;
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("id_producto", id_producto);
            values.put("nombre_producto", nombre_producto);
            values.put("precio_producto", precio_producto);
            values.put("imagen_producto", imagen_producto);
            db.insert("carrito", null, values);
        } catch (Exception e) {
            response = false;
            e.printStackTrace();
        }finally {
            db.close();
        }
        return response;
    }

    public Integer removeItem(Integer id) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Returns the number of rows deleted, so 0 means no row had that id.
        return db.delete("carrito", "id_elemento = ? ", new String[]{Integer.toString(id)});

    }


    public ArrayList<Carrito> getItems(){
        ArrayList<Carrito> carrito = new ArrayList<>();
        // Every returned item gets this same quantity string, because the table has no quantity
        // column.
        String no_productos = "0.0";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cur = db.rawQuery("select * from carrito",null);
        // On an empty table the cursor is already past the end, so the loop never runs and the
        // list stays empty.
        cur.moveToFirst();
        while (!cur.isAfterLast()){
            Carrito item = new Carrito();
            // The integer id becomes a String by concatenation, for example 7 becomes "7".
            item.setIdElemento(cur.getInt(cur.getColumnIndex("id_elemento"))+"");
            item.setIdProducto(cur.getString(cur.getColumnIndex("id_producto")));
            item.setNombreProducto(cur.getString(cur.getColumnIndex("nombre_producto")));
            item.setPrecioProducto(cur.getString(cur.getColumnIndex("precio_producto")));
            item.setImagenProducto(cur.getString(cur.getColumnIndex("imagen_producto")));
            item.setNoProductos(no_productos);
            carrito.add(item);
            cur.moveToNext();
        }
        cur.close();
        db.close();

        return carrito;
    }

}
