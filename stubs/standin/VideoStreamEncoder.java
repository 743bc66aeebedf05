// Stand-in for the remote video stream: writes update buffers in the format the project's
// pixel decoders read (12-byte header, then the 15-bit opcode stream), here for a test pattern
// that changes from frame to frame. The stand-in KVM server reuses it for its regions.
package standin;

import java.io.ByteArrayOutputStream;

public final class VideoStreamEncoder
{
  private static final int[] COLOURS = {
    0xFFF80000, 0xFF00F800, 0xFF0000F8, 0xFFF8F800, 0xFF00F8F8, 0xFFF800F8, 0xFF000000, 0xFF808080 };

  private VideoStreamEncoder() {}

  /** The ARGB pixels of frame n: colour squares that move one step per frame, crossed by a white square. */
  public static int[] pattern(int n, int width, int height)
  {
    final int[] pixels = new int[width * height];
    final int boxX = (n * 8) % Math.max(width, 1);
    final int boxY = (n * 4) % Math.max(height, 1);
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        final boolean box = x >= boxX && x < boxX + 24 && y >= boxY && y < boxY + 24;
        pixels[y * width + x] = box ? 0xFFF8F8F8 : COLOURS[((x + n * 4) / 32 + (y + n * 2) / 32) & 7];
      }
    }
    return pixels;
  }

  /** The update buffer for the whole of frame n of the pattern. */
  public static byte[] frame(int n, int width, int height)
  {
    return encode(pattern(n, width, height), width, height, 0, 0, width, height, n);
  }

  /**
   * The buffer for the w x h region at x, y of frame n of a frameWidth x frameHeight pattern.
   * Its header carries the frame's size; its opcodes are decoded from cursor y * frameWidth + x.
   */
  public static byte[] region(int n, int frameWidth, int frameHeight, int x, int y, int w, int h)
  {
    return encode(pattern(n, frameWidth, frameHeight), frameWidth, frameHeight, x, y, w, h, n);
  }

  /** Encodes the w x h region at x, y of a frame's ARGB pixels: header, then opcodes (skip, fill, copy above, literal). */
  public static byte[] encode(int[] pixels, int frameWidth, int frameHeight, int x, int y, int w, int h, int seq)
  {
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    final int[] header = { frameWidth >> 8, frameWidth, frameHeight >> 8, frameHeight,
        seq >>> 24, seq >>> 16, seq >>> 8, seq, 0, 0, 0, 0 };
    for (int b : header) {
      out.write(b);
    }
    int last = -1;
    for (int row = 0; row < h; row++) {
      if (row > 0 && w < frameWidth) {
        last = run(out, 0x00, frameWidth - w);
      }
      final int start = (y + row) * frameWidth + x;
      for (int col = 0; col < w; ) {
        final int i = start + col;
        int type = 0x40;
        int count = 0;
        while (row > 0 && col + count < w && pixels[i + count] == pixels[i + count - frameWidth]) {
          count++;
        }
        if (count == 0 && col > 0) {
          type = 0x20;
          while (col + count < w && pixels[i + count] == pixels[i - 1]) {
            count++;
          }
        }
        // Adjacent runs of one type would be read as one count: write a literal between them.
        if (count == 0 || type == last) {
          final int p = pixels[i];
          final int v = (p >> 19 & 0x1F) << 10 | (p >> 11 & 0x1F) << 5 | (p >> 3 & 0x1F);
          out.write(0x80 | v >> 8);
          out.write(v);
          last = 0x80;
          col++;
        } else {
          last = run(out, type, count);
          col += count;
        }
      }
    }
    return out.toByteArray();
  }

  private static int run(ByteArrayOutputStream out, int type, int count)
  {
    out.write(type | (count & 0x1F));
    for (count >>>= 5; count > 0; count >>>= 5) {
      out.write(type | (count & 0x1F));
    }
    return type;
  }
}
