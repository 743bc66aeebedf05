/*
 * Carries a variable-length payload behind a 10-byte body prefix holding a 16-bit code, a sequence
 * number and flags. decode reads the prefix and copies the rest of the body into payload, and
 * toBytes writes the same layout back, sized from getLength.
 */
package com.valtarex.packet;

public class DataPacket extends Packet {
   private static final String name;
   protected byte[] payload;
   protected int sequence;
   protected short code;
   protected int flags;

   public DataPacket() {
      super(768);
   }

   @Override
   protected void decode(byte[] header, byte[] body, int totalLength) {
      this.parseHeader(header);
      // Rejects a missing body, a total under 20 bytes, or a total whose body part exceeds the
      // bytes actually supplied.
      if (body == null || totalLength < 20 || totalLength - HEADER_LENGTH > body.length) {
         throw new IllegalArgumentException("invalid body length: " + totalLength);
      }
      this.code = (short)getShort(body, 0);
      this.sequence = this.getInt(body, 2);
      this.flags = this.getInt(body, 6);
      // The payload is whatever remains after the header and the 10 prefix bytes.
      this.payload = new byte[totalLength - HEADER_LENGTH - 10];
      System.arraycopy(body, 10, this.payload, 0, this.payload.length);
   }

   @Override
   public byte[] getBytes() {
      return super.getBytes();
   }

   @Override
   public byte[] toBytes() {
      byte[] buffer = new byte[this.getLength() - HEADER_LENGTH];
      putShort(buffer, 0, this.code);
      putInt(buffer, 2, this.sequence);
      putInt(buffer, 6, this.flags);
      System.arraycopy(this.payload, 0, buffer, 10, this.payload.length);
      return buffer;
   }

   @Override
   public int getLength() {
      // The length counts 20 bytes plus the payload, e.g. 26 for a 6-byte payload; toBytes
      // subtracts the header from this to size its buffer.
      return 20 + this.payload.length;
   }

   @Override
   public String getName() {
      return name;
   }

   @Override
   public String getDescription() {
      return "";
   }

   @Override
   public int getCode() {
      return this.code;
   }

   public void setCode(int code) {
      // Only the low 16 bits are kept, so 70000 is stored as 4464, and getCode returns the short
      // sign-extended.
      this.code = (short)code;
   }

   public int getSequence() {
      return this.sequence;
   }

   public int getFlags() {
      return this.flags;
   }

   /**
    * Returns the stored array itself, so edits by the caller show up in later toBytes output.
    */
   public byte[] getPayload() {
      return this.payload;
   }

   public void setSequence(int sequence) {
      this.sequence = sequence;
   }

   public void setFlags(int flags) {
      this.flags = flags;
   }

   public void setPayload(byte[] payload, int offset, int length) {
      // The range is copied, so later changes to the source array do not affect this packet. A
      // length of zero yields an empty payload without touching the source.
      this.payload = new byte[length];
      if (length > 0) {
         System.arraycopy(payload, offset, this.payload, 0, length);
      }

   }

   // strings are stored XOR-masked with a five-value rotating mask
   private static String decode(String encoded) {
      char[] chars = encoded.toCharArray();
      int n = 0;

      while(n < chars.length) {
         int mask;
         switch(n % 5) {
         case 0:
            mask = 89;
            break;
         case 1:
            mask = 50;
            break;
         case 2:
            mask = 3;
            break;
         case 3:
            mask = 59;
            break;
         default:
            mask = 2;
         }

         chars[n] = (char)(chars[n] ^ mask);
         ++n;
      }

      return (new String(chars)).intern();
   }

   static {
      name = decode("");
   }
}
