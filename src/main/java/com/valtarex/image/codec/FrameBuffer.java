/*
 * Describes a frame as a row-major ARGB array written through a cursor: putPixel, fill, putPixels
 * and copyFrom each write at the cursor and move it on, while getPixel and getLimit read back by
 * index.
 */
package com.valtarex.image.codec;

/**
 * A frame of ARGB pixels written at a cursor, a row-major pixel index.
 */
public interface FrameBuffer extends ImageTarget
{
  /** @return 1 while a frame is being decoded, else 0 */
  int getState();

  /** Starts a frame at pixel 0, keeping the previous frame's pixels. */
  void prepare();

  int getWidth();

  int getHeight();

  int getPosition();

  void setPosition(int position);

  /** Copies count pixels from srcIndex on to the cursor, one at a time. */
  void copyFrom(int srcIndex, int count);

  /** @return the pixel at index, 0 outside the frame */
  int getPixel(int index);

  /**
   * Writes color count times from the cursor on, moving the cursor by count.
   */
  void fill(int color, int count);

  /** @return the last pixel index */
  int getLimit();

  void putPixels(int[] pixels);

  void putPixel(int argb);

  void resize(int width, int height);

  void setDecoder(ImageDecoder decoder);
}
