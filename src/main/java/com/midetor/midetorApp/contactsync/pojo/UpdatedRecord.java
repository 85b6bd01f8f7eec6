/*
 * Compares the phone lists of two snapshots of one contact once, in the constructor, and keeps
 * three result lists that the getters hand out as they are; names are compared on demand by
 * isChangedName. Phones are matched by id, not by number, with a linear search per phone, so the
 * work grows with the product of the two list sizes.
 */
package com.midetor.midetorApp.contactsync.pojo;

import java.util.ArrayList;
import java.util.List;

/**
 * A contact present in the old and the new snapshot, with what changed between the two.
 */
public class UpdatedRecord {

    private final PhoneBookRecord oldRecord;
    private final PhoneBookRecord newRecord;
    private final List<PhonePojo> removedPhones = new ArrayList<PhonePojo>();
    private final List<PhonePojo> addedPhones = new ArrayList<PhonePojo>();
    private final List<UpdatedPhone> updatedPhones = new ArrayList<UpdatedPhone>();

    public UpdatedRecord(PhoneBookRecord oldRecord, PhoneBookRecord newRecord) {
        this.oldRecord = oldRecord;
        this.newRecord = newRecord;
        // First pass over the old phones: an id missing from the new list is a removal; an id
        // present in both whose number differs (null-aware) is an update, e.g. id 3 "111" to
        // "222".
        for (PhonePojo o : oldRecord.getPhones()) {
            PhonePojo n = find(newRecord.getPhones(), o.getId());
            if (n == null) {
                removedPhones.add(o);
            } else if (!same(o.getNumber(), n.getNumber())) {
                updatedPhones.add(new UpdatedPhone(o.getId(), o.getNumber(), n.getNumber()));
            }
        }
        // Second pass catches ids that exist only in the new list; an id present in both never
        // lands in addedPhones.
        for (PhonePojo n : newRecord.getPhones()) {
            if (find(oldRecord.getPhones(), n.getId()) == null) {
                addedPhones.add(n);
            }
        }
    }

    private static PhonePojo find(List<PhonePojo> phones, long id) {
        for (PhonePojo p : phones) {
            if (p.getId() == id) {
                return p;
            }
        }
        return null;
    }

    /**
     * Null-safe equality: two nulls count as the same, while null against a value counts as a
     * change.
     */
    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public PhoneBookRecord getOldRecord() {
        return oldRecord;
    }

    public PhoneBookRecord getNewRecord() {
        return newRecord;
    }

    public boolean isChangedName() {
        return !same(oldRecord.getFirstName(), newRecord.getFirstName())
                || !same(oldRecord.getLastName(), newRecord.getLastName());
    }

    public List<PhonePojo> getRemovedPhones() {
        return removedPhones;
    }

    public List<PhonePojo> getAddedPhones() {
        return addedPhones;
    }

    public List<UpdatedPhone> getUpdatedPhones() {
        return updatedPhones;
    }

    @Override
    public String toString() {
        return newRecord.getContactId() + " name changed " + isChangedName() + " removed "
                + removedPhones + " added " + addedPhones + " updated " + updatedPhones;
    }
}
