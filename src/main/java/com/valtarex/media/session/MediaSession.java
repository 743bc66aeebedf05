/*
 * Wraps a Connection as a MediaSessionApi. The constructor reads system properties to set the
 * logger's level, output file, stderr wrapping, info output and timeout. open() builds the
 * Connection and wires it to the DeviceManager and a MediaSessionListener, and runSession() then
 * hands it streams and starts it. Request methods forward to the Connection only while one exists,
 * so after close() they do nothing or return null or 0. Events come back from the Connection
 * through MediaSessionListener into the fire methods, which call the registered listeners in the
 * order they were added.
 */
package com.valtarex.media.session;

import com.valtarex.common.util.logging.Logger;
import com.valtarex.device.DeviceManager;
import com.valtarex.device.Disk;
import com.valtarex.device.RemoteDevice;
import com.valtarex.device.Session;
import com.valtarex.device.media.MediaSessionApi;
import com.valtarex.device.media.MediaSessionEventListener;
import com.valtarex.logging.ConsoleLogger;
import com.valtarex.session.Connection;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * The MediaSession class implements a media session to a device.
 */
public class MediaSession implements MediaSessionApi {
    /**
     * Session connection
     */
    protected Connection connection;

    /**
     * Listeners of session
     */
    protected ArrayList listeners = new ArrayList();

    /**
     * Listener for connection to dispatch calls to MediaSession listeners
     */
    protected MediaSessionListener listener;

    /**
     * Device settings for session
     */
    protected DeviceManager deviceManager;

    /**
     * Timeout value (in milliseconds)
     */
    protected long timeoutMillis = 60000;

    /**
     * Logger for session
     */
    protected Logger logger = ConsoleLogger.getInstance();

    /**
     * Shared by every session and by UploadCompletionListener, which increments it when
     * Debug.enabled. Any nonzero value makes each fire method stop after its first listener, keeps
     * info output off when the info property matches, and lets createImageFromFile continue past
     * failed file checks.
     */
    public static int debugFlag;

    /**
     * Message texts used by the constructor, log calls and error printouts; filled once in the
     * static block and shared by every instance.
     */
    private static final String[] MESSAGES = new String[23];

    static {
        for (int i = 0; i < MESSAGES.length; i++) {
            MESSAGES[i] = decode("");
        }
    }

