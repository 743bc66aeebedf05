package com.valtarex.session;

import com.valtarex.common.util.config.Options;
import com.valtarex.session.log.Log;

public class PacketHeader {
	boolean flagged = false;
	int messageType;
	int channel;
	int length;
	int status;
	int x;
	int y;
	int height;
	int sequence;
	int timestamp;
	private static final String[] strings;

	static {
		String[] encoded = { "", "", "", "", "" };
		String[] decoded = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			char[] chars = encoded[n].toCharArray();
			int i = 0;
			// each character is XORed with a mask that repeats every five characters
			while (i < chars.length) {
				int mask;
				switch (i % 5) {
				case 0:
					mask = 53;
					break;
				case 1:
					mask = 57;
					break;
				case 2:
					mask = 107;
					break;
				case 3:
					mask = 104;
					break;
				default:
					mask = 31;
					break;
				}
				chars[i] = (char) (chars[i] ^ mask);
				i++;
			}
			decoded[n] = new String(chars).intern();
		}
		strings = decoded;
	}
		
	public PacketHeader(byte[] frame, int offset) {
		parse(frame, offset);
	}
	
	public int getLength() {
		return length;
	}

	public int getMessageType() {
		return messageType;
	}

	public int getChannel() {
		return channel;
	}

	public int getHeight() {
		return height;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getSequence() {
		return sequence;
	}

	public int getTimestamp() {
		return timestamp;
	}

	void parse(byte[] frame, int offset) {		
		int skip = Connection.skipCount;
		this.flagged = ((frame[offset + 0] & 0xff) & 0x80) > 0;
		this.messageType = frame[offset + 1] & 0xff;
		this.channel = (frame[offset + 2] & 0x3f);
		this.length = ((frame[offset + 2] & 0xc0) << 2) + (frame[offset + 3] & 0xff);
		this.status = frame[offset + 4] & 0xff;
		this.x = frame[offset + 5] & 0xff;
		this.y = (frame[offset + 6] & 0x3f);
		this.height = ((frame[offset + 6] & 0xc0) << 2) + (frame[offset + 7] & 0xff);
		this.sequence = (frame[offset + 8] & 0xff) | ((frame[offset + 9] & 0xff) << 8) | ((frame[offset + 10] & 0xff) << 16) | ((frame[offset + 11] & 0xff) << 24);
		this.timestamp = (frame[offset + 12] & 0xff) | ((frame[offset + 13] & 0xff) << 8) | ((frame[offset + 14] & 0xff) << 16) | ((frame[offset + 15] & 0xff) << 24);
		if (skip != 0) {
			Options.flag = !Options.flag;
		}
	}
	 
	public void computeGeometry(int[] geom) {	    
	    if (geom.length < 3) {
	    	Log.warning(strings[3], strings[1]);
	    	return;
	    }
	    
	    try {
		    float msgTyp_f = (float)getMessageType();		    
			float channel_f = (float)getChannel() - 1;
			float len_f = (float)getLength();
			float x_f = (float)getX();
			float y_f = (float)getY() - 1;
			float height_f = (float)getHeight();			
			float seq_f = (float)getSequence();			
			float time_f = (float)getTimestamp();
			
			float time_f2 = seq_f + time_f;
			float y_f2 = time_f2 - y_f;
			float channel_f2 = seq_f - channel_f;
			float before_f = y_f2*len_f - channel_f2*height_f;
			float after_f = len_f*x_f - height_f*msgTyp_f;
			
			float bpp_f = before_f/after_f;
			
			float hDiv_f = y_f2/(float)bpp_f;
			float vDiv_f = hDiv_f/height_f;
			
			float vtot_f = vDiv_f - x_f/height_f;
			
			float screenWidth_f = time_f2/vtot_f/bpp_f;		
						    
		    geom[0] = (int)screenWidth_f;
		    geom[1] = (int)vtot_f;
		    geom[2] = (int)bpp_f;

		    Log.logInfo(strings[3], strings[0] + geom[0] + "" + geom[1] + "" + geom[2] + strings[4]);
 	    } catch (Exception e) {
	    	Log.severe(strings[3], strings[2], e);
	    }
	}

}
