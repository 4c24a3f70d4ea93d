/*
 * Holds one product's catalogue data: codes, category, a numeric price with a price text, names,
 * three image strings, a suggestion, a modifier count and a quantity text. Screens fill it through
 * setters, pass it between components as a Parcelable and read most fields back through getters.
 * getPrice turns the numeric price into text with a chosen number of decimals. The Parcel
 * constructor and writeToParcel must list the fields in the same order, since a Parcel carries
 * values without names.
 */
package com.garnezo.burgerking.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * A catalogue product, an offer or a custom-order option.
 */
public class Productos implements Parcelable {
    /**
     * Every field starts as null, or 0 for price and modificadores, until a setter runs;
     * Parcel.writeString and readString carry null strings through unchanged.
     */
    private String plu;
    private String idCategoria;
    private String categoria;
    private double price;
    private String priceText;
    private String name;
    private String descripcion;
    private String image;
    private String imagenLarge;
    private String imagePromo;
    private String suggestion;
    private int modificadores;
    private String quantity;

    public Productos() {
    }

    /**
     * Reads the thirteen values in exactly the order writeToParcel writes them; a field added,
     * removed or moved in one method but not the other shifts every later value and mixes up the
     * types.
     */
    protected Productos(Parcel in) {
        plu = in.readString();
        idCategoria = in.readString();
        categoria = in.readString();
        price = in.readDouble();
        priceText = in.readString();
        name = in.readString();
        descripcion = in.readString();
        image = in.readString();
        imagenLarge = in.readString();
        imagePromo = in.readString();
        suggestion = in.readString();
        modificadores = in.readInt();
        quantity = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(plu);
        dest.writeString(idCategoria);
        dest.writeString(categoria);
        dest.writeDouble(price);
        dest.writeString(priceText);
        dest.writeString(name);
        dest.writeString(descripcion);
        dest.writeString(image);
        dest.writeString(imagenLarge);
        dest.writeString(imagePromo);
        dest.writeString(suggestion);
        dest.writeInt(modificadores);
        dest.writeString(quantity);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Lets Android rebuild instances from a Parcel, for example from Intent extras or saved state;
     * newArray only allocates the typed array.
     */
    public static final Creator<Productos> CREATOR = new Creator<Productos>() {
        @Override
        public Productos createFromParcel(Parcel in) {
            return new Productos(in);
        }

        @Override
        public Productos[] newArray(int size) {
            return new Productos[size];
        }
    };

    public String getPlu() {
        return plu;
    }

    public void setPlu(String plu) {
        this.plu = plu;
    }

    public void setIdCategoria(String idCategoria) {
        this.idCategoria = idCategoria;
    }

    public String getCategoria() {
        return categoria;
    }

    public void setCategoria(String categoria) {
        this.categoria = categoria;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    /** The price with the given number of decimals, without currency sign, e.g. "25.00". */
    public String getPrice(int decimals) {
        // Builds the pattern at run time, so decimals 1 gives "%.1f" and a price of 3.456 becomes
        // "3.5"; Locale.US keeps the point as separator whatever the device locale, and a negative
        // count makes a pattern that String.format rejects with an exception.
        return String.format(Locale.US, "%." + decimals + "f", price);
    }

    public void setPriceText(String priceText) {
        this.priceText = priceText;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getImagenLarge() {
        return imagenLarge;
    }

    public void setImagenLarge(String imagenLarge) {
        this.imagenLarge = imagenLarge;
    }

    public void setImagePromo(String imagePromo) {
        this.imagePromo = imagePromo;
    }

    public String getSuggestion() {
        return suggestion;
    }

    public void setSuggestion(String suggestion) {
        this.suggestion = suggestion;
    }

    public void setModificadores(int modificadores) {
        this.modificadores = modificadores;
    }

    public String getQuantity() {
        return quantity;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }
}
