/*
 * A delivery address made Parcelable so it can be handed between screens. It holds ids for
 * country, department, municipality and four category levels, plus name, street text, display text
 * and notes, all as strings. writeToParcel writes the twelve fields in a fixed order and the
 * Parcel constructor reads them back in that same order, while CREATOR lets Android rebuild the
 * object from an Intent extra or Bundle.
 */
package com.garnezo.burgerking.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A delivery address of the user.
 */
public class Direcciones implements Parcelable {
    /**
     * Null until set, like every field; a null is written to and read back from the parcel as
     * null.
     */
    private String idDireccion;
    private String nombre;
    private String idPais;
    private String idDepartamento;
    private String idMunicipio;
    /**
     * The four category levels are separate fields, each carried through the parcel on its own.
     */
    private String idCategoria1;
    private String idCategoria2;
    private String idCategoria3;
    private String idCategoria4;
    /**
     * Stored apart from address; this class never derives either one from the other.
     */
    private String direccion;
    /**
     * Holds only what setAddress was given; nothing here composes it from direccion or the
     * categories.
     */
    private String address;
    private String observaciones;

    public Direcciones() {
    }

    /**
     * The twelve reads must match writeToParcel one for one; a field added to only one side shifts
     * every later value by one position.
     */
    protected Direcciones(Parcel in) {
        idDireccion = in.readString();
        nombre = in.readString();
        idPais = in.readString();
        idDepartamento = in.readString();
        idMunicipio = in.readString();
        idCategoria1 = in.readString();
        idCategoria2 = in.readString();
        idCategoria3 = in.readString();
        idCategoria4 = in.readString();
        direccion = in.readString();
        address = in.readString();
        observaciones = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the parcel format that the Parcel constructor above depends on.
        dest.writeString(idDireccion);
        dest.writeString(nombre);
        dest.writeString(idPais);
        dest.writeString(idDepartamento);
        dest.writeString(idMunicipio);
        dest.writeString(idCategoria1);
        dest.writeString(idCategoria2);
        dest.writeString(idCategoria3);
        dest.writeString(idCategoria4);
        dest.writeString(direccion);
        dest.writeString(address);
        dest.writeString(observaciones);
    }

    @Override
    public int describeContents() {
        // 0, because nothing in the parcel is a file descriptor.
        return 0;
    }

    /**
     * Used by Parcel, through this public static CREATOR field, to rebuild single objects and
     * arrays.
     */
    public static final Creator<Direcciones> CREATOR = new Creator<Direcciones>() {
        @Override
        public Direcciones createFromParcel(Parcel in) {
            return new Direcciones(in);
        }

        @Override
        public Direcciones[] newArray(int size) {
            return new Direcciones[size];
        }
    };

    public String getIdDireccion() {
        return idDireccion;
    }

    public void setIdDireccion(String idDireccion) {
        this.idDireccion = idDireccion;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getIdPais() {
        return idPais;
    }

    public void setIdPais(String idPais) {
        this.idPais = idPais;
    }

    public String getIdDepartamento() {
        return idDepartamento;
    }

    public void setIdDepartamento(String idDepartamento) {
        this.idDepartamento = idDepartamento;
    }

    public String getIdMunicipio() {
        return idMunicipio;
    }

    public void setIdMunicipio(String idMunicipio) {
        this.idMunicipio = idMunicipio;
    }

    public String getIdCategoria1() {
        return idCategoria1;
    }

    public void setIdCategoria1(String idCategoria1) {
        this.idCategoria1 = idCategoria1;
    }

    public String getIdCategoria2() {
        return idCategoria2;
    }

    public void setIdCategoria2(String idCategoria2) {
        this.idCategoria2 = idCategoria2;
    }

    public String getIdCategoria3() {
        return idCategoria3;
    }

    public void setIdCategoria3(String idCategoria3) {
        this.idCategoria3 = idCategoria3;
    }

    public String getIdCategoria4() {
        return idCategoria4;
    }

    public void setIdCategoria4(String idCategoria4) {
        this.idCategoria4 = idCategoria4;
    }

    public String getDireccion() {
        return direccion;
    }

    public void setDireccion(String direccion) {
        this.direccion = direccion;
    }

    /** The street plus the first two category names. */
    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getObservaciones() {
        return observaciones;
    }

    public void setObservaciones(String observaciones) {
        this.observaciones = observaciones;
    }
}
