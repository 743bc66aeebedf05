/*
 * Every callback of both listener interfaces becomes a text line through heard and is queued. The
 * main thread walks a fixed script, calling await for each expected prefix in turn. Because await
 * drops every event that does not match, the appliance must send events in the order the script
 * awaits them. Read progress is taken from the second word of each "status" line and summed until
 * it reaches the image's size.
 */
package example;

import VirtualDrive.PassThroughCommand;
import com.valtarex.device.DeviceListener;
import com.valtarex.device.DeviceManager;
import com.valtarex.device.DeviceStatus;
import com.valtarex.device.Disk;
import com.valtarex.device.RemoteDevice;
import com.valtarex.device.media.MediaSessionApi;
import com.valtarex.device.media.MediaSessionEventListener;
import com.valtarex.ibm.scsi.PassThroughDriver;
import com.valtarex.media.session.MediaSession;
import com.valtarex.session.Connection;
import com.valtarex.session.PendingRequest;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

/**
 * Drives a MediaSession against the appliance (or standin.MediaServer): logs in, lists the
 * remote devices and the local images, maps the first image to the first remote device and lets
 * the appliance read it, unmaps, creates an image on the appliance from the second file, then
 * selects and deletes it. Prints every event it hears.
 *
 *   java -cp target/classes example.MediaSessionExample PORT USER PASSWORD IMAGE FILE
 */
public class MediaSessionExample implements MediaSessionEventListener, DeviceListener {
    /**
     * Filled from whichever threads deliver the callbacks and drained only by the main thread;
     * unbounded, so heard never blocks.
     */
    final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

    void heard(String event) {
        System.out.println("event: " + event);
        events.add(event);
    }

    /** Waits up to 10 s for the next event starting with prefix. */
    String await(String prefix) throws InterruptedException {
        // Each poll waits up to 10 s. Each skipped event is consumed and lost, and the wait starts
        // again, so only 10 s without any event ends in the exception.
        for (String e; (e = events.poll(10, TimeUnit.SECONDS)) != null; )
            if (e.startsWith(prefix))
                return e;
        throw new IllegalStateException("no " + prefix);
    }

    public static void main(String[] args) throws Exception {
        // The image is registered by absolute path before the DeviceManager gets its
        // PassThroughDriver source.
        PassThroughCommand.AddImage(Paths.get(args[3]).toAbsolutePath().toString());
        byte[] image = Files.readAllBytes(Paths.get(args[3]));
        CRC32 crc = new CRC32();
        crc.update(image);
        // image.length is also the byte count the read loop below waits for.
        System.out.println(args[3] + ": " + image.length + " bytes, crc32 " + Long.toHexString(crc.getValue()));

        MediaSessionExample example = new MediaSessionExample();
        DeviceManager devices = new DeviceManager();
        devices.setSource(new PassThroughDriver());
        // Both registrations happen before open, so no early event is missed.
        devices.addListener(example);
        MediaSession session = new MediaSession(devices);
        session.addListener(example);
        session.open();
        Socket socket = new Socket("127.0.0.1", Integer.parseInt(args[0]));
        session.runSession(new DataInputStream(socket.getInputStream()), new DataOutputStream(socket.getOutputStream()));
        ((Connection) session.getConnection()).sendMessage(args[1], args[2], "", 0, 0, 0, false, new byte[0]);
        // These three must arrive in this order. If "remote devices" came before "image list",
        // awaiting "image list" would discard it and the next await would time out.
        example.await("login");
        example.await("image list");
        example.await("remote devices");
        for (Object o : devices.getRemoteDevices()) {
            RemoteDevice rd = (RemoteDevice) o;
            System.out.println("remote device " + rd.getId() + ": " + rd.getName() + ", type " + rd.getType() + ", status " + rd.getStatus());
        }
        for (Object o : devices.getLocalDevices()) {
            Disk d = (Disk) o;
            System.out.println("local image " + d.getId() + ": " + d.getName() + ", " + d.getSectorCount() + " x " + d.getSectorSize() + " bytes");
        }
        System.out.println("images: " + session.getImageList() + " (" + session.getPendingCount() + " of " + session.getMaxCount() + ")");

        // Maps the first local image to the first remote device.
        Disk disk = devices.getLocalDeviceAt(0);
        RemoteDevice remote = devices.getRemoteDeviceAt(0);
        session.submitRequest(disk, remote, false);
        example.await("mapped");
        // With a 4096-byte image and status lines reporting 2048 and 2048, read reaches 4096 and
        // the loop ends.
        for (long read = 0; read < image.length; )
            read += Long.parseLong(example.await("status").split(" ")[1]);
        // This call is what leads to the "unmapped" event awaited next.
        session.sendCommand(remote);
        example.await("unmapped");

        System.out.println("create: " + session.createImageFromFile("example.img", args[4]));
        example.await("image list");
        System.out.println("images: " + session.getImageList());
        // Relies on the new image being the entry at position getPendingCount() - 1 of the image
        // list.
        PendingRequest created = (PendingRequest) session.getImageList().get(session.getPendingCount() - 1);
        session.selectImage(created.getIndex());
        session.deleteImage(created.getIndex());
        example.await("image list");
        System.out.println("images: " + session.getImageList());
        session.close();
        socket.close();
    }

    /**
     * The text of each line doubles as the prefix that await matches, so changing a wording here
     * changes what main waits for.
     */
    public void notifyError(int code, String text, Object detail) { heard("error " + code + " " + text); }
    public void sessionCreated(MediaSessionApi session) { heard("session created"); }
    public void loginResponse(int result) { heard("login " + result); }
    public void imageListUpdated() { heard("image list updated"); }
    public void imageSpaceUpdated(int avail, long total, long free) { heard("image space: " + avail + " more, " + free + " of " + total + " bytes free"); }
    public void uploadProgress(int id, long offset, long total) { heard("upload " + id + ": " + offset + " of " + total); }
    public void uploadComplete(int id) { heard("upload " + id + " complete"); }
    public void imageCreateResponse(int index, int result) { heard("image create " + index + ": " + result); }
    public void deviceUnmapped(DeviceManager m, Disk local, RemoteDevice remote) { heard("unmapped " + local.getName() + " from " + remote.getName()); }
    /**
     * Its format must keep the byte count as the second word for the read loop.
     */
    public void deviceStatusUpdated(DeviceManager m, DeviceStatus d) { heard("status: " + ((Disk) d).getTransferred() + " bytes read"); }
    public void deviceMapped(DeviceManager m, RemoteDevice remote) { heard("mapped " + remote.getLocalDevice().getName() + " to " + remote.getName()); }
    public void localDeviceAdded(DeviceManager m, Disk[] added) { heard("local devices added: " + added.length); }
    public void localDeviceRemoved(DeviceManager m, Disk[] removed) { heard("local devices removed: " + removed.length); }
    public void remoteDeviceListChanged(DeviceManager m, RemoteDevice[] added, RemoteDevice[] removed) { heard("remote devices: " + added.length + " added, " + removed.length + " removed"); }
}
