/*
 * Holds one add-on record as nine string fields. They are set all at once through the full
 * constructor, or one by one through setters after the empty constructor. No value is parsed or
 * checked, so the quantities, unit price and unlimited flag stay text, and any conversion is up to
 * the caller.
 */
package com.midetor.midetorApp.ui.view.java.model;

public class AddOnListModel {

    private String id;
    private String addon_name;
    private String addon_display_name;
    private String description;
    private String creation_date;
    /**
     * allow_quantity, max_quantity, unit_price and is_unlimited are strings too. Parse them before
     * comparing them or doing arithmetic, and expect null for any that were never set.
     */
    private String allow_quantity;
    private String max_quantity;
    private String unit_price;
    private String is_unlimited;

    public String getUnit_price() {
        return unit_price;
    }

    public void setUnit_price(String unit_price) {
        this.unit_price = unit_price;
    }

    public String getIs_unlimited() {
        return is_unlimited;
    }

    public void setIs_unlimited(String is_unlimited) {
        this.is_unlimited = is_unlimited;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCreation_date() {
        return creation_date;
    }

    public void setCreation_date(String creation_date) {
        this.creation_date = creation_date;
    }

    public String getAllow_quantity() {
        return allow_quantity;
    }

    public void setAllow_quantity(String allow_quantity) {
        this.allow_quantity = allow_quantity;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Leaves every field null until the matching setter is called.
     */
    public AddOnListModel() {

    }

    public String getAddon_name() {
        return addon_name;
    }

    public void setAddon_name(String addon_name) {
        this.addon_name = addon_name;
    }

    public String getAddon_display_name() {
        return addon_display_name;
    }

    public void setAddon_display_name(String addon_display_name) {
        this.addon_display_name = addon_display_name;
    }

    public String getMax_quantity() {
        return max_quantity;
    }

    public void setMax_quantity(String max_quantity) {
        this.max_quantity = max_quantity;
    }

    /**
     * Arguments map to fields in the order the fields are declared, so callers must pass id first
     * and is_unlimited last, with nothing converted on the way.
     */
    public AddOnListModel(String id, String addon_name, String addon_display_name, String description, String creation_date, String allow_quantity, String max_quantity, String unit_price, String is_unlimited) {
        this.id = id;
        this.addon_name = addon_name;
        this.addon_display_name = addon_display_name;
        this.description = description;
        this.creation_date = creation_date;
        this.allow_quantity = allow_quantity;
        this.max_quantity = max_quantity;
        this.unit_price = unit_price;
        this.is_unlimited = is_unlimited;
    }
}
