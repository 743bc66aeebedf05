/*
 * Adapts a DecoderCore and its VideoBuffer to the Decoder interface. update() checks each incoming
 * frame buffer, resizes the video buffer when the header's width or height changes, and passes the
 * bytes to the core. The buffer calls back through VideoListener. Those callbacks go out to the
 * registered DecoderListeners or, once an image producer is ready, to property change listeners.
 * startDecoder and stopDecoder run and end a DecoderThread over the core. Errors go through the
 * video controller, which stays null until setVideoController is called.
 */
package com.valtarex.video.decompressor;

import com.valtarex.image.common.VideoListener;
import com.valtarex.image.common.state.StateFlags;
import com.valtarex.image.decoder.DecoderCore;
import com.valtarex.image.decoder.VideoBuffer;
import com.ibm.asm.remotekvm.Decoder;
import com.ibm.asm.remotekvm.DecoderListener;
import com.ibm.asm.remotekvm.VideoController;

import java.awt.Rectangle;
import java.awt.image.ImageProducer;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;

public class ValtarexDVCDecoder implements Decoder, VideoListener {

	public static final String[] sharedStrings;
	protected ArrayList<DecoderListener> decoderListeners;

	private DecoderCore core;
	private VideoBuffer videoBuffer;
	protected PropertyChangeSupport propertyChangeSupport;
	protected int width = 0;
	protected int height = 0;
	private static final String[] lookupStrings;
	static{
		// Both string tables are decoded from encoded literals
		String[] strings = new String[13];
		// Every entry goes through toCharArrayXor and then xorToString, the same path as the
		// shared table.
		for(int i = 0; i < strings.length; i++){
			strings[i] = xorToString(toCharArrayXor(""));
		}
		lookupStrings = strings;
		sharedStrings = new String[]{ xorToString(toCharArrayXor("")) };
	}

	protected DecoderThread decoderThread;
	protected VideoController videoController;

	public ValtarexDVCDecoder(){
		super();
		// Copied before the state check below. If StateFlags.toggled is set and the flag was 0,
		// singlePassFlag becomes 1.
		int flag = DecoderThread.singlePassFlag;
		height = 0;
		width = 0;

		decoderListeners = new ArrayList<DecoderListener>();
		propertyChangeSupport = new PropertyChangeSupport(this);

		// Prints a table entry to standard output each time a decoder is constructed.
		System.out.println(lookupStrings[11]);

		videoBuffer = new VideoBuffer();
		core = new DecoderCore(videoBuffer);

		this.core.setMode( 2 );
		// Makes this object the buffer's listener, so the VideoListener callbacks below are driven
		// by the buffer.
		this.videoBuffer.setListener(this);

		// Raises the shared single-pass flag while the state flag is set
		if(StateFlags.toggled){
			flag++;
			DecoderThread.singlePassFlag = flag;
		}
	}

	public void startDecoder(){
		// A new thread is created on every call. Call this before stopDecoder, because
		// decoderThread is null until then.
		decoderThread = new DecoderThread(core, this);
		decoderThread.start();
	}

	public void stopDecoder(){
		decoderThread.requestStop();
	}

	public void addPropertyChangeListener(PropertyChangeListener propertychangelistener){
		propertyChangeSupport.addPropertyChangeListener(propertychangelistener);
	}
	
	public void removePropertyChangeListener(PropertyChangeListener propertychangelistener){
		propertyChangeSupport.removePropertyChangeListener(propertychangelistener);
	}
	
	/**
	 * Matches by identity, not equals. With the single-pass flag set, only the first registered
	 * listener is compared.
	 */
	public boolean isPropertyChangeListener(PropertyChangeListener propertychangelistener){
		int flag = DecoderThread.singlePassFlag;
		PropertyChangeListener[] listeners = propertyChangeSupport.getPropertyChangeListeners();
		for(int i = 0; i < listeners.length; i++){
			if(listeners[i] == propertychangelistener)
				return true;
			if(flag != 0)
				break;
		}

		return false;
	}

	/* (non-Javadoc)
	 * @see com.ibm.asm.remotekvm.Decoder#update(int, byte[])
	 */
	@Override
	public void update(int bufferLength, byte aBytes[]){
		int flag = DecoderThread.singlePassFlag;
		int w, h, s, e;

		// The header reads bytes 0 through 10, so buffers of 12 bytes or fewer are rejected. A
		// null array, or one shorter than the claimed length, is also rejected, and the length is
		// reported through the controller.
		if(bufferLength <= 12 || aBytes == null || aBytes.length < bufferLength){
			videoController.decodeError(1, lookupStrings[7] + bufferLength);
			return;
		}

		// Header fields are big-endian: width, height and e are 16-bit unsigned and s is 32-bit.
		// For example, bytes 0x03 0x20 give a width of 800.
		w = ((aBytes[0] & 0xff) << 8) | (aBytes[1] & 0xff);
		h = ((aBytes[2] & 0xff) << 8) | (aBytes[3] & 0xff);
		s = ((aBytes[4] & 0xff) << 24) | ((aBytes[5] & 0xff) << 16) | ((aBytes[6] & 0xff) << 8) | (aBytes[7] & 0xff);
		e = ((aBytes[8] & 0xff) << 8) | (aBytes[9] & 0xff);

		// Bit 0x80 of byte 10 sets unusual_size and bit 0x40 sets fatal_error.
		boolean unusual_size = ((aBytes[10] & 0xff & 0x80) > 0);
		boolean fatal_error = ((aBytes[10] & 0xff & 0x40) > 0);

		// The buffer is resized only on a change, and the new size is stored, so later frames with
		// the same dimensions skip the resize.
		if((w != width) || (h != height)){
			this.videoBuffer.resize(w, h);
			height = h;
			width = w;
		}

		// The whole buffer, header included, is passed to the core from offset 0.
		this.core.decode(aBytes, 0, bufferLength);
		if(flag != 0){
			// With the single-pass flag set, each decoded frame flips the shared
			// StateFlags.toggled.
			StateFlags.toggled = !StateFlags.toggled;
		}
	}

