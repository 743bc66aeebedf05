/*
 * Is attached to a target, then called through decodeNext to decode data into it.
 */
package com.valtarex.image.codec;

import java.io.IOException;

/** Decodes encoded image data into an image target. */
public interface ImageDecoder
{
  void attach(ImageTarget target);

  int decodeNext() throws IOException;

  int getBytesPerPixel();
}
