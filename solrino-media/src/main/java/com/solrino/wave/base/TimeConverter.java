/*
 * Declares conversions between frame positions and time text, milliseconds and JavaFX Duration
 * values, and adds a static formatter that writes milliseconds as zero-padded hours, minutes,
 * seconds and milliseconds.
 */
package com.solrino.wave.base;

import java.util.concurrent.TimeUnit;

import javafx.util.Duration;

public interface TimeConverter {

    String convertFrameToTimeStr(long frame);
    double convertFrameToMillis(long frame);
    String convertFramesToTimeLengthStr(long startFrame, long lengthFrames);
    long convertDurationToFrame(Duration duration);
    Duration convertFrameToDuration(long frame);

    public static String formatTime(double millis) {
        // Rounds to whole milliseconds first, and hours are not wrapped at 24. For example
        // 3723500.4 gives "01:02:03.500".
        long lm = Math.round(millis);
        // Each field below hours is the remainder within the next larger unit, so 61000 ms gives
        // minutes 1 and seconds 1.
        return String.format("%02d:%02d:%02d.%03d",
                TimeUnit.MILLISECONDS.toHours(lm),
                TimeUnit.MILLISECONDS.toMinutes(lm) % TimeUnit.HOURS.toMinutes(1),
                TimeUnit.MILLISECONDS.toSeconds(lm) % TimeUnit.MINUTES.toSeconds(1),
                        TimeUnit.MILLISECONDS.toMillis(lm) % TimeUnit.SECONDS.toMillis(1)
        );
    }
}
