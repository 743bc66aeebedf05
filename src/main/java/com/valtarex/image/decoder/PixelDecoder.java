/*
 * Reads a byte-coded pixel stream into a FrameBuffer, one opcode per decodeNext call. The top
 * three bits of a byte with its high bit clear choose a run handler, and the low five bits start a
 * count that readCount can extend. A byte with the high bit set goes to the subclass's decodeOp,
 * which may read more bytes. Call attach first, then begin for each DataBuffer before decodeNext;
 * begin also resizes the target to the source size. All handlers share readPos, buffer and the
 * outCount/outTotal tallies, and readCount and readPixelBlock move to the feeder's next buffer
 * when the current one runs out.
 */
package com.valtarex.image.decoder;

import com.valtarex.image.codec.DataBuffer;
import com.valtarex.image.codec.DecoderBase;
import com.valtarex.image.codec.FrameBuffer;
import com.valtarex.image.codec.ImageDecoder;
import com.valtarex.image.codec.ImageTarget;

import java.io.IOException;

public abstract class PixelDecoder extends DecoderBase implements ImageDecoder
{
  protected int[] palette;
  /**
   * Scratch rows handed to target.putPixels by readPixelBlock, reused on each call instead of
   * allocated per block.
   */
  int[] pixels4 = new int[4];
  int[] pixels7 = new int[7];
  protected ArrayDataBuffer source;
  /**
   * When true, readCount and readPixelBlock go on to the feeder's next buffer at the end of data;
   * when false they stop at that point.
   */
  protected boolean lenient = true;
  protected byte mode = 0;
  /**
   * Cleared by resetState.
   */
  protected boolean pendingReset = false;
  /**
   * A non-zero value changes control flow in the dispatch switch and in several loops, where each
   * such check runs at most one step or falls into the next case.
   */
  public static int trace;
  private static final String[] strings;
  static
  {
    // Decodes the string table.
    final String[] table = new String[15];
    String encoded = "";
    int step = -1;
    int slot = 0;
    while (true)
    {
      final char[] chars = encoded.toCharArray();
      int index = 0;
      while (index < chars.length)
      {
        int key;
        switch (index % 5)
        {
          case 0:
            key = 48;
            break;
          case 1:
            key = 89;
            break;
          case 2:
            key = 53;
            break;
          case 3:
            key = 61;
            break;
          default:
            key = 105;
            break;
        }
        chars[index] = (char) (chars[index] ^ key);
        index++;
      }
      table[slot] = new String(chars).intern();
      // Slots are filled in order: the first pass writes slot 0, the default branch moves to slot
      // 1, each later step moves one slot on, and step 13 ends after slot 14, so all 15 entries
      // are set before strings is assigned.
      switch (step) {
        case 0:
          slot = 2;
          encoded = "";
          step = 1;
          continue;
        case 1:
          slot = 3;
          encoded = "";
          step = 2;
          continue;
        case 2:
          slot = 4;
          encoded = "";
          step = 3;
          continue;
        case 3:
          slot = 5;
          encoded = "";
          step = 4;
          continue;
        case 4:
          slot = 6;
          encoded = "";
          step = 5;
          continue;
        case 5:
          slot = 7;
          encoded = "";
          step = 6;
          continue;
        case 6:
          slot = 8;
          encoded = "";
          step = 7;
          continue;
        case 7:
          slot = 9;
          encoded = "";
          step = 8;
          continue;
        case 8:
          slot = 10;
          encoded = "";
          step = 9;
          continue;
        case 9:
          slot = 11;
          encoded = "";
          step = 10;
          continue;
        case 10:
          slot = 12;
          encoded = "";
          step = 11;
          continue;
        case 11:
          slot = 13;
          encoded = "";
          step = 12;
          continue;
        case 12:
          slot = 14;
          encoded = "";
          step = 13;
          continue;
        case 13:
          break;
        default:
          slot = 1;
          encoded = "";
          step = 0;
          continue;
      }
      strings = table;
      break;
    }
  }
  
