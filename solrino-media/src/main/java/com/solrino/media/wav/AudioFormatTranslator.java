package com.solrino.media.wav;

import com.solrino.media.AudioFormat;

public class AudioFormatTranslator {

    /**
     * Translates {@code from} format to a single channel format.
     * Bit depth will be leaved intact.
     *
     * @param from source format
     * @return target format
     */
    public static AudioFormat translateToMono(AudioFormat from) {
        AudioFormat to = new AudioFormat();
        // Format code 1 (PCM in WAV) is set whatever the source format code is.
        to.setFormatCode((short) 1);
        to.setSampleRate(from.getSampleRate());
        to.setBitsPerSample(from.getBitsPerSample());
        to.setChannelsNumber((short)1);
        // One channel's block align is the bytes of one sample. For example, 24 bits gives 3.
        // Integer division drops any remainder.
        to.setBlockAlign((short) (from.getBitsPerSample() / 8));
        to.setByteRate(to.getSampleRate() * to.getBlockAlign());
        return to;
    }

    /**
     * Changes channel number to specified. Bit depth will be leaved intact.
     *
     * @param from source format
     * @param to target number of channels
     * @return target format
     */
    public static AudioFormat changeChannelNumber(AudioFormat from, short to) {
        AudioFormat format = new AudioFormat();
        format.setFormatCode((short) 1);
        format.setSampleRate(from.getSampleRate());
        format.setBitsPerSample(from.getBitsPerSample());
        format.setChannelsNumber(to);
        // Multiplies before dividing. For example, 16 bits times 2 channels gives 4, and 12 bits
        // times 2 channels gives 3.
        format.setBlockAlign((short) (from.getBitsPerSample() * to / 8));
        format.setByteRate(format.getSampleRate() * format.getBlockAlign());
        return format;
    }
}
