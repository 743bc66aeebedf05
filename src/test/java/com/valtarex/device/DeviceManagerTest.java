/*
 * Checks DeviceManager against the VirtualDrive pass-through library. Each test writes files into
 * a temporary directory and has PassThroughCommand expose them as images or as a drive's medium.
 * It then builds a manager wired to a Connection, a PassThroughDriver and the Events recorder. The
 * manager's local list, its Disk values, the geometry it reads from boot sectors and its merge of
 * remote lists are checked both directly and through the lines Events records. Every exposed
 * device is kept in exposed so that hide removes it after each test, whatever the outcome.
 */
package com.valtarex.device;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import VirtualDrive.Device;
import VirtualDrive.PassThroughCommand;
import com.valtarex.ibm.scsi.PassThroughDriver;
import com.valtarex.packet.Packet;
import com.valtarex.session.Connection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DeviceManagerTest {
    @TempDir
    Path dir;
    /**
     * Everything exposed through the library in this test, in exposure order; hide removes each
     * entry, and geometry uses the size of this list both to name files and to find the newest
     * entry.
     */
    final List<Device> exposed = new ArrayList<Device>();
    final Events events = new Events();

    @AfterEach
    void hide() {
        for (Device d : exposed)
            PassThroughCommand.Remove(d);
    }

    Path image(String name, byte[] data) throws Exception {
        return Events.image(dir, name, data, exposed);
    }

    /**
     * Builds a manager with session, source and listener; the first test shows that its first
     * listing reports one added event per device to this listener.
     */
    DeviceManager manager() {
        DeviceManager dm = new DeviceManager();
        dm.setSession(new Connection());
        dm.setSource(new PassThroughDriver());
        dm.addListener(events);
        return dm;
    }

    /**
     * Formats name, type code, sector size and sector count; for example, a 64-sector image of
     * 512-byte sectors reads "a.img 104 512x64".
     */
    static String describe(Disk d) {
        return d.getName() + " " + d.getType() + " " + d.getSectorSize() + "x" + d.getSectorCount();
    }

    @Test
    void listsImagesAndDrivesAndEjectsADrive() throws Exception {
        // The image sizes are whole sectors, 64 of 512 bytes for the .img and 16 of 2048 for the
        // .iso, and describe must report these counts back unchanged.
        image("a.img", new byte[64 * 512]);
        image("b.iso", new byte[16 * 2048]);
        Path medium = Files.write(dir.resolve("disc.bin"), new byte[20 * 2048]);
        // Exposes a drive rather than an image, with the 20-block file as its medium; it is listed
        // after the two images.
        exposed.add(PassThroughCommand.AddDrive("CDROM0", medium.toString()));
        DeviceManager dm = manager();

        assertEquals(3, dm.getLocalDeviceCount());
        // Indexes follow exposure order: the two images first, then the drive.
        Disk img = dm.getLocalDeviceAt(0), iso = dm.getLocalDeviceAt(1), drive = dm.getLocalDeviceAt(2);
        assertEquals("a.img 104 512x64", describe(img));
        assertEquals("b.iso 105 2048x16", describe(iso));
        assertEquals("disc.bin 101 2048x20", describe(drive));
        assertFalse(img.isReadOnly());
        // The ISO image has an empty media token, while the drive's token is 20 bytes long.
        assertEquals(0, iso.getMediaToken().length);
        byte[] toc = drive.getMediaToken();
        assertEquals(20, toc.length);
        assertEquals(20, Packet.getInt(toc, 16)); // the lead-out starts after the last block
        assertEquals("[added a.img, added b.iso, added disc.bin]", events.heard.toString()); // each once

        // The source is the PassThroughDriver given in manager(); stopping the drive's unit leaves
        // it without media, while the image still reports media present.
        PassThroughDriver driver = (PassThroughDriver) dm.getSource();
        assertTrue(driver.isMediaPresent(drive));
        driver.stopUnit(drive);
        assertFalse(driver.isMediaPresent(drive));
        assertTrue(driver.isMediaPresent(img));

        // The removal of a.img is seen only after refreshLocalDevices, which reports one removed
        // event and moves the same b.iso Disk object to index 0.
        PassThroughCommand.Remove(exposed.get(0));
        dm.refreshLocalDevices();
        assertEquals("removed a.img", events.await("removed"));
        assertSame(iso, dm.getLocalDeviceAt(0));
    }

    /**
     * Exposes disk as a new image, named from the count so far so that no file is reused, then
     * reads the newest entry of a fresh manager as cylinders/heads/sectors; every call exposes one
     * more image.
     */
    String geometry(byte[] disk) throws Exception {
        image("g" + exposed.size() + ".img", disk);
        DiskLayout layout = manager().getLocalDeviceAt(exposed.size() - 1).getLayout();
        return layout.getCylinders() + "/" + layout.getHeads() + "/" + layout.getSectorsPerTrack();
    }

    @Test
    void geometryComesFromTheFatBootSectorOrTheFirstPartition() throws Exception {
        // A 128-sector disk whose first byte is 0xEB, with the sectors-per-track field at offset
        // 24 set to 16 and the heads field at 26 set to 2; the expected 4 cylinders equal 128 / (2
        // * 16).
        byte[] fat = new byte[128 * 512];
        fat[0] = (byte) 0xEB;
        fat[23] = 1; // 256 sectors per FAT, just below the sectors per track
        fat[24] = 16;
        fat[26] = 2;
        assertEquals("4/2/16", geometry(fat));

        // boot code, then one partition from C/H/S 0/1/1 to 3/3/16 on 4 heads of 16 sectors
        byte[] mbr = new byte[256 * 512];
        Arrays.fill(mbr, 0, 446, (byte) 0x33);
        // A standard partition entry: boot flag 0, start head 1 sector 1 cylinder 0, type 6, end
        // head 3 sector 16 cylinder 3, first sector 16 and 240 sectors, so it ends on the disk's
        // last sector, 255.
        byte[] entry = { 0, 1, 1, 0, 6, 3, 16, 3, 16, 0, 0, 0, (byte) 240, 0, 0, 0 };
        System.arraycopy(entry, 0, mbr, 446, 16);
        // Only heads and sectors are checked, where end head 3 gives 4 heads and end sector 16
        // gives 16; geometry is called a second time for the message, which exposes one more
        // image.
        assertTrue(geometry(mbr).endsWith("/4/16"), geometry(mbr));
        Arrays.fill(mbr, 446, 510, (byte) 0); // no partition in use
        // With an empty table and a first byte other than the 0xEB of the FAT case, the expected
        // layout is all zeros.
        assertEquals("0/0/0", geometry(mbr));
    }

    /**
     * A remote device with the given id, type and status, named r plus the id, and with an empty
     * last field.
     */
    static RemoteDevice rd(int id, int type, int status) {
        return new RemoteDevice(id, type, status, "r" + id, "");
    }

    @Test
    void remoteListMergesByIdUnmapsVanishedDevicesAndCountsUsableOnes() throws Exception {
        image("m.img", new byte[8 * 512]);
        DeviceManager dm = manager();
        // The first list only adds: ids 1, 2 and 3 appear on the plus side, and nothing is
        // removed.
        dm.updateRemoteDevices(new ArrayList(Arrays.asList(rd(1, 201, 0), rd(2, 202, 0), rd(3, 202, 2))));
        assertEquals("remote + 1 2 3 -", events.await("remote"));
        RemoteDevice one = dm.getRemoteDeviceById(1);
        Disk disk = dm.getLocalDeviceAt(0);
        // Maps the local image to remote 2, so that 2 vanishing from the next list must unmap it.
        dm.mapDevice(disk, dm.getRemoteDeviceById(2));

        // The new list keeps 1 with another type and status, drops 2, adds 4 and keeps 3
        // unchanged.
        dm.updateRemoteDevices(new ArrayList(Arrays.asList(rd(1, 202, 1), rd(4, 201, 0), rd(3, 202, 2))));
        // Because await drops the lines it skips, these two calls also require the unmap to be
        // heard before the list change that adds 4 and removes 2.
        assertEquals("unmapped m.img 2", events.await("unmapped"));
        assertEquals("remote + 4 - 2", events.await("remote"));
        // Merging by id keeps the existing RemoteDevice object for 1 and updates its type from 201
        // to 202 in place.
        assertSame(one, dm.getRemoteDeviceById(1));
        assertEquals(202, one.getType());
        assertNull(dm.getRemoteDeviceById(2));
        assertNull(disk.getRemoteDevice());
        assertEquals(3, dm.getRemoteDevices().size());
        // Device 4 (type 201, status 0) is the one 201 device counted; devices 1 and 3 are both
        // type 202, with statuses 1 and 2, yet only one of them is counted, so the status decides
        // which devices count.
        assertEquals(1, dm.countType201Devices());
        assertEquals(1, dm.countType202Devices());
    }
}
