/*
 * Carries one plan row as sixteen String fields that only the constructor assigns, with one getter
 * each to read them back. Nothing is converted, so prices, seconds and dates stay as text that
 * callers must parse, and a null argument comes back as null.
 */
package com.midetor.midetorApp.ui.view.java.model;

/**
 * One plan row of the plans list; all values are Strings as the server sends them.
 */
public class PlanListModel {

    /**
     * Several fields share this one declaration. Their order here matches the constructor's
     * parameter order.
     */
    private String package_id, name, country_code, package_price, decription, release, image_path,
            purchase, amount_with_tax, offer_secs, used_sec, expiry_date, flag_type, type,
            recurring_cycle, status;

    /**
     * All sixteen parameters are positional Strings. A caller that swaps two neighbours, such as
     * offer_secs and used_sec, still compiles and stores the wrong value without any error.
     */
    public PlanListModel(String package_id, String name, String country_code, String package_price,
                         String decription, String release, String image_path, String purchase,
                         String amount_with_tax, String offer_secs, String used_sec, String expiry_date,
                         String flag_type, String type, String recurring_cycle, String status) {
        this.package_id = package_id;
        this.name = name;
        this.country_code = country_code;
        this.package_price = package_price;
        this.decription = decription;
        this.release = release;
        this.image_path = image_path;
        this.purchase = purchase;
        this.amount_with_tax = amount_with_tax;
        this.offer_secs = offer_secs;
        this.used_sec = used_sec;
        this.expiry_date = expiry_date;
        this.flag_type = flag_type;
        this.type = type;
        this.recurring_cycle = recurring_cycle;
        this.status = status;
    }

    /**
     * Each getter returns the stored reference as it is, with no default, trim or copy applied.
     */
    public String getpackage_id() { return package_id; }
    public String getName() { return name; }
    public String getCountry_code() { return country_code; }
    public String getpackage_price() { return package_price; }
    public String getDecription() { return decription; }
    public String getRelease() { return release; }
    public String getImage_path() { return image_path; }
    public String getPurchase() { return purchase; }
    public String getAmount_with_tax() { return amount_with_tax; }
    public String getOffer_secs() { return offer_secs; }
    public String getUsed_sec() { return used_sec; }
    public String getExpiry_date() { return expiry_date; }
    public String getFlag_type() { return flag_type; }
    public String getType() { return type; }
    public String getRecurring_cycle() { return recurring_cycle; }
    public String getStatus() { return status; }
}
