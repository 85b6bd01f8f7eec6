/*
 * Holds the result of comparing two contact snapshots as three lists. The lists are created once
 * and are final, and callers fill them through the getters, since each getter returns the live
 * list.
 */
package com.midetor.midetorApp.contactsync.pojo;

import java.util.ArrayList;
import java.util.List;

/**
 * Contacts added, removed and changed between two phone book snapshots.
 */
public class PhoneBookDiff {

    private final List<PhoneBookRecord> addedContacts = new ArrayList<PhoneBookRecord>();
    private final List<PhoneBookRecord> removedContacts = new ArrayList<PhoneBookRecord>();
    private final List<UpdatedRecord> updatedContacts = new ArrayList<UpdatedRecord>();

    public List<PhoneBookRecord> getAddedContacts() {
        return addedContacts;
    }

    public List<PhoneBookRecord> getRemovedContacts() {
        return removedContacts;
    }

    public List<UpdatedRecord> getUpdatedContacts() {
        return updatedContacts;
    }

    /**
     * True only when all three lists are empty, that is, when the snapshots matched.
     */
    public boolean isEmpty() {
        return addedContacts.isEmpty() && removedContacts.isEmpty() && updatedContacts.isEmpty();
    }

    @Override
    public String toString() {
        return "added " + addedContacts + " removed " + removedContacts + " updated " + updatedContacts;
    }
}
