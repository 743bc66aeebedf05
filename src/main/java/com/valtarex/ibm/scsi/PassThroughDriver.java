/*
 * Implements DeviceSource by turning disk operations into SCSI command blocks and sending them
 * through PassThroughCommand.SendSCSICommand, addressed by each device's PnpId and FilePathName.
 * Each request is a byte array: byte 0 holds a flag plus the command length, the command block
 * follows from byte 1, and the bytes after it hold the data buffer length. refreshDevices keeps
 * the devices list in step with PassThroughCommand.GetSupportedDevices and assigns ids from
 * nextId, and listDevices returns that list. Most methods read the static ScsiDevice.singlePass
 * flag, which cuts their loops to one pass and changes their return paths, and writeSectors can
 * flip that flag.
 */
package com.valtarex.ibm.scsi;

import VirtualDrive.Device;
import VirtualDrive.PassThroughCommand;

import com.valtarex.core.base.util.Commando;
import com.valtarex.device.Disk;
import com.valtarex.device.DeviceManager;
import com.valtarex.device.DeviceSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

/**
 * The pass through DeviceSource implementation.
 */
public class PassThroughDriver implements DeviceSource
{
    /**
     * Receives fireStatusUpdated calls from readSectors and notifyHandler and is passed into
     * devices built by createDevice; it stays null until setHandler is called.
     */
    protected DeviceManager handler;
    /**
     * Next id handed to a new ScsiDevice; starts at 1 and is post-incremented, so each device
     * created by refreshDevices or createDevice gets a distinct id until reset sets it back to 1.
     */
    protected int nextId;
    protected ArrayList devices; //ArrayList of ScsiDevices
    /**
     * Millisecond timestamp tested by listDevices; zero forces a refresh.
     */
    protected long lastRefresh;
    /**
     * Log file stream, opened in the constructor only when the log-file property is set; otherwise
     * it stays null and log skips it.
     */
    protected PrintStream log;
    /**
     * When true, log also echoes each line to System.out.
     */
    protected boolean verbose;
    /**
     * Gate for all output in log; either system property read in the constructor turns it on.
     */
    private boolean logEnabled;

    // encoded string table
    private static final String[] STRINGS;

