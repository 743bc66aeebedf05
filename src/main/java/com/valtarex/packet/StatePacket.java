/*
 * Encodes a 16-bit code and an on/off flag in a 4-byte body, with decode and toBytes using the
 * same offsets.
 */
package com.valtarex.packet;

public class StatePacket extends Packet {
   private static final String name;
   protected int code;
   protected boolean enabled;

   public StatePacket() {
      super(33344);
   }

   @Override
   protected void decode(byte[] header, byte[] body, int totalLength) {
      this.parseHeader(header);
      this.code = getShort(body, 0);
      // The byte is signed, so only 1 to 127 read as enabled; 0x80 to 0xFF count as off.
      this.enabled = body[3] > 0;
   }

   @Override
   public byte[] toBytes() {
      // Layout: code at 0–1, byte 2 left zero, and the flag at 3 written as 1 or 0.
      byte[] buffer = new byte[4];
      putShort(buffer, 0, this.code);
      buffer[3] = (byte)(this.enabled ? 1 : 0);
      return buffer;
   }

   @Override
   public int getLength() {
      return 14;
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
      // Reports the code read by decode, or zero on a fresh packet, since no setter exists.
      return this.code;
   }

   // strings are stored XOR-masked with a five-value rotating mask
   private static String decode(String encoded) {
      char[] chars = encoded.toCharArray();
      int n = 0;

      while(n < chars.length) {
         int mask;
         switch(n % 5) {
         case 0:
            mask = 28;
            break;
         case 1:
            mask = 1;
            break;
         case 2:
            mask = 76;
            break;
         case 3:
            mask = 50;
            break;
         default:
            mask = 126;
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
