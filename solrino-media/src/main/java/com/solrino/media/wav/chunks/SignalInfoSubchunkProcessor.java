/*
 * Tracks the lowest and highest peak values and counts how many peak arrays it has seen, then
 * reports them together as a SignalInfo.
 */
package com.solrino.media.wav.chunks;

import com.solrino.media.SignalInfo;
import com.solrino.media.wav.SubchunkInfo;
import com.solrino.media.wav.SubchunkInputStream;

import java.io.IOException;

@Deprecated
public class SignalInfoSubchunkProcessor extends SignalSubchunkProcessor {


    /**
     * Minimum and maximum both start at 0, so the reported range always includes zero.
     */
    private int peakMinimum;

    private int peakMaximum;

    private int totalFrameCount;


    @Override
    public void process(SubchunkInfo subchunkInfo, SubchunkInputStream inputStream) throws IOException {
        super.process(subchunkInfo, inputStream);
    }
    
    @Override
    public void processPeaks(int[] channelData) throws IOException {
        
        // Each call counts as one frame; e.g. [-5, 3] sets the minimum to -5 and the maximum to 3
        // and adds 1 to the count.
        for (int c = 0; c < channelData.length; c++) {
            int peakValue = channelData[c];

            if(peakValue > peakMaximum) {
                peakMaximum = peakValue;
            }
            else if (peakValue < peakMinimum) {
                peakMinimum = peakValue;
            }
        }

        totalFrameCount++;        
    }


    public SignalInfo getSignalInfo() {
        return new SignalInfo(peakMinimum, peakMaximum, totalFrameCount);
    }

}
