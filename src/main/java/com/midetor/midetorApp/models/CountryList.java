/*
 * Mutable bean for one country entry: each field starts null and changes only through its setter,
 * with no checks or conversion, so ids and dialling codes stay strings.
 */
package com.midetor.midetorApp.models;

/**
 * One country of the server's country list: id, name (value), dialling code and flag.
 */
public class CountryList {

    private String id;
    private String value;
    private String countrycode;
    /**
     * image_name and countryImg are separate fields; countryImg is the flag URL, while image_name
     * is stored as given.
     */
    private String image_name;
    private String countryImg;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getCountrycode() {
        return countrycode;
    }

    public void setCountrycode(String countrycode) {
        this.countrycode = countrycode;
    }

    public String getImage_name() {
        return image_name;
    }

    public void setImage_name(String image_name) {
        this.image_name = image_name;
    }

    /** Flag image URL. */
    public String getCountryImg() {
        return countryImg;
    }

    public void setCountryImg(String countryImg) {
        this.countryImg = countryImg;
    }
}
