/*
 * Works out a disk's layout from its first sector. It reads sector 0 through the owning manager's
 * source and labels the disk by the sector's first byte. For one label it collects primary
 * partition-table entries. From that it derives cylinders, heads and sectors per track.
 * readPartitionTable must run before computeGeometry, which load does, and the three getters call
 * load lazily on first use and report 0 when the disk cannot be read.
 */
package com.valtarex.device;

import com.valtarex.session.log.Logger;
import com.valtarex.session.PacketHeader;

import java.io.IOException;
import java.util.ArrayList;

public class DiskLayout
{
    protected Disk disk;
    protected String fileSystem;
    /**
     * Holds the partition-table entries of sector 0 whose first sector is above zero, in table
     * order.
     */
    protected ArrayList partitions = new ArrayList();
    protected byte[] bootSector;
    /**
     * Holds cylinders, heads and sectors per track, in that order; it stays null until
     * computeGeometry runs, which is what the getters test.
     */
    protected int[] geometry;

    public DiskLayout(Disk disk)
    {
        this.disk = disk;
    }

    /**
     * Clears the partition list first so a repeated load never keeps old entries. A short read of
     * sector 0 is an IOException, and then geometry stays null so the next getter retries.
     */
    protected void readPartitionTable() throws IOException
    {
        int it = Settings.flag;
        partitions.clear();
        bootSector = new byte[512];
        if (disk.getOwner().getSource().readSectors(disk, 0L, 1, bootSector) != 512)
            throw new IOException(strings[3]);
    
        // boot sector starting with a short jump instruction (0xEB)
        if ((bootSector[0] & 0xff) == 235)
        {
            Logger.logInfo(strings[5], strings[8]);
            fileSystem = strings[1];
            if (it == 0)
                return;
        }
        // A zero first byte gets its own label with no partition scan.
        if (bootSector[0] == 0)
        {
            fileSystem = strings[6];
            Logger.logInfo(strings[5], strings[2]);
            if (it == 0)
                return;
        }
        Logger.logInfo(strings[5], strings[7]);
        fileSystem = strings[9];
        // These are the four 16-byte primary-entry slots of the standard 512-byte master boot
        // record layout, starting at byte 446.
        int entryOffsets[] = {446, 462, 478, 494};
        for (int i = 0; i < entryOffsets.length; ++i)
        {
            PacketHeader entry = new PacketHeader(bootSector, entryOffsets[i]);
            if (entry.getFirstSector() > 0)
                partitions.add(entry);
            if (it != 0)
                break;
        }
        Logger.logInfo(strings[5], strings[0] + partitions.size() + strings[4]);
    }

    /**
     * For a sector starting with 0xEB, heads and sectors per track come from the little-endian
     * words at bytes 26 and 24. Cylinders are total sectors divided by their product. Example:
     * 1,048,576 sectors with 16 heads and 63 sectors per track gives 1,048,576 / 1008 = 1040. A
     * zero in either field sets cylinders to 0 instead of dividing. Otherwise the first partition
     * entry fills the array, and with neither source all three values are 0.
     */
    protected void computeGeometry(int sectors)
    {
        int i = Settings.flag;
        geometry = new int[3];
        if ((bootSector[0] & 0xff) == 235)
        {
            int heads = ((bootSector[26] & 0xff | (bootSector[27] & 0xff) << 8));
            int sectorsPerTrack = ((bootSector[24] & 0xff | (bootSector[25] & 0xff) << 8));
            if (heads == 0 || sectorsPerTrack == 0)
            {
                geometry[0] = 0;
                if (i != 0)
                    geometry[0] = sectors / (heads * sectorsPerTrack);
            }
            else
                geometry[0] = sectors / (heads * sectorsPerTrack);
            geometry[1] = heads;
            geometry[2] = sectorsPerTrack;
            if (i == 0)
                return;
        }
        if (bootSector[0] != 0 && partitions.size() > 0)
        {
            ((PacketHeader)partitions.get(0)).computeGeometry(geometry);
            if (i == 0)
                return;
        }
        geometry[2] = geometry[1] = geometry[0] = 0;
        return;
    }

