/*
 * Reads the PCM data of a WAV data subchunk in blocks, cuts it into frames of blockAlign bytes,
 * and passes each frame's per-channel values, parsed by parsePeaks, to the subclass's
 * processPeaks. setAudioFormat must run before process, because every size comes from the format.
 * An optional Condition lets another thread throttle reading: process waits on it after long
 * stretches of audio and once more at the end.
 */
package com.solrino.media.wav.chunks;

import com.solrino.media.AudioFormat;
import com.solrino.media.wav.SampleParser;
import com.solrino.media.wav.SubchunkInfo;
import com.solrino.media.wav.SubchunkInputStream;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.concurrent.locks.Condition;

public abstract class SignalSubchunkProcessor extends InfoCapturingSubchunkProcessor implements DataSubchunkProcessor {
    
    protected AudioFormat audioFormat;
    
    private int sampleBufferSize;
    private Condition lockCondition;
    private SampleParser sampleParser;

    public SignalSubchunkProcessor() {
        super("data");
    }
    
    @Override
    public void setAudioFormat(AudioFormat audioFormat) {
        this.audioFormat = audioFormat;
    }

    @Override
    public void process(SubchunkInfo subchunkInfo, SubchunkInputStream inputStream) throws IOException {
        super.process(subchunkInfo, inputStream);
        
        // Each sample is rounded up to whole bytes, e.g. 2 channels at 24 bits give 2 * 3 = 6, so
        // blockAlign must be at least 6.
        int frameSize = audioFormat.getChannelsNumber() * ((audioFormat.getBitsPerSample() + 7) / 8);
        if (audioFormat.getBlockAlign() <= 0 || audioFormat.getBlockAlign() < frameSize) {
            throw new IOException(String.format("Block alignment (%d) is not supported", audioFormat.getBlockAlign()));
        }
        
        // Reading data
        int framesSinceWait = 0;
        
        if (sampleBufferSize <= 0) {
            // The default buffer holds 1024 frames, e.g. 4096 bytes when blockAlign is 4.
            sampleBufferSize = 1024 * audioFormat.getBlockAlign();
        }
        byte[] sampleBuffer = new byte[sampleBufferSize];

        BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream, sampleBuffer.length);
        int bytesRead;

        sampleParser = new SampleParser(audioFormat.getChannelsNumber(), audioFormat.getBitsPerSample());

        // A read can end mid-frame, so the inner loop pulls single bytes until the count is a
        // multiple of blockAlign or the stream ends; only whole frames are parsed.
        while ((bytesRead = bufferedInputStream.read(sampleBuffer)) > 0) {
            // Align to the nearest number of the entire channel frames
            while (bytesRead % audioFormat.getBlockAlign() != 0 
                    && bufferedInputStream.read(sampleBuffer, bytesRead++, 1) != -1);

            int samplesCount = bytesRead / audioFormat.getBlockAlign();
            for (int i = 0; i < samplesCount; i++) {
                int[] channelData = parsePeaks(sampleBuffer, i * audioFormat.getBlockAlign());
                processPeaks(channelData);
            }
 
            // The threshold is 300 seconds of frames, e.g. 13,230,000 at 44100 Hz; the caller
            // normally has to hold the lock that owns the condition, and an interrupt ends reading
            // early.
            framesSinceWait += samplesCount;
            // Wait for the consumer after every 300 seconds of audio
            if (lockCondition != null && framesSinceWait > 300 * audioFormat.getSampleRate()) try {
                lockCondition.await();
                framesSinceWait = 0;
            } catch (InterruptedException ex) {
                break;
            }
        }
        
        // One last wait after all data is read; an interrupt here is ignored.
        if (lockCondition != null) try {
            lockCondition.await();
        } catch (InterruptedException ex) {
        }
    }
    
    /**
     * sampleParser is created in process, so this hook works only during process; subclasses
     * override it to see the raw frame first.
     */
    protected int[] parsePeaks(byte[] sampleBuffer, int startPos) throws IOException {
        return sampleParser.parseChannelData(sampleBuffer, startPos);
    }
    
    public abstract void processPeaks(int[] channelData) throws IOException;

    public void setSampleBufferSize(int sampleBufferSize) {
        this.sampleBufferSize = sampleBufferSize;
    }
    
    public void setLockCondition(Condition lockCondition) {
        this.lockCondition = lockCondition;
    }
}
