/*
 * A category, made Parcelable so it can travel in an Intent or Bundle. writeToParcel writes the id
 * and then the name, and the Parcel constructor reads them back in that same order.
 */
package com.garnezo.burgerking.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A product category. The name equals the products' "categoria".
 */
public class Categorias implements Parcelable {
    /**
     * Has a setter but no getter, yet it still travels through the parcel.
     */
    private String idCategoria;
    private String nombre;

    public Categorias() {
    }

    /**
     * Reads must follow the write order exactly: swapping these two lines would swap id and name.
     */
    protected Categorias(Parcel in) {
        idCategoria = in.readString();
        nombre = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(idCategoria);
        dest.writeString(nombre);
    }

    @Override
    public int describeContents() {
        // 0, because neither field is a file descriptor.
        return 0;
    }

    /**
     * Parcel looks up this public static field named CREATOR to rebuild instances and arrays.
     */
    public static final Creator<Categorias> CREATOR = new Creator<Categorias>() {
        @Override
        public Categorias createFromParcel(Parcel in) {
            return new Categorias(in);
        }

        @Override
        public Categorias[] newArray(int size) {
            return new Categorias[size];
        }
    };

    public void setIdCategoria(String idCategoria) {
        this.idCategoria = idCategoria;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }
}
