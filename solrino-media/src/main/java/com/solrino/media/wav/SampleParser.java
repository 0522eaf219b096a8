/*
 * Decodes one interleaved little-endian PCM frame into one signed int per channel, taking each
 * channel's sample at a byte offset derived from the bit depth; the two-argument form lets a
 * caller step startPos through a buffer frame by frame.
 */
package com.solrino.media.wav;

import java.io.IOException;

public class SampleParser {
    private final short channelsNumber;
    private final short bitsPerSample;

    public SampleParser(short channelsNumber, short bitsPerSample) {
        this.channelsNumber = channelsNumber;
        this.bitsPerSample = bitsPerSample;
    }

    public int[] parseChannelData(byte[] audioData) throws IOException {
        return parseChannelData(audioData, 0);
    }

    public int[] parseChannelData(byte[] audioData, int startPos) throws IOException {
        int[] channelData = new int[channelsNumber];

        for (int i = 0; i < channelsNumber; i++) {
            // Channels sit back to back, so for 16-bit stereo channel index 1 starts 1*16/8 = 2
            // bytes in.
            int offset = i * bitsPerSample / 8; // byte offset of the channel's sample within the frame
            // Checked per channel in long arithmetic, before the bit depth is examined.
            if (startPos < 0 || (long) startPos + offset + bitsPerSample / 8 > audioData.length) {
                throw new IOException(String.format("Sample data is out of bounds at position %d", startPos));
            }
            switch (bitsPerSample) {
                case 8: {
                    // Unsigned byte minus 127: 0x80 (128) gives 1, 0x00 gives -127.
                    channelData[i] = (audioData[startPos + offset] & 0xFF) - 127;  // dc offset for 8-bit samples
                    break;
                }
                case 16: {
                    // Low byte first; the short cast sign-extends, so bytes FF FF give -1 and FF
                    // 7F give 32767.
                    channelData[i]
                            = (short)(audioData[startPos + offset] & 0xFF
                                | (audioData[startPos + offset + 1] & 0xFF) << 8);
                    break;
                }
                case 24: {
                    // The bytes fill the top 24 bits so the arithmetic shift below sign-extends:
                    // bytes 00 00 80 give 0x80000000 >> 8 = -8388608.
                    int value = (audioData[startPos + offset] & 0xFF)       << 8
                            | (audioData[startPos + offset + 1] & 0xFF)  << 16
                            | (audioData[startPos + offset + 2] & 0xFF)    << 24;
                    channelData[i] = value >> 8;
                    break;
                }
                case 32: {
                    channelData[i] = audioData[startPos + offset] & 0xFF
                            | (audioData[startPos + offset + 1] & 0xFF) << 8
                            | (audioData[startPos + offset + 2] & 0xFF) << 16
                            | (audioData[startPos + offset + 3] & 0xFF) << 24;
                    break;
                }
                default: {
                    throw new IOException(String.format("Bit depth (%d) is not supported", bitsPerSample));
                }
            }
        }

        return channelData;
    }
}
