/*
 * Turns each opcode byte with the high bit set into one opaque gray pixel, using the opcode stream
 * that PixelDecoder reads and dispatches. The gray level comes from the opcode's low seven bits.
 * The readCount override makes every run from the shared run opcodes two pixels longer than its
 * encoded count.
 */
package com.valtarex.image.decoder;

public class GrayDecoder extends PixelDecoder
{
  private static final String strings;
  
  static
  {
    // Decodes the string constant.
    final char[] chars = "".toCharArray();
    int index = 0;
    while (index < chars.length)
    {
      int key;
      switch (index % 5)
      {
        case 0:
          key = 93;
          break;
        case 1:
          key = 53;
          break;
        case 2:
          key = 41;
          break;
        case 3:
          key = 39;
          break;
        default:
          key = 21;
          break;
      }
      chars[index] = (char) (chars[index] ^ key);
      index++;
    }
    strings = new String(chars).intern();
  }
  
  @Override
  void decodeOp(int value)
  {
    // Doubling the low seven bits gives levels 0 to 254, and the next line copies that level into
    // red, green and blue under full alpha; opcode 0x85 keeps 5, doubles it to 10 and yields
    // 0xFF0A0A0A.
    value = (value & 0x7F) << 1;
    value = 0xFF000000 | value << 16 | value << 8 | value;
    target.putPixel(value);
    outCount += 1;
    outTotal += 1;
    if (debug) {
      debugMessage = (index + strings + value + "");
    }
  }
  
  @Override
  int readCount(int value)
  {
    // For example, a lone count byte 0x03 asks for 5 pixels, and clampToFrame may still trim that.
    return super.readCount(value) + 2;
  }
  
  @Override
  public int getBytesPerPixel()
  {
    return 1;
  }
}
