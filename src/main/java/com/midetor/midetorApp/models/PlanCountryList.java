/*
 * Carries one country choice for a plan as four public strings, each with a matching getter and
 * setter.
 */
package com.midetor.midetorApp.models;

public class PlanCountryList {


    public String planCountryValue;

    public String planCountryCode;

    public String planCountId;

    /**
     * The three-argument constructor does not set this field, so it is null until setPlanImageName
     * is called or the field is assigned.
     */
    public String planImageName;


    public PlanCountryList(){}

    /**
     * Arguments go in the order value, code, then id. Because all three are strings, mixing up the
     * order compiles but stores the wrong values.
     */
    public PlanCountryList(String planCountryValue, String planCountryCode, String planCountId) {
        this.planCountryValue = planCountryValue;
        this.planCountryCode = planCountryCode;

        this.planCountId = planCountId;
    }





    public String getPlanCountId() {
        return planCountId;
    }

    public void setPlanCountId(String planCountId) {
        this.planCountId = planCountId;
    }



    public String getPlanCountryValue() {
        return planCountryValue;
    }

    public void setPlanCountryValue(String planCountryValue) {
        this.planCountryValue = planCountryValue;
    }

    public String getPlanCountryCode() {
        return planCountryCode;
    }

    public void setPlanCountryCode(String planCountryCode) {
        this.planCountryCode = planCountryCode;
    }


    public String getPlanImageName() {
        return planImageName;
    }

    public void setPlanImageName(String planImageName) {
        this.planImageName = planImageName;
    }
}
