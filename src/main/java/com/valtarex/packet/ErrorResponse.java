/*
 * Holds a server error made of a numeric code, a severity byte and a text message, and maps the
 * code to a fixed description. decode reads these from body offset 2 onward, while toBytes writes
 * them from offset 0 into a 93-byte buffer.
 */
package com.valtarex.packet;

public class ErrorResponse extends Packet {
   protected int errorCode;
   protected byte severity;
   protected String message;
   private static final String[] names;

   public ErrorResponse() {
      super(33024);
   }

   @Override
   protected void decode(byte[] header, byte[] body, int totalLength) {
      this.parseHeader(header);
      // The byte is sign-extended, so a value of 0x80 becomes -128 and falls to the default
      // description.
      this.errorCode = body[2];
      this.severity = body[3];
      this.message = readString(body, 5, body[4]);
   }

   @Override
   public byte[] toBytes() {
      byte[] bytes = new byte[93];
      bytes[0] = (byte)this.errorCode;
      bytes[1] = this.severity;
      // The length is cut to one byte, so a message of 300 characters records 44.
      bytes[2] = (byte)this.message.length();
      putString(bytes, 3, this.message);
      return bytes;
   }

   @Override
   public String getName() {
      return names[0];
   }

   @Override
   public String getDescription() {
      // Codes 0–9, 11, 12, 14 and 17 each have their own entry. Codes 10, 13, 15 and 16, and any
      // other value, share the default.
      switch(this.errorCode) {
      case 0:
         return names[4];
      case 1:
         return names[11];
      case 2:
         return names[13];
      case 3:
         return names[2];
      case 4:
         return names[3];
      case 5:
         return names[5];
      case 6:
         return names[7];
      case 7:
         return names[6];
      case 8:
         return names[14];
      case 9:
         return names[8];
      case 11:
         return names[1];
      case 12:
         return names[15];
      case 14:
         return names[10];
      case 17:
         return names[9];
      default:
         return names[12];
      }
   }

   @Override
   public int getLength() {
      return 111;
   }

   @Override
   public int getCode() {
      return -1;
   }

   public int getErrorCode() {
      return this.errorCode;
   }

   // strings are stored XOR-masked with a five-value rotating mask
   private static String decode(String encoded) {
      char[] chars = encoded.toCharArray();
      int n = 0;

      while(n < chars.length) {
         int mask;
         switch(n % 5) {
         case 0:
            mask = 46;
            break;
         case 1:
            mask = 127;
            break;
         case 2:
            mask = 54;
            break;
         case 3:
            mask = 106;
            break;
         default:
            mask = 18;
         }

         chars[n] = (char)(chars[n] ^ mask);
         ++n;
      }

      return (new String(chars)).intern();
   }

   static {
      // Sixteen entries: index 0 is the packet name and the rest serve getDescription.
      names = new String[]{decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")};
   }
}
