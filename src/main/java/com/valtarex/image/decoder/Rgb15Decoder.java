/*
 * Turns each opcode byte with the high bit set, plus one following byte, into a 15-bit colour
 * (five bits each of red, green and blue), expanded to an opaque ARGB pixel. While useLookup is
 * true the colour comes from a 32768-entry table built in the constructor; otherwise it is
 * computed inline with the same formula.
 */
package com.valtarex.image.decoder;

public class Rgb15Decoder extends PixelDecoder
{
  private static final String strings;
  protected boolean useLookup = true;
  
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
          key = 116;
          break;
        case 1:
          key = 8;
          break;
        case 2:
          key = 78;
          break;
        case 3:
          key = 70;
          break;
        default:
          key = 13;
          break;
      }
      chars[index] = (char) (chars[index] ^ key);
      index++;
    }
    strings = new String(chars).intern();
  }
  
  public Rgb15Decoder()
  {
    boolean tracing = trace != 0;
    if (useLookup)
    {
      // Field initializers run before this body, so useLookup is already true here. Each 5-bit
      // channel moves to the top of its byte: 0x7FFF maps to 0xFFF8F8F8, and with trace non-zero
      // only entry 0 is filled.
      palette = new int[32768];
      for (int i = 0;; i++)
      {
        if (i >= palette.length) {
          return;
        }
        palette[i] = (0xFF000000 | (i & 0x7C00) >>> 7 << 16 | (i & 0x3E0) >>> 2 << 8 | (i & 0x1F) << 3 & 0xFF);
        if (tracing) {
          break;
        }
      }
    }
  }
  
  @Override
  void decodeOp(int value)
  {
    boolean tracing = trace != 0;
    byte high = (byte)(value & 0x7F);
    // If the second byte lies past this buffer, the feeder advances; no pixel is written when the
    // new buffer is not an ArrayDataBuffer or is resumed.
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
    // The opcode's low seven bits form the high byte; opcode 0xFC with 0x00 gives 0x7C00, which
    // becomes 0xFFF80000 (pure red).
    value = high << 8 | (byte)(buffer[(readPos++)] & 0xFF) & 0xFF;
    int color;
    computed:
    {
      if (useLookup)
      {
        color = palette[value];
        if (!tracing) {
          break computed;
        }
      }
      color = 0xFF000000 | (value & 0x7C00) >>> 7 << 16 | (value & 0x3E0) >>> 2 << 8 | (value & 0x1F) << 3 & 0xFF;
    }
    target.putPixel(color);
    outCount += 1;
    outTotal += 1;
    if (debug) {
      debugMessage = (index + strings + Integer.toHexString(color) + "");
    }
    // Runs after every pixel; the base version does nothing.
    flushRow();
  }
  
  @Override
  public int getBytesPerPixel()
  {
    return 2;
  }
}
