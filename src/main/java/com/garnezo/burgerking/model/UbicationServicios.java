/*
 * Pairs a service's name with an image string; a plain bean without Parcelable support, filled
 * through its no-argument constructor and setters.
 */
package com.garnezo.burgerking.model;

/**
 * A service offered at a store.
 */
public class UbicationServicios {
    private String name;
    private String image;

    public UbicationServicios() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
