/*
 * Holds either one row of call rates or a message-only row. The no-argument constructor leaves
 * every rate field null so that setSuccess can carry a message. The six-argument constructor fills
 * the rate fields and leaves success null.
 */
package com.midetor.midetorApp.ui.view.java.model;

/**
 * One row of the call-rate list, or a message-only row (success) when the server sends no rates.
 */
public class RateList {

    private String countryname;
    private String connect_cost;
    private String currency_1;
    private String cost;
    private String currency_2;
    private String image_path;
    private String success;

    public RateList() {
    }

    public RateList(String countryname, String connect_cost, String currency_1, String cost,
                    String currency_2, String image_path) {
        this.countryname = countryname;
        this.connect_cost = connect_cost;
        this.currency_1 = currency_1;
        this.cost = cost;
        this.currency_2 = currency_2;
        this.image_path = image_path;
    }

    public String getCountryname() {
        return countryname;
    }

    public String getConnect_cost() {
        return connect_cost;
    }

    public String getCurrency_1() {
        return currency_1;
    }

    public String getCost() {
        return cost;
    }

    public String getCurrency_2() {
        return currency_2;
    }

    public String getImage_path() {
        return image_path;
    }

    /**
     * Writes only the message field. The rate fields keep what the constructor gave them, which is
     * null after the empty constructor.
     */
    public void setSuccess(String success) {
        this.success = success;
    }
}
