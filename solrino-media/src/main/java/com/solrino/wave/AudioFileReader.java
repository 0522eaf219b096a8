/*
 * Decodes an audio file through a decoder that Factory picks for it and returns chosen frame
 * ranges as floats scaled by the largest positive sample value. The constructor runs readMetaData,
 * which opens a decoded stream, records both formats, the scale and the frame count, and then
 * closes it. Each getInterleavedFrames call reopens the stream if it is closed, seeks to the
 * requested frame, reads and converts bytes with readSamples, and trims the result. The stream and
 * currentFrame are shared state: seekToFrame and reads move currentFrame, and close resets both.
 * getDeInterleavedFrames splits one interleaved read into per-channel arrays.
 */
package com.solrino.wave;

import com.solrino.wave.base.AudioDecoder;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AudioFileReader {
   private static final Logger LOGGER = LoggerFactory.getLogger(AudioFileReader.class);
   private File file;
   private long frameCount;
   private AudioDecoder decoder;
   private AudioFormat nativeFormat;
   private AudioFormat decodedFormat;
   private Map<String,String> tags;
   /**
    * The largest positive sample value for the decoded sample size, such as 32767 for 16-bit
    * samples; readSamples divides by it.
    */
   private long decodedSampleMax;
   private boolean eofAtLastRead = false;

   private AudioInputStream audioInputStream;

   /**
    * seekToFrame compares this with the requested frame to choose between no skip, a forward skip,
    * or a reopen.
    */
   private long currentFrame = 0;        // last read frame + 1

   public AudioFileReader(File file) throws UnsupportedAudioFileException, IOException {
      // A missing or unreadable file fails with IOException before any decoder is looked up; a
      // null decoder means no decoder handles the file.
      if (file.exists() && file.canRead()) {
         decoder = Factory.getInstance().getDecoderFor(file);
         if (decoder==null) {
            throw new UnsupportedAudioFileException();
         } else {
            this.file = file;
            readMetaData();
         }
      } else {
         throw new IOException("Can not read the file.");
      }
   }

   public long getFrameCount() {
      return frameCount;
   }

   public int getChannelCount() {
      return decodedFormat.getChannels();
   }

   public AudioFormat getNativeAudioFormat() {
      return nativeFormat;
   }

   public AudioFormat getDecodedAudioFormat() {
      return decodedFormat;
   }

   public String getLocation() {
      return "";
   }

   public String getTitle() {
      return "";
   }

   public String getMaker() {
      return "";
   }

   Map<String,String> getTags() {
      return tags;
   }


   public String getLocalFilename() {
      return file.getName();
   }

   public synchronized float[] getInterleavedFrames(long frame, long count) throws IOException {
      eofAtLastRead = false;
      try {
         // The constructor leaves the stream closed, so the first call always opens it here; later
         // calls reuse it while it stays open.
         reopenAudioInputStream();
      } catch (UnsupportedAudioFileException e) {
         close();
         throw new IOException("UnsupportedAudioFileException occured while reopening AudioInputStream. This shouldn't be happening!");
      }
      seekToFrame(frame);
      int totReadSamples = 0;
      // The int cast happens before the multiply, so for example 500 frames of stereo gives 1000
      // samples.
      int sampleCounts = (int)count * decodedFormat.getChannels();
      byte[] buf;
      // Fewer than 1000 frames requested gets a buffer of exactly that size: 500 stereo 16-bit
      // frames give 1000*16/8 = 2000 bytes. Larger requests read 1000 frames at a time.
      if ((sampleCounts - totReadSamples) < (1000 * decodedFormat.getChannels())) {
         buf = new byte[(sampleCounts - totReadSamples) * decodedFormat.getSampleSizeInBits() / 8];
      } else {
         buf = new byte[decodedFormat.getFrameSize() * 1000];
      }
      float[] frames = new float[(int)count * decodedFormat.getChannels()]; // allocate the requested frames in a single array
      int bytesRead;
      while ((bytesRead = audioInputStream.read(buf)) >= 0) {
         // Reading stops at the end of the stream or once the requested number of samples has been
         // collected.
         if (totReadSamples >= sampleCounts) {
            break;
         }
         if (bytesRead == 0) {
            continue;
         }

         float[] samples = readSamples(buf, 0, bytesRead);
         int i = 0;
         while (i < samples.length) {
            // The copy is bounded by frames.length, so decoded samples beyond the request are
            // dropped.
            if ((totReadSamples + i) >= frames.length) {
               break;
            }
            frames[totReadSamples + i] = samples[i];
            i++;
         }
         totReadSamples += i;

         currentFrame += bytesRead / decodedFormat.getFrameSize();
         // When fewer frames remain than the buffer holds, the buffer shrinks to fit, for example
         // 300 stereo 16-bit samples left gives 600 bytes.
         if (((sampleCounts - totReadSamples) / decodedFormat.getChannels()) < (buf.length / decodedFormat.getFrameSize())) {
            buf = new byte[(sampleCounts - totReadSamples) * decodedFormat.getSampleSizeInBits() / 8];
         }
      }
      // A negative read means the stream ended before or at the requested count.
      if (bytesRead < 0) {
         eofAtLastRead = true;
      }

      // If the file ended early, the result is trimmed to the samples actually read.
      if (frames.length > totReadSamples) {
         return Arrays.copyOf(frames, totReadSamples);
      } else {
         return frames;
      }
   }

   public float[][] getDeInterleavedFrames(long frame, long count) throws IOException {
      float[] interleaved = getInterleavedFrames(frame, count);
      int channels = getChannelCount();
      // With mono input, the interleaved array itself is returned as the only channel.
      if (channels == 1) {
         return new float[][]{interleaved};
      }
      // Only whole frames are split: in stereo, L0 R0 L1 R1 places sample i of channel c at index
      // i*channels+c.
      int rc = interleaved.length / channels;
      float[][] frames = new float[channels][];
      for (int c = 0; c < channels; c++) {
         float[] channelFrames = new float[rc];
         for (int i = 0; i < rc; i++) {
            channelFrames[i] = interleaved[i * channels + c];
         }
         frames[c] = channelFrames;
      }
      return frames;
   }

   public File getFile() {
      return file;
   }

   public boolean isEofAtLastRead() {
      return eofAtLastRead;
   }

   private float[] readSamples(byte[] data, int offset, int count) {
      // Only whole-byte sample sizes are handled, and any partial trailing sample in count is
      // ignored.
      int sampleSizeInByte = decodedFormat.getSampleSizeInBits() / 8;
      int sampleCount = count / sampleSizeInByte;
      float[] samples = new float[sampleCount];

      // Only PCM_SIGNED data is converted; for any other encoding the returned array stays all
      // zeros.
      if (decodedFormat.getEncoding() == AudioFormat.Encoding.PCM_SIGNED) {
         for (int s = 0; s < sampleCount; s++) {
            long sampleInt = 0;
            boolean mostSignificantBit1 = false;
            if (!decodedFormat.isBigEndian()) {
               // In little-endian data the sign bit is in the sample's last byte. When it is set,
               // the upper bytes of the long are prefilled with 0xff so the value sign-extends:
               // bytes 00 80 give 0xFFFFFFFFFFFF8000, which is -32768.
               mostSignificantBit1 = (data[offset + sampleSizeInByte - 1] & 0x80) > 0;
               if (mostSignificantBit1) {
                  for (int i = 0; i < (8-sampleSizeInByte); ++i) {
                     sampleInt = (sampleInt << 8) | 0xffL;
                  } // end of for ()
               } // end of if ()
               // Bytes are appended from the most significant one, at the highest index, down to
               // the lowest.
               for (int i = sampleSizeInByte - 1; i >= 0; --i) {
                  sampleInt = (sampleInt << 8) | (data[offset + i] & 0xff);
               }
            } else {
               // In big-endian data the sign bit is in the first byte, and bytes are appended in
               // stored order.
               mostSignificantBit1 = (data[offset  ] & 0x80) > 0;
               if (mostSignificantBit1) {
                  for (int i = 0; i < (8-sampleSizeInByte); ++i) {
                     sampleInt = (sampleInt << 8) | 0xffL;
                  } // end of for ()
               } // end of if ()
               for (int i = 0; i < sampleSizeInByte; ++i) {
                  sampleInt = (sampleInt << 8) | (data[offset + i] & 0xff);
               }
            }
            offset += sampleSizeInByte;
            if (sampleInt>decodedSampleMax || sampleInt<(-decodedSampleMax-1)) {
               LOGGER.error("ERROR:");
            }
            // Dividing by decodedSampleMax maps 32767 to 1.0 and -32768 to about -1.00003.
            samples[s] = (float)sampleInt / decodedSampleMax;
         }
      }
      return samples;
   }

   private void readMetaData() throws UnsupportedAudioFileException, IOException {
      nativeFormat = decoder.getAudioFormat(file);
      audioInputStream = decoder.decode(file);
      decodedFormat = audioInputStream.getFormat();
      tags = new HashMap<>();
      int sampleSizeInByte = decodedFormat.getSampleSizeInBits() / 8;
      // Starts from 127 for one byte and appends 0xff for each further byte: 32767 for 16-bit and
      // 8388607 for 24-bit.
      decodedSampleMax = 127;
      for (int i=1; i<sampleSizeInByte; i++) {
         decodedSampleMax = (decodedSampleMax<<8) | 0xffL;
      }

      frameCount = audioInputStream.getFrameLength();
      // When the stream does not report its length, the whole stream is read and frameCount is
      // bytes divided by frame size, for example 4000 bytes at 4 bytes per frame gives 1000.
      if (frameCount == AudioSystem.NOT_SPECIFIED || frameCount < 0) {
         // frame length unknown: count it by reading the whole stream
         byte[] buf = new byte[decodedFormat.getFrameSize() * 1000];
         int nRead;
         int totalBytesRead = 0;
         while ((nRead = audioInputStream.read(buf)) >= 0) {
            totalBytesRead += nRead;
         } // end of while ()
         frameCount = totalBytesRead / decodedFormat.getFrameSize();
         currentFrame = frameCount;
      } else {
         currentFrame = 0;
      } // end of if ()
      // Releases the stream after reading metadata; the reading methods reopen it on demand.
      close();
   }

   private void reopenAudioInputStream() throws UnsupportedAudioFileException, IOException {
      // The stream is reopened only when it is closed, so an open stream keeps its position for
      // seekToFrame.
      if (this.audioInputStream == null) {
         audioInputStream = decoder.decode(file);
         decodedFormat = audioInputStream.getFormat();
      }
   }

   public void close() {
      try {
         if (audioInputStream != null) {
            audioInputStream.close();
         }
      } catch (IOException e) {

      } finally {
         // Setting the stream to null and currentFrame to 0 keeps them consistent, because the
         // next reopen starts at frame 0. Any IOException from close is ignored.
         audioInputStream = null;
         currentFrame = 0;
      }
   }

   /**
    * A forward seek skips only the gap. A backward seek reopens the stream, then skips from
    * frame 0.
    */
   private void seekToFrame(long frame) throws IOException {
      long bytesToSkip = 0;
      if (currentFrame == frame) {
         return;
      } else if (currentFrame < frame) {
         // The gap is converted to bytes, for example from frame 100 to frame 150 with 4-byte
         // frames gives 200 bytes.
         bytesToSkip = (frame - currentFrame) * decodedFormat.getFrameSize();
      } else if (currentFrame > frame) {
         // The stream is never marked, so reset() could go back to the file header (the
         // BufferedInputStream keeps the decoder's header mark): reopen it instead.
         try {
            audioInputStream.close();
            audioInputStream = null;
            reopenAudioInputStream();
         } catch (UnsupportedAudioFileException e) {
         }
         // The reopened stream starts at frame 0, so the whole distance to the target frame is
         // skipped.
         bytesToSkip = frame * decodedFormat.getFrameSize();
      }

      // Skipping reads into a buffer of 32768 frames, in chunks no larger than the bytes still to
      // skip, until nothing is left or a read returns a negative value.
      int bufSize = 32 * 1024 * decodedFormat.getFrameSize();
      byte[] buf = new byte[bufSize];
      long readBytes = 0;
      long bytesToReadIntoBuf;
      while (bytesToSkip > 0 && readBytes >= 0) {
         bytesToReadIntoBuf = bytesToSkip > bufSize ? bufSize : bytesToSkip;
         readBytes = audioInputStream.read(buf, 0, (int)bytesToReadIntoBuf);
         bytesToSkip -= readBytes;
      }
      // Records the target frame as the position that the following read continues from.
      currentFrame = frame;
   }

}
