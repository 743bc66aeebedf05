/*
 * Turns raw update buffers into frames on a decoding thread. decode parses each buffer's header,
 * copies its opcodes into an ArrayDataBuffer and queues it. process, run repeatedly by the thread,
 * takes one buffer, holds the VideoBuffer's lock and drives the PixelDecoder until current is
 * cleared, then ends the frame. setMode creates that decoder and sets this object as its feeder.
 */
package com.valtarex.image.decoder;

import com.valtarex.image.codec.DataBuffer;
import com.valtarex.image.common.DecodeWorker;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Queues update buffers and decodes them, one frame each, into a VideoBuffer with the pixel
 * decoder of the chosen mode.
 */
public class DecoderCore implements DecodeWorker
{
  private final VideoBuffer videoBuffer;
  /**
   * Unbounded, so decode never blocks for space; buffers wait here until process takes them in
   * arrival order.
   */
  private final BlockingQueue<ArrayDataBuffer> queue = new LinkedBlockingQueue<ArrayDataBuffer>();
  private PixelDecoder decoder;
  private ArrayDataBuffer current;

  public DecoderCore(final VideoBuffer videoBuffer)
  {
    this.videoBuffer = videoBuffer;
  }

  /**
   * Picks the decoder whose literal pixel costs mode bytes: 1 gray, 2 15-bit (and any other
   * value), 3 24-bit colour.
   */
  public void setMode(final int mode)
  {
    // Every call builds a new decoder attached to the same VideoBuffer, replacing the old one;
    // call it before the first process.
    decoder = (mode == 1) ? new GrayDecoder() : (mode == 3) ? new Rgb24Decoder() : new Rgb15Decoder();
    decoder.attach(videoBuffer);
    decoder.feeder = this;
  }

  /** Queues a copy of an update buffer: 12-byte header (width, height, sequence, ...), then opcodes. */
  public void decode(final byte[] data, final int off, final int len)
  {
    // Width and height are unsigned big-endian 16-bit values: bytes 03 20 02 58 give 800 and 600.
    // The sequence is a signed big-endian 32-bit int.
    final int w = ((data[off] & 0xff) << 8) | (data[off + 1] & 0xff);
    final int h = ((data[off + 2] & 0xff) << 8) | (data[off + 3] & 0xff);
    final int s = ((data[off + 4] & 0xff) << 24) | ((data[off + 5] & 0xff) << 16) | ((data[off + 6] & 0xff) << 8) | (data[off + 7] & 0xff);
    // Header bytes 8 to 11 are skipped. A len under 12 makes copyOfRange throw
    // IllegalArgumentException. The copy leaves the caller free to reuse data.
    final byte[] copy = Arrays.copyOfRange(data, off + 12, off + len);
    queue.add(new ArrayDataBuffer(copy, copy.length, w, h, s, true));
  }

  /** Decodes the next queued buffer as one frame; waits for one. */
  @Override
  public boolean process() throws IOException
  {
    final ArrayDataBuffer next;
    try
    {
      // Blocks until a buffer arrives; an interrupt while waiting returns true, telling the caller
      // to stop.
      next = queue.take();
    }
    catch (InterruptedException e)
    {
      return true;
    }
    // Holds the VideoBuffer's monitor for the whole frame, so its synchronized resize waits until
    // the frame ends.
    synchronized (videoBuffer)
    {
      current = next;
      try
      {
        decoder.begin(next, false, false);
        // Loops until current is null, which next() sets; an exception from decodeNext also leaves
        // the loop.
        while (current != null) {
          decoder.decodeNext();
        }
      }
      finally
      {
        // Runs even when decodeNext throws, so every frame ends: state goes back to 0 and the
        // listener hears frameComplete.
        current = null;
        videoBuffer.endFrame();
      }
    }
    return false;
  }

  /** The current buffer has been read to its end. */
  public void next()
  {
    current = null;
  }

  public DataBuffer current()
  {
    return current;
  }
}
