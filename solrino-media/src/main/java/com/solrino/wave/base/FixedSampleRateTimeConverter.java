/*
 * Maps frame indices to milliseconds, formatted strings and JavaFX Durations, and back again,
 * using one fixed sample rate.
 */
package com.solrino.wave.base;

import javafx.util.Duration;

/**
 * Converts between frames and time at one sample rate.
 */
public class FixedSampleRateTimeConverter implements TimeConverter {

    private final double sampleRate;

    public FixedSampleRateTimeConverter(double sampleRate) {
        this.sampleRate = sampleRate;
    }

    public double getSampleRate() {
        return sampleRate;
    }

    @Override
    public double convertFrameToMillis(long frame) {
        // At 44100 Hz, frame 22050 gives 500 ms.
        return frame * 1000.0 / sampleRate;
    }

    @Override
    public String convertFrameToTimeStr(long frame) {
        return TimeConverter.formatTime(convertFrameToMillis(frame));
    }

    @Override
    public String convertFramesToTimeLengthStr(long startFrame, long lengthFrames) {
        // The string depends only on lengthFrames.
        return TimeConverter.formatTime(convertFrameToMillis(lengthFrames));
    }

    @Override
    public long convertDurationToFrame(Duration duration) {
        if (duration == null || duration.isUnknown() || duration.isIndefinite()) {
            return 0;
        }
        // Rounds to the nearest frame, so 1 ms at 44100 Hz is 44.1 and gives 44; null, unknown and
        // indefinite durations give frame 0.
        return Math.round(duration.toMillis() * sampleRate / 1000.0);
    }

    @Override
    public Duration convertFrameToDuration(long frame) {
        return Duration.millis(convertFrameToMillis(frame));
    }
}
