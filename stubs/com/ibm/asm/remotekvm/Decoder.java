// Stand-in for the host remote-console applet's decoder interface, through which it loads a
// video plug-in (ValtarexDVCDecoder, AVSPComponent): the members the plug-ins override and
// those the host calls.
package com.ibm.asm.remotekvm;

import java.awt.Rectangle;
import java.awt.image.ImageProducer;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.Socket;

public interface Decoder
{
  void setVideoController(VideoController controller);

  void addDecoderListener(DecoderListener listener);

  void addPropertyChangeListener(PropertyChangeListener listener);

  void startDecoder();

  void stopDecoder();

  void update(int length, byte[] data);

  int getVideoWidth();

  int getVideoHeight();

  ImageProducer getImageProducer();

  Rectangle triggerImageProducerUpdate();

  void IBM_handover_socketobj_to_vendor(Socket socket);

  void IBM_handover_socketobj_to_vendor(Socket socket, String authToken);

  short getLEDStatus();

  void ibmc_setVideoBandWidth(float bandwidth) throws IOException;

  void sendButtonPress(int x, int y, int modifiers, boolean left, boolean middle, boolean right) throws IOException;

  void sendButtonRelease(int x, int y, int modifiers, boolean left, boolean middle, boolean right) throws IOException;

  void sendKeyPress(int key) throws IOException;

  void sendKeyRelease(int key) throws IOException;

  void sendMouseLocation(int x, int y) throws IOException;

  void close();
}
