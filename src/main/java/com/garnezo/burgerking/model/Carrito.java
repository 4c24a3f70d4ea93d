/*
 * Holds one cart line, filled through setters and read through getters. Every value is kept as a
 * string; the price is parsed only when getPrice formats it, and no other value is converted.
 */
package com.garnezo.burgerking.model;

import java.util.Locale;

/**
 * One cart element, from the server cart, the local cart table or an order's products.
 */
public class Carrito {
    private String idElemento;
    private String idProducto;
    private String nombreProducto;
    /**
     * Has no raw getter; it is read only through getPrice, which parses it.
     */
    private String precioProducto;
    private String imagenProducto;
    private String modificadores;
    private String side;
    private String drink;
    private String modificadorUnico;
    /**
     * A count kept as a string, unparsed by this class.
     */
    private String modifierCount;
    /**
     * Has only a setter here; nothing in this class reads it back.
     */
    private String noProductos;

    /**
     * Every field stays null until its setter is called.
     */
    public Carrito() {
    }

    public String getIdElemento() {
        return idElemento;
    }

    public void setIdElemento(String idElemento) {
        this.idElemento = idElemento;
    }

    public String getIdProducto() {
        return idProducto;
    }

    public void setIdProducto(String idProducto) {
        this.idProducto = idProducto;
    }

    public String getNombreProducto() {
        return nombreProducto;
    }

    public void setNombreProducto(String nombreProducto) {
        this.nombreProducto = nombreProducto;
    }

    public void setPrecioProducto(String precioProducto) {
        this.precioProducto = precioProducto;
    }

    /** The price with the given number of decimals, without currency sign, e.g. "25.00". */
    public String getPrice(int decimals) {
        // Parses the stored string as a double and formats it with Locale.US, so the separator is
        // a dot on any device; "9.5" with 0 decimals gives "10" and with 1 gives "9.5". A null
        // price throws NullPointerException and non-numeric text throws NumberFormatException.
        return String.format(Locale.US, "%." + decimals + "f", Double.parseDouble(precioProducto));
    }

    public String getImagenProducto() {
        return imagenProducto;
    }

    public void setImagenProducto(String imagenProducto) {
        this.imagenProducto = imagenProducto;
    }

    public String getModificadores() {
        return modificadores;
    }

    public void setModificadores(String modificadores) {
        this.modificadores = modificadores;
    }

    public String getSide() {
        return side;
    }

    public void setSide(String side) {
        this.side = side;
    }

    public String getDrink() {
        return drink;
    }

    public void setDrink(String drink) {
        this.drink = drink;
    }

    public String getModificadorUnico() {
        return modificadorUnico;
    }

    public void setModificadorUnico(String modificadorUnico) {
        this.modificadorUnico = modificadorUnico;
    }

    public String getModifierCount() {
        return modifierCount;
    }

    public void setModifierCount(String modifierCount) {
        this.modifierCount = modifierCount;
    }

    public void setNoProductos(String noProductos) {
        this.noProductos = noProductos;
    }
}
