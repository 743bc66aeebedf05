// Stand-in for the host remote-console applet's video controller: where a video plug-in
// reports decoding errors.
package com.ibm.asm.remotekvm;

public interface VideoController
{
  void decodeError(int code, String message);

  void decodeError(int code, String message, Throwable cause);
}
