/*
 * Receives a frame buffer's events: a new image producer, a size change, a frame's start, a region
 * update and a frame's end.
 */
package com.valtarex.image.common;

/** Hears of a frame buffer's size, frames and image producer. */
public interface VideoListener
{
  void imageProducerReady();

  void sizeChanged(int width, int height);

  void newFrame();

  void regionUpdated(int x, int y, int width, int height);

  void frameComplete();
}