    /**
     * Fills STRINGS once when the class loads, decoding each entry of the table below.
     */
    static
    {
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", ""
        };
        STRINGS = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++)
        {
            STRINGS[i] = decode(encoded[i]);
        }
    }

    /**
     * Decodes by XOR-ing each character with a mask picked by its position modulo 5, so positions
     * 0 to 4 use 69, 40, 3, 82 and 19 and then the cycle repeats; the result is interned.
     */
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int mask;
            switch (i % 5)
            {
                case 0:
                    mask = 69;
                    break;
                case 1:
                    mask = 40;
                    break;
                case 2:
                    mask = 3;
                    break;
                case 3:
                    mask = 82;
                    break;
                default:
                    mask = 19;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    public PassThroughDriver()
    {
        nextId = 1;
        lastRefresh = 0;
        verbose = false;
        logEnabled = false;
        devices = new ArrayList(); //ArrayList of ScsiDevices

        // Declared outside the try so the catch message can include the name that failed to open.
        String logName = null;
        try
        {
            logName = System.getProperties().getProperty(STRINGS[21]);
            if (logName != null)
            {
                System.out.println(STRINGS[20] + logName);
                File logFile = new File(logName);
                // A FileOutputStream on the named file truncates it, so each driver instance
                // starts a fresh log.
                log = new PrintStream(new FileOutputStream(logFile));
                logEnabled = true;

            }
            
            String verboseStr = System.getProperties().getProperty(STRINGS[23]);
            if(verboseStr != null) {
            	verboseStr = verboseStr.trim();
            	// Any non-empty trimmed value makes verbose true, and the mere presence of the
            	// property enables logging even with no log file, in which case output goes only
            	// to System.out.
            	verbose = (verboseStr.length() > 0) || verboseStr.equalsIgnoreCase(STRINGS[24]);
            	logEnabled = true;
            }
        }
        catch (Exception e)
        {
            // Any failure in opening the log or reading properties is reported and swallowed, so
            // construction never fails; fields set before the failure keep their values.
            System.out.println(STRINGS[22] + logName);
        }
    }
    
    @Override
    public void reset()
    {
        // Clears the id counter, refresh time and device list, so ids restart at 1 and the next
        // listDevices rebuilds the list.
        nextId = 1;
        lastRefresh = 0;
        devices = new ArrayList(); // ArrayList of ScsiDevices

    }

    @Override
    public Disk[] listDevices()
    {
        boolean singlePass = ScsiDevice.singlePass;
        log(STRINGS[30]);
        long currentTime = System.currentTimeMillis();
        // Refreshes when no refresh time is recorded or the recorded one is less than 10000 ms
        // old.
        if(lastRefresh == 0 || currentTime - lastRefresh < 10000) {
        	refreshDevices();	
        }
        Disk[] rets = new Disk[devices.size()];

        for (int i = 0; i < devices.size(); i++){
            rets[i] = (Disk)devices.get(i);
            // With singlePass set only element 0 is filled, so for three devices the array holds
            // one device followed by two nulls.
            if (singlePass)
                break;
        }
        log(STRINGS[29] + rets.length + "\n");

        return rets;
    }

    @Override
    public int readSectors(Disk d, long lbn, int numSectors, byte[] data)
            throws IOException
    {
        boolean singlePass = ScsiDevice.singlePass;
    	log(STRINGS[7] + d.getName() + "" + lbn + "" + numSectors + "");
        String pnpDevID = "";
        String filePathName = "";

        
        // For types 105, 104 and 106 the ids come from getFilePathName and the pnp id field above;
        // with singlePass set they are taken from the underlying Device instead and
        // Commando.toggle is flipped.
        if (d.getType() == 105 || d.getType() == 104 || d.getType() == 106)
        {
            pnpDevID = STRINGS[9];
            filePathName = ((ScsiDevice) d).getFilePathName();
            if (singlePass)
            {
                Commando.toggle = !Commando.toggle;
                ScsiDevice sd = (ScsiDevice) d;
                pnpDevID = sd.getDevice().PnpId;
                filePathName = sd.getDevice().FilePathName;
            }

        }
        else
        {
            pnpDevID = ((ScsiDevice) d).getDevice().PnpId;
            filePathName = ((ScsiDevice) d).getDevice().FilePathName;

        }

        int expectedBlockSize = getBlockSize(d);
        int scsiBlockCount = numSectors;

        log(STRINGS[8] + pnpDevID + STRINGS[4] + expectedBlockSize + STRINGS[10] + scsiBlockCount);

        byte[] cmd = new byte[12];
        cmd[0] = 40;
        cmd[1] = 0;

        // The block address is written big-endian into bytes 2 to 5, keeping only its low 32 bits;
        // for example lbn 0x12345 gives 00 01 23 45.
        cmd[2] = (byte) (0xFF & (lbn >> 24));
        cmd[3] = (byte) (0xFF & (lbn >> 16));
        cmd[4] = (byte) (0xFF & (lbn >> 8));
        cmd[5] = (byte) (0xFF & (lbn));

        cmd[6] = 0;

        // The sector count fills bytes 7 and 8 big-endian, so only counts up to 65535 fit; 300
        // becomes 01 2C.
        cmd[7] = (byte) ((scsiBlockCount >> 8) & 0xFF);
        cmd[8] = (byte) (scsiBlockCount & 0xFF);
        cmd[9] = 0;
        
        logHex(STRINGS[1], cmd);

        byte[] scsi = new byte[17 + 4];
        // 0x80 is the flag used for requests that read into the buffer; the low five bits take the
        // command length, 12 here, giving 0x8C.
        scsi[0] = (byte) 0x80;
        scsi[0] |= (byte) (cmd.length & 0x1F);

        // The buffer length goes into bytes 17 to 20 little-endian; a 65536-byte buffer gives 00
        // 00 01 00.
        scsi[17] = (byte) (data.length & 0xFF);
        scsi[18] = (byte) ((data.length >> 8) & 0xFF);
        scsi[19] = (byte) ((data.length >> 16) & 0xFF);
        scsi[20] = (byte) ((data.length >> 24) & 0xFF);

        System.arraycopy(cmd, 0, scsi, 1, cmd.length);

        int resp = PassThroughCommand.SendSCSICommand(pnpDevID, filePathName,
                scsi, data);

        // The same four bytes are read back after the call as the byte count actually moved, so
        // the native call is expected to overwrite them.
        int returnLength = ((scsi[20] & 0xff) << 24 | (scsi[19] & 0xff) << 16
                | (scsi[18] & 0xff) << 8 | scsi[17] & 0xff);

        log(STRINGS[3] + resp + STRINGS[0] + returnLength);

        // Success returns the transferred count directly when no handler is set, and otherwise
        // after notifying the handler; with singlePass set a successful call still falls through
        // to the failure path and returns -1.
        if (resp == 0)
        {
        	d.setTransferred(returnLength);
        	
            if (handler == null) 
            	return returnLength;

            handler.fireStatusUpdated(d);
            
            if (!singlePass)
                return returnLength;
        }

        d.setStatusMessage(STRINGS[5]);
        log(STRINGS[2] + pnpDevID + STRINGS[6] + filePathName);
        return -1;
    }
    
    void logHex(String tag, byte[] cmd) {
        boolean singlePass = ScsiDevice.singlePass;
        // Appends each byte as unpadded hex with no separator, so 0x05 and 0x50 both take their
        // shortest form.
        StringBuffer sb = new StringBuffer(tag + STRINGS[26]);
        for(int i=0; i < cmd.length; i++) {
           sb.append(Integer.toHexString(0xFF & cmd[i]));
           if (singlePass)
               break;
        }
        log(sb.toString());
    }

    @Override
    public int writeSectors(Disk d, byte[] b, long lbn, int numSectors)
            throws IOException
    {
        boolean singlePass = ScsiDevice.singlePass;
        String pnpDevID = "";
        String filePathName = "";

        ScsiDevice sd = (ScsiDevice) d;
        
        int chunkSize = d.getChunkSize();
        // Rounds the block count up to whole chunks: 10 sectors with a chunk size of 4 gives 2,
        // the remainder of 2 adds one, so 3 blocks are sent; a chunk size of zero throws
        // ArithmeticException.
        int blocks = numSectors / chunkSize;

        log(STRINGS[34] + lbn + STRINGS[38] + blocks);

        if ((numSectors % chunkSize) != 0)
        {
            // buffer size must be a multiple of physical disk bs
            log(STRINGS[33] + chunkSize + STRINGS[35]);
            blocks++;
        }

        byte[] cmd = new byte[12];

        cmd[0] = 42;
        cmd[1] = 0;

        // Unsigned shifts give the same bytes here as the signed ones in readSectors because each
        // result is masked to 8 bits.
        cmd[2] = (byte) (0xFF & (lbn >>> 24));
        cmd[3] = (byte) (0xFF & (lbn >>> 16));
        cmd[4] = (byte) (0xFF & (lbn >>> 8));
        cmd[5] = (byte) (0xFF & lbn);

        cmd[6] = 0;

        cmd[7] = (byte) ((blocks >> 8) & 0xFF);
        cmd[8] = (byte) (blocks & 0xFF);
        cmd[9] = 0;
        cmd[10] = 0;
        cmd[11] = 0;
        
        logHex(STRINGS[37], cmd);

        byte[] scsi = new byte[17 + 4];
        // 0x40 is the flag used only by this write request; the low five bits again carry the
        // 12-byte command length.
        scsi[0] = (byte) 0x40;
        scsi[0] |= (byte) (cmd.length & 0x1F);

        scsi[17] = (byte) (b.length & 0xFF);
        scsi[18] = (byte) ((b.length >> 8) & 0xFF);
        scsi[19] = (byte) ((b.length >> 16) & 0xFF);
        scsi[20] = (byte) ((b.length >> 24) & 0xFF);

        System.arraycopy(cmd, 0, scsi, 1, cmd.length);

        log(STRINGS[39] + sd.getDevice().PnpId + STRINGS[36] + sd.getDevice().FilePathName);
                
        pnpDevID = sd.getDevice().PnpId;
        filePathName = sd.getDevice().FilePathName;
        int retVal = PassThroughCommand.SendSCSICommand(pnpDevID, filePathName, scsi, b);
    
        log(STRINGS[32] + retVal);
        
    	// When Commando.toggle is set, the shared singlePass flag is inverted from the value
    	// captured on entry, which changes how every later call on any device behaves.
    	if(Commando.toggle)
    		ScsiDevice.singlePass = !singlePass;
        return retVal;
    }

    @Override
    public int getBlockSize(Disk d) {
    	// Defaults to 0x800 (2048) for anything that is not a ScsiDevice and for type 105 while
    	// singlePass is off.
    	int ret = 0x800;
        if(d instanceof ScsiDevice) {
        	ScsiDevice sd = (ScsiDevice) d;
	        if(sd.getType() == 105) {
	            ret = ScsiDevice.singlePass ? sd.getDevice().BlockSize : 0x800;
	        } else {
	        	ret=sd.getDevice().BlockSize;
	        }
        }
        
        log(STRINGS[19] + ret);
        return ret;
    }

    @Override
    public long getBlockCount(Disk d)
    {
        boolean singlePass = ScsiDevice.singlePass;
    	ScsiDevice sd = (ScsiDevice)d;
        long ret = 0;

        // Tries up to ten times; with singlePass off a failed attempt skips parsing, but a
        // successful one does not end the loop, so the last successful reply wins.
        for (int i = 0; i < 10; i++)
        {
            byte[] cmd = new byte[10];

            cmd[0] = 37;

            // prepare reply and request
            byte[] reply = new byte[8];
            byte[] scsi = new byte[17 + 4];
            scsi[0] = (byte) 0x80;
            scsi[0] |= (byte) (cmd.length & 0x1F);

            scsi[17] = (byte) (reply.length & 0xFF);
            scsi[18] = (byte) ((reply.length >> 8) & 0xFF);
            scsi[19] = (byte) ((reply.length >> 16) & 0xFF);
            scsi[20] = (byte) ((reply.length >> 24) & 0xFF);

            System.arraycopy(cmd, 0, scsi, 1, cmd.length);

            int res = PassThroughCommand.SendSCSICommand(sd.getPnpId(), sd.getFilePathName(), scsi,
                    reply);
            if (res != 0)
            {
                log(STRINGS[11]
                                + sd.getPnpId() + STRINGS[6] + sd.getFilePathName());
                if (!singlePass)
                    continue;
            }

            // Bytes 0 to 3 of the reply form a big-endian address: 00 00 FF FF gives 65535, which
            // the increment below turns into 65536. If no attempt succeeds the result is 1.
            ret = ((reply[0]) << 24 & 0xFF000000L) | ((reply[1]) << 16
                    & 0x00FF0000) | (((reply[2]) << 8) & 0x0000FF00)
                    | (((reply[3])) & 0x000000FF);

            if (singlePass)
                break;

        }

        // the reply holds the last block address, turn it into a count
        ret++;

        return ret;
    }


    @Override
    public void stopUnit(Disk d) throws Exception
    {
    	ScsiDevice sd = (ScsiDevice)d;
        log(STRINGS[16] + sd.getPnpId() + STRINGS[17] + sd.getFilePathName() + "");
        // Only type 101 is sent the command unless singlePass is on, in which case other types are
        // sent it too.
        if (d.getType() != 101)
        {
            log(STRINGS[18]);
            if(!ScsiDevice.singlePass)
            	return;
        }

        byte[] cmd = new byte[12];
        cmd[0] = 0x1b;
        // Byte 4 of the command is set to 2 and no data is expected, so the reply buffer and its
        // length bytes are zero.
        cmd[4] = 2;

        byte[] reply = new byte[0];
        byte[] scsi = new byte[17 + 4];
        scsi[0] = (byte) 0x80;
        scsi[0] |= (byte) (cmd.length & 0x1F);

        scsi[17] = (byte) (reply.length & 0xFF);
        scsi[18] = (byte) ((reply.length >> 8) & 0xFF);
        scsi[19] = (byte) ((reply.length >> 16) & 0xFF);
        scsi[20] = (byte) ((reply.length >> 24) & 0xFF);

        System.arraycopy(cmd, 0, scsi, 1, cmd.length);

        int res = PassThroughCommand.SendSCSICommand(sd.getPnpId(), sd.getFilePathName(), scsi, reply);
        // A non-zero result is only logged; the method returns normally, so detach still reports
        // true.
        if (res != 0)
        {
            log(STRINGS[15] + sd.getPnpId() + STRINGS[6] + sd.getFilePathName());
        }

    }

    @Override
    public int notifyDevice(Disk d)
    {
        // The cast throws ClassCastException for a Disk that is not a ScsiDevice; otherwise the
        // result is always 0.
        ScsiDevice dev = (ScsiDevice) d;
        return 0;
    }

    @Override
    public boolean detach(Disk d)
    {
        // Returns false only if stopUnit throws, for example on a Disk that is not a ScsiDevice.
        try
        {
            stopUnit(d);
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    @Override
    public byte[] readToc(Disk d)
    {
        ScsiDevice device = (ScsiDevice) d;
        // Type 105 gets an empty array without any command being sent.
        if(device.getType() == 105)
        	return new byte[] {};

        byte[] cmd = new byte[16];
        cmd[0] = 67;
        // Bytes 7 and 8 form the big-endian allocation length 0x0400, 1024, while the reply buffer
        // holds 804 bytes.
        cmd[7] = 4;
        cmd[8] = 0;

        byte[] reply = new byte[804];
        // This request is 19 bytes long, and its two length bytes are written big-endian at 17 and
        // 18, unlike the four little-endian bytes in the other requests.
        byte[] scsi = new byte[17 + 2];
        scsi[0] = (byte) 0x80;
        scsi[0] |= (byte) (cmd.length & 0x1F);
        scsi[17] = (byte) ((reply.length >> 8) & 0xff);
        scsi[18] = (byte) (reply.length & 0xff);

        System.arraycopy(cmd, 0, scsi, 1, cmd.length);

        PassThroughCommand.SendSCSICommand(device.getDevice().PnpId,
                device.getDevice().FilePathName, scsi, reply);
        
        // The first two reply bytes give the length of the data that follows them, so length + 2
        // bytes are copied; a length above 802 makes System.arraycopy throw
        // IndexOutOfBoundsException. The result of the send is not checked, so a failed call
        // parses whatever the buffer holds.
        int length = ((reply[0] & 0xff) << 8) | (reply[1] & 0xff);

        byte[] ret = new byte[length + 2];

        System.arraycopy(reply, 0, ret, 0, ret.length);
        return ret;
    }

    @Override
    public boolean isWriteProtected(Disk d){
        ScsiDevice sd = (ScsiDevice)d;
        // True only when the native call returns exactly 1; any other value means not protected.
        return (1 == PassThroughCommand.DetectWriteProtect(sd.getPnpId(), sd.getFilePathName()));
    }
    
    public byte[] readSense(Disk d) {
        boolean singlePass = ScsiDevice.singlePass;
        // Issues up to five sense requests whose replies are discarded before the one whose
        // 18-byte reply is returned.
        for(int i=0; i < 5; i++) {
            requestSense(d);
            if (singlePass)
                break;
        }
        
        byte[] cmd = new byte[12];
        cmd[0] = 3;
        // Byte 4 requests 18 bytes, matching the reply buffer below.
        cmd[4] = 18;

        // prepare reply and request
        byte[] data = new byte[21];
        byte[] reply = new byte[18];
        data[0] = (byte) 0x80;
        data[0] |= (byte) (cmd.length & 0x1F);

        data[17] = (byte) (reply.length & 0xFF);
        data[18] = (byte) ((reply.length >> 8) & 0xFF);
        data[19] = (byte) ((reply.length >> 16) & 0xFF);
        data[20] = (byte) ((reply.length >> 24) & 0xFF);

        System.arraycopy(cmd, 0, data, 1, cmd.length);

        ScsiDevice sd = (ScsiDevice)d;
        
        PassThroughCommand.SendSCSICommand(sd.getPnpId(), sd.getFilePathName(), data, reply);
        
        return reply;
    }

    
    protected void requestSense(Disk d) {
        log(STRINGS[28]);
        byte[] cmd = new byte[12];
        cmd[0] = 3;
        cmd[4] = 18;

        // prepare reply and request
        byte[] request = new byte[21];
        byte[] reply = new byte[18];
        request[0] = (byte) 0x80;
        request[0] |= (byte) (cmd.length & 0x1F);

        request[17] = (byte) (reply.length & 0xFF);
        request[18] = (byte) ((reply.length >> 8) & 0xFF);
        request[19] = (byte) ((reply.length >> 16) & 0xFF);
        request[20] = (byte) ((reply.length >> 24) & 0xFF);

        System.arraycopy(cmd, 0, request, 1, cmd.length);

        ScsiDevice sd = (ScsiDevice)d;
        
        PassThroughCommand.SendSCSICommand(sd.getPnpId(), sd.getFilePathName(), request, reply);
    }
    
    protected int testUnitReady(Disk d) {
        byte[] cmd = new byte[12];
        cmd[0] = 0;

        // prepare reply and request
        byte[] data = new byte[21];
        // The length bytes 17 to 20 stay zero because no data is transferred, and the native
        // return code is passed back unchanged.
        data[0] = (byte) 0x80;
        data[0] |= (byte) (cmd.length & 0x1F);

        System.arraycopy(cmd, 0, data, 1, cmd.length);

        byte[] reply = new byte[0];
        ScsiDevice sd = (ScsiDevice)d;

        int resp = PassThroughCommand.SendSCSICommand(sd.getPnpId(), sd.getFilePathName(), data, reply);
        
        return resp;
    }

    @Override
    public boolean isMediaPresent(Disk d) {
        boolean singlePass = ScsiDevice.singlePass;
        int resp = testUnitReady(d);
        // A response of 1 triggers up to five more tries, and only the last response is kept.
        if(resp == 1) {
            for(int i=0; i < 5; i++) {
                resp = testUnitReady(d);
                if(singlePass)
                	break;
            }
        }
        
        // Only responses 0 and 1 reach the sense check; any other value, or singlePass being set,
        // returns false.
        if(resp == 0 ||resp == 1) {
            boolean present = true;
            
            byte[] sense = readSense(d);
            
            // additional sense code 58: no medium present
            if(sense[12] == 58) {
                present = false;
            }
            
            if (!singlePass)
                return present; 
        }
        return false;
    }
    

    public void refreshDevices()
    {
    	boolean singlePass = ScsiDevice.singlePass;
        Vector curDevices = PassThroughCommand.GetSupportedDevices().ListOfDevices;
        // Works on a copy so matched entries can be removed; whatever remains after the first loop
        // are known devices no longer reported.
        ArrayList myDevices = new ArrayList(devices);
        ArrayList newDevices = new ArrayList();

        // First find the new devices
        for (int i = 0; i < curDevices.size(); i++)
        {
            Device d = (Device) curDevices.get(i);
            boolean found = false;
            for (int j = 0; j < myDevices.size(); j++)
            {
                // Matching is by PnpId ignoring case; removing the match means a duplicate id in
                // the current list is treated as new.
                if (((ScsiDevice) myDevices.get(j)).getPnpId().equalsIgnoreCase(
                        d.PnpId))
                {
                    found = true;
                    myDevices.remove(j);
                    break;
                }
                if (singlePass)
                    break;
            }

            if (!found)
            {
                // new device
            	ScsiDevice sd = new ScsiDevice(d, nextId++);
                newDevices.add(sd);
            }
            
            if(singlePass)
            	break;
        }

        // remove any items from devices that are in myDevices
        // but not newDevices
        for (int i = 0; i < myDevices.size(); i++)
        {
            Disk dev = (Disk) myDevices.get(i);
            // Only devices without a parent are removed from the live list; child entries stay.
            if (dev.getParent() == null) // is a root
            	devices.remove(dev);
            if(singlePass)
            	break;
        }

        // add the new devices
        for (int i = 0; i < newDevices.size(); i++)
        {
            Disk d = (Disk) newDevices.get(i);
            log(STRINGS[25]);
            log(d.getInfo().toString());
            // New devices are appended after the existing ones, so earlier devices keep their
            // order.
            devices.add(d);
            if(singlePass)
            	break;
        }
    }
    /**
     * Builds a new ScsiDevice from an existing one's type, BaseName and Device, with a fresh id
     * and the current handler.
     */
    public ScsiDevice createDevice(ScsiDevice sd) {
        log(STRINGS[27]);
        ScsiDevice s = new ScsiDevice(nextId++,
                sd.getType(), sd.getDevice().BaseName,
                sd.getDevice(), getHandler());
        log(s.getInfo().toString());
        
        return s;
    }
    public void notifyHandler(ScsiDevice sd)
    {
        log(STRINGS[31]);
        // Throws NullPointerException if setHandler has not been called.
        handler.fireStatusUpdated(sd);
    }
    
    /**
     * Synchronized so concurrent callers do not interleave output on the shared stream.
     */
    protected synchronized void log(String message) {
    	boolean singlePass = ScsiDevice.singlePass;
        if (logEnabled)
        {
            DateFormat formatter = DateFormat.getDateTimeInstance(
                    DateFormat.SHORT, DateFormat.SHORT);
            String date = formatter.format(new Date());
            String line = date + STRINGS[14] + STRINGS[12] + STRINGS[13];
            int index = 0;
            
            // Moves index past each newline found, so only the text after the last one found is
            // printed: "a\nb" prints "b", and a message ending in a newline prints only the
            // timestamp prefix. Each search starts one character past index, so a newline directly
            // after another is skipped.
            int nextIndex = message.indexOf('\n', 0);
            while(nextIndex != -1) {
                index = nextIndex+1;
                nextIndex = message.indexOf('\n', index+1);
                if(singlePass)
                	break;
            }
            try {
	            if (index > message.length())
	                return;
	            if (log != null)
	                log.print(line + message.substring(index));
	            
	            if (verbose)
	                System.out.println(line + message.substring(index));
            }catch (StringIndexOutOfBoundsException e){
            	e.printStackTrace(log);
            	if(verbose)
            		e.printStackTrace();
            }
        }

    }

    @Override
    public void setHandler(DeviceManager handler) {
        this.handler = handler;    
    }
    public DeviceManager getHandler() {
        return this.handler;    
    }


}
