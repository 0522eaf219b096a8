/*
 * Wraps a byte array of audio sample data and reads or writes single sample points at byte
 * offsets, as signed 8-, 16-, 24- and 32-bit values. Each method that takes an offset first passes
 * only the starting offset to checkOffset. The put methods lay out multi-byte points low byte
 * first.
 */
package com.solrino.sampled;

import com.solrino.sampled.helpers.ByteHelper;

public class SampleData {
   char[] dataZone = {'d','a','t','a'};
   int dataSize = 0;
   /**
    * The constructor keeps the caller's array itself rather than a copy, so the put methods write
    * through to it and getData returns that same array.
    */
   byte[] data = new byte[0];

   public SampleData(byte[] a_data) {
      if (a_data == null) {
         throw new NullPointerException();
      }
      dataSize = a_data.length;
      data = a_data;
   }

   public SampleData() {
      this(new byte[0]);
   }

   public byte[] getData() {
      return data;
   }

   public int getDataSize() {
      return dataSize;
   }

   public byte getByte(int a_offset) {
      checkOffset(a_offset);
      return data[a_offset];
   }

   public int get8bitPoint(int a_offset) {
      checkOffset(a_offset);
      // Subtracts 128 from the ByteHelper.unsigned result; if that result is the byte read as
      // 0..255, a stored 0x80 gives 0 and 0x00 gives -128.
      return ByteHelper.unsigned(data[a_offset]) - 128;
   }

   public void put8bitPoint(int a_offset, byte a_datum) {
      checkOffset(a_offset);
      data[a_offset] = a_datum;
   }

   public short get16bitPoint(int a_offset) {
      checkOffset(a_offset);
      return ByteHelper.byte2short(data, a_offset);
   }

   public void put16bitPoint(int a_offset, short a_datum) {
      checkOffset(a_offset);
      // For 0x1234, high is 0x12 and low is 0x34, and low is stored first; a_offset+1 must also
      // lie inside data, since checkOffset tests only a_offset.
      byte high = (byte)((a_datum >> 8) & 0xff);
      byte low = (byte)((a_datum) & 0xff);
      data[a_offset] = low;
      data[a_offset+1] = high;
   }

   public int get24bitPoint(int a_offset) {
      checkOffset(a_offset);
      int low = data[a_offset] & 0xff;
      int middle = data[a_offset+1] & 0xff;
      int high = data[a_offset+2] & 0xff;
      // Bytes FF FF FF assemble to 0x00FFFFFF; shifting left 8 and then arithmetically right 8
      // copies bit 23 upward, giving -1, while 0x7FFFFF stays 8388607.
      return (((high<<16)|(middle<<8))|(low)) << 8 >> 8; // sign from bit 23
   }

   public void put24bitPoint(int a_offset, int a_datum) {
      checkOffset(a_offset);
      byte high = (byte)((a_datum >> 16) & 0xff);
      byte middle = (byte)((a_datum >> 8) & 0xff);
      byte low = (byte)((a_datum) & 0xff);
      data[a_offset] = low;
      data[a_offset+1] = middle;
      data[a_offset+2] = high;
   }

   /**
    * Writes the low four bytes of a_datum, so a_offset through a_offset+3 must exist.
    */
   public void put32bitPoint(int a_offset, long a_datum) {
      checkOffset(a_offset);
      byte byte4 = (byte)((a_datum >> 24) & 0xff);
      byte byte3 = (byte)((a_datum >> 16) & 0xff);
      byte byte2 = (byte)((a_datum >> 8) & 0xff);
      byte byte1 = (byte)((a_datum) & 0xff);

      data[a_offset] = byte1;
      data[a_offset+1] = byte2;
      data[a_offset+2] = byte3;
      data[a_offset+3] = byte4;
   }

   public int get32bitPoint(int a_offset) {
      checkOffset(a_offset);
      return ByteHelper.byte2int(data, a_offset);
   }

   /**
    * Uses the same low-byte-first layout as put32bitPoint but takes an int, so there are no bits
    * above the fourth byte to drop.
    */
   public void putInt(int a_offset, int a_datum) {
      checkOffset(a_offset);
      byte byte4 = (byte)((a_datum >> 24) & 0xff);
      byte byte3 = (byte)((a_datum >> 16) & 0xff);
      byte byte2 = (byte)((a_datum >> 8) & 0xff);
      byte byte1 = (byte)((a_datum) & 0xff);

      data[a_offset] = byte1;
      data[a_offset+1] = byte2;
      data[a_offset+2] = byte3;
      data[a_offset+3] = byte4;
   }

   private void checkOffset(int a_offset) {
      // Valid offsets run from 0 to dataSize-1, so with empty data every offset throws.
      if (a_offset>=0 && a_offset<dataSize) return;
      else throw new ArrayIndexOutOfBoundsException();
   }
}
