/*
 * Holds one client session over a socket. Each outgoing request (login, ping, resolution, device
 * mount and close, data chunks, file headers, blocks, acknowledgements, commands) is built as a
 * packet and passed through enqueue to a MessageSender, whose writer thread puts it on the output
 * stream. setStreams and setDeviceManager must be called before start, which builds the sender on
 * the output stream and starts a Receiver. The notify methods pass events to the registered
 * listeners, and close tears down keep-alive, sender, receiver, streams and socket in that order.
 * The static skipCount counter is shared with PacketHeader and changes several loops and branches
 * when it is nonzero.
 */
package com.valtarex.session;

import com.valtarex.common.util.config.Options;
import com.valtarex.logging.ConsoleLogger;
import com.valtarex.common.util.logging.Logger;
import com.valtarex.device.ConnectionListener;
import com.valtarex.device.DeviceManager;
import com.valtarex.device.Disk;
import com.valtarex.device.DiskLayout;
import com.valtarex.device.RemoteDevice;
import com.valtarex.device.Session;
import com.valtarex.session.packet.AcknowledgePacket;
import com.valtarex.packet.AuthRequest;
import com.valtarex.session.packet.BlockPacket;
import com.valtarex.session.packet.ClosePacket;
import com.valtarex.session.packet.CommandPacket;
import com.valtarex.packet.DataPacket;
import com.valtarex.session.packet.DevicePacket;
import com.valtarex.session.packet.DisconnectPacket;
import com.valtarex.session.packet.FileHeaderPacket;
import com.valtarex.packet.Packet;
import com.valtarex.session.packet.PingPacket;
import com.valtarex.session.packet.ResolutionPacket;
import com.valtarex.session.packet.VideoPacket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JOptionPane;

public class Connection implements Session {
	protected Socket socket;
	/**
	 * Set by close and never reset, so a closed connection reports closed for the rest of its
	 * life.
	 */
	protected boolean closed = false; 
	protected DataInputStream input;
	protected DataOutputStream output;
	protected OutputStream outputStream;
	protected MessageSender sender;
	protected Receiver receiver;
	protected MessageFactory messageFactory = new MessageFactory(this);
	protected DeviceManager deviceManager = null;
	/**
	 * Holds ConnectionListener objects only; the notify methods cast each entry without checking,
	 * so anything else added here would fail there.
	 */
	protected ArrayList listeners = new ArrayList();
	protected long bytesSent = 0;
	protected long bytesReceived = 0;
	protected KeepAlive keepAlive;
	/**
	 * Callers of getPendingRequests get a read-only view of this list, so changes made here show
	 * through that view.
	 */
	protected List<PendingRequest> pendingRequests = new ArrayList<PendingRequest>();
	protected int maxCount;
	protected Logger logger = ConsoleLogger.getInstance();
	/**
	 * Text for log lines, the error dialog and exception messages, looked up by index and filled
	 * once by the static block below.
	 */
	private static final String[] strings;

