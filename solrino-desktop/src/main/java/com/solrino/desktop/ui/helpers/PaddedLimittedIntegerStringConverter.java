/*
 * Converts Long values to zero-padded text and back, clamping both directions into the range min
 * to max.
 */
package com.solrino.desktop.ui.helpers;

import javafx.util.StringConverter;

public class PaddedLimittedIntegerStringConverter
        extends StringConverter<Long> {

    private final long min, max;
    private final int width;
    private final String format;

    public PaddedLimittedIntegerStringConverter(int width, long min, long max) {
        this.width = width;
        // The pattern is built once, e.g. width 2 gives "%02d", so 7 becomes "07"; longer numbers
        // are not cut, so 123 stays "123".
        this.format = String.format("%%0%dd", width);
        this.min = min;
        this.max = max;
    }


    public String formatValue(Long v) {
        long aVal;
        // Null formats as 0 even if 0 lies outside the range, e.g. min 1 with width 2 still gives
        // "00".
        if (v == null) {
            aVal = 0;
        } else if (v < min) {
            aVal = min;
        } else if (v > max) {
            aVal = max;
        } else {
            aVal = v;
        }
        return String.format(this.format, aVal);
    }

    public Long parseValue(String s) {
        try {
            // Signs are accepted and then clamped, e.g. "-5" with min 0 returns 0 and "99" with
            // max 59 returns 59.
            final long retVal = Long.valueOf(s);
            if (retVal > max) {
                return max;
            }
            if (retVal < min) {
                return min;
            }
            return retVal;
        } catch (NumberFormatException e) {
            return 0l;
        }
    }

    /**
     * @see javafx.util.StringConverter#fromString(java.lang.String)
     */
    @Override
    public Long fromString(String s) {
        return parseValue(s);
    }

    /**
     * @see javafx.util.StringConverter#toString(java.lang.Object)
     */
    @Override
    public String toString(Long o) {
        return formatValue(o);
    }

}
