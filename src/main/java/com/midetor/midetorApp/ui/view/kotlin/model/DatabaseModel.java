package com.midetor.midetorApp.ui.view.kotlin.model;

import android.content.Context;

/**
 * One row of the daily-coins store (DataBaseHandler): user name, date, date-time and days.
 */
public class DatabaseModel {

    private final Context context;
    private String date;
    private String userName;
    private String dateTime;
    private String day;

    public DatabaseModel(Context context) {
        this.context = context;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getUsername() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /** The date-time set through setDateTime. */
    public String getTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public void setDay(String day) {
        this.day = day;
    }
}