  @Override
  public void attach(final ImageTarget target)
  {
    // The cast requires a FrameBuffer, and setDecoder links the target back to this decoder.
    this.target = (FrameBuffer)target;
    this.target.setDecoder(this);
  }
  
  public int paletteColor(final int n)
  {
    // Indexes outside the palette give 0 (transparent black) instead of an exception.
    if ((n >= 0) && (n < this.palette.length)) {
      return this.palette[n];
    }
    return 0;
  }
  
  /**
   * Decodes the next opcode from the current buffer.
   *
   * @return -1 if the buffer holds no data, 0 if the next buffer is not an array buffer,
   *         otherwise the number of pixels decoded
   * @throws IOException if the read position lies past the end of the buffer
   */
  @Override
  public int decodeNext() throws IOException
  {
    final int trace = PixelDecoder.trace;
    // The starting outCount is kept so the return value counts only pixels produced by this call.
    int outCount = this.outCount;
    if (target.getState() != 1) {
      target.prepare();
    }
    buffer = source.getData();
    // When the buffer is missing or used up, the feeder advances, and the call returns 0 unless
    // the new current buffer is an ArrayDataBuffer.
    if ((buffer == null) || (readPos >= source.getLength()))
    {
      feeder.next();
      if (!(feeder.current() instanceof ArrayDataBuffer)) {
        return 0;
      }
    }
    if (buffer == null)
    {
      return -1;
    }
    // A resumed buffer resets decoder state before its first opcode is read; the same check runs
    // again after dispatch.
    if (resumed)
    {
      resetState();
      resumed = false;
    }
    // The exception message combines strings[13], the read position, strings[14] and the buffer
    // length.
    if (readPos > source.getLength()) {
      throw new IOException(new StringBuilder().insert(0, strings[13]).append(readPos).append(strings[14]).append(source.getLength()).toString());
    }
    final int opcode = buffer[(readPos++)];
    bytesRead += 1L;
    // Masking keeps the top three bits: 0x00 repeatPrevious, 0x20 copyFromLeft, 0x40 copyRow, 0x60
    // readPixelBlock. With trace at zero each case breaks after its handler, so one handler runs
    // per opcode.
    switch ((byte)(opcode & 0xFFFFFFE0))
    {
      case 0: 
        repeatPrevious(opcode);
        if (trace == 0) break;
      case 64: 
        copyRow(opcode);
        if (trace == 0) break;
      case 32: 
        copyFromLeft(opcode);
        if (trace == 0) break;
      case 96: 
        readPixelBlock(opcode);
        if (trace == 0) break;
      default: 
        // Only opcodes with the high bit set reach the format-specific decodeOp.
        if ((opcode & 0x80) != 0)
        {
          decodeOp(opcode);
        }
        break;
    }
    // The opcode index also appears at the start of every debug message.
    index += 1;
    if (resumed)
    {
      resetState();
      resumed = false;
    }
    return this.outCount - outCount;
  }
  
  abstract void decodeOp(int opcode);
  
  private int clampToFrame(final int count)
  {
    // The count is capped to the pixels left in the frame; in a 10x10 frame at position 95 a count
    // of 8 becomes 5, and a full frame gives 0.
    final int remaining = target.getWidth() * target.getHeight() - target.getPosition();
    if (remaining <= 0) {
      return 0;
    }
    return Math.min(count, remaining);
  }

  void repeatPrevious(final int opcode)
  {
    // Advances the position past count pixels without writing them, so what the target already
    // holds there stays in place.
    final int count = clampToFrame(readCount(opcode));
    this.outCount = (this.outCount + count);
    this.outTotal += count;
    if (debug) {
      debugMessage = new StringBuilder().insert(0, index).append(strings[2]).append(count).append("").toString();
    }
    target.setPosition(target.getPosition() + count);
  }

