/*
 * Holds a decoder's position in the current buffer, the FrameBuffer it writes to and running
 * output and byte counters. The feeder hands it the next buffers. Here resetState does nothing, so
 * a subclass must clear its own per-buffer fields while leaving the totals to accumulate.
 */
package com.valtarex.image.codec;

import com.valtarex.image.decoder.DecoderCore;
import com.valtarex.logging.Logger;

/** The state an image decoder keeps while it reads a buffer into its frame buffer. */
public abstract class DecoderBase
{
  protected FrameBuffer target;
  protected byte[] buffer;
  protected int readPos;
  /** Hands on the buffers to decode. */
  public DecoderCore feeder;
  protected boolean resumed;
  protected int index;
  protected int outCount;
  protected long outTotal;
  protected long bytesRead;
  protected boolean debug;
  protected String debugMessage;
  protected Logger logger;

  /** Clears what a decoder keeps between buffers; the pixel counts go on. */
  public void resetState()
  {
  }
}
