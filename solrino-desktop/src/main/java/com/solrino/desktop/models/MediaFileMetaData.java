/*
 * Holds a clip's audio properties, filled either from a stored audioclip or from a parsed format
 * and signal, and turns them back into an AudioFormat. Duration is in milliseconds; frame count is
 * derived from it or the other way round with 64-bit arithmetic, so the intermediate product can't
 * overflow an int.
 */
package com.solrino.desktop.models;

import com.solrino.desktop.jpa.LDAudioclip;
import com.solrino.media.AudioFormat;
import com.solrino.media.SignalInfo;

public class MediaFileMetaData {
    
    private short channels;
    private int sampleRate;
    private short bitDepth;
    private int duration;
    
    private String description;
    
    private short formatCode;
    private short blockAlign;
    
    private int frameCount;
    
    public MediaFileMetaData() {
    }
    
    public MediaFileMetaData(LDAudioclip audioclip) {
        // byteValue keeps only the low eight bits before the value is widened to short.
        channels = audioclip.getChannels().byteValue();
        sampleRate = audioclip.getSampleRate();
        bitDepth = audioclip.getBitDepth().shortValue();
        duration = audioclip.getDuration();
        description = audioclip.getDescription();
        // e.g. 2500 ms at 44100 Hz gives 2500 * 44100 / 1000 = 110250 frames; formatCode and
        // blockAlign stay 0 on this path.
        frameCount = (int) (((long) duration * sampleRate) / 1000);
    }
    
    public MediaFileMetaData(AudioFormat format, SignalInfo signalInfo, String description) {
        
        if (format != null) {
            channels = format.getChannelsNumber();
            sampleRate = format.getSampleRate();
            bitDepth = format.getBitsPerSample();
            formatCode = format.getFormatCode();
            blockAlign = format.getBlockAlign();
        }
        
        if (signalInfo != null) {
            frameCount = signalInfo.getTotalFrameCount();
            // A zero sample rate, which includes a null format, leaves duration at 0 instead of
            // dividing by zero.
            if (sampleRate > 0)
                duration = (int) (((long) frameCount * 1000) / sampleRate);
        }
        
        this.description = description;
    }

    public short getChannels() {
        return channels;
    }

    public void setChannels(short channels) {
        this.channels = channels;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public short getBitDepth() {
        return bitDepth;
    }

    public void setBitDepth(short bitDepth) {
        this.bitDepth = bitDepth;
    }

    public int getDuration() {
        return duration;
    }

    public int getFrameCount() {
        return frameCount;
    }

    public void setFrameCount(int frameCount) {
        // Duration only follows when the sample rate was set first; otherwise it keeps its old
        // value.
        this.frameCount = frameCount;
        if (sampleRate > 0)
            duration = (int) (((long) frameCount * 1000) / sampleRate);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
    
    public AudioFormat toAudioFormat() {
        AudioFormat format = new AudioFormat();
        format.setBitsPerSample(bitDepth);
        format.setBlockAlign(blockAlign);
        // e.g. 44100 Hz with block align 4 gives a byte rate of 176400; metadata built from an
        // audioclip has block align 0 and so byte rate 0.
        format.setByteRate(sampleRate * blockAlign);
        format.setChannelsNumber(channels);
        format.setFormatCode(formatCode);
        format.setSampleRate(sampleRate);
        
        return format;
    }
    
}
