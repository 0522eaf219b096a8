package com.solrino.wave.base;

import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Decodes an audio file into signed PCM.
 */
public interface AudioDecoder {

    boolean canDecode(File file);

    /** @return the file's native format */
    AudioFormat getAudioFormat(File file) throws UnsupportedAudioFileException, IOException;

    /** @return a PCM_SIGNED stream of the file's audio */
    AudioInputStream decode(File file) throws UnsupportedAudioFileException, IOException;
}
