/*
 * Decoded pictures reach the window in two steps. A property change that carries an ImageProducer
 * is turned into the shared Image, and each completed frame asks the decoder to update that
 * producer, repainting only if it reports a change. Key and mouse events from the view go back to
 * the decoder through send, which prints IOExceptions instead of throwing them. The window is
 * built on the event thread before any connection or playback starts. Disposing it fires
 * windowClosed, which closes the decoder.
 */
package example;

import com.ibm.asm.remotekvm.DecoderListener;
import com.valtarex.ibm.amm.AVSPComponent;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.ImageProducer;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * The host's part for the KVM plug-in: opens a socket to the KVM server on 127.0.0.1, hands it
 * to AVSPComponent, draws its picture in a window on each completed frame, forwards the window's
 * keys and mouse, sets a bandwidth, and closes the session when the window closes. With "play",
 * it plays a recording into the window instead (AVSPComponent.playFile).
 * Usage: KvmHost port [bandwidth 0-100] | KvmHost play file
 */
public class KvmHost
{
  /**
   * Written by the decoder's property listener and read during painting on the event thread;
   * volatile so a paint sees the latest image.
   */
  private static volatile Image image;

  public static void main(String[] args) throws Exception
  {
    final AVSPComponent decoder = new AVSPComponent();
    final JFrame frame = new JFrame("KvmHost");
    final JComponent view = new JComponent()
    {
      @Override
      protected void paintComponent(Graphics g)
      {
        // Read once into a local, so a replacement arriving between the null check and the draw
        // cannot change what is drawn.
        final Image shown = image;
        if (shown != null) {
          g.drawImage(shown, 0, 0, this);
        }
      }
    };
    // A first size only; videoSizeChanged later sets the stream's real size and repacks the frame.
    view.setPreferredSize(new Dimension(320, 240));
    // The view must be focusable to receive key events at all.
    view.setFocusable(true);

    decoder.setMainFrame(frame);
    decoder.addPropertyChangeListener(e -> {
      // Property values that are not ImageProducers are ignored.
      if (e.getNewValue() instanceof ImageProducer) {
        image = view.createImage((ImageProducer) e.getNewValue());
      }
    });
    decoder.addDecoderListener(new DecoderListener()
    {
      @Override
      public void videoSizeChanged(int w, int h)
      {
        System.out.println("video size " + w + "x" + h);
        // The resize and pack run on the Swing event thread whatever thread reports the new size.
        SwingUtilities.invokeLater(() -> {
          view.setPreferredSize(new Dimension(w, h));
          frame.pack();
        });
      }

      @Override
      public void newFrameAction() {}

      @Override
      public void frameCompleteAction()
      {
        // A null result means nothing new to show, so no repaint is requested.
        if (decoder.triggerImageProducerUpdate() != null) {
          view.repaint();
        }
      }

      @Override
      public void notifyError(int code, String message, Object detail)
      {
        System.out.println("error " + code + " " + message);
      }

      @Override
      public void ledStatusChanged(short leds)
      {
        System.out.println("led status " + leds);
      }

      @Override
      public void sessionStatus(int status)
      {
        System.out.println("session status " + status);
      }
    });

    view.addKeyListener(new KeyAdapter()
    {
      @Override
      public void keyPressed(KeyEvent e)
      {
        // Only the key code is forwarded; the typed character plays no part.
        send(() -> decoder.sendKeyPress(e.getKeyCode()));
      }

      @Override
      public void keyReleased(KeyEvent e)
      {
        send(() -> decoder.sendKeyRelease(e.getKeyCode()));
      }
    });
    final MouseAdapter mouse = new MouseAdapter()
    {
      @Override
      public void mousePressed(MouseEvent e)
      {
        // A click takes focus, so later keystrokes go to the view and on to the decoder.
        view.requestFocusInWindow();
        send(() -> decoder.sendButtonPress(e.getX(), e.getY(), e.getModifiersEx(), button(e, 1), button(e, 2), button(e, 3)));
      }

      @Override
      public void mouseReleased(MouseEvent e)
      {
        send(() -> decoder.sendButtonRelease(e.getX(), e.getY(), e.getModifiersEx(), button(e, 1), button(e, 2), button(e, 3)));
      }

      @Override
      public void mouseMoved(MouseEvent e)
      {
        send(() -> decoder.sendMouseLocation(e.getX(), e.getY()));
      }

      @Override
      public void mouseDragged(MouseEvent e)
      {
        // A drag is sent as a plain move; button state goes only with press and release.
        mouseMoved(e);
      }
    };
    view.addMouseListener(mouse);
    view.addMouseMotionListener(mouse);

    // invokeAndWait returns only once the window is shown, so the socket or playback starts with
    // the view in place.
    SwingUtilities.invokeAndWait(() -> {
      // DISPOSE_ON_CLOSE makes closing dispose the frame, which is what fires windowClosed below.
      frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
      frame.addWindowListener(new WindowAdapter()
      {
        @Override
        public void windowClosed(WindowEvent e)
        {
          decoder.close();
        }
      });
      frame.add(view);
      frame.pack();
      frame.setVisible(true);
    });

    // args[0] is required; with no arguments this throws ArrayIndexOutOfBoundsException.
    if (args[0].equals("play")) {
      // Playback needs no socket, so main returns here.
      decoder.playFile(new File(args[1]));
      return;
    }
    decoder.IBM_handover_socketobj_to_vendor(new Socket("127.0.0.1", Integer.parseInt(args[0])));
    // Without a second argument the bandwidth is 100; "50" would give 50.0f.
    decoder.ibmc_setVideoBandWidth(args.length > 1 ? Float.parseFloat(args[1]) : 100);
    view.requestFocusInWindow();
  }

  /**
   * True when this button caused the event or is held down. For example, pressing button 1 while
   * button 3 is held gives button(e,1) through getButton() and button(e,3) through
   * BUTTON3_DOWN_MASK.
   */
  private static boolean button(MouseEvent e, int button)
  {
    return e.getButton() == button
        || (e.getModifiersEx() & InputEvent.getMaskForButton(button)) != 0;
  }

  /**
   * Lets the lambdas in send throw IOException, which Runnable cannot.
   */
  private interface Call
  {
    void run() throws IOException;
  }

  /**
   * A failed send is printed and dropped, so one failure does not stop later events from being
   * forwarded.
   */
  private static void send(Call call)
  {
    try {
      call.run();
    } catch (IOException e) {
      System.out.println("send failed: " + e);
    }
  }
}
