/*
 * Holds one frame of ARGB pixels and the MemoryImageSource that shows them. A decoder writes
 * through a cursor between prepare and endFrame. endFrame marks the frame dirty, and another
 * thread later calls updateImageProducer to push the pixels to the image's consumers. resize
 * replaces the array and the source. Until the first resize the array is empty, so every write is
 * dropped. The listener, if set, hears of new and finished frames, size changes and the new
 * producer.
 */
package com.valtarex.image.decoder;

import com.valtarex.image.codec.FrameBuffer;
import com.valtarex.image.codec.ImageDecoder;
import com.valtarex.image.common.VideoListener;

import java.awt.Rectangle;
import java.awt.image.ImageProducer;
import java.awt.image.MemoryImageSource;

/**
 * The frame buffer: ARGB pixels, a MemoryImageSource over them, and the events of its
 * VideoListener. Writes past the frame are dropped.
 */
public class VideoBuffer implements FrameBuffer
{
  private int[] pixels = new int[0];
  private int width;
  private int height;
  private int cursor;
  private int state;
  private VideoListener listener;
  private MemoryImageSource source;
  /**
   * Volatile because endFrame sets it on the decoding thread, while updateImageProducer reads and
   * clears it on another. True means a finished frame has not yet been sent.
   */
  private volatile boolean dirty;

  public void setListener(final VideoListener listener)
  {
    this.listener = listener;
  }

  @Override
  public int getState()
  {
    return state;
  }

  @Override
  public void prepare()
  {
    cursor = 0;
    state = 1;
    if (listener != null) {
      listener.newFrame();
    }
  }

  /** Ends the frame being decoded. */
  public void endFrame()
  {
    state = 0;
    dirty = true;
    if (listener != null) {
      listener.frameComplete();
    }
  }

  @Override
  public int getWidth()
  {
    return width;
  }

  @Override
  public int getHeight()
  {
    return height;
  }

  @Override
  public int getPosition()
  {
    return cursor;
  }

  @Override
  public void setPosition(final int position)
  {
    cursor = position;
  }

  @Override
  public void copyFrom(final int srcIndex, final int count)
  {
    // Copying one pixel at a time lets the source overlap the run being written. With the cursor
    // at 10 and srcIndex 9, count 4 repeats pixel 9 four times, because each read sees the pixel
    // just written.
    for (int i = 0; i < count; i++) {
      putPixel(getPixel(srcIndex + i));
    }
  }

  @Override
  public int getPixel(final int index)
  {
    // Reads outside the array give 0, so copyFrom from such a source writes 0, an ARGB value with
    // zero alpha.
    return (index < 0 || index >= pixels.length) ? 0 : pixels[index];
  }

  @Override
  public void fill(final int color, final int count)
  {
    for (int i = 0; i < count; i++) {
      putPixel(color);
    }
  }

  @Override
  public int getLimit()
  {
    // Is -1 before the first resize, when the array is empty; for a 4x3 frame it is 11.
    return pixels.length - 1;
  }

  @Override
  public void putPixels(final int[] values)
  {
    for (final int value : values) {
      putPixel(value);
    }
  }

  @Override
  public void putPixel(final int argb)
  {
    // The cursor advances even when the write is dropped, so runs stay aligned. From cursor -2,
    // fill(c, 5) writes indices 0, 1 and 2 and leaves the cursor at 3.
    if (cursor >= 0 && cursor < pixels.length) {
      pixels[cursor] = argb;
    }
    cursor++;
  }

  /**
   * Synchronized on this buffer, the same lock DecoderCore.process holds for a whole frame, so a
   * resize never lands mid-frame.
   */
  @Override
  public synchronized void resize(final int width, final int height)
  {
    this.width = width;
    this.height = height;
    // A new zeroed array, so the previous picture is dropped, not scaled; width * height must fit
    // in an int.
    pixels = new int[width * height];
    cursor = 0;
    state = 0;
    // The source wraps this same array with scan width equal to width, so later writes show at the
    // next newPixels. MemoryImageSource sends newPixels only when animated.
    source = new MemoryImageSource(width, height, pixels, 0, width);
    source.setAnimated(true);
    // sizeChanged comes first, then imageProducerReady, after the new source exists, so
    // getImageProducer already returns it.
    if (listener != null)
    {
      listener.sizeChanged(width, height);
      listener.imageProducerReady();
    }
  }

  @Override
  public void setDecoder(final ImageDecoder decoder)
  {
  }

  /** @return the frame's ARGB pixels, width x height; a new array after each resize */
  public int[] getPixels()
  {
    return pixels;
  }

  /** @return the producer of the frame's image, null before the first resize */
  public ImageProducer getImageProducer()
  {
    return source;
  }

  /** Sends a finished frame's pixels to the image's consumers. @return the area sent, or null */
  public Rectangle updateImageProducer()
  {
    // Read once into a local, so the null check and newPixels use the same source even if resize
    // swaps it meanwhile.
    final MemoryImageSource source = this.source;
    if (!dirty || source == null) {
      return null;
    }
    // Cleared before sending, so a frame that ends during newPixels sets it again and is sent on
    // the next call.
    dirty = false;
    source.newPixels(0, 0, width, height);
    return new Rectangle(0, 0, width, height);
  }
}