    /**
     * Decodes an XOR-obfuscated text.
     */
    private static String decode(String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The XOR key cycles through five values by position: characters 0, 5, 10 and so on
            // use the first key, and characters 4, 9 and so on use the last. Applying decode twice
            // returns the input.
            switch (i % 5) {
                case 0:
                    key = 114;
                    break;
                case 1:
                    key = 95;
                    break;
                case 2:
                    key = 109;
                    break;
                case 3:
                    key = 93;
                    break;
                default:
                    key = 38;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Create a session using the provided device settings.
     * 
     * @param deviceManager device settings
     */
    public MediaSession(DeviceManager deviceManager) {
        this.deviceManager = deviceManager;

        // Stays 0 unless the level property parses, and is reused below to decide whether log
        // output goes to a file.
        int logLevel = 0;

        String strLevel = System.getProperties().getProperty(MESSAGES[18]);
        if (strLevel != null) {
            strLevel = strLevel.trim();
            try {
                logLevel = Integer.parseInt(strLevel);
                // The numeric level indexes this array: 0 turns logging off and 1 to 7 pick SEVERE
                // through FINEST (for example, 3 gives INFO). A negative value, or 8 and above,
                // leaves the logger's level unchanged.
                Level logging[] = {Level.OFF, Level.SEVERE, Level.WARNING, Level.INFO,
                        Level.CONFIG, Level.FINE, Level.FINER, Level.FINEST};
                if (logLevel == 0) {
                    this.logger.setLevel(java.util.logging.Level.OFF);
                } else if (0 < logLevel && logLevel < logging.length) {
                    this.logger.setLevel(logging[logLevel]);
                }
            } catch (NumberFormatException nfe) {
                // A non-numeric level leaves logLevel at 0, so no log file is created below.
                System.out.println(MESSAGES[15]);
            }
        }

        try {
            String strLoc = System.getProperties().getProperty(MESSAGES[17]);
            // The file redirect needs both the location property and a positive level, even one
            // out of range; for example, level 9 skips the level change but still redirects.
            if (strLoc != null && logLevel > 0) {
                File dir = new File(strLoc);
                // A new, uniquely named file is created in the given directory each time a session
                // is constructed, and its path is printed so it can be found.
                File tmpLogLoc = Files.createTempFile(dir.toPath(), MESSAGES[20], MESSAGES[10]).toFile();

                System.out.println(MESSAGES[14] + tmpLogLoc.getAbsolutePath());
                PrintStream tmp = new PrintStream(new FileOutputStream(tmpLogLoc));

                ((ConsoleLogger) this.logger).setOut(tmp);
            }
        } catch (IOException ioe) {
            // On failure the logger keeps its previous output, and the constructor carries on with
            // the remaining properties.
            System.out.println(MESSAGES[19] + ioe.getMessage());
            ioe.printStackTrace();
        }

        String strWrap = System.getProperties().getProperty(MESSAGES[16]);
        if (strWrap != null) {
            strWrap = strWrap.trim();
            // This only turns wrapping on; any other value leaves the logger's setting as it was.
            if (strWrap.equalsIgnoreCase(MESSAGES[22]) || strWrap.equalsIgnoreCase("")) {
                this.logger.setWrapStderr(true);
            }
        }

        String strInfo = System.getProperties().getProperty(MESSAGES[12]);
        if (strInfo != null) {
            strInfo = strInfo.trim();
            if (strInfo.equalsIgnoreCase(MESSAGES[22]) || strInfo.equalsIgnoreCase("")) {
                this.logger.setInfoEnabled(true);
                // With debugFlag nonzero, a matching value still ends with info output off.
                if (debugFlag != 0)
                    this.logger.setInfoEnabled(false);
            }
            else {
                // A present but non-matching value disables info output; an absent property leaves
                // it untouched.
                this.logger.setInfoEnabled(false);
            }
        }

        String strTimeout = System.getProperties().getProperty(MESSAGES[21], null);
        if (strTimeout != null) {
            try {
                // The property is read as whole seconds and stored as milliseconds, so 30 becomes
                // 30000. The multiplication is done on the long field, so it cannot overflow int.
                this.timeoutMillis = Integer.parseInt(strTimeout);
                this.timeoutMillis *= 1000;
            } catch (NumberFormatException ne) {
                // An unparsable value keeps the previous timeout (60000 unless already changed),
                // and that value is still printed below.
                System.err.println(MESSAGES[11] + strTimeout + MESSAGES[9]);
            }
            System.out.println(MESSAGES[13] + this.timeoutMillis);
        }

    }

    /**
     * Create a session with default device settings.
     */
    public MediaSession() {
        // This constructor reads no system properties, so logging keeps its defaults and the
        // timeout stays at 60000 ms.
        this.deviceManager = new DeviceManager();
    }

    /**
     * Get connection.
     * 
     * @return current session instance
     */
    public Session getConnection() {
        return this.connection;
    }

    /**
     * Add media session listener
     * 
     * @param l the listener to add
     */
    public void addListener(MediaSessionEventListener l) {
        listeners.add(l);
    }

    /**
     * Get timeout value
     * 
     * @return timeout value (in milliseconds)
     */
    public long getTimeout() {
        return this.timeoutMillis;
    }

    /**
     * Open a connection and initialize the <code>Session</code>.
     */
    public void open() {
        // Each call creates a fresh Connection and listener; it must run before runSession and the
        // request methods, which all use this field.
        this.connection = new Connection();
        if (this.logger != null) {
            this.connection.setLogger(this.logger);
        }
        // Routes connection events into this session's fire methods.
        this.listener = new MediaSessionListener(this);
        this.connection.addListener(this.listener);

        // Wired both ways so the device manager and the connection can reach each other.
        this.deviceManager.setSession(this.connection);
        this.connection.setDeviceManager(this.deviceManager);

        // Listeners added before open() are notified here; listeners added later miss this event.
        fireSessionCreated();
    }

    /**
     * Set the streams of the connection and start it.
     */
    public void runSession(DataInputStream in, DataOutputStream out) throws IOException {
        // Requires open() first: before it, or after close(), connection is null and this call
        // throws NullPointerException.
        this.connection.setStreams(in, out);
        this.connection.start();
    }

    /**
     * Close connection
     */
    public void close() {
        if (this.connection != null) {
            this.connection.close();
            // Clearing the field turns every guarded method into a no-op, and getConnection
            // returns null until open() runs again.
            this.connection = null;
        }
    }

    /**
     * Send a request over the connection, if there is one.
     * 
     * @return always 0
     */
    public int submitRequest(Disk disk, RemoteDevice device, boolean writeable) throws IOException {
        if (this.connection != null) {
            this.connection.sendRequest(disk, device, writeable);
        }
        // The result does not show whether a request was sent; 0 comes back even with no
        // connection.
        return 0;
    }

    public void sendCommand(RemoteDevice device) {
        if (this.connection != null) {
            // Sends a close for the given device through the connection.
            this.connection.sendClose(device);
        }
    }

    public void flush() throws IOException {
        if (this.connection != null) {
            // Flushing is done by sending a ping over the connection.
            this.connection.sendPing();
        }
    }

    /**
     * @return List of available images, or null without a connection
     */
    public java.util.List getImageList() {
        if (this.connection != null) {
            // The returned list is the connection's pending requests.
            return this.connection.getPendingRequests();
        }
        return null;
    }

    public int getPendingCount() {
        if (this.connection != null) {
            return this.connection.getPendingCount();
        }
        return 0;
    }

    public int getMaxCount() {
        if (this.connection != null) {
            return this.connection.getMaxCount();
        }
        return 0;
    }

    public DeviceManager getDeviceManager() {
        return this.deviceManager;
    }

    /**
     * Dispatch error message to listeners
     */
    public void fireError(final int err, final java.lang.String text, final Object detail) {
        int i = 0;
        while (i < listeners.size()) {
            ((MediaSessionEventListener) listeners.get(i)).notifyError(err, text, detail);
            i++;
            // With debugFlag nonzero the loop ends after the first listener; every fire method
            // below uses the same pattern. An exception thrown by a listener propagates and skips
            // the listeners after it.
            if (debugFlag != 0)
                break;
        }
    }

    /**
     * Dispatch session creation to listeners
     */
    public void fireSessionCreated() {
        // Logged before listeners are called, so the entry appears even when none are registered.
        getLogger().logInfo(MESSAGES[0], MESSAGES[7]);

        int i = 0;
        while (i < listeners.size()) {
            ((MediaSessionEventListener) listeners.get(i)).sessionCreated(this);
            i++;
            if (debugFlag != 0)
                break;
        }
    }

    /**
     * Dispatch login response to listeners
     */
    public void fireLoginResponse(final int val) {
        int i = 0;
        while (i < listeners.size()) {
            ((MediaSessionEventListener) listeners.get(i)).loginResponse(val);
            i++;
            if (debugFlag != 0)
                break;
        }
    }

    /**
     * Dispatch image list changed to listeners
     */
    public void fireImageListUpdated() {
        int i = 0;
        while (i < listeners.size()) {
            ((MediaSessionEventListener) listeners.get(i)).imageListUpdated();
            i++;
            if (debugFlag != 0)
                break;
        }
    }

    /**
     * Dispatch image file space changed to listeners
     */
    public void fireImageSpaceUpdated(final int avail, final long total, final long free) {
        int i = 0;
        while (i < listeners.size()) {
            ((MediaSessionEventListener) listeners.get(i)).imageSpaceUpdated(avail, total, free);
            i++;
            if (debugFlag != 0)
                break;
        }
    }

    /**
     * Dispatch update to listeners
     */
    public void fireUploadProgress(final int id, final long offset, final long total) {
        int i = 0;
        while (i < listeners.size()) {
            ((MediaSessionEventListener) listeners.get(i)).uploadProgress(id, offset, total);
            i++;
            if (debugFlag != 0)
                break;
        }
    }

    /**
     * Dispatch update to listeners
     */
    public void fireUploadComplete(final int id) {
        int i = 0;
        while (i < listeners.size()) {
            ((MediaSessionEventListener) listeners.get(i)).uploadComplete(id);
            i++;
            if (debugFlag != 0)
                break;
        }
    }

    /**
     * Dispatch update to listeners
     */
    public void fireImageCreateResponse(final int index, final int result) {
        int i = 0;
        while (i < listeners.size()) {
            ((MediaSessionEventListener) listeners.get(i)).imageCreateResponse(index, result);
            i++;
            if (debugFlag != 0)
                break;
        }
    }

    /**
     * Disconnects the connection, if there is one
     */
    public void abort() {
        if (connection != null) {
            // Sends a disconnect but leaves the connection field set; only close() clears it.
            connection.sendDisconnect();
        }
    }

    /**
     * Attempts to select image at specified index
     */
    public void selectImage(int index) {
        if (connection != null) {
            // Selection is sent as an acknowledge carrying the image index.
            this.connection.sendAcknowledge(index);
        }
    }

    /**
     * Attempts to delete image at specified index
     */
    public void deleteImage(int index) {
        if (connection != null) {
            // Deletion is sent through the connection's indexed sendCommand.
            this.connection.sendCommand(index);
        }
    }

    /**
     * Starts creating an image on the device from a local file.
     * 
     * @return 0, or 122, 123 or 124 if the file is a directory, missing or unreadable
     */
    public int createImageFromFile(String filename, String orgImagePath) {

        getLogger().logInfo(
            MESSAGES[0],
            MESSAGES[4] + filename + MESSAGES[2] + orgImagePath);

        // Stays 0 only if all three file checks pass.
        int ret = 0;

        File imageFile = new File(orgImagePath);

        // The checks run in order: directory, existence, readability. For example, a missing path
        // is not a directory, fails exists(), and returns 123.
        if (imageFile.isDirectory()) {

            ret = 122;

            getLogger().logError(MESSAGES[0], MESSAGES[3]);

            // With debugFlag nonzero the method goes on to the next check and still starts the
            // task, returning the code of the last failed check.
            if (debugFlag == 0)
                return ret;
        }

        if (!imageFile.exists()) {

            ret = 123;

            getLogger().logError(MESSAGES[0], MESSAGES[5] + imageFile.getAbsolutePath());

            if (debugFlag == 0)
                return ret;
        }

        if (!imageFile.canRead()) {

            ret = 124;

            getLogger().logError(MESSAGES[0], MESSAGES[1] + imageFile.getAbsolutePath());

            if (debugFlag == 0)
                return ret;
        }

        if (orgImagePath.endsWith("")) {
            orgImagePath.substring(0, orgImagePath.length() - 1);
        }

        // File.length() gives 0 for a missing file, so the logged size can be 0 when debugFlag
        // lets a failed check through.
        long sizetest = imageFile.length();

        getLogger().logInfo(MESSAGES[0], MESSAGES[6] + sizetest);

        // The remote name is filename, while the local data comes from orgImagePath. The returned
        // code reflects only the checks above, not the task's outcome.
        ImageCreateTask task = new ImageCreateTask(this, filename, imageFile);
        task.start();

        return ret;
    }

    /**
     * Uploads an image to the device.
     * 
     * @return always 0
     */
    public int uploadImage(String remotePath, Disk disk) {

        // disk must be non-null, because its name is logged before the task is created.
        logger.logInfo(MESSAGES[0],
            MESSAGES[8] + remotePath + MESSAGES[2] + disk.getName());
        ImageUploadTask task = new ImageUploadTask(this, remotePath, disk);
        task.start();
        // 0 is returned once the task is started; the upload's result does not come back through
        // this value.
        return 0;
    }

    public Logger getLogger() {
        return this.logger;
    }

}
