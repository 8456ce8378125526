// Stand-in for the AltBeacon library's Identifier: one beacon id, a UUID, a hex string (0x...) or
// a number from 0 to 65535, kept in lower case (a number without leading zeros).
package org.altbeacon.beacon;

import java.util.Locale;
import java.util.regex.Pattern;

public class Identifier {

    private static final Pattern UUID_OR_HEX = Pattern.compile(
            "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}|0x[0-9a-f]+");
    private static final Pattern NUMBER = Pattern.compile("[0-9]{1,5}");

    private final String mValue;

    private Identifier(String value) {
        mValue = value;
    }

    public static Identifier parse(String value) {
        if (value == null) {
            throw new NullPointerException("Identifiers cannot be made from null");
        }
        String id = value.trim().toLowerCase(Locale.ROOT);
        if (UUID_OR_HEX.matcher(id).matches()) {
            return new Identifier(id);
        }
        if (NUMBER.matcher(id).matches() && Integer.parseInt(id) <= 65535) {
            return new Identifier(Integer.toString(Integer.parseInt(id)));
        }
        throw new IllegalArgumentException("Not a beacon identifier: " + value);
    }

    @Override
    public String toString() {
        return mValue;
    }
}
