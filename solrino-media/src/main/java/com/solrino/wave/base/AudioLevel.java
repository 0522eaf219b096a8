/*
 * Converts signal levels between linear multipliers, decibels and integer meter steps. Decibels
 * are 10 × log10 of the magnitude, with zero pinned to DB_FLOOR. Meter steps go through a
 * piecewise-linear deflection percentage scaled to maxLevel, and the two private curve methods
 * invert each other segment by segment.
 */
package com.solrino.wave.base;

/**
 * Conversions between linear multipliers, dB and meter (preview) levels. The meter follows the IEC 268 deflection
 * law: 0 dB = 100 %, -20 dB = 50 %, -30 dB = 30 %, -40 dB = 15 %, -50 dB = 7.5 %, -60 dB = 2.5 %, -70 dB = 0 %.
 */
public final class AudioLevel {

    /**
     * Stands for silence: multiplier_to_dB returns it for 0, and dB_to_multiplier maps anything at
     * or below it back to 0.
     */
    public static final double DB_FLOOR = -1000.0;

    private AudioLevel() {
    }

    public static double multiplier_to_dB(double multiplier) {
        if (multiplier == 0.0) {
            return DB_FLOOR;
        }
        // The sign is dropped, so -0.1 and 0.1 both give -10 dB.
        return 10.0 * Math.log10(Math.abs(multiplier));
    }

    public static double dB_to_multiplier(double dB) {
        if (dB <= DB_FLOOR) {
            return 0.0;
        }
        return Math.pow(10.0, dB / 10.0);
    }

    public static int multiplier_to_preview(double m, int maxLevel) {
        if (m < 0.0) {
            return -multiplier_to_preview(-m, maxLevel);
        }
        double pct = dBToDeflection(multiplier_to_dB(m));
        // With maxLevel 10 and m 0.01 this goes -20 dB, then 50 %, then 5.01, giving level 5; the
        // 0.01 lifts products that sit a hair under a whole number because of floating-point
        // error.
        int level = (int) (maxLevel * pct / 100.0 + 0.01);
        // Multipliers above 1 give more than 100 % and are held at maxLevel.
        return Math.max(0, Math.min(maxLevel, level));
    }

    public static double preview_to_multiplier(int level, int maxLevel) {
        if (level <= 0 || maxLevel <= 0) {
            return 0.0;
        }
        double pct = 100.0 * level / maxLevel;
        // Level 5 of 10 maps back to 0.01; levels above maxLevel are not clamped and give
        // multipliers above 1.
        return dB_to_multiplier(deflectionToDB(pct));
    }

    private static double dBToDeflection(double db) {
        if (db < -70.0) {
            return 0.0;
        } else if (db < -60.0) {
            return (db + 70.0) * 0.25;
        } else if (db < -50.0) {
            return (db + 60.0) * 0.5 + 2.5;
        } else if (db < -40.0) {
            return (db + 50.0) * 0.75 + 7.5;
        } else if (db < -30.0) {
            return (db + 40.0) * 1.5 + 15.0;
        } else if (db < -20.0) {
            return (db + 30.0) * 2.0 + 30.0;
        }
        return (db + 20.0) * 2.5 + 50.0;
    }

    private static double deflectionToDB(double def) {
        if (def >= 50.0) {
            return (def - 50.0) / 2.5 - 20.0;
        } else if (def >= 30.0) {
            return (def - 30.0) / 2.0 - 30.0;
        } else if (def >= 15.0) {
            return (def - 15.0) / 1.5 - 40.0;
        } else if (def >= 7.5) {
            return (def - 7.5) / 0.75 - 50.0;
        } else if (def >= 2.5) {
            return (def - 2.5) / 0.5 - 60.0;
        }
        return def / 0.25 - 70.0;
    }
}
