/*
 * The host's event thread and a feeding loop share the decoder. The main thread encodes numbered
 * test frames with VideoStreamEncoder, passes each to decoder.update and sleeps 100 ms. The
 * decoder reports a picture through a property change that sets the shared Image and a completed
 * frame that triggers a repaint. The loop stops after the requested count or once the window is no
 * longer displayable, then stops the decoder and disposes the window.
 */
package example;

import com.ibm.asm.remotekvm.Decoder;
import com.ibm.asm.remotekvm.DecoderListener;
import com.ibm.asm.remotekvm.VideoController;
import com.valtarex.video.decompressor.ValtarexDVCDecoder;
import standin.VideoStreamEncoder;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageProducer;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * The host's part for the video decoder plug-in: creates it, hears its events, passes it the
 * stand-in stream's buffers and shows the picture in a window.
 * Usage: VideoHost [width height [frames]] (frames 0: until the window is closed).
 */
public class VideoHost
{
  private static volatile Image image;

  public static void main(String[] args) throws Exception
  {
    // Size is read only when at least two arguments are given; a lone argument leaves 320x240.
    final int width = args.length > 1 ? Integer.parseInt(args[0]) : 320;
    final int height = args.length > 1 ? Integer.parseInt(args[1]) : 240;
    // 0 means no limit: frames are fed until the window is closed.
    final int frames = args.length > 2 ? Integer.parseInt(args[2]) : 0;

    final Decoder decoder = new ValtarexDVCDecoder();
    final JComponent view = new JComponent()
    {
      @Override
      protected void paintComponent(Graphics g)
      {
        final Image shown = image;
        if (shown != null) {
          g.drawImage(shown, 0, 0, this);
        }
      }
    };
    view.setPreferredSize(new Dimension(width, height));

    decoder.setVideoController(new VideoController()
    {
      @Override
      public void decodeError(int code, String message)
      {
        System.out.println("decode error " + code + " " + message);
      }

      @Override
      public void decodeError(int code, String message, Throwable cause)
      {
        System.out.println("decode error " + code + " " + message + " " + cause);
      }
    });
    decoder.addDecoderListener(new DecoderListener()
    {
      private int completed;

      @Override
      public void videoSizeChanged(int w, int h)
      {
        System.out.println("video size " + w + "x" + h);
      }

      @Override
      public void newFrameAction()
      {
        System.out.println("new frame");
      }

      @Override
      public void frameCompleteAction()
      {
        // Repaints after every completed frame, whatever triggerImageProducerUpdate returns.
        System.out.println("frame complete " + (++completed) + ", updated " + decoder.triggerImageProducerUpdate());
        view.repaint();
      }

      @Override
      public void notifyError(int code, String message, Object detail) {}

      @Override
      public void ledStatusChanged(short leds) {}

      @Override
      public void sessionStatus(int status) {}
    });
    // Every property value is taken as an ImageProducer.
    decoder.addPropertyChangeListener(e -> image = view.createImage((ImageProducer) e.getNewValue()));
    // Started before the first buffer is passed in the loop below.
    decoder.startDecoder();

    final JFrame frame = new JFrame("VideoHost");
    SwingUtilities.invokeAndWait(() -> {
      frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
      frame.add(view);
      frame.pack();
      frame.setVisible(true);
    });
    // Closing the window disposes the frame, which makes isDisplayable false and ends the loop; at
    // 100 ms per frame the stream runs at about ten frames a second.
    for (int n = 0; (frames == 0 || n < frames) && frame.isDisplayable(); n++) {
      final byte[] buffer = VideoStreamEncoder.frame(n, width, height);
      decoder.update(buffer.length, buffer);
      Thread.sleep(100);
    }
    decoder.stopDecoder();
    // Disposal runs on the event thread; when the loop ended on a close, the frame is already
    // disposed.
    SwingUtilities.invokeLater(frame::dispose);
  }
}
