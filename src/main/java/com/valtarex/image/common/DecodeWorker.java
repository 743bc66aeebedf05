package com.valtarex.image.common;

import java.io.IOException;

/** One step of work for a decoding thread. */
public interface DecodeWorker
{
  /** @return true when the thread should stop */
  boolean process() throws IOException;
}
