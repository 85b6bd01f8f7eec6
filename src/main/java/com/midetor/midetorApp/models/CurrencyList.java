/*
 * Mutable bean for one currency: id and name are plain strings, null until their setters run, with
 * no validation.
 */
package com.midetor.midetorApp.models;

/**
 * One currency of the server's currency list.
 */
public class CurrencyList {

    private String currencyId;
    private String currencyName;

    public String getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(String currencyId) {
        this.currencyId = currencyId;
    }

    public String getCurrencyName() {
        return currencyName;
    }

    public void setCurrencyName(String currencyName) {
        this.currencyName = currencyName;
    }
}
