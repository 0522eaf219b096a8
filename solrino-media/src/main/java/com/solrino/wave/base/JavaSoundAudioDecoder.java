/*
 * Tells whether javax.sound can read a file and opens it as a signed-PCM stream. Other encodings
 * are converted to 16-bit little-endian PCM at the file's own rate and channel count.
 */
package com.solrino.wave.base;

import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Decodes whatever javax.sound reads (WAV, AIFF, AU; MP3 through the mp3spi provider) into PCM_SIGNED.
 */
public class JavaSoundAudioDecoder implements AudioDecoder {

    @Override
    public boolean canDecode(File file) {
        try {
            AudioSystem.getAudioFileFormat(file);
            return true;
        } catch (UnsupportedAudioFileException | IOException | RuntimeException ex) {
            // Runtime exceptions from a provider also count as not decodable, so probing never
            // throws.
            return false;
        }
    }

    @Override
    public AudioFormat getAudioFormat(File file) throws UnsupportedAudioFileException, IOException {
        return AudioSystem.getAudioFileFormat(file).getFormat();
    }

    @Override
    public AudioInputStream decode(File file) throws UnsupportedAudioFileException, IOException {
        AudioInputStream source = AudioSystem.getAudioInputStream(file);
        AudioFormat format = source.getFormat();
        if (AudioFormat.Encoding.PCM_SIGNED.equals(format.getEncoding())) {
            // Signed PCM passes through unchanged, whatever its bit depth or byte order.
            return source;
        }
        int channels = format.getChannels();
        float rate = format.getSampleRate();
        // Two bytes per sample per channel; for uncompressed PCM the frame rate equals the sample
        // rate.
        AudioFormat target = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, rate, 16, channels, 2 * channels,
                rate, false);
        try {
            return AudioSystem.getAudioInputStream(target, source);
        } catch (IllegalArgumentException ex) {
            // The source is closed before failing so its file is not left open; on success the
            // caller owns the returned stream.
            source.close();
            throw new UnsupportedAudioFileException("Cannot decode " + file.getName() + ": " + ex.getMessage());
        }
    }
}
