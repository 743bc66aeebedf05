/*
 * Queues packets for a ConnectionWriter thread, which the constructor creates and starts and which
 * stop shuts down. enqueue appends to the shared Vector while holding the writer's monitor and
 * calls notifyAll on it, so a writer waiting on that monitor wakes for each new packet.
 * writeMessage writes one packet as its frame bytes followed by its data bytes, and handleError
 * reports a failure on the console.
 */
package com.valtarex.session;

import com.valtarex.packet.Packet;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public class MessageSender {
	protected OutputStream out;
	protected Vector queue = new Vector();
	protected ConnectionWriter writer;
	protected Connection owner;
	private static final String[] strings;

	static {
		String[] encoded = { "", "" };
		String[] decoded = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			char[] chars = encoded[n].toCharArray();
			int i = 0;
			// each character is XORed with a mask that repeats every five characters
			while (i < chars.length) {
				int mask;
				switch (i % 5) {
				case 0:
					mask = 38;
					break;
				case 1:
					mask = 117;
					break;
				case 2:
					mask = 111;
					break;
				case 3:
					mask = 44;
					break;
				default:
					mask = 81;
					break;
				}
				chars[i] = (char) (chars[i] ^ mask);
				i++;
			}
			decoded[n] = new String(chars).intern();
		}
		strings = decoded;
	}
		
	public MessageSender(OutputStream out, Connection owner) {		
		this.owner = owner;
		this.out = out;		
		writer = new ConnectionWriter(this);
		writer.start();
	}

	public void stop() {
		writer.shutdown();
	}
	
	/**
	 * The queue is appended to under the writer's monitor, not the Vector's own lock, so the
	 * wake-up and the new element are seen together.
	 */
	public void enqueue(Packet p) {
		synchronized(writer) {
			queue.addElement(p);
			writer.notifyAll();
		}
	}
		
	/**
	 * A null packet only prints a console line. Writing is synchronized on the stream so two
	 * packets never interleave, either part may be null and is then skipped, and every packet is
	 * flushed at once.
	 */
	protected void writeMessage(Packet p) throws IOException {
		if (p == null) {
			System.out.println(strings[1]);
			return;
		}
		
		synchronized(out) {
			byte[] frame = p.toFrame();
			byte[] data = p.toBytes();
			
			if (frame != null) {
				out.write(frame);
			}
			
			if (data != null) {
				out.write(data);
			}
			
			out.flush();
		}
	}
	
	protected void handleError(Throwable t) {
		System.out.println(strings[0] + t.getMessage());
		t.printStackTrace();
	}
}
