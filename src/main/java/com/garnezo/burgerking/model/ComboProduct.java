/*
 * Holds one drink option, identified by its plu, with price and selection kept as unparsed
 * strings.
 */
package com.garnezo.burgerking.model;

/**
 * A drink option of a cart line. Selected is "1" or "0".
 */
public class ComboProduct {
    private String plu;
    /**
     * Kept as given; this class never turns it into a number.
     */
    private String price;
    private String name;
    private String selected;

    public ComboProduct() {
    }

    public String getPlu() {
        return plu;
    }

    public void setPlu(String plu) {
        this.plu = plu;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSelected() {
        return selected;
    }

    public void setSelected(String selected) {
        this.selected = selected;
    }
}
