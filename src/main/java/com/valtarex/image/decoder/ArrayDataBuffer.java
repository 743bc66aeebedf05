/*
 * Holds one queued frame: the opcode bytes, how many of them count, the frame's width and height,
 * its sequence number and a completeness flag, all fixed at construction.
 */
package com.valtarex.image.decoder;

import com.valtarex.image.codec.DataBuffer;

/** One frame's opcode stream with the frame's size and sequence number. */
public class ArrayDataBuffer implements DataBuffer
{
  private final byte[] data;
  private final int length;
  private final int width;
  private final int height;
  private final int sequence;
  private final boolean complete;

  /**
   * Keeps the given array itself; DecoderCore passes a fresh copy made for each buffer.
   */
  public ArrayDataBuffer(final byte[] data, final int length, final int width, final int height, final int sequence, final boolean complete)
  {
    this.data = data;
    this.length = length;
    this.width = width;
    this.height = height;
    this.sequence = sequence;
    this.complete = complete;
  }

  @Override
  public byte[] getData()
  {
    return data;
  }

  /**
   * The count of valid bytes in data; DecoderCore sets it to the copy's full length.
   */
  public int getLength()
  {
    return length;
  }

  public int getWidth()
  {
    return width;
  }

  public int getHeight()
  {
    return height;
  }

  public int getSequence()
  {
    return sequence;
  }

  public boolean isComplete()
  {
    return complete;
  }
}
