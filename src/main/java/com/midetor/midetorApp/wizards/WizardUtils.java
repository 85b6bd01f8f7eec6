package com.midetor.midetorApp.wizards;

/** Looks up account wizards by id; only "BASIC" exists. */
public final class WizardUtils {

    private WizardUtils() {
    }

    public static class WizardInfo {
        public String id;
        public Class<?> classObject;

        public WizardInfo(String id, Class<?> classObject) {
            this.id = id;
            this.classObject = classObject;
        }
    }

    /** The wizard with this id, or null for an unknown id. */
    public static WizardInfo getWizardClass(String wizardId) {
        if ("BASIC".equals(wizardId)) {
            return new WizardInfo("BASIC", Basic.class);
        }
        return null;
    }
}
