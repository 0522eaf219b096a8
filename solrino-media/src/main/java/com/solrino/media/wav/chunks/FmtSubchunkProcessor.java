/*
 * Marks a subchunk processor that exposes the audio format it has read.
 */
package com.solrino.media.wav.chunks;

import com.solrino.media.AudioFormat;

public interface FmtSubchunkProcessor extends SubchunkProcessor {
    AudioFormat getAudioFormat();
}