  void copyRow(final int opcode)
  {
    final int count = clampToFrame(readCount(opcode));
    // Index of the pixel one row up; on the first row it is negative and nothing is copied, though
    // the counters still grow.
    final int above = target.getPosition() - target.getWidth();
    this.outCount = (this.outCount + count);
    this.outTotal += count;
    copied:
    {
      if (above >= 0)
      {
        target.copyFrom(above, count);
        if (PixelDecoder.trace == 0) {
          break copied;
        }
      }
      if (debug) {
        debugMessage = new StringBuilder().insert(0, index).append(strings[11]).append(count).append("").toString();
      }
    }
    if (debug) {
      debugMessage = new StringBuilder().insert(0, index).append(strings[12]).append(count).append("").toString();
    }
  }
  
  void copyFromLeft(final int opcode)
  {
    final int count = clampToFrame(readCount(opcode));
    this.outCount = (this.outCount + count);
    this.outTotal += count;
    if (debug) {
      debugMessage = new StringBuilder().insert(0, index).append(strings[0]).append(count).append("").toString();
    }
    final int left = target.getPosition() - 1;
    // At position 0 there is no left neighbour, so the run is filled with 0; otherwise it repeats
    // the pixel just before the position.
    final int color = (left < 0) ? 0 : target.getPixel(left);
    target.fill(color, count);
  }
  
  void readPixelBlock(final int opcode)
  {
    final boolean tracing = PixelDecoder.trace != 0;
    // The block is drawn with two colours: previous, the last pixel written, and other, the
    // nearest earlier pixel of a different colour.
    final int previous = target.getPixel(target.getPosition() - 1);
    int other = previous;
    // Search backwards for the nearest pixel with a different color.
    for (int i = ((target.getPosition() - 1) < target.getLimit()) ? (target.getPosition() - 1) : target.getLimit(); i >= 0; --i) {
      final int pixel = target.getPixel(i);
      if (pixel != previous) {
        other = pixel;
        if (!tracing) {
          break;
        }
      }
      if (tracing) {
        break;
      }
    }
    // Bits 3 to 0 give the first four pixels, a set bit choosing other; opcode 0x6A gives other,
    // previous, other, previous.
    this.pixels4[0] = ((opcode & 0x8) != 0x0) ? other : previous;
    this.pixels4[1] = ((opcode & 0x4) != 0x0) ? other : previous;
    this.pixels4[2] = ((opcode & 0x2) != 0x0) ? other : previous;
    this.pixels4[3] = ((opcode & 0x1) != 0x0) ? other : previous;
    target.putPixels(this.pixels4);
    this.outCount += 4;
    this.outTotal += 4;
    // Bit 0x10 clear ends the block at four pixels; when set, continuation bytes follow.
    if ((opcode & 0x10) == 0x0) {
      if (!debug) {
        return;
      }
      debugMessage = new StringBuilder().insert(0, "").append(index).append(strings[1]).append(4).append("").toString();
      if (!tracing) {
        return;
      }
    }
    int count = 0;
    int bits;
    do
    {
      // At the end of the buffer the loop stops if not lenient or if the source is complete, and
      // returns if the feeder's next buffer is not an ArrayDataBuffer.
      if (readPos >= source.getLength())
      {
        if (!lenient) {
          break;
        }
        if (source.isComplete()) {
          break;
        }
        feeder.next();
        if (!(feeder.current() instanceof ArrayDataBuffer)) {
          return;
        }
        if (resumed) {
          break;
        }
      }
      // Each continuation byte gives seven more pixels from bit 6 down to bit 0, and bit 7 says
      // another byte follows; opcode 0x7F then 0x81 and 0x00 yields 4 + 7 + 7 = 18 pixels.
      bits = buffer[readPos++];
      this.pixels7[0] = ((bits & 0x40) != 0x0) ? other : previous;
      this.pixels7[1] = ((bits & 0x20) != 0x0) ? other : previous;
      this.pixels7[2] = ((bits & 0x10) != 0x0) ? other : previous;
      this.pixels7[3] = ((bits & 0x8) != 0x0) ? other : previous;
      this.pixels7[4] = ((bits & 0x4) != 0x0) ? other : previous;
      this.pixels7[5] = ((bits & 0x2) != 0x0) ? other : previous;
      this.pixels7[6] = ((bits & 0x1) != 0x0) ? other : previous;
      this.outCount += 7;
      this.outTotal += 7;
      count += 7;
      target.putPixels(this.pixels7);
    } while ((bits & 0x80) != 0x0);
    if (debug) {
      debugMessage = new StringBuilder().insert(0, "").append(index).append(strings[1]).append(count + 4).append("").toString();
    }
  }
  