	public void setVideoController(VideoController videocontroller){
		this.videoController = videocontroller;
	}

	public boolean isVideoController(VideoController videocontroller){
		return videoController == videocontroller;
	}
	
	public VideoController getVideoController(){
		return videoController;
	}

	public void addDecoderListener(DecoderListener decoderlistener){
		synchronized(decoderListeners){
			decoderListeners.add(decoderlistener);
		}
	}

	public void removeDecoderListener(DecoderListener decoderlistener){
		synchronized(decoderListeners){
			decoderListeners.remove(decoderlistener);
		}
	}

	public boolean isDecoderListener(DecoderListener decoderlistener){
		return decoderListeners.contains(decoderlistener);
	}

	public String getDecoderVersionName(){
		return lookupStrings[12];
	}

	public int getVideoHeight(){
		return videoBuffer.getHeight();
	}

	public int getVideoWidth(){
		return videoBuffer.getWidth();
	}

	public ImageProducer getImageProducer(){
		return videoBuffer.getImageProducer();
	}

	/**
	 * Returns the region the buffer reports as updated, or null when there is no buffer.
	 */
	public Rectangle triggerImageProducerUpdate(){
		if(videoBuffer != null)
			return videoBuffer.updateImageProducer();
		return null;
	}

	@Override
	public void imageProducerReady(){
		// The old value is null, so PropertyChangeSupport always delivers the event. It drops
		// events only when the old and new values are equal and non-null.
		ImageProducer image = videoBuffer.getImageProducer();
		if(image != null)
			propertyChangeSupport.firePropertyChange(lookupStrings[3], null, image);
	}

	@Override
	public void sizeChanged(int width, int height){
		int flag = DecoderThread.singlePassFlag;
		// The list lock is held for the whole loop, so additions or removals wait until every
		// listener has been called. With the single-pass flag set, only the first listener is
		// told.
		synchronized(decoderListeners){
			for(DecoderListener decoderListener: decoderListeners){ 
				decoderListener.videoSizeChanged(width, height);
				if(flag != 0)
					break;
			}
		}
	}
	
	@Override
	public void newFrame(){
		int flag = DecoderThread.singlePassFlag;
		synchronized(decoderListeners){
			for(DecoderListener decoderListener: decoderListeners){ 
				decoderListener.newFrameAction();
				if(flag != 0)
					break;
			}
		}
	}
	
	/**
	 * Region updates are not forwarded, so listeners learn of changes only through newFrame and
	 * frameComplete.
	 */
	@Override
	public void regionUpdated(int x, int y, int w, int h){
	}

	@Override
	public void frameComplete(){
		int flag = DecoderThread.singlePassFlag;
		synchronized(decoderListeners){
			for(DecoderListener decoderListener: decoderListeners){ 
				decoderListener.frameCompleteAction();
				if(flag != 0)
					break;
			}
		}
	}

	/**
	 * Every socket, LED, bandwidth, input and close method below throws a RuntimeException whose
	 * message comes from the string table.
	 */
	public void IBM_handover_socketobj_to_vendor(Socket socket){
		throw new RuntimeException(lookupStrings[5]);
	}

	public void IBM_handover_socketobj_to_vendor(Socket socket, String authToken){
		throw new RuntimeException(lookupStrings[5]);
	}

	public short getLEDStatus(){
		throw new RuntimeException(lookupStrings[8]);
	}

	@Override
	public void ibmc_setVideoBandWidth(float bandwidth)  throws IOException {
		throw new RuntimeException(lookupStrings[1]);
	}

	@Override
	public void sendButtonPress(int x, int y, int modifiers, boolean left, boolean middle, boolean right) throws IOException {
		throw new RuntimeException(lookupStrings[2]);
	}

	@Override
	public void sendButtonRelease(int x, int y, int modifiers, boolean left, boolean middle, boolean right) throws IOException {
		throw new RuntimeException(lookupStrings[6]);
	}

	@Override
	public void sendKeyPress(int code) throws IOException {
		throw new RuntimeException(lookupStrings[10]);
	}

	@Override
	public void sendKeyRelease(int code) throws IOException {
		throw new RuntimeException(lookupStrings[4]);
	}

	@Override
	public void sendMouseLocation(int x, int y) throws IOException {
		throw new RuntimeException(lookupStrings[9]);
	}

	@Override
	public void close() {
		throw new RuntimeException(lookupStrings[0]);
	}

	// Single-character literals get an extra XOR step before the main decode
	private static char[] toCharArrayXor(String lookup){
		// toCharArray gives a new array, so the XOR never touches the literal itself.
		char[] lookUpChars = lookup.toCharArray();
		if(lookUpChars.length == 1){
			lookUpChars[0] ^= 0x19;
		}
		return lookUpChars;
	}

	private static String xorToString(char[] lookUpChars){
		// Each char is XORed in place with a key that repeats every five positions. The result is
		// interned, so equal strings share one instance.
		for(int i = 0; i < lookUpChars.length; i++){
			lookUpChars[i] ^= (i % 5 == 0 ? 0x8 : i % 5 == 1 ? 0x28 : i % 5 == 2 ? 0x36 : i % 5 == 3 ? 0x66 : 0x19);
		}
		return new String(lookUpChars).intern();
	}
}
