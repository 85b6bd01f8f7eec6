package com.midetor.midetorApp.ui.view.java.model;

/**
 * One member of a conference call, as ManageConferenceCallAdapter's member list types it. The
 * adapter lists the members' numbers (ArrayList of String) instead; nothing reads this type's
 * contents.
 */
public class ConferenceContactPojo {
}
