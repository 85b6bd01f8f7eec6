/*
 * Holds one usage row as four Strings that the constructor sets and the getters return unchanged.
 * The quantities, the unit price and the unlimited flag are not parsed, so callers must convert
 * them and handle null.
 */
package com.midetor.midetorApp.ui.view.java.model;

/**
 * One usage row of a purchased plan; the same fields as AddOnListModel, kept as Strings.
 */
public class UsageListModel {

    private String allow_quantity;
    private String max_quantity;
    private String unit_price;
    private String is_unlimited;

    /**
     * The parameters are positional Strings in the order allow_quantity, max_quantity, unit_price,
     * is_unlimited, so a swap compiles unnoticed.
     */
    public UsageListModel(String allow_quantity, String max_quantity, String unit_price, String is_unlimited) {
        this.allow_quantity = allow_quantity;
        this.max_quantity = max_quantity;
        this.unit_price = unit_price;
        this.is_unlimited = is_unlimited;
    }

    public String getAllow_quantity() {
        return allow_quantity;
    }

    public String getMax_quantity() {
        return max_quantity;
    }

    public String getUnit_price() {
        return unit_price;
    }

    public String getIs_unlimited() {
        return is_unlimited;
    }
}