	static {
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
		String[] decoded = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			char[] chars = encoded[n].toCharArray();
			int i = 0;
			// each character is XORed with a mask that repeats every five characters
			while (i < chars.length) {
				int mask;
				switch (i % 5) {
				case 0:
					mask = 26;
					break;
				case 1:
					mask = 46;
					break;
				case 2:
					mask = 71;
					break;
				case 3:
					mask = 68;
					break;
				default:
					mask = 97;
					break;
				}
				chars[i] = (char) (chars[i] ^ mask);
				i++;
			}
			// Interned so equal decoded texts share one String instance.
			decoded[n] = new String(chars).intern();
		}
		strings = decoded;
	}
	
	public void setDeviceManager(DeviceManager deviceManager) {
		this.deviceManager = deviceManager;
	}
	
	@Override
	public void addListener(ConnectionListener listener) {
		listeners.add(listener);
	}
	
	@Override
	public void removeListener(ConnectionListener listener) {
		listeners.remove(listener);
	}

	@Override
	public List getPendingRequests() {
		return Collections.unmodifiableList(pendingRequests);
	}

	public int getPendingCount() {
		return pendingRequests.size();
	}

	public int getMaxCount() {
		return maxCount;
	}
	
	/**
	 * Calls onLoginResponse on listeners in registration order. skip is read once before the loop,
	 * so when skipCount is nonzero only the first listener is told, and with no listeners nothing
	 * happens.
	 */
	public void notifyStatus(int status) {
		int skip = skipCount;
		for (int i = 0; i < listeners.size(); i++) {
			((ConnectionListener) listeners.get(i)).onLoginResponse(status);
			if (skip != 0) {
				break;
			}
		}
	}

	/**
	 * Same fan-out rule as notifyStatus: every listener is told while skipCount is zero, otherwise
	 * only the first.
	 */
	public void notifyImageListUpdated() {
		int skip = skipCount;
		for (int i = 0; i < listeners.size(); i++) {
			((ConnectionListener) listeners.get(i)).onImageListUpdated(this);
			if (skip != 0) {
				break;
			}
		}
	}

	/**
	 * Passes the upload figures unchanged to each listener, following the same first-listener-only
	 * rule when skipCount is nonzero.
	 */
	public void notifyProgress(int avail, long total, long free) {
		int skip = skipCount;
		for (int i = 0; i < listeners.size(); i++) {
			((ConnectionListener) listeners.get(i)).onUploadProgress(this, avail, total, free);
			if (skip != 0) {
				break;
			}
		}
	}

	public void notifyUploadComplete(int id, int status) {
		int skip = skipCount;
		for (int i = 0; i < listeners.size(); i++) {
			((ConnectionListener) listeners.get(i)).onUploadComplete(this, id, status);
			if (skip != 0) {
				break;
			}
		}
	}

	public void notifyImageCreateResponse(int id, int status) {
		int skip = skipCount;
		for (int i = 0; i < listeners.size(); i++) {
			((ConnectionListener) listeners.get(i)).onImageCreateResponse(this, id, status);
			if (skip != 0) {
				break;
			}
		}
	}
	
	/**
	 * Must come before start, because start builds the MessageSender on the output stream stored
	 * here.
	 */
	public void setStreams(DataInputStream in, DataOutputStream out) {
		this.input = in; 
		this.output = out;
	}

	/**
	 * Shows a modal error dialog, then closes only the socket; a failure to close is logged, not
	 * rethrown. Unlike close, it leaves closed, the threads and the device mappings as they are.
	 */
	public void handleSocketError(SocketException se) {
		JOptionPane.showMessageDialog(null, strings[9] + se.getMessage() + strings[8], 	
										strings[10], JOptionPane.ERROR_MESSAGE);
				
		try {
			if (socket != null) {				
				socket.close();
			}
		} catch (IOException ex) {
			getLogger().severe(strings[1], strings[11], ex);
		}
	}
	
	/**
	 * Any failure while building the sender or starting the receiver is rethrown as an IOException
	 * that carries only the original message.
	 */
	public void start() throws IOException {
		try {
			sender = new MessageSender(output, this);
			receiver = new Receiver(this);
			receiver.start();
		} catch (Exception e) {
			e.printStackTrace();
			throw new IOException(e.getMessage());
		}
	}
	
	/**
	 * The flag is set first, then the keep-alive, sender and receiver are stopped before the
	 * streams and socket are closed. Stream close errors are ignored, and the device manager must
	 * be set, since its local devices are cleared last.
	 */
	public void close() {
		closed = true;
		
		if (keepAlive != null) {
			keepAlive.shutdown();
			keepAlive = null;
		}
		
		if (sender != null) {
			sender.stop();
			sender = null;
		}
		
		if (receiver != null) {
			receiver.shutdown();
			receiver = null;
		}
		
		try {
			if (input != null)
				input.close();
		} catch (IOException ex) {
		}
		
		try {
			if (output != null)
				output.close();
		} catch (IOException ex) {
		}
			
		try {
			if (socket != null)
				socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		getDeviceManager().clearLocalDevices();
	}
	
	public boolean isClosed() {
		return closed;
	}

	@Override
	public DeviceManager getDeviceManager() {
		return deviceManager;
	}

	/**
	 * The credential bytes are the seed, then the user name bytes, then the password bytes. For
	 * example, a 4-byte seed, user "ab" and password "xyz" give 9 bytes, with the name at offset 4
	 * and the password at offset 6. A null name or password adds nothing, the seed must not be
	 * null, and getBytes uses the platform default charset.
	 */
	public void sendMessage(String userName, String password, String challengeHex, int platform, int version, int reserved, boolean connectToApplication, byte[] seed) {
		if (deviceManager == null) {
			throw new RuntimeException(strings[0]);
		}
		
		byte[] uname = (userName == null) ? new byte[0] : userName.getBytes();
		byte[] pass = (password == null) ? new byte[0] : password.getBytes();		
		byte[] b = new byte[seed.length + uname.length + pass.length];
		System.arraycopy(seed, 0, b, 0, seed.length);
		System.arraycopy(uname, 0, b, seed.length, uname.length);
		System.arraycopy(pass, 0, b, seed.length + uname.length, pass.length);
								
		AuthRequest p = new AuthRequest();							
		p.setCredentials(userName, b);
		p.setVersion(version);			
		p.setPlatform(platform);
		p.setChallengeHex(challengeHex);
		p.setReserved(reserved);
		p.setAutoLogin(connectToApplication);
		enqueue(p);
		// Once Options.flag is set, each login bumps the shared counter. From then on the notify
		// loops stop after the first listener and sendChunked sends a single packet.
		if (Options.flag) {
			skipCount++;
		}
	}
	
	@Override
	public void sendPing() throws IOException {
		PingPacket p = new PingPacket();
		enqueue(p);
	}
	
	@Override
	public void sendResolution(int width, int height) {
		if (getLogger().isEnabled()) {
			getLogger().logInfo(strings[1],
					strings[13] + width + strings[12] + height); 
		}
		
		ResolutionPacket p = new ResolutionPacket();
		p.setResolution(width, height);
		enqueue(p);
	}
	
	/**
	 * Refuses a disk that already has a remote device. The disk is mapped to the device before the
	 * request is queued, so the mapping exists even if no sender is running.
	 */
	public void sendRequest(Disk disk,  RemoteDevice device, boolean writeable) throws IOException {		
		if (getLogger().isEnabled()) {
			getLogger().logInfo(strings[1], 
					strings[7]);
		}
		
		if (disk.getRemoteDevice() != null) {
			throw new RuntimeException(strings[6]);
		}

		Packet p = null;
		
		// image mounts (types 101 and 105) send the disk's media token instead of its geometry
		boolean imageMount = ( disk.getType() == 101 ) || ( disk.getType() == 105 );
		if ( imageMount ) {
			VideoPacket videoPacket = new VideoPacket();
			p = videoPacket;
			
			byte[] mediaToken = disk.getMediaToken();
			videoPacket.setPayload( mediaToken, 0x00, mediaToken.length );
			videoPacket.setDeviceId( device.getId() );
			videoPacket.setSectorSize( disk.getSectorSize() );
			videoPacket.setSectorCount( (int)disk.getSectorCount() );
			videoPacket.setWritable( (byte) ( ( !disk.isReadOnly() && writeable ) ? 0x01 : 0x00 ) );
			videoPacket.setMask( 0xff );			
		}
		// When skipCount is nonzero, an image mount also builds a DevicePacket that replaces the
		// VideoPacket in p, so only geometry is sent.
		if ( !imageMount || skipCount != 0 ) {
			DiskLayout layout = disk.getLayout();
			DevicePacket devicePacket = new DevicePacket();
			p = devicePacket;
			
			devicePacket.setDeviceId(device.getId());
			devicePacket.setSectorSize(disk.getSectorSize());
			devicePacket.setSectorCount((int) disk.getSectorCount());
			devicePacket.setWritable((byte) ((!disk.isReadOnly() && writeable) ? 1 : 0));
			devicePacket.setMask(0xff);
			devicePacket.setCylinders(layout.getCylinders());
			devicePacket.setHeads(layout.getHeads());
			devicePacket.setSectorsPerTrack(layout.getSectorsPerTrack());
		}
	    	    
		deviceManager.mapDevice(disk, device);
		enqueue(p);
	    
		if (getLogger().isEnabled()) {
			getLogger().logInfo(strings[1],
					strings[5]);
		}
	}

	/**
	 * The close packet is queued before the device is unmapped.
	 */
	public void sendClose(RemoteDevice device) {
		ClosePacket closePacket = new ClosePacket();
	    closePacket.setDeviceId(device.getId());
	    enqueue(closePacket);
	    deviceManager.unmapDevice(device);	    
	}

	/**
	 * Splits data into DataPackets of at most chunk sectors each, all with the same block
	 * sequence. With sectorSize 512, chunk 4 and datalength 5000, it sends 2048 bytes (flags 4),
	 * then 2048 bytes (flags 4), then the last 904 bytes (flags 2). A datalength of 0 sends
	 * nothing, and sectorSize must be positive.
	 */
	public void sendChunked(RemoteDevice remoteDevice, Disk disk, int block, int chunk, byte[] data, int datalength, int timeout) {
		int skip = skipCount;
		int offset = 0;	//current position for datastream
		int sectorSize = disk.getSectorSize();
		int totalSectorsLength = ( ( datalength + sectorSize - 1 ) / sectorSize );
		int chunkSector = 0;
	    
		//chunk contains the size of how many sector they want to send currently
		//if total sector length is less than chunk, set chunk to total sector length
		chunk = (totalSectorsLength < chunk) ? totalSectorsLength : chunk;	    
		chunkSector = chunk;
	    
		while( datalength > 0 )
		{
			// The last piece gets its sector count rounded up: 904 bytes needs (904+511)/512 = 2
			// sectors.
			chunk = (datalength < ( chunkSector * sectorSize ) ) ? ( datalength + sectorSize - 1 ) / sectorSize : chunkSector;
	        
			DataPacket dp = new DataPacket();
			dp.setCode(remoteDevice.getId());
			dp.setSequence(block);
			dp.setFlags(chunk);
			//packet's data field
			//put in the data stream, a last part shorter than a sector as it is
			dp.setPayload(data, offset, Math.min( chunk * sectorSize, datalength ) );
			
			enqueue(dp);
			
			// Subtracting whole sectors can leave datalength negative after a short last piece,
			// for example 904 − 1024 = −120, which ends the loop.
			datalength -= (chunk * sectorSize);
			offset += (chunk * sectorSize);
	                
			// While skipCount is nonzero only the first packet is queued and the rest of the data
			// is dropped.
			if (skip != 0) {
				break;
			}
		}
	}
	
	public void sendDisconnect() {
		DisconnectPacket p = new DisconnectPacket();
		enqueue(p);
	}
		
	/**
	 * Sends the file size in 512-byte blocks, so a 1025-byte file gives 2 + 1 = 3 blocks. The root
	 * type is always 16.
	 */
	public void sendFileHeader(String path, long fileSize, int timeout, int type, boolean readOnly, boolean splittable ) {
		
		// number of 512-byte blocks, rounded up
		int size = (int)((fileSize / 512L) + ((fileSize % 512L) > 0L ? 1 : 0));
				
		FileHeaderPacket p = new FileHeaderPacket();
			
		p.setType(type);
		p.setRootType(16);
		p.setTimeout(timeout);
		p.setReadOnly(readOnly);
		p.setSplittable(splittable);
		p.setBlockCount(size);
		p.setPath(path);
		    
		enqueue(p);
	}
    
	public void sendBlock( int channel, int flags, byte[] data, int offset, int length ) {
		
		BlockPacket p = new BlockPacket();
		p.setChannel( channel );
		p.setFlags( flags );
		
		// packet's data field
		p.setPayload( data, offset, length );
			    
		enqueue( p );
	}
    
	public void sendAcknowledge(int index) {
			
		AcknowledgePacket p = new AcknowledgePacket();
		p.setIndex(index);
				    
		enqueue(p);
	}
	
	/**
	 * The index is truncated to 16 bits, so values above 32767 wrap.
	 */
	public void sendCommand(int index) {
		CommandPacket p = new CommandPacket();
		p.setIndex((short)index);
		
		enqueue(p);
	}
	
	/**
	 * Logs each packet when logging is on. For code −1 only the short name line is written, plus
	 * the full line when skipCount is nonzero; other codes always get the full line. Packets are
	 * silently dropped when there is no sender, that is before start or after close.
	 */
	public void enqueue(Packet p) {
		if (logger.isEnabled()) {
			boolean detailed = true;
			if (p.getCode() == -1) {
				logger.finer(strings[1], strings[2] + p.getName());
				detailed = skipCount != 0;
			}
			if (detailed) {
				logger.finer(strings[1], strings[2] + p.getName() + strings[4] + p.getDescription() + strings[3] + p.getCode());
			}
		}
		
		if (sender != null) {
			sender.enqueue(p);
		}
	}
	
	/**
	 * Shared by every Connection and by PacketHeader. It is raised by sendMessage and read as a
	 * switch: zero keeps normal behaviour, and any other value takes the alternate paths.
	 */
	static public int skipCount;

	@Override
	public Logger getLogger() {
		return logger;
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}
	
	/**
	 * Creates and starts a keep-alive bound to this connection. close later shuts it down.
	 */
	public void startKeepAlive() {
		keepAlive = new KeepAlive(this);
		keepAlive.start();
	}
	
}
