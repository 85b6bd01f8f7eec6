/*
 * Holds one number entry as plain strings, with nothing parsed or checked. Each field is public
 * and also has a getter and setter, so callers may use either and will see the same value.
 */
package com.midetor.midetorApp.models;

public class DIDList{

    /**
     * All cost fields are kept as text, so any arithmetic or comparison needs the caller to parse
     * them first.
     */
    public String country_id;
    public String number;
    public String connectcost;
    public String monthlycost;
    public String cost;
    public String setup;
    public String didid;
    public String extensions;
    /**
     * Neither constructor assigns this field, so it stays null until its setter is called or the
     * field is written directly.
     */
    public String call_type;

    /**
     * Leaves every field null until it is set.
     */
    public DIDList(){}

    /**
     * Takes its arguments in field order but skips call_type, which stays null. Since every
     * argument is a String, passing them in the wrong order still compiles and silently stores
     * swapped values.
     */
    public DIDList(String country_id, String number, String connectcost, String monthlycost, String cost, String setup, String didid, String extensions) {
        this.country_id = country_id;
        this.number = number;
        this.connectcost = connectcost;
        this.monthlycost = monthlycost;
        this.cost = cost;
        this.setup = setup;
        this.didid = didid;
        this.extensions = extensions;
    }

    public String getCountry_id() {
        return country_id;
    }

    public void setCountry_id(String country_id) {
        this.country_id = country_id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getConnectcost() {
        return connectcost;
    }

    public void setConnectcost(String connectcost) {
        this.connectcost = connectcost;
    }

    public String getMonthlycost() {
        return monthlycost;
    }

    public void setMonthlycost(String monthlycost) {
        this.monthlycost = monthlycost;
    }

    public String getCost() {
        return cost;
    }

    public void setCost(String cost) {
        this.cost = cost;
    }

    public String getSetup() {
        return setup;
    }

    public void setSetup(String setup) {
        this.setup = setup;
    }

    public String getDidid() {
        return didid;
    }

    public void setDidid(String didid) {
        this.didid = didid;
    }

    public String getExtensions() {
        return extensions;
    }

    public void setExtensions(String extensions) {
        this.extensions = extensions;
    }

    public String getCall_type() {
        return call_type;
    }

    public void setCall_type(String call_type) {
        this.call_type = call_type;
    }
}
