/*
 * Turns each opcode byte with the high bit set, plus two following bytes, into one opaque ARGB
 * pixel. The three bytes form a 23-bit value holding eight bits each of red and green and seven of
 * blue. Reading past a buffer end moves to the feeder's next buffer, and the pixel is skipped when
 * that buffer is unusable or resumed.
 */
package com.valtarex.image.decoder;

public class Rgb24Decoder extends PixelDecoder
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
          key = 24;
          break;
        case 1:
          key = 72;
          break;
        case 2:
          key = 33;
          break;
        case 3:
          key = 57;
          break;
        default:
          key = 98;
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
    byte high = (byte)(value & 0x7F);
    if (readPos >= source.getLength())
    {
      feeder.next();
      if (!(feeder.current() instanceof ArrayDataBuffer)) {
        return;
      }
      if (resumed) {
        return;
      }
    }
    byte middle = (byte)(buffer[(readPos++)] & 0xFF);
    if (readPos >= source.getLength())
    {
      feeder.next();
      if (!(feeder.current() instanceof ArrayDataBuffer)) {
        return;
      }
      if (resumed) {
        return;
      }
    }
    // The opcode's seven low bits, the middle byte and the last byte join into bits 22 to 0.
    value = (high & 0xFF) << 16 | (middle & 0xFF) << 8 | (byte)(buffer[(readPos++)] & 0xFF) & 0xFF;
    // Red is bits 22 to 15, green bits 14 to 7, and blue's seven bits are doubled; bytes 0xFF,
    // 0xFF, 0xFF give 0x7FFFFF and colour 0xFFFFFFFE.
    int color = 0xFF000000 | (value & 0x7F8000) >>> 15 << 16 | (value & 0x7F80) >>> 7 << 8 | (value & 0x7F) << 1 & 0xFF;
    target.putPixel(color);
    outCount += 1;
    outTotal += 1;
    if (debug) {
      debugMessage = (index + strings + Integer.toHexString(color) + "");
    }
  }
  
  @Override
  public int getBytesPerPixel()
  {
    return 3;
  }
}
