/*
 * Stand-in for the native drive library "VirtualDrive" (PassThroughCommand): it executes the
 * SCSI commands PassThroughDriver sends against the files it is given (AddImage, AddDrive):
 * TEST UNIT READY, REQUEST SENSE, START STOP UNIT (eject/load), READ CAPACITY, READ(10),
 * WRITE(10), READ TOC. Written from PassThroughDriver's calls.
 *
 * Request buffer: [0] direction | CDB length, [1..16] CDB, [17..20] data length, little-endian
 * (READ TOC: 19 bytes, [17..18] big-endian); the transferred length is written back there.
 * Result: 0 done, 2 check condition (no medium, out of range, not writable).
 */
package VirtualDrive;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

public class PassThroughCommand {
    private static final Vector<Device> devices = new Vector<Device>();
    private static final Set<Device> ejected = new HashSet<Device>();

    public Vector ListOfDevices;

    /** Exposes an image file; ".iso" files have 2048-byte blocks, others 512. */
    public static synchronized Device AddImage(String path) {
        return add(path, path, path.toLowerCase().endsWith(".iso") ? 2048 : 512);
    }

    /** Exposes an optical drive whose medium is the given file. */
    public static synchronized Device AddDrive(String pnpId, String path) {
        return add(pnpId, path, 2048);
    }

    private static Device add(String pnpId, String path, int blockSize) {
        Device d = new Device();
        d.PnpId = pnpId;
        d.FilePathName = path;
        d.BlockSize = blockSize;
        d.BaseName = new File(path).getName();
        devices.add(d);
        return d;
    }

    public static synchronized void Remove(Device d) {
        devices.remove(d);
    }

    public static synchronized PassThroughCommand GetSupportedDevices() {
        PassThroughCommand list = new PassThroughCommand();
        list.ListOfDevices = new Vector(devices);
        return list;
    }

    public static int DetectWriteProtect(String pnpId, String path) {
        Device d = find(pnpId, path);
        return (d == null || !new File(d.FilePathName).canWrite()) ? 1 : 0;
    }

    private static synchronized Device find(String pnpId, String path) {
        for (Device d : devices) {
            if (pnpId.length() > 0 ? d.PnpId.equalsIgnoreCase(pnpId) : d.FilePathName.equals(path))
                return d;
        }
        return null;
    }

    public static int SendSCSICommand(String pnpId, String path, byte[] req, byte[] data) {
        Device d = find(pnpId, path);
        if (d == null)
            return 2;
        File file = new File(d.FilePathName);
        boolean gone;
        synchronized (PassThroughCommand.class) {
            gone = ejected.contains(d) || !file.isFile();
        }
        int op = req[1] & 0xff;
        int bs = d.BlockSize;
        long blocks = file.length() / bs;
        int n = 0;
        int status = 0;
        try {
            switch (op) {
            case 0x00: // TEST UNIT READY
                status = gone ? 2 : 0;
                break;
            case 0x03: // REQUEST SENSE
                byte[] sense = new byte[18];
                sense[0] = 0x70;
                sense[7] = 10;
                if (gone) {
                    sense[2] = 2;
                    sense[12] = 0x3A;
                }
                n = Math.min(18, data.length);
                System.arraycopy(sense, 0, data, 0, n);
                break;
            case 0x1B: // START STOP UNIT: LoEj with Start clear ejects, with Start set loads
                if ((req[5] & 2) != 0) {
                    synchronized (PassThroughCommand.class) {
                        if ((req[5] & 1) == 0)
                            ejected.add(d);
                        else
                            ejected.remove(d);
                    }
                }
                break;
            case 0x25: // READ CAPACITY: last block address, block length
                if (gone)
                    return 2;
                putInt(data, 0, (int) (blocks - 1));
                putInt(data, 4, bs);
                n = 8;
                break;
            case 0x28: // READ(10)
            case 0x2A: // WRITE(10)
                long lba = getInt(req, 3) & 0xffffffffL;
                int count = (req[8] & 0xff) << 8 | (req[9] & 0xff);
                n = Math.min(count * bs, data.length);
                if (gone || lba + count > blocks || (op == 0x2A && !file.canWrite()))
                    return 2;
                RandomAccessFile f = new RandomAccessFile(file, op == 0x28 ? "r" : "rw");
                try {
                    f.seek(lba * bs);
                    if (op == 0x28)
                        f.readFully(data, 0, n);
                    else
                        f.write(data, 0, n);
                } finally {
                    f.close();
                }
                break;
            case 0x43: // READ TOC: one data track and the lead-out
                if (gone)
                    return 2;
                byte[] toc = new byte[20];
                toc[1] = 18;
                toc[2] = 1;
                toc[3] = 1;
                toc[5] = 0x14;
                toc[6] = 1;
                toc[13] = 0x14;
                toc[14] = (byte) 0xAA;
                putInt(toc, 16, (int) blocks);
                n = Math.min(toc.length, data.length);
                System.arraycopy(toc, 0, data, 0, n);
                break;
            default:
                return 2;
            }
        } catch (IOException e) {
            return 2;
        }
        if (req.length == 19) {
            req[17] = (byte) (n >> 8);
            req[18] = (byte) n;
        } else {
            for (int i = 0; i < 4; i++)
                req[17 + i] = (byte) (n >> (8 * i));
        }
        return status;
    }

    private static int getInt(byte[] b, int off) {
        return (b[off] & 0xff) << 24 | (b[off + 1] & 0xff) << 16 | (b[off + 2] & 0xff) << 8 | (b[off + 3] & 0xff);
    }

    private static void putInt(byte[] b, int off, int v) {
        for (int i = 0; i < 4; i++)
            b[off + i] = (byte) (v >> (24 - 8 * i));
    }
}
