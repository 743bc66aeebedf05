// Stand-in for the host remote-console applet's listener interface: what a video plug-in
// tells the host about the picture, errors, keyboard LEDs and the session.
package com.ibm.asm.remotekvm;

public interface DecoderListener
{
  void videoSizeChanged(int width, int height);

  void newFrameAction();

  void frameCompleteAction();

  void notifyError(int code, String message, Object detail);

  void ledStatusChanged(short leds);

  void sessionStatus(int status);
}
