package com.cybetec;

public enum BuildFlavor {
    GAIA_READER("gaiareader"),
    AIR_DOCTOR("airdoctor"),
    LIVE_TIME("livetime"),
    SPORT_1("sport1");

    private final String name;

    BuildFlavor(String name) {
        this.name = name;
    }

    /**
     * True only when name equals BuildConfig.FLAVOR exactly.
     */
    public boolean isCurrent() {
        return BuildConfig.FLAVOR.equals(name);
    }
}
