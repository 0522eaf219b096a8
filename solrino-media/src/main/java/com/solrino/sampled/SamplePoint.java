/*
 * Decodes one frame of a Sample into one value per channel, reading the channels' samples one
 * after another from the frame's byte offset through the SampleData accessors; getValue then picks
 * a channel by its 1-based number.
 */
package com.solrino.sampled;

public class SamplePoint {
   long[] channel;

   /**
    * Bit depths other than 8, 16, 24 or 32 leave every channel value at 0.
    */
   public SamplePoint(Sample a_wave, int a_offset) {
      int nBitsPerSample = a_wave.getNBitsPerSample();
      int nChannel = a_wave.getNChannels();
      // a_offset counts frames; for example, 16-bit stereo frame 3 starts at byte 2 * 2 * 3 = 12.
      int byteOffset =  nBitsPerSample / 8 * nChannel * a_offset;
      channel = new long[nChannel];
      for (int c=0; c<nChannel; c++) {
         // 8-bit values come back shifted by 128, into -128..127.
         switch (nBitsPerSample) {
            case 8:
               channel[c] = a_wave.getData().get8bitPoint(byteOffset);
               break;
            case 16:
               channel[c] = a_wave.getData().get16bitPoint(byteOffset);
               break;
            case 24:
               channel[c] = a_wave.getData().get24bitPoint(byteOffset);
               break;
            case 32:
               channel[c] = a_wave.getData().get32bitPoint(byteOffset);
               break;
         }
         byteOffset += nBitsPerSample / 8; // next channel's sample
      } // end of for ()
   }

   /**
    * Channels are numbered from 1, so getValue(1) returns channel[0].
    */
   public long getValue(int a_channel) {
      if (a_channel<1 || a_channel>channel.length) {
         throw new ArrayIndexOutOfBoundsException();
      }
      return channel[a_channel-1];
   }
}
