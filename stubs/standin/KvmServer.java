// Stand-in for the KVM server (the appliance's remote console) that AVSPComponent's session
// talks to: on 127.0.0.1 and a given port it takes the login (with --prompt, it first sends a
// target and state 2 with details and waits for the answer, which it prints), sends the version
// and state 0 (authenticated), then frames of a changing pattern as four region messages each (encoded by
// VideoStreamEncoder) followed by a sync; the client's ack lets the next frame go. It prints each
// message it decodes (login, key, mouse, setting, heartbeat, close, ...). With --auth data it
// answers the login with state 0 not authenticated, accepts the session's data connection while
// the first stays open, prints the session id and client id that arrive there, and then sends
// state 0 (authenticated) and the frames on the data connection, taking the acks from it; the
// key, mouse, setting and close messages still arrive on the first connection. Frames: u16 id,
// s32 length, payload, as com.valtarex.keyboard.core.protocol.Message describes. Asked to
// (--record file), it also writes what it sends to a file that AVSPComponent.playFile plays:
// the header "DVCrecord 2 WxH:END" (protocol 2, read at the header's characters 7 up to the
// next space), then the frames.
package standin;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class KvmServer
{
  private static final String[] MOUSE = { "move", "press", "release" };

  private final ServerSocket server;
  private final Map<String, String> options;
  private final PrintStream log;
  private final int width;
  private final int height;
  private final int interval;
  private DataOutputStream out;
  private DataOutputStream recording;
  private volatile boolean open;
  private volatile Thread frames;
  private Socket data;
  private final Semaphore acks = new Semaphore(0);

  /**
   * Options: --size WxH (320x240), --interval ms between frames (100), --record file, --prompt holder (ask first),
   * --auth data (the session goes on over the client's data connection).
   */
  public KvmServer(ServerSocket server, Map<String, String> options, PrintStream log)
  {
    this.server = server;
    this.options = options;
    this.log = log;
    final String[] size = option("size", "320x240").split("x");
    width = Integer.parseInt(size[0]);
    height = Integer.parseInt(size[1]);
    interval = Integer.parseInt(option("interval", "100"));
  }

  /** Usage: KvmServer port [--name value ...] */
  public static void main(String[] args) throws IOException
  {
    final Map<String, String> options = new HashMap<String, String>();
    for (int i = 1; i + 1 < args.length; i += 2) {
      options.put(args[i].replaceFirst("^--", ""), args[i + 1]);
    }
    final ServerSocket socket = new ServerSocket(Integer.parseInt(args[0]), 1, InetAddress.getByName("127.0.0.1"));
    System.out.println("listening on 127.0.0.1:" + socket.getLocalPort());
    new KvmServer(socket, options, System.out).serve();
  }

  String option(String name, String fallback)
  {
    return options.containsKey(name) ? options.get(name) : fallback;
  }

  /** Serves one client after another until the server socket is closed. */
  public void serve()
  {
    while (!server.isClosed()) {
      try (Socket socket = server.accept()) {
        session(socket);
      } catch (IOException e) {
        if (!server.isClosed()) {
          log.println("connection ended: " + e);
        }
      }
    }
  }

  private void session(Socket socket) throws IOException
  {
    out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    open = true;
    frames = null;
    try {
      read(new DataInputStream(socket.getInputStream()));
    } finally {
      open = false;
      acks.release();
      if (frames != null) {
        frames.interrupt();
      }
      synchronized (this) {
        if (recording != null) {
          recording.close();
          recording = null;
        }
        if (data != null) {
          data.close();
          data = null;
        }
      }
      log.println("connection closed");
    }
  }

  /** Decodes and prints the messages of one connection, answering them, until the close or the end of the stream. */
  private void read(DataInputStream in) throws IOException
  {
    while (open) {
      final int id = in.readUnsignedShort();
      final byte[] payload = new byte[in.readInt()];
      in.readFully(payload);
      final DataInputStream p = new DataInputStream(new java.io.ByteArrayInputStream(payload));
      switch (id) {
        case 1:
          log.println("login new=" + p.readBoolean() + " user=" + p.readUTF() + " password=" + p.readUTF()
              + " encryption=" + p.readInt() + " size=" + p.readInt() + "x" + p.readInt() + " session=" + p.readInt());
          if (options.containsKey("prompt")) {
            prompt(option("prompt", ""));
          } else if ("data".equals(option("auth", ""))) {
            dataConnection();
          } else {
            frames = start();
          }
          break;
        case 2: log.println("heartbeat"); break;
        case 3: log.println("enable " + p.readBoolean()); break;
        case 4: log.println("resolution " + p.readInt() + "x" + p.readInt()); break;
        case 5: log.println("clipboard"); break;
        case 6: acks.release(); break;
        case 7:
          log.println("session id " + p.readInt() + " client " + p.readInt());
          if (frames == null) {
            frames = start();
          }
          break;
        case 8:
          log.println("login name " + p.readUTF() + " value " + p.readInt());
          if (frames == null) {
            frames = start();
          }
          break;
        case 9: {
          final StringBuilder values = new StringBuilder("setting");
          while (p.available() >= 4) {
            values.append(' ').append(p.readInt());
          }
          log.println(values);
          break;
        }
        case 10: log.println("key " + (p.readBoolean() ? "down " : "up ") + p.readInt()); break;
        case 11: log.println("reset"); break;
        case 12: log.println("rate " + p.readInt()); break;
        case 13: log.println("close"); open = false; break;
        case 14:
          log.println("mouse " + MOUSE[p.readByte()] + (p.readBoolean() ? " absolute " : " relative ") + p.readInt()
              + "," + p.readInt() + " modifiers=" + p.readInt() + " buttons=" + p.readByte() + " clicks=" + p.readByte());
          break;
        default: log.println("message " + id + " (" + payload.length + " bytes)");
      }
    }
  }

  /**
   * --auth data: the version and state 0 not authenticated; then the client's data connection is accepted,
   * what is sent goes there from now on, and its messages (the session id, the acks) are read in their own thread.
   */
  private void dataConnection() throws IOException
  {
    handshake(false);
    final Socket socket = server.accept();
    final DataInputStream in = new DataInputStream(socket.getInputStream());
    synchronized (this) {
      data = socket;
      out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    }
    final Thread reader = new Thread(new Runnable() {
      public void run()
      {
        try {
          read(in);
        } catch (IOException e) {
        }
      }
    });
    reader.setDaemon(true);
    reader.start();
  }

  /** The handshake, then the frames in their own thread. */
  private Thread start() throws IOException
  {
    handshake(true);
    final Thread thread = new Thread(new Runnable() {
      public void run()
      {
        frames();
      }
    });
    thread.setDaemon(true);
    thread.start();
    return thread;
  }

  /** --prompt holder: the target's login name, then state 2 with the holder as its details; the answer is awaited. */
  void prompt(String holder) throws IOException
  {
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    final DataOutputStream p = new DataOutputStream(bytes);
    p.writeUTF(holder);
    send(0x8431, bytes.toByteArray());
    bytes.reset();
    p.writeInt(2);         // state: held by another user
    p.writeUTF("");        // detail
    p.writeInt(1);         // client id
    p.writeInt(1);         // details: the holder under the key the client reads
    p.writeUTF("");
    p.writeUTF(holder);
    p.writeInt(0);         // options
    p.writeBoolean(true);  // authenticated
    p.writeBoolean(false); // status valid
    p.writeBoolean(false); // status set
    send(0x8300, bytes.toByteArray());
  }

  /** Version 2.34, then state 0: client id 1, no details, authenticated or not (the recording starts with the first). */
  void handshake(boolean authenticated) throws IOException
  {
    if (authenticated && options.containsKey("record")) {
      recording = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(options.get("record"))));
      recording.writeBytes("DVCrecord 2 " + width + "x" + height + ":END");
    }
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    final DataOutputStream p = new DataOutputStream(bytes);
    p.writeInt(2);
    p.writeInt(34);
    send(0x8201, bytes.toByteArray());
    bytes.reset();
    p.writeInt(0);         // state
    p.writeUTF("");        // detail
    p.writeInt(1);         // client id
    p.writeInt(0);         // details: none
    p.writeInt(0);         // options
    p.writeBoolean(authenticated);
    p.writeBoolean(false); // status valid
    p.writeBoolean(false); // status set
    send(0x8300, bytes.toByteArray());
  }

  /** Frame n as four regions (the quarters at their x, y), then a sync; waits for the ack. */
  private void frames()
  {
    try {
      for (int n = 0; open; n++) {
        final int[] xs = { 0, width / 2, 0, width / 2 };
        final int[] ys = { 0, 0, height / 2, height / 2 };
        for (int q = 0; q < 4; q++) {
          final int w = q % 2 == 0 ? width / 2 : width - width / 2;
          final int h = q < 2 ? height / 2 : height - height / 2;
          final byte[] data = VideoStreamEncoder.region(n, width, height, xs[q], ys[q], w, h);
          final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
          final DataOutputStream p = new DataOutputStream(bytes);
          p.writeInt(xs[q]);
          p.writeInt(ys[q]);
          p.write(data);
          send(0x8401, bytes.toByteArray());
        }
        send(0x87, new byte[0]);
        acks.tryAcquire(2, TimeUnit.SECONDS);
        Thread.sleep(interval);
      }
    } catch (IOException e) {
    } catch (InterruptedException e) {
    }
  }

  synchronized void send(int id, byte[] payload) throws IOException
  {
    out.writeShort(id);
    out.writeInt(payload.length);
    out.write(payload);
    out.flush();
    if (recording != null) {
      recording.writeShort(id);
      recording.writeInt(payload.length);
      recording.write(payload);
    }
  }
}