  int readCount(final int opcode)
  {
    final int tracing = PixelDecoder.trace;
    final byte prefix = (byte)(opcode & 0xFFFFFFE0);
    // The opcode's low five bits are the base count, and up to four more bytes can add five bits
    // each.
    int count = opcode & 0x1F;
    int digit = 1;
    // If nothing follows the opcode and the source is complete, the base count stands alone.
    if (readPos >= source.getLength())
    {
      if (source.isComplete()) {
        return count;
      }
      feeder.next();
      if (!(feeder.current() instanceof ArrayDataBuffer)) {
        return 0;
      }
    }
    // Following bytes with the same opcode prefix extend the count by five bits each.
    for (; digit < 5; ++digit)
    {
      final int next = buffer[readPos];
      if ((byte)(next & 0xE0) != prefix) {
        return count;
      }
      ++readPos;
      ++bytesRead;
      // Each extra byte shifts in five bits higher; 0x23 followed by 0x25 gives 3 | (5 << 5) =
      // 163, and a byte with a different prefix ends the count without being consumed.
      count |= (next & 0x1F) << digit * 5;
      if (readPos >= source.getLength())
      {
        if (!lenient) {
          return count;
        }
        if (source.isComplete()) {
          return count;
        }
        feeder.next();
        if (!(feeder.current() instanceof ArrayDataBuffer)) {
          return 0;
        }
        // A return of 0 makes the caller's run empty.
        if (resumed) {
          return 0;
        }
      }
      if (tracing != 0) {
        break;
      }
    }
    return count;
  }
  
  public void begin(final DataBuffer dataBuffer, final boolean resumed, final boolean ignored)
  {
    // The cast requires an ArrayDataBuffer; reading restarts at index 0 of the new data.
    source = (ArrayDataBuffer) dataBuffer;
    buffer = dataBuffer.getData();
    readPos = 0;
    this.resumed = resumed;
    sizeCheck:
    {
      // The target changes size only when the source size differs and both sides lie from 1 to
      // 4096; for example, a 640x480 source resizes a 320x240 target.
      if ((target.getWidth() != source.getWidth()) || (target.getHeight() != source.getHeight()))
      {
        // With trace at zero, an out-of-range size prints the message and leaves the target size
        // unchanged.
        if ((source.getWidth() <= 0) || (source.getWidth() > 4096) || (source.getHeight() <= 0) || (source.getHeight() > 4096))
        {
          final String string = new StringBuilder().insert(0, strings[7]).append(source.getWidth()).append(strings[6]).append(source.getHeight()).toString();
          System.out.println(string);
          if (debug && logger != null) {
            logger.warning(string, null);
          }
          if (PixelDecoder.trace == 0) {
            break sizeCheck;
          }
        }
        if (debug && logger != null) {
          logger.warning(new StringBuilder().insert(0, strings[9]).append(source.getWidth()).append("").append(source.getHeight()).append(strings[5]).append(target.getWidth()).append("").append(target.getHeight()).append("").toString(), null);
        }
        target.resize(source.getWidth(), source.getHeight());
      }
    }
    if (debug && logger != null) {
      logger.warning(new StringBuilder().insert(0, strings[3]).append(source.getLength()).append(strings[8]).append(source.getSequence()).append(strings[4]).append(source.isComplete()).append(strings[10]).append(index).append("").toString(), null);
    }
  }

  @Override
  public void resetState()
  {
    // The flag is cleared before the base reset runs.
    pendingReset = false;
    super.resetState();
  }
  
  protected void flushRow() {}
}
