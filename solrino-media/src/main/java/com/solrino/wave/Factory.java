package com.solrino.wave;

import com.solrino.wave.base.AudioDecoder;
import com.solrino.wave.base.JavaSoundAudioDecoder;
import com.solrino.wave.model.ReadOnlyWaveFileModel;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Finds a decoder for an audio file and builds its waveform model.
 */
public final class Factory {

    private static final Factory INSTANCE = new Factory();

    private final List<AudioDecoder> decoders = new CopyOnWriteArrayList<>();

    private Factory() {
        decoders.add(new JavaSoundAudioDecoder());
    }

    public static Factory getInstance() {
        return INSTANCE;
    }

    /** @return the first decoder that can decode the file, or null */
    public AudioDecoder getDecoderFor(File file) {
        for (AudioDecoder decoder : decoders) {
            if (decoder.canDecode(file)) {
                return decoder;
            }
        }
        return null;
    }

    /**
     * Reads the file's metadata and fills its summary cache, on the calling thread.
     */
    public ReadOnlyWaveFileModel loadWaveFileModel(File file) throws UnsupportedAudioFileException, IOException {
        ReadOnlyWaveFileModel model = new ReadOnlyWaveFileModel(file);
        model.fill();
        return model;
    }
}
