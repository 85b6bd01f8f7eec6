/*
 * Holds one contact's id, names and phones; the phone list is created with the record and returned
 * live, so callers such as GlobalClass.getCurrentRecord add phones through getPhones.
 */
package com.midetor.midetorApp.contactsync.pojo;

import java.util.ArrayList;
import java.util.List;

/**
 * One contact of the phone book snapshot with its phones.
 */
public class PhoneBookRecord {

    /**
     * Public as well as reachable through its getter and setter, so it can be changed either way.
     */
    public long contactId;
    private String firstName;
    private String lastName;
    private final List<PhonePojo> phones = new ArrayList<PhonePojo>();

    public long getContactId() {
        return contactId;
    }

    public void setContactId(long contactId) {
        this.contactId = contactId;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public List<PhonePojo> getPhones() {
        return phones;
    }

    @Override
    public String toString() {
        return contactId + " " + firstName + " " + lastName + " " + phones;
    }
}
