/*
 * Runs the session's receive loop on a daemon thread: each frame is read whole before it is turned
 * into a message, so a message of any kind leaves the stream positioned at the next frame.
 * Processing happens on this thread, so a slow processor holds up reading. Shutdown clears the
 * flag and interrupts; a read already blocked ends only when the stream yields data or fails, and
 * that failure is then ignored.
 */
package com.valtarex.session2;

import com.valtarex.keyboard.core.protocol.Message;
import com.valtarex.keyboard.session2.messages.*;

import java.io.DataInputStream;
import java.io.IOException;

// Reads the session's incoming frames (u16 id, s32 length, payload) from its first connection
// (or from the stream it is given: the data connection's), makes each the message
// its id names in MessageDispatcher and hands it to the processor; a recording (file mode)
// waits for its decoder to play. At the end of the stream the session disconnects.
public class ReaderThread extends Thread {
    protected SessionClient session;
    protected DataInputStream in;
    protected volatile boolean running = true;

    public ReaderThread(SessionClient session) {
        this(session, session.dataIn);
    }

    public ReaderThread(SessionClient session, DataInputStream in) {
        this.session = session;
        this.in = in;
        setDaemon(true);
    }

    public void run() {
        try {
            while (running) {
                int id = in.readUnsignedShort();
                // The length comes first and sizes the payload; readFully waits until all of it
                // has arrived, or throws at the end of the stream.
                byte[] payload = new byte[in.readInt()];
                in.readFully(payload);
                Message message = create(id);
                message.read(id, payload);
                if (session.fileMode) {
                    // Blocks until the decoder lets playback go on; an interrupt here ends the
                    // thread without disconnecting.
                    session.getDecoder().awaitPlay();
                }
                // Checked again because shutdown may have come during the read or the wait.
                if (running && session.getProcessor() != null) {
                    session.getProcessor().process(message);
                }
            }
        } catch (IOException e) {
            // Only an unexpected end disconnects the session; once the thread is shut down, the
            // error is ignored.
            if (running) {
                try {
                    session.disconnect();
                } catch (IOException ignored) {
                }
            }
        } catch (InterruptedException e) {
        }
    }

    public void shutdown() {
        running = false;
        interrupt();
    }

    static Message create(int id) {
        switch (id) {
            case 0x8304: return new FrameReportMessage();
            case 0x8301: return new FrameAckMessage();
            case 0x85: case 0x8605: return new SwitchMessage();
            case 0x8101: return new CodecMessage();
            case 0x8200: return new DebugInfoMessage();
            case 0x8430: return new NullMessage();
            case 0x88: case 0x8608: return new CursorMessage();
            case 0x8203: return new IdleMessage();
            case 0x8300: case 0x8305: return new StateMessage();
            case 0x8401: return new RegionMessage();
            case 0x8432: return new EmptyMessage();
            case 0x8202: return new SettingsMessage();
            case 0x8420: return new PingMessage();
            case 0x8102: return new IndexMessage();
            case 0x84: return new ResetMessage();
            case 0x8302: return new NoopMessage();
            case 0x8434: return new HeaderMessage();
            case 0x8201: return new VersionMessage();
            case 0x80: case 0x8600: return new ReleaseMessage();
            case 0x87: case 0x8607: return new SyncMessage();
            case 0x81: case 0x82: case 0x83: case 0x8A:
            case 0x8601: case 0x8602: case 0x8603: case 0x860A: return new AckMessage();
            case 0x8431: return new TargetMessage();
            case 0x8204: return new ModeMessage();
            case 0x89: case 0x8609: return new DelegateMessage();
            case 0x8100: return new DiagnosticsMessage();
            // Ids not listed still get a plain Message, so unknown frames pass on to the processor
            // instead of stopping the loop.
            default: return new Message();
        }
    }
}
