/*
 * Serializes an authentication request into a fixed-size body. The setters store credentials,
 * version, platform and auto-login, and setChallengeHex parses hex text into the 8-byte challenge.
 * toBytes then writes everything at fixed offsets in a zeroed buffer, throwing if the username is
 * too long or the hash is the wrong size.
 */
package com.valtarex.packet;

import java.util.Arrays;

public class AuthRequest extends Packet {
   private static final String[] names;
   protected byte[] challenge = new byte[8];
   protected String challengeHex;
   protected boolean autoLogin;
   protected int version;
   protected int platform;
   protected String username = "";
   protected byte[] passwordHash;

   public AuthRequest() {
      super(256);
   }

   public void setCredentials(String username, byte[] passwordHash) {
      this.username = username;
      // The copy always goes into a fresh 32-byte array. A shorter hash leaves the tail zero, and
      // a longer one makes arraycopy throw IndexOutOfBoundsException.
      this.passwordHash = new byte[32];
      System.arraycopy(passwordHash, 0, this.passwordHash, 0, passwordHash.length);
   }

   public void setVersion(int version) {
      this.version = version;
   }

   public void setPlatform(int platform) {
      this.platform = platform;
   }

   public void setChallengeHex(String hexString) {
      this.challengeHex = hexString;
      if (this.challengeHex.length() > 0) {
         // drop the first '-' separator before parsing the hex digits
         if (this.challengeHex.indexOf(45) >= 0) {
            // Only the first '-' is removed, so "ab-cd" becomes "abcd", while a second dash stays
            // and fails the digit checks below.
            int pos = this.challengeHex.indexOf(45);
            this.challengeHex = this.challengeHex.substring(0, pos) + this.challengeHex.substring(pos + 1);
         }

         byte[] h = this.challengeHex.getBytes();

         // Each pair of characters gives one byte. An odd trailing digit is ignored, and more than
         // 16 digits overrun the 8-byte challenge array and throw.
         for(int i = 0; i < h.length / 2; ++i) {
            byte high;
            if (h[i * 2] >= 48 && h[i * 2] <= 57) {
               high = (byte)(h[i * 2] - 48);
            } else if (h[i * 2] >= 65 && h[i * 2] <= 70) {
               high = (byte)(h[i * 2] - 65 + 10);
            } else if (h[i * 2] >= 97 && h[i * 2] <= 102) {
               high = (byte)(h[i * 2] - 97 + 10);
            } else {
               throw new RuntimeException(names[3]);
            }

            byte low;
            if (h[i * 2 + 1] >= 48 && h[i * 2 + 1] <= 57) {
               low = (byte)(h[i * 2 + 1] - 48);
            } else if (h[i * 2 + 1] >= 65 && h[i * 2 + 1] <= 70) {
               low = (byte)(h[i * 2 + 1] - 65 + 10);
            } else if (h[i * 2 + 1] >= 97 && h[i * 2 + 1] <= 102) {
               low = (byte)(h[i * 2 + 1] - 97 + 10);
            } else {
               throw new RuntimeException(names[3]);
            }

            // The first character is the high nibble: "1f" gives 1 and 15, so (1 << 4) | 15 = 31.
            this.challenge[i] = (byte)((high << 4) | low);
         }
      }

   }

   @Override
   public int getLength() {
      return 153;
   }

   public void setReserved(int reserved) {
   }

   public void setAutoLogin(boolean autoLogin) {
      this.autoLogin = autoLogin;
   }

   @Override
   public byte[] toBytes() {
      byte[] bytes = new byte[this.getLength() - HEADER_LENGTH];
      Arrays.fill(bytes, (byte)0);
      // Names of 96 or more characters are rejected. This keeps the length in one byte and leaves
      // offsets 3 to 98 for the text before the hash at 99.
      if (this.username.length() >= 96) {
         throw new RuntimeException(names[0]);
      } else {
         bytes[2] = (byte)(this.username.length() & 255);
         putString(bytes, 3, this.username);
         if (this.passwordHash.length == 32) {
            // Layout: hash at 99–130, challenge at 131–138, platform at 139, version at 140, a
            // zero at 141 and the auto-login flag at 142; bytes 0 and 1 stay zero.
            System.arraycopy(this.passwordHash, 0, bytes, 99, this.passwordHash.length);
            System.arraycopy(this.challenge, 0, bytes, 131, 8);
            // The casts keep only the low 8 bits, so a platform of 300 is sent as 44.
            bytes[139] = (byte)this.platform;
            bytes[140] = (byte)this.version;
            bytes[141] = 0;
            bytes[142] = (byte)(this.autoLogin ? 1 : 0);
            return bytes;
         } else {
            throw new RuntimeException(names[1]);
         }
      }
   }

   @Override
   public int getCode() {
      return -1;
   }

   @Override
   public String getDescription() {
      return "";
   }

   @Override
   public String getName() {
      return names[2];
   }

   // strings are stored XOR-masked with a five-value rotating mask
   private static String decode(String encoded) {
      char[] chars = encoded.toCharArray();
      int n = 0;

      while(n < chars.length) {
         int mask;
         switch(n % 5) {
         case 0:
            mask = 71;
            break;
         case 1:
            mask = 5;
            break;
         case 2:
            mask = 66;
            break;
         case 3:
            mask = 34;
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
      names = new String[]{decode(""), decode(""), decode(""), decode("")};
   }
}
