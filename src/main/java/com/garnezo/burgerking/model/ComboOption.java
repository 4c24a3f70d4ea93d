/*
 * Holds one side option, with every value kept as a string; selection is a "1" or "0" string, not
 * a boolean, so callers compare text.
 */
package com.garnezo.burgerking.model;

/**
 * A side option of a cart line. Selected is "1" or "0".
 */
public class ComboOption {
    private String productId;
    /**
     * Has a setter only, as does name; neither is read back here.
     */
    private String elementId;
    private String name;
    /**
     * Null until set; compared as text, so "1" is not the same as "true" or " 1".
     */
    private String selected;
    private String variationName;

    public ComboOption() {
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setElementId(String elementId) {
        this.elementId = elementId;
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

    public String getVariationName() {
        return variationName;
    }

    public void setVariationName(String variationName) {
        this.variationName = variationName;
    }
}
