/*
 * Records every callback of the device, connection and media-session listener interfaces as one
 * text line in a blocking queue, so tests running against background threads can wait for a given
 * event with await. The static helpers write and expose image files, checksum data and wait on
 * lines printed by a MediaServer, giving tests one place for these shared steps. Several callbacks
 * from different interfaces write the same line, so a test sees what was reported and not which
 * interface reported it.
 */
package com.valtarex.device;

import VirtualDrive.Device;
import VirtualDrive.PassThroughCommand;
import com.valtarex.device.media.MediaSessionApi;
import com.valtarex.device.media.MediaSessionEventListener;
import com.valtarex.session.Connection;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.CRC32;
import standin.MediaServer;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Records what the Device-, Connection- and MediaSessionEventListeners hear, one line per event. */
public class Events implements DeviceListener, ConnectionListener, MediaSessionEventListener {
    /**
     * Unbounded and thread-safe, so callbacks on any thread add lines without blocking, and await
     * takes them in the order they were added.
     */
    public final BlockingQueue<String> heard = new LinkedBlockingQueue<String>();

    /** The next event starting with prefix, skipping others; fails after 5 s. */
    public String await(String prefix) throws InterruptedException {
        // Each poll waits up to 5 s, and lines that do not match are taken and dropped; an event
        // heard before the awaited one is therefore lost to later awaits, and the limit is 5 s of
        // silence rather than 5 s in all.
        for (String e; (e = heard.poll(5, TimeUnit.SECONDS)) != null; )
            if (e.startsWith(prefix))
                return e;
        throw new AssertionError("not heard: " + prefix);
    }

    /** The stand-in's next printed line starting with prefix; fails after 5 s. */
    public static String printed(MediaServer server, String prefix) throws InterruptedException {
        // Works the same way on the server's lines queue: lines that do not match are consumed,
        // and each poll waits up to 5 s.
        for (String line; (line = server.lines.poll(5, TimeUnit.SECONDS)) != null; )
            if (line.startsWith(prefix))
                return line;
        throw new AssertionError("not printed: " + prefix);
    }

    /**
     * Returns the CRC-32 of the whole array as lower-case hex without leading zeros, so a value
     * below 0x10000000 gives fewer than eight digits.
     */
    public static String crc(byte[] b) {
        CRC32 crc = new CRC32();
        crc.update(b);
        return Long.toHexString(crc.getValue());
    }

    /** Writes an image file and has the drive library expose it. */
    public static Path image(Path dir, String name, byte[] data, List<Device> exposed) throws Exception {
        // Writes the file first so the library exposes existing data, and records the returned
        // Device so the caller can remove it later.
        Path p = Files.write(dir.resolve(name), data);
        exposed.add(PassThroughCommand.AddImage(p.toString()));
        return p;
    }

    /**
     * Puts a space before each entry, using the name for a Disk and the id otherwise; an empty
     * array yields an empty string, which is why a list change with no removals ends in "-".
     */
    static String ids(Object[] devices) {
        StringBuilder b = new StringBuilder();
        for (Object d : devices)
            b.append(' ').append(d instanceof Disk ? ((Disk) d).getName() : ((RemoteDevice) d).getId());
        return b.toString();
    }

    public void deviceUnmapped(DeviceManager m, Disk l, RemoteDevice r) { heard.add("unmapped " + l.getName() + " " + r.getId()); }
    /**
     * Records the transferred amount, reading each reported status as a Disk.
     */
    public void deviceStatusUpdated(DeviceManager m, DeviceStatus d) { heard.add("status " + ((Disk) d).getTransferred()); }
    /**
     * Names the local device through the remote device's own link, so the mapping must already be
     * in place when this is called.
     */
    public void deviceMapped(DeviceManager m, RemoteDevice r) { heard.add("mapped " + r.getLocalDevice().getName() + " " + r.getId()); }
    public void localDeviceAdded(DeviceManager m, Disk[] d) { heard.add("added" + ids(d)); }
    public void localDeviceRemoved(DeviceManager m, Disk[] d) { heard.add("removed" + ids(d)); }
    public void remoteDeviceListChanged(DeviceManager m, RemoteDevice[] a, RemoteDevice[] r) { heard.add("remote +" + ids(a) + " -" + ids(r)); }
    /**
     * Both login callbacks write the same line, as do the image-list, upload-complete and create
     * callbacks, so tests match on the text alone.
     */
    public void onLoginResponse(int result) { heard.add("login " + result); }
    public void onImageListUpdated(Connection c) { heard.add("images"); }
    public void onUploadProgress(Connection c, int avail, long total, long free) { heard.add("space " + avail); }
    public void onUploadComplete(Connection c, int id, int status) { heard.add("uploaded " + status); }
    public void onImageCreateResponse(Connection c, int index, int result) { heard.add("created " + index + " " + result); }
    public void notifyError(int code, String text, Object detail) { heard.add("error " + code); }
    public void sessionCreated(MediaSessionApi session) { heard.add("session"); }
    public void loginResponse(int result) { heard.add("login " + result); }
    public void imageListUpdated() { heard.add("images"); }
    public void imageSpaceUpdated(int avail, long total, long free) { heard.add("space " + avail + " " + free); }
    public void uploadProgress(int id, long offset, long total) { heard.add("progress " + id + " " + offset + "/" + total); }
    public void uploadComplete(int id) { heard.add("uploaded " + id); }
    public void imageCreateResponse(int index, int result) { heard.add("created " + index + " " + result); }
}
