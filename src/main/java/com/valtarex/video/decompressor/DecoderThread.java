/*
 * Runs a decode worker on its own thread. The run loop calls process() until the worker reports
 * completion or a stop is requested. Any throwable is reported to the owning decoder's video
 * controller and the loop goes on. The owner creates and starts the thread and ends it through
 * requestStop.
 */
package com.valtarex.video.decompressor;

import com.valtarex.image.common.DecodeWorker;

public class DecoderThread extends Thread {

	/**
	 * Volatile, so a stop set from another thread is seen by the loop at its next check.
	 */
	volatile boolean stopRequested = false;
	protected ValtarexDVCDecoder owner;
	protected DecodeWorker source;
	// When non-zero, listener loops stop after one pass and the decode loop ends on its first error
	public static int singlePassFlag;
	private static final String[] threadStrings;
	static{
		String[] strings = new String[2];
		int constructedCount = 0;
		strings[constructedCount++] = xorToString("");
		strings[constructedCount++] = xorToString("");
		threadStrings = strings;	
	}
	
	DecoderThread(DecodeWorker source, ValtarexDVCDecoder owner){
		super(threadStrings[0]);
		this.owner = owner;
		this.source = source;
	}

	@Override
	public void run(){
		// Read once at start, so later changes to the shared flag do not alter this loop.
		int flag = singlePassFlag;
		 while(!stopRequested){
	            try{
	                if(source.process())
	                    stopRequested = true;
	            } catch(Throwable t){
	            	owner.getVideoController().decodeError(1, threadStrings[1], t);
	            	if(flag != 0){
	            		break;
	            	}
	            }
	        }
	}

	public void requestStop(){
		stopRequested = true;
		synchronized(this){
			notifyAll();
		}
		// The notify and the interrupt wake a blocked worker so the loop reaches its stop check.
		interrupt();
	}

	private static String xorToString(String lookup){
		char[] lookUpChars = lookup.toCharArray();
		for(int i = 0; i < lookUpChars.length; i++){
			lookUpChars[i] ^= (i % 5 == 0 ? 0x7B : i % 5 == 1 ? 0x5D : i % 5 == 2 ? 0x63 : i % 5 == 3 ? 0x65 : 0x1A);
		}
		return new String(lookUpChars).intern();
	}
}
