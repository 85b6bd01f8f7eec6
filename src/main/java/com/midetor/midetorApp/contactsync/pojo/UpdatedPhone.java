/*
 * Immutable value pairing a phone row's id with its number before and after a change;
 * UpdatedRecord builds one for each id found in both snapshots whose number differs.
 */
package com.midetor.midetorApp.contactsync.pojo;

/**
 * A phone row that kept its id but changed its number.
 */
public class UpdatedPhone {

    private final long phoneId;
    private final String oldPhone;
    private final String newPhone;

    public UpdatedPhone(long phoneId, String oldPhone, String newPhone) {
        this.phoneId = phoneId;
        this.oldPhone = oldPhone;
        this.newPhone = newPhone;
    }

    public long getPhoneId() {
        return phoneId;
    }

    public String getOldPhone() {
        return oldPhone;
    }

    public String getNewPhone() {
        return newPhone;
    }

    @Override
    public String toString() {
        // Prints as id:old->new, the form UpdatedRecord.toString shows in its updated list, e.g.
        // 7:555->556.
        return phoneId + ":" + oldPhone + "->" + newPhone;
    }
}
