/*
 * Reads a RIFF/WAVE stream by taking its 12-byte header, then looping over subchunk headers and
 * handing each subchunk to the first registered processor whose canProcess accepts its id, or else
 * to the default processor. Before a data processor runs, it receives the audio format held by the
 * first registered fmt processor. Each subchunk is read through a length-limited wrapper over one
 * counting stream, and whatever the processor leaves unread is skipped so the next header lines
 * up.
 */
package com.solrino.media.wav;

import com.solrino.media.AudioFormat;
import com.solrino.media.util.CountingInputStreamFx;
import com.solrino.media.wav.chunks.DataSubchunkProcessor;
import com.solrino.media.wav.chunks.DefaultSubchunkProcessor;
import com.solrino.media.wav.chunks.FmtSubchunkProcessor;
import com.solrino.media.wav.chunks.SubchunkProcessor;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;

import org.apache.commons.io.EndianUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WavAudioLoader {

    private static final Logger LOGGER = LoggerFactory.getLogger(WavAudioLoader.class);

    /**
     * Searched in insertion order, so an earlier processor that accepts an id shadows later ones.
     */
    private final Collection<SubchunkProcessor> processors = new ArrayList<>();
    private final SubchunkProcessor defaultProcessor;
    /** progress of the loading (as a number of read bytes) */
    private IntegerProperty progress;
    /**
     * Holds the RIFF length field read by load; it stays 0 until load runs.
     */
    private int chunkLength;

    public WavAudioLoader() {
        this.defaultProcessor = new DefaultSubchunkProcessor();
        progress = new SimpleIntegerProperty();
    }

    /**
     * Constructor for overriding default subchunk-processor
     *
     * @param defaultProcessor implementation of the default subchunk processor
     */
    protected WavAudioLoader(SubchunkProcessor defaultProcessor) {
        this.defaultProcessor = defaultProcessor;
        progress = new SimpleIntegerProperty();
    }

    public void load(InputStream is) throws IOException {
        LOGGER.debug("Audio Loading Began. Timestamp: {}", System.currentTimeMillis());
        
        byte[] bytes = new byte[4];
        // The RIFF id is read only to advance the stream; its content is not compared, and only an
        // immediate end of stream is rejected.
        if (is.read(bytes) < 0) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
        chunkLength = EndianUtils.readSwappedInteger(is); // 4 bytes
        // skip format id
        is.skip(4);
        
        // Counting starts here, so subchunk start positions and progress are measured from just
        // after the 12-byte RIFF header.
        CountingInputStreamFx countingAudioStream = new CountingInputStreamFx(is);
        progress.bind(countingAudioStream.countProperty());
        
        // The loop ends when fewer than 4 id bytes come back; at end of stream readChunkId returns
        // 0.
        while (readChunkId(countingAudioStream, bytes) == bytes.length) {
            SubchunkInfo subchunkInfo = new SubchunkInfo();
            subchunkInfo.setId(getSubchunkId(bytes));

            // subchunk length
            byte[] lengthBytes = new byte[4];
            int lengthBytesLength = countingAudioStream.read(lengthBytes); 
            // A truncated length field ends loading with a warning rather than an exception.
            if (lengthBytesLength < lengthBytes.length) {
                LOGGER.warn("Cannot read length of subchunk {}", subchunkInfo.getId());
                break;
            }

            int subchunkLength = EndianUtils.readSwappedInteger(lengthBytes, 0);
            subchunkInfo.setLength(subchunkLength);
            // Taken after the 8-byte subchunk header, so it points at the first data byte.
            subchunkInfo.setStartPosition(countingAudioStream.getByteCount());
            
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(subchunkInfo.toString());
            }

            SubchunkProcessor subchunkProcessor = getSubchunkProcessor(subchunkInfo);

            if (subchunkProcessor instanceof DataSubchunkProcessor) {
                FmtSubchunkProcessor processor = getFmtSubchunkProcessor();
                // check if FMT chunk has been parsed to provide recent format to the data processor
                if (processor != null) {
                    // The format is fetched each time a data subchunk arrives, so it reflects
                    // whatever the fmt processor holds at that moment.
                    AudioFormat format = processor.getAudioFormat();
                    ((DataSubchunkProcessor) subchunkProcessor).setAudioFormat(format);
                }
            }

            final SubchunkInputStream subchunkStream = new SubchunkInputStream(countingAudioStream, subchunkInfo);

            subchunkProcessor.process(subchunkInfo, subchunkStream);
            // skip what the processor left unread, so the next header is read in step
            subchunkStream.skip(subchunkStream.getBytesLeft());
        }
        
        LOGGER.debug("Audio Loading Completed. Timestamp: {}", System.currentTimeMillis());
    }

    private int readChunkId(InputStream is, byte[] buffer) throws IOException {
        int ind = 0;
        int i;
        // Zero bytes before an id are skipped, which also consumes the pad byte after an
        // odd-length subchunk.
        while ((i = is.read()) == 0) {
            ind++;
        }
        if (LOGGER.isDebugEnabled() && ind > 0) {
            LOGGER.debug("Skipping null-byte: {}", ind);
        }
        buffer[0] = (byte) i; // non-zero byte
        // Adds 1 for the byte already stored; at end of stream this read returns -1, giving 0.
        return is.read(buffer, 1, buffer.length - 1) + 1;
    }

    public void addProcessor(SubchunkProcessor subchunkProcessor) {
        processors.add(subchunkProcessor);
    }

    /**
     *
     * @param subchunkInfo
     *
     * @return processor that can handle subchunk of the provided type
     */
    protected SubchunkProcessor getSubchunkProcessor(SubchunkInfo subchunkInfo) {
        for (SubchunkProcessor subchunkProcessor : processors) {
            if (subchunkProcessor.canProcess(subchunkInfo.getId())) {
                return subchunkProcessor;
            }
        }
        return defaultProcessor;
    }

    /**
     *
     * @return registered processor of the "fmt " subchunk
     */
    protected FmtSubchunkProcessor getFmtSubchunkProcessor() {
        for (SubchunkProcessor subchunkProcessor : processors) {
            if (subchunkProcessor instanceof FmtSubchunkProcessor) {
                return (FmtSubchunkProcessor) subchunkProcessor;
            }
        }
        // With no fmt processor registered, load skips setting the data processor's format.
        return null;
    }

    private String getSubchunkId(byte[] bytes) throws UnsupportedEncodingException {
        // Trimming turns the header id "fmt " into "fmt", and that trimmed form is what processors
        // are asked about.
        return new String(bytes, "US-ASCII").trim(); // identifier may be padded with spaces
    }

    public int getChunkLength() {
        return chunkLength;
    }

    /**
     * Bound to the counting stream during load, so observers see the byte count grow as subchunks
     * are consumed.
     */
    public IntegerProperty progressProperty() {
        return progress;
    }
    
}