    /**
     * The order matters: computeGeometry reads the boot sector and the partition list that
     * readPartitionTable fills.
     */
    public void load() throws IOException
    {
        readPartitionTable();
        computeGeometry((int)disk.getSectorCount());
    }

    /**
     * Each getter loads at most until one load succeeds. If the read throws, geometry is still
     * null, so the next call tries again.
     */
    public int getCylinders() throws IOException
    {
        try
        {
            if (geometry == null)
                load();
            return geometry[0];
        }
        catch (IOException e)
        {
            // an unreadable disk reports 0
        }
        return 0;
    }

    public int getHeads() throws IOException
    {
        try
        {
            if (geometry == null)
                load();
            return geometry[1];
        }
        catch (IOException e)
        {
            // an unreadable disk reports 0
        }
        return 0;
    }

    public int getSectorsPerTrack() throws IOException
    {
        try
        {
            if (geometry == null)
                load();
            return geometry[2];
        }
        catch (IOException e)
        {
            // an unreadable disk reports 0
        }
        return 0;
    }

    /**
     * The label and log-message texts used by this class; strings[5] is the source name for every
     * log call here.
     */
    private static final String strings[];

    /**
     * Fills the ten-slot strings table, one slot per pass of the outer loop, and XORs each
     * character with one of five keys picked by its index modulo 5. The field is assigned only
     * after the final slot is stored.
     */
    static
    {
        String[] decoded = new String[10];
        String[] target = decoded;
        int slot = 0;
        String encoded = "";
        int step = -1;
        decode:
        while (true)
        {
            int current = step;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int limit = length;
            char[] buffer = chars;
            int ready;
            if (length == 1)
            {
                ready = 0;
            }
            else
            {
                ready = 1;
            }
            while (true)
            {
                if (ready == 0)
                {
                    char[] work = buffer;
                    int at = pos;
                    while (true)
                    {
                        char ch = work[at];
                        int key;
                        switch (pos % 5)
                        {
                            case 0:
                                key = 64;
                                break;
                            case 1:
                                key = 45;
                                break;
                            case 2:
                                key = 98;
                                break;
                            case 3:
                                key = 31;
                                break;
                            default:
                                key = 92;
                                break;
                        }
                        work[at] = (char) (ch ^ key);
                        pos++;
                        if ((limit = limit) != 0)
                        {
                            break;
                        }
                        work = buffer;
                        at = limit;
                    }
                    ready = 1;
                    continue;
                }
                if ((limit = limit) <= pos)
                {
                    String value = new String(buffer).intern();
                    int remaining = limit;
                    switch (current)
                    {
                        case 0:
                            target[slot] = value;
                            target = decoded;
                            slot = 2;
                            encoded = "";
                            step = 1;
                            continue decode;
                        case 1:
                            target[slot] = value;
                            target = decoded;
                            slot = 3;
                            encoded = "";
                            step = 2;
                            continue decode;
                        case 2:
                            target[slot] = value;
                            target = decoded;
                            slot = 4;
                            encoded = "";
                            step = 3;
                            continue decode;
                        case 3:
                            target[slot] = value;
                            target = decoded;
                            slot = 5;
                            encoded = "";
                            step = 4;
                            continue decode;
                        case 4:
                            target[slot] = value;
                            target = decoded;
                            slot = 6;
                            encoded = "";
                            step = 5;
                            continue decode;
                        case 5:
                            target[slot] = value;
                            target = decoded;
                            slot = 7;
                            encoded = "";
                            step = 6;
                            continue decode;
                        case 6:
                            target[slot] = value;
                            target = decoded;
                            slot = 8;
                            encoded = "";
                            step = 7;
                            continue decode;
                        case 7:
                            target[slot] = value;
                            target = decoded;
                            slot = 9;
                            encoded = "";
                            step = 8;
                            continue decode;
                        case 8:
                            target[slot] = value;
                            strings = decoded;
                            break decode;
                        default:
                            target[slot] = value;
                            target = decoded;
                            slot = 1;
                            encoded = "";
                            step = 0;
                            continue decode;
                    }
                }
                ready = 0;
            }
        }
    }
}
