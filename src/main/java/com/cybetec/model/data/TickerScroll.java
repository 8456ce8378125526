/*
 * Builds ticker scroll settings from exactly three integers, ordered start delay, speed, end
 * delay, scaling speed by Utils.sDimensionScale; other input yields null.
 */
package com.cybetec.model.data;

import com.cybetec.util.Utils;

public class TickerScroll {
    public float speed;

    public int startDelay;

    public int endDelay;

    private TickerScroll(int[] values) {
        startDelay = values[0];
        endDelay = values[2];
        speed = values[1] * Utils.sDimensionScale;
    }

    public static TickerScroll create(int[] values) {
        return (values == null || values.length != 3) ? null : new TickerScroll(values);
    }
}
