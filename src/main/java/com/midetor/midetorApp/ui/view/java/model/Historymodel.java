/*
 * Holds one call-history record as seven Strings that are set by the constructor and returned
 * unchanged by their getters. Nothing is parsed or checked, so a null or malformed value reaches
 * the caller just as it arrived.
 */
package com.midetor.midetorApp.ui.view.java.model;

/**
 * One call record (cdrs row) from the server, every value kept as the String it arrived as.
 */
public class Historymodel {

    private String callstart;
    private String callednum;
    private String calltype;
    private String billseconds;
    private String notes;
    private String disposition;
    private String callerid;

    /**
     * The arguments are positional and all are Strings, so swapping two of them still compiles.
     * The order is callstart, callednum, calltype, billseconds, notes, disposition, callerid.
     */
    public Historymodel(String callstart, String callednum, String calltype, String billseconds, String notes, String disposition, String callerid) {
        this.callstart = callstart;
        this.callednum = callednum;
        this.calltype = calltype;
        this.billseconds = billseconds;
        this.notes = notes;
        this.disposition = disposition;
        this.callerid = callerid;
    }

    public String getCallstart() {
        return callstart;
    }

    public String getCallednum() {
        return callednum;
    }

    public String getCalltype() {
        return calltype;
    }

    public String getBillseconds() {
        return billseconds;
    }

    public String getNotes() {
        return notes;
    }

    public String getDisposition() {
        return disposition;
    }

    public String getCallerid() {
        return callerid;
    }
}
