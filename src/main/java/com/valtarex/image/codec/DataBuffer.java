/*
 * Exposes the raw bytes of one encoded image buffer.
 */
package com.valtarex.image.codec;

/** A buffer of encoded image data. */
public interface DataBuffer
{
  byte[] getData();
}
