/*
 * Marks a subchunk processor that is given the audio format through setAudioFormat.
 */
package com.solrino.media.wav.chunks;

import com.solrino.media.AudioFormat;

public interface DataSubchunkProcessor extends SubchunkProcessor {
    void setAudioFormat(AudioFormat audioFormat);
}
