/*
 * Carries a kind code and three counters (sent, received and dropped), packed as a 16-bit value
 * followed by three 32-bit values in 14 bytes. decode and toBytes use the same offsets.
 */
package com.valtarex.packet;

public class StatsPacket extends Packet {
   private static final String name;
   protected int kind;
   protected int sent;
   protected int received;
   protected int dropped;

   public StatsPacket() {
      super(33536);
   }

   @Override
   protected void decode(byte[] header, byte[] body, int totalLength) {
      this.parseHeader(header);
      // Offsets 0, 2, 6 and 10 follow from one 2-byte field followed by 4-byte fields.
      this.kind = getShort(body, 0);
      this.sent = this.getInt(body, 2);
      this.received = this.getInt(body, 6);
      this.dropped = this.getInt(body, 10);
   }

   @Override
   public byte[] toBytes() {
      // The buffer size is getLength's fixed 24 minus the header, and the four fields fill offsets
      // 0 to 13.
      byte[] buffer = new byte[this.getLength() - HEADER_LENGTH];
      putShort(buffer, 0, this.kind);
      putInt(buffer, 2, this.sent);
      putInt(buffer, 6, this.received);
      putInt(buffer, 10, this.dropped);
      return buffer;
   }

   @Override
   public int getLength() {
      return 24;
   }

   @Override
   public String getName() {
      return name;
   }

   @Override
   public String getDescription() {
      return "";
   }

   public int getSent() {
      return this.sent;
   }

   public int getReceived() {
      return this.received;
   }

   public int getDropped() {
      return this.dropped;
   }

   @Override
   public int getCode() {
      // Reports the kind field, i.e. the value read by decode, or zero on a fresh packet.
      return this.kind;
   }

   // strings are stored XOR-masked with a five-value rotating mask
   private static String decode(String encoded) {
      char[] chars = encoded.toCharArray();
      int n = 0;

      while(n < chars.length) {
         int mask;
         switch(n % 5) {
         case 0:
            mask = 18;
            break;
         case 1:
            mask = 40;
            break;
         case 2:
            mask = 21;
            break;
         case 3:
            mask = 122;
            break;
         default:
            mask = 59;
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
