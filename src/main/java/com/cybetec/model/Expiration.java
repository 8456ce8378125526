package com.cybetec.model;

/**
 * A card's expiration month (1 to 12) and four-digit year.
 */
public class Expiration {
    private final int mMonth;
    private final int mYear;

    public Expiration(int month, int year) {
        mMonth = month;
        mYear = year;
    }

    /** The "MMYY" form that the payment gateway takes, e.g. 3/2027 gives "0327". */
    public String getValue() {
        return String.format(java.util.Locale.US, "%02d%02d", mMonth, mYear % 100);
    }
}
