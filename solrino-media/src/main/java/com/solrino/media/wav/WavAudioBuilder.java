package com.solrino.media.wav;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import org.apache.commons.io.EndianUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.CountingOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes a RIFF/WAVE stream: a 12-byte header, then subchunks in call order.
 */
public class WavAudioBuilder {

    private static final Logger LOGGER = LoggerFactory.getLogger(WavAudioBuilder.class);

    private final CountingOutputStream audioStream;
    /** audio file that was written */
    private File audioFile;

    public WavAudioBuilder(File audioFile) throws IOException {
        this.audioFile = audioFile;
        // 1 MiB buffer.
        this.audioStream = new CountingOutputStream(new BufferedOutputStream(new FileOutputStream(audioFile), 1048576));
        // Placeholder length. build() patches it in the file.
        writeChunkInfo(0); // set correct length later
    }

    /**
     * Constructor for the case when audio length is known to set correct value right away
     *
     * @param audioStream
     * @param chunkLength
     */
    public WavAudioBuilder(OutputStream audioStream, int chunkLength) throws IOException {
        // audioFile stays null, so build() never patches the length. chunkLength must already be
        // final.
        this.audioStream = new CountingOutputStream(audioStream);
        writeChunkInfo(chunkLength);
    }

    /**
     * Writes subchunk of the audio
     * 
     * @param subchunkInfo info about subchunk to write
     * @param stream stream to get content of the subchunk to be written
     */
    public void addSubchunk(SubchunkInfo subchunkInfo, InputStream stream) throws IOException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(subchunkInfo.toString());
        }
        writeSubchunkInfo(subchunkInfo);
        // stream should be limited to subchunkInfo's length
        long written = IOUtils.copyLarge(stream, audioStream, 0, subchunkInfo.getLength());
        fixPadding(written);
    }

    /**
     * Writes subchunk of the audio
     * 
     * @param subchunkInfo info about subchunk to write
     * @param content byte array of content of the subchunk to be written
     */
    public void addSubchunk(SubchunkInfo subchunkInfo, byte[] content) throws IOException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(subchunkInfo.toString());
        }
        writeSubchunkInfo(subchunkInfo);
        audioStream.write(content);
        // append zero bytes if content is shorter than the declared length
        int missingBytesNumber = subchunkInfo.getLength() - content.length;
        for (int i = 0; i < missingBytesNumber; i++) {
            audioStream.write(0);
        }

        if (LOGGER.isDebugEnabled() && missingBytesNumber > 0) {
            LOGGER.debug("Appended missing bytes: {}", missingBytesNumber);
        }

        fixPadding(Math.max(content.length, subchunkInfo.getLength()));
    }

    /**
     * Writes only the header. The caller then writes exactly the declared length through
     * addRawContent and calls fixPadding.
     */
    public void addSubchunkInfo(SubchunkInfo subchunkInfo) throws IOException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(subchunkInfo.toString());
        }
        writeSubchunkInfo(subchunkInfo);
    }

    /**
     * Adds audio raw content to a current subchunk, advised to be used with {@code addSubchunkInfo()} method
     *
     * @param buffer array of the bytes to add to the current subchunk
     * @param offset an offset to process data from
     * @param length a number of bytes to write
     * @throws IOException
     */
    public void addRawContent(byte[] buffer, int offset, int length) throws IOException {
        audioStream.write(buffer, offset, length);
    }

    /**
     * Flush and close come first, so every byte is in the file and the count is final before the
     * file is reopened.
     */
    public void build() throws IOException {
        audioStream.flush();
        IOUtils.closeQuietly(audioStream);

        writeChunkLength();
    }

    /**
     * Adds a zero padding byte when the written length is odd
     * @param written
     * @throws IOException
     */
    public void fixPadding(long written) throws IOException {
        // if written length is odd then add padding zero-byte
        if (written % 2 != 0) {
            audioStream.write(0);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Padding added");
            }
        }
    }

    private void writeChunkLength() throws IOException {
        if (audioFile == null) {
            return;
        }
        // update chunk length
        try (RandomAccessFile raf = new RandomAccessFile(audioFile, "rws")) {
            // chunk length is set right after first 4 bytes (id of the chunk)
            raf.seek(4);
            // but 8 bytes are not counted: 4 for id and 4 for length
            byte[] b = new byte[4];
            // For example, a 44-byte file stores 36.
            EndianUtils.writeSwappedInteger(b, 0, audioStream.getCount() - 8);
            raf.write(b);
        }
    }

    private void writeChunkInfo(int contentLength) throws IOException {
        // "RIFF", a 4-byte little-endian length at offset 4, then "WAVE".
        byte[] bs = {'R', 'I', 'F', 'F', 0, 0, 0, 0, 'W', 'A', 'V', 'E'};
        EndianUtils.writeSwappedInteger(bs, 4, contentLength);
        audioStream.write(bs);
    }

    /**
     * write subchunk header
     *
     * @param subchunkInfo
     * @throws IOException
     */
    private void writeSubchunkInfo(SubchunkInfo subchunkInfo) throws IOException {
        // use padding if chunk id is small than 4 symbols
        byte[] bs = subchunkInfo.getId().getBytes();
        // An id longer than 4 bytes is written in full.
        audioStream.write(bs);
        for (int i = bs.length; i < 4; i++) {
            // For example, "fmt" becomes "fmt ". The loader trims the spaces back off.
            audioStream.write(32); // space char
        }
        // Writes the declared length, whatever the body later holds.
        EndianUtils.writeSwappedInteger(audioStream, subchunkInfo.getLength());
    }
}
