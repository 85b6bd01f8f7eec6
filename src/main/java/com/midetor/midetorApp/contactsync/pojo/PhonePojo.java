package com.midetor.midetorApp.contactsync.pojo;

/**
 * One phone row of a contact: its number and the Phone data row id.
 */
public class PhonePojo {

    private final String number;
    private final long id;

    public PhonePojo(String number, long id) {
        this.number = number;
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public long getId() {
        return id;
    }

    @Override
    public String toString() {
        return id + ":" + number;
    }
}
