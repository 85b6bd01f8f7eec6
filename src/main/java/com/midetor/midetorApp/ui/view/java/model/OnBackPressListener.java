/*
 * Back-press hook returning a boolean; PlanDetailAfterpayment implements it through BackPressImpl.
 */
package com.midetor.midetorApp.ui.view.java.model;

public interface OnBackPressListener {
    public boolean onBackPressed();
}
