/*
 * Runs the client side of a remote session over one or two sockets. The constructor builds the
 * config, processor and modules. The primary connection comes from connect or initSocket and is
 * followed by sendHandshake. connectAndAuthenticate then opens a secondary data socket, sends a
 * SessionIdMessage on it and activates the processor. connectFromFile replays a recorded stream
 * through startSession instead. Both connections share the sender fields, the output buffer and
 * the reader and writer threads; disconnect tears them all down once, guarded by the closed flag.
 * processTick batches acknowledgements in the shared flowControl message, which also serves as its
 * lock.
 */
package com.valtarex.session2;

import com.valtarex.kvm.client.ImageTarget;
import com.valtarex.kvm.core.AbstractClient;
import com.valtarex.kvm.core.CallbackHandler;
import com.valtarex.kvm.core.Config;
import com.valtarex.kvm.core.DataHandler;
import com.valtarex.kvm.core.EventHandler;
import com.valtarex.kvm.core.KeyState;
import com.valtarex.kvm.core.io.DecryptInputStream;
import com.valtarex.kvm.core.io.MonitoredInputStream;
import com.valtarex.kvm.core.logging.LoggerFactory;
import com.valtarex.kvm.core.logging.Loggers;
import com.valtarex.kvm.core.transport.EmptyOutputBuffer;
import com.valtarex.kvm.core.transport.MessageSender;
import com.valtarex.kvm.core.transport.OutputBuffer;
import com.valtarex.kvm.core.transport.TransportOptions;
import com.valtarex.kvm.module.ClipboardModule;
import com.valtarex.kvm.module.KeyboardModule;
import com.valtarex.kvm.module.ScreenModule;
import com.valtarex.kvm.module.VideoModule;
import com.valtarex.kvm.session2.message.AckMessage;
import com.valtarex.kvm.session2.message.ClipboardMessage;
import com.valtarex.kvm.session2.message.CloseMessage;
import com.valtarex.kvm.session2.message.EnableMessage;
import com.valtarex.kvm.session2.message.KeyStateMessage;
import com.valtarex.kvm.session2.message.LoginMessage;
import com.valtarex.kvm.session2.message.LoginNameMessage;
import com.valtarex.kvm.session2.message.Message;
import com.valtarex.kvm.session2.message.ProtocolHandler;
import com.valtarex.kvm.session2.message.RateMessage;
import com.valtarex.kvm.session2.message.ResetMessage;
import com.valtarex.kvm.session2.message.ResolutionMessage;
import com.valtarex.kvm.session2.message.SessionIdMessage;

import java.awt.Component;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.ConnectException;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.HashMap;

/**
 * Extends AbstractClient, which supplies config, processor, attributes, recordStream, the logger
 * and the base connect and disconnect hooks used here.
 */
public class SessionClient extends AbstractClient {

    protected boolean running = true;
    protected boolean paused = false;
    /**
     * Random value from 0 to 9,999,999; it goes into the login of sendHandshake and into the
     * SessionIdMessage of connectAndAuthenticate.
     */
    protected int sessionId = new SecureRandom().nextInt(10000000);
    /**
     * Set through setClientId; it travels in the SessionIdMessage beside sessionId.
     */
    protected int clientId;
    protected KeepAliveThread keepAliveThread;
    /**
     * Primary connection assigned by initSocket; disconnect closes it and sets it to null.
     */
    protected Socket socket;
    /**
     * Secondary connection opened by connectAndAuthenticate; its streams feed bufferedIn and
     * bufferedOut.
     */
    protected Socket dataSocket;
    protected DataOutputStream dataOut;
    protected DataInputStream dataIn;
    protected DataOutputStream bufferedOut;
    protected DataInputStream bufferedIn;
    protected ReaderThread readerThread;
    protected String userName = "";
    protected String password = "";
    /**
     * A proxied connect overwrites both port values with the remote port of the given socket.
     */
    protected int port = 2068;
    protected int connectPort = 8192;
    protected int defaultTimeout = 8000;
    protected WriterThread writerThread;
    protected OutputStream outStream;
    /**
     * When true, connectAndAuthenticate opens the secondary socket through openSocket, which also
     * negotiates the protocol version.
     */
    protected boolean forceAltConnect = false;
    /**
     * Static, so it is shared by every instance. It only decides whether initBufferedStreams wraps
     * the secondary input in a DecryptInputStream. The encryptEnabled parameters of connect and
     * initSocket are separate and only set the login flag.
     */
    public static boolean encryptEnabled = false;
    protected int retryLimit = 3;
    /**
     * Tick count since the last acknowledgement; processTick resets it once it reaches threshold,
     * so a threshold of 1 sends on every tick.
     */
    protected int counter = 0;
    protected int threshold = 1;
    protected MessageSender sender;
    /**
     * Writes to bufferedOut on the secondary socket. processTick prefers it over sender when it
     * exists.
     */
    protected MessageSender secondarySender;
    /**
     * Starts as an EmptyOutputBuffer, so the first replacement in initSocket or sendInitialize has
     * an object to close.
     */
    protected OutputBuffer outputBuffer = new EmptyOutputBuffer();
    protected int status;
    /**
     * Advertised protocol version 2.34. Negotiation adopts a newer or equal server version, and
     * otherwise drops to 2.33.
     */
    protected int protocolMajor = 2;
    protected int protocolMinor = 34;
    SessionCallbacks callbacks;
    SessionDataHandler dataHandler;
    String host;
    /**
     * 0 while disconnected and 1 while connected; it changes only through setConnectionState,
     * which fires a property change.
     */
    protected byte connectionState = 0;
    protected EventHandler eventHandler = new SessionEventHandler(this);
    protected HashMap properties = new HashMap();
    protected PropertyChangeSupport changeSupport;
    protected InputHandler inputHandler = new InputHandler(this);
    protected ProtocolHandler protocolHandler = new ProtocolHandler(this);
    protected ProtocolHandler mouseHandler = new ProtocolHandler(this);
    /**
     * Retry count handed to every Connector this class creates.
     */
    protected int connectRetries = 5;
    protected boolean proxied = false;
    /**
     * Set by the first disconnect and not cleared anywhere in this class, so later disconnect and
     * close calls do nothing.
     */
    protected boolean closed = false;
    protected String serverName = null;
    protected String sessionKey = null;
    protected String loginName;
    protected boolean loggedIn = false;
    protected LoggerFactory loggerFactory = Loggers.getFactory();
    /**
     * Static and shared. Several methods take a copy at entry and let it steer their branches, and
     * the constructor can flip it.
     */
    public static boolean debugFlag;
    private static final String[] stringTable;

    // Decodes the string table.
    static {
        // Each entry is XORed character by character with a mask chosen by its position modulo 5,
        // then interned. Code elsewhere reads the table only by index, so the order of entries
        // must not change.
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", ""
        };
        // Fixed at 34 slots, so more than 34 encoded entries would overflow the loop.
        String[] table = new String[34];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int position = 0;
            while (position < chars.length) {
                int mask;
                switch (position % 5) {
                    case 0:
                        mask = 86;
                        break;
                    case 1:
                        mask = 18;
                        break;
                    case 2:
                        mask = 83;
                        break;
                    case 3:
                        mask = 8;
                        break;
                    default:
                        mask = 110;
                        break;
                }
                chars[position] = (char) (chars[position] ^ mask);
                position++;
            }
            table[index] = new String(chars).intern();
        }
        stringTable = table;
    }

    protected VideoModule videoModule = new VideoModule();
    protected KeyboardModule keyboardModule = new KeyboardModule();
    protected ClipboardModule clipboardModule = new ClipboardModule();
    protected ScreenModule screenModule = new ScreenModule();

    protected SessionSettings settings = new SessionSettings();
    /**
     * A single reused acknowledgement that processTick fills in and sends; it is also the monitor
     * that serialises the tick counting.
     */
    protected AckMessage flowControl = new AckMessage(0);
    //~ File Mode ========================================================================================================
    public boolean fileMode = false;
    //~ Debugging ========================================================================================================
    protected PrintStream logStream;
    //~ Event listener ===================================================================================================
    protected FrameListener frameListener;
    /**
     * The component handed to the constructor; getRenderer returns it.
     */
    protected Component renderer;
    protected HashMap connectDetails;
    protected int connectOptions;

    /**
     * The constructor wires up config, processor, handlers and modules, and wraps any failure in a
     * RuntimeException with the original cause.
     */
    public SessionClient(Component component) {
        // Captures debugFlag before construction so that the flip at the end is based on the value
        // at entry.
        boolean b = debugFlag;
        renderer = component;
        try {
            try {
                // An optional system property names a debug log file. Any failure while opening it
                // is swallowed, so a bad path never stops construction.
                String debugOutput = System.getProperties().getProperty(stringTable[22]);
                if (debugOutput != null && !debugOutput.equalsIgnoreCase("")) {
                    File file = new File(debugOutput);
                    logStream = new PrintStream(new FileOutputStream(file));
                    System.out.println(stringTable[20] + file.getAbsolutePath());
                }
            } catch (Throwable e) {
            }
            // The config must exist before the modules receive it through setConfig below.
            config = new Config();
            processor = new SessionProcessor(this);
            changeSupport = new PropertyChangeSupport(this);
            this.setAttribute(stringTable[14], stringTable[21]);
            dataHandler = new SessionDataHandler(this);
            callbacks = new SessionCallbacks(this);
            // The settings object is registered as a module too, alongside the four media modules.
            addModule(screenModule);
            addModule(clipboardModule);
            addModule(videoModule);
            addModule(keyboardModule);
            addModule(settings);
            videoModule.setConfig(config);
            clipboardModule.setConfig(config);
            screenModule.setConfig(config);
            keyboardModule.setConfig(config);
            String debugProperty = System.getProperties().getProperty(stringTable[23]);
            // Debug output in the config turns on only when the property is present and matches
            // the compared text, ignoring case.
            if (debugProperty != null && debugProperty.equalsIgnoreCase("")) {
                config.setDebug(true);
            }
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        // When the transport debug switch is on, each new instance sets the shared debugFlag to
        // the opposite of its value at entry, so two constructions in a row restore it.
        if (TransportOptions.debugFlag) {
            debugFlag = !b;
        }
    }

    @Override
    public void dispose() {
        // The processor is shut down before its reference is dropped. After dispose, the module
        // getters return null.
        processor.shutdown();
        clipboardModule = null;
        screenModule = null;
        videoModule = null;
        keyboardModule = null;
        settings = null;
        processor = null;
        super.dispose();
    }

    public VideoModule getVideoModule() {
        return videoModule;
    }

    public KeyboardModule getKeyboardModule() {
        return keyboardModule;
    }

    public ClipboardModule getClipboardModule() {
        return clipboardModule;
    }

    public ScreenModule getScreenModule() {
        return screenModule;
    }

    public void setForceAltConnect(boolean b) {
        forceAltConnect = b;
    }

    public void setRetryLimit(int limit) {
        retryLimit = limit;
    }

    public void addEventListener(SessionListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }

    /**
     * Stores the value and notifies listeners. PropertyChangeSupport skips the event when the old
     * and new values are equal and non-null, so storing the same value again is silent.
     */
    public void putProperty(String key, Object newValue) {
        Object oldValue = properties.put(key, newValue);
        changeSupport.firePropertyChange(key, oldValue, newValue);
    }

    /**
     * Same behaviour as putProperty; both share one map and one change support.
     */
    public void setProperty(String key, Object newValue) {
        Object oldValue = properties.put(key, newValue);
        changeSupport.firePropertyChange(key, oldValue, newValue);
    }

    public byte getConnectionState() {
        return connectionState;
    }

    public void setConnectionState(byte state) {
        // Only a real change fires the event, so a repeated onConnected or onDisconnected does not
        // notify listeners twice.
        if (connectionState != state) {
            connectionState = state;
            setProperty(stringTable[33], new Byte(connectionState));
        }
    }
    
    //~ Methods =========================================================================================================

    public void setCredentials(String userName, String password) {
        // The credentials are read when the next login message is built, so they must be set
        // before startSession or sendHandshake.
        this.userName = userName;
        this.password = password;
    }

    /**
     * Used in file mode to drive a session from any pair of streams. Unlike sendHandshake, its
     * login carries no size or session id.
     */
    protected void startSession(InputStream in, OutputStream out) throws IOException {
        dataIn = new DataInputStream(in);
        dataOut = new DataOutputStream(out);
        sender = new MessageSender(this, this, dataOut);
        // The reader starts before the login is sent, so the first reply is not missed.
        readerThread = new ReaderThread(this);
        readerThread.start();
        // The flag is true for major version 0 or any version from 2 upward; with the default of 2
        // it is true.
        LoginMessage login = new LoginMessage(protocolMajor == 0 || protocolMajor >= 2);
        login.setCredentials(userName, password);
        login.setEncryption(0);
        getSender().send(login);
        // Sets the connection state to 1 right after the login is queued, without waiting for any
        // reply.
        onConnected();
    }
    
    //~ Connection Methods ==============================================================================================
    
    public void connect(Socket socket, int width, int height, boolean proxied, boolean encryptEnabled) throws Exception {
        // Rejects a null socket with an unchecked exception before any state changes.
        if (socket == null) {
            throw new RuntimeException(stringTable[25]);
        }
        try {
            this.proxied = proxied;
            // A proxied socket takes its host and ports from the remote end. The Connector may
            // return a different socket, and that socket is the one initialised.
            if (proxied) {
                host = socket.getInetAddress().getHostAddress();
                port = socket.getPort();
                connectPort = socket.getPort();
                Connector connector = new Connector(host, port, connectRetries, this);
                socket = connector.negotiate(socket);
            }
            initSocket(socket, width, height, encryptEnabled);
        } catch (ConnectException e) {
            e.printStackTrace();
            this.setAttribute(stringTable[14], stringTable[12]);
        } catch (IOException e) {
            e.printStackTrace();
            this.setAttribute(stringTable[14], stringTable[12]);
        }
    }

    public void initSocket(Socket socket, int width, int height, boolean encryptEnabled) throws Exception {
        try {
            // The status attribute is set before any stream is touched, so observers see the
            // connecting state first.
            setAttribute(stringTable[14], stringTable[13]);
            this.socket = socket;
            dataIn = new MonitoredInputStream(this.socket.getInputStream(), null);
            dataIn = new DataInputStream(dataIn);
            // Output is buffered, so bytes reach the socket only when the stream is flushed.
            dataOut = new DataOutputStream(new BufferedOutputStream(this.socket.getOutputStream()));
            sender = new MessageSender(this, this, dataOut);
            // The previous buffer is closed before it is replaced, so only one output buffer
            // writes to the stream.
            if (outputBuffer != null) {
                outputBuffer.close();
            }
            outputBuffer = new OutputBuffer(
                    this,
                    dataOut,
                    10,
                    -1);
            // Any earlier reader is stopped first, so only one thread reads the new socket.
            if (readerThread != null) {
                readerThread.shutdown();
            }
            readerThread = new ReaderThread(this);
            readerThread.start();
        } catch (ConnectException e) {
            e.printStackTrace();
            this.setAttribute(stringTable[14], stringTable[12]);
        }
        // Runs even after the ConnectException branch above has reported a failure.
        sendHandshake(width, height, encryptEnabled);
    }

    /**
     * Sends the primary login with credentials, screen size, sessionId and the chosen encryption
     * flag. On any failure it reports the status, disconnects and rethrows as an IOException
     * carrying only the message.
     */
    public void sendHandshake(int width, int height, boolean encryptEnabled) throws IOException, Exception {
        try {
            LoginMessage login = new LoginMessage(protocolMajor == 0 || protocolMajor >= 2);
            login.setCredentials(userName, password);
            login.setEncryption(0);
            login.setWidth(width);
            login.setHeight(height);
            login.setSessionId(sessionId);

            // This line decides the flag that is sent: 1 if encryption is requested, else 0.
            login.setEncryption(encryptEnabled ? 1 : 0);


            getSender().send(login);

            return;

        } catch (Exception exception) {
            exception.printStackTrace();
            this.setAttribute(stringTable[14], stringTable[12]);
            disconnect();
            throw new IOException(exception.getMessage());
        }
    }

    /**
     * Replays a recorded session file. The output goes to a temporary swap file that is deleted
     * when the JVM exits, and fileMode makes later ticks and disconnects behave accordingly.
     */
    public void connectFromFile(File file) throws IOException {
        boolean b = debugFlag;
        try {
            fileMode = true;
            FileInputStream in = new FileInputStream(file);
            File swap = java.nio.file.Files.createTempFile(stringTable[26], stringTable[28]).toFile();
            swap.deleteOnExit();
            FileOutputStream out = new FileOutputStream(swap);
            dataOut = new DataOutputStream(out);
            // Files starting with "DVC" carry a text header that ends with ":END".
            if (in.read() == 68 && in.read() == 86 && in.read() == 67) {
                // The header collects characters until the four-byte end marker. Bytes that only
                // partly match the marker are appended as read, and scanning resumes after them.
                StringBuffer header = new StringBuffer();
                while (true) {
                    scan:
                    {
                        // The header is capped at 1024 characters. At end of file read returns -1,
                        // which keeps being appended, so a file without the marker fills the cap
                        // and fails below.
                        if (header.length() < 1024) {
                            int byt = in.read();
                            if (byt == 58) {
                                int nextByt = in.read();
                                marker:
                                {
                                    if (nextByt != 69) {
                                        header.append((char) byt).append((char) nextByt);
                                        if (!b) {
                                            break marker;
                                        }
                                    }
                                    int thirdByt = in.read();
                                    if (thirdByt != 78) {
                                        header.append((char) byt).append((char) nextByt).append((char) thirdByt);
                                        if (!b) {
                                            break marker;
                                        }
                                    }
                                    int fourthByt = in.read();
                                    if (fourthByt == 68) {
                                        // The only normal exit from the scan; the stream is now
                                        // positioned just after the marker.
                                        break scan;
                                    }
                                    // Three marker bytes followed by a different fourth are all
                                    // kept in the header text.
                                    header.append((char) byt).append((char) nextByt).append((char) thirdByt)
                                            .append((char) fourthByt);
                                }
                                if (b) {
                                    header.append((char) byt);
                                }
                            } else {
                                header.append((char) byt);
                            }
                            if (!b) {
                                continue;
                            }
                        }
                    }
                    getLogger().writeLine(stringTable[29] + header.toString());
                    // Reached only when the header is 1024 characters or longer, meaning no end
                    // marker was found in time.
                    if (header.length() >= 1024) {
                        throw new IOException(stringTable[30]);
                    }
                    // The protocol number is taken from the lowercased header, starting seven
                    // characters past the start of the searched token and running up to the next
                    // space. For example, "3" followed by a space at that position gives protocol
                    // 3.
                    int indexOfProtocol = header.toString().toLowerCase().indexOf(stringTable[31]);
                    if (indexOfProtocol != -1) {
                        int indexOfSpace = header.toString().toLowerCase()
                                .indexOf(" ", indexOfProtocol + 7);
                        if (indexOfSpace != -1) {
                            String protocolStr = header.toString().toLowerCase()
                                    .substring(indexOfProtocol + 7, indexOfSpace).trim();
                            // Text that is not a number is printed and falls back to protocol 1.
                            // With no space after the number, the handler's protocol is left
                            // unchanged.
                            int protocol = 1;
                            try {
                                protocol = Integer.parseInt(protocolStr);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                            protocolHandler.setProtocol(protocol);
                        }
                    }
                    if (b) {
                        break;
                    }
                    // When debugFlag is clear at entry, the session starts from just after the
                    // header, so the header bytes are never parsed as messages.
                    startSession(in, out);
                    return;
                }
            }
            // Without the three-byte signature, the file is reopened so that the bytes consumed by
            // the check are replayed from the start.
            in.close();
            in = new FileInputStream(file);
            startSession(in, out);
        } catch (IOException e) {
            // An IOException passes through unchanged; any other exception becomes an IOException
            // with its message only.
            throw e;
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }
    }

    public void printError(Throwable t) {
        t.printStackTrace();
    }

    public void startKeepAlive() {
        // The old thread is stopped first, so only one keep-alive runs at a time.
        if (keepAliveThread != null) {
            keepAliveThread.shutdown();
        }
        keepAliveThread = new KeepAliveThread(this);
        keepAliveThread.start();
    }

    /**
     * Sends enable, a fixed 1024 by 768 resolution and a clipboard message, marks the client
     * connected, then swaps in a fresh output buffer on dataOut.
     */
    public void sendInitialize() throws IOException {
        setAttribute(stringTable[14], stringTable[15]);
        sender.send(new EnableMessage(true));
        sender.send(new ResolutionMessage(1024, 768));
        sender.send(new ClipboardMessage());
        onConnected();
        if (outputBuffer != null) {
            outputBuffer.close();
        }
        outputBuffer = new OutputBuffer(
                this,
                dataOut,
                10,
                -1);
    }

    /**
     * Does nothing in file mode. Otherwise it opens the secondary socket, applies the read
     * timeout, builds the buffered streams and writer thread, sends the session and client ids,
     * and then activates the processor.
     */
    public void connectAndAuthenticate() throws Exception {
        boolean b = debugFlag;
        if (!fileMode) {
            open:
            {
                if (proxied) {
                    Connector connector = new Connector(host, connectPort, connectRetries, this);
                    connector.setMajorVersion(protocolMajor);
                    connector.setMinorVersion(protocolMinor);
                    dataSocket = connector.openProxiedSocket();
                    // Because && binds tighter than ||, the server version is adopted when its
                    // major is higher, or when the majors match and its minor is at least the
                    // client's. From 2.34, a server at 2.35 gives 2.35 and a server at 2.30 gives
                    // 2.33.
                    if (connector.getMajorVersion() > protocolMajor
                            || connector.getMajorVersion() == protocolMajor && connector.getMinorVersion() >= protocolMinor) {
                        protocolMajor = connector.getMajorVersion();
                        protocolMinor = connector.getMinorVersion();
                        if (b) {
                            protocolMajor = 2;
                            protocolMinor = 33;
                        }
                    } else {
                        protocolMajor = 2;
                        protocolMinor = 33;
                    }
                    // With debugFlag clear, the proxied path leaves the block here, so only
                    // directly opened sockets get the no-delay and buffer settings below.
                    if (!b) {
                        break open;
                    }
                }
                direct:
                {
                    // With debugFlag clear, this path uses openSocket and skips the plain Socket
                    // below; with it set, the plain socket replaces the negotiated one.
                    if (forceAltConnect) {
                        dataSocket = openSocket(host, connectPort, false);
                        if (!b) {
                            break direct;
                        }
                    }
                    dataSocket = new Socket(host, connectPort);
                }
                dataSocket.setTcpNoDelay(true);
                dataSocket.setReceiveBufferSize(32768);
            }
            // The read timeout defaults to 30000 ms. The attribute may be an Integer or text such
            // as " 15000 ", which is trimmed to give 15000; unparseable text is logged and the
            // default stays.
            Object timeoutVal = getAttribute(stringTable[6]);
            int timeout = 30000;
            if (timeoutVal != null) {
                try {
                    Integer temp = null;
                    if (timeoutVal instanceof Integer) {
                        temp = (Integer) timeoutVal;
                    } else {
                        temp = new Integer(timeoutVal.toString().trim());
                    }
                    timeout = temp.intValue();
                } catch (NumberFormatException e) {
                    logInfo(stringTable[5], stringTable[2] + timeoutVal.toString() + "");
                }
            }
            dataSocket.setSoTimeout(timeout);
            // This must run before the send below, because it creates secondarySender and starts
            // the writer thread.
            initBufferedStreams(dataSocket.getInputStream(), dataSocket.getOutputStream());
            SessionIdMessage message = new SessionIdMessage();
            message.setSessionId(sessionId);
            message.setClientId(clientId);
            // When logging is on, the first four encoded bytes are logged with sessionId and the
            // next four with clientId, each only if the message is long enough.
            if (getLogger().isEnabled()) {
                byte[] bytes = message.getBytes();
                logInfo(stringTable[5], stringTable[7] + sessionId);
                if (bytes.length > 3) {
                    logInfo(stringTable[5],
                            stringTable[7] + bytes[0] + stringTable[3] + bytes[1] + stringTable[3]
                                    + bytes[2] + stringTable[3] + bytes[3]);
                }
                logInfo(stringTable[5], stringTable[4] + clientId);
                if (bytes.length > 7) {
                    logInfo(stringTable[5],
                            stringTable[4] + bytes[4] + stringTable[3] + bytes[5] + stringTable[3]
                                    + bytes[6] + stringTable[3] + bytes[7]);
                }
            }
            // The send holds the instance lock that disconnect also takes, so a concurrent
            // disconnect cannot close the sender in the middle of it.
            synchronized (this) {
                secondarySender.send(message);
            }
            // The processor starts only after the id message has been handed to the secondary
            // sender.
            processor.activate();
        }
    }

    /**
     * Synchronised and one-shot. In file mode it first drains the processor, then stops the
     * threads, closes the sockets, buffers, senders and input streams, and finally reports the
     * disconnected state.
     */
    public synchronized void disconnect() throws IOException {
        if (closed) {
            return;
        }
        // Set before any teardown step, so a second call, including one from close, returns at
        // once.
        closed = true;
        if (fileMode) {
            System.out.println(stringTable[10]);
            // Pending recorded data is drained before the threads and streams go away.
            processor.drain(0);
            System.out.println(stringTable[8]);
        }
        getLogger().writeLine(stringTable[9]);
        // The threads are stopped before their sockets and streams are closed beneath them.
        if (keepAliveThread != null) {
            keepAliveThread.shutdown();
            keepAliveThread = null;
        }
        if (readerThread != null) {
            readerThread.shutdown();
            readerThread = null;
        }
        if (writerThread != null) {
            writerThread.shutdown();
            writerThread = null;
        }
        if (processor != null) {
            processor.shutdown();
        }
        if (socket != null) {
            socket.close();
            socket = null;
        }
        if (dataSocket != null) {
            dataSocket.close();
            dataSocket = null;
        }
        if (outputBuffer != null) {
            outputBuffer.close();
            outputBuffer = null;
        }
        if (sender != null) {
            sender.close();
            sender = null;
        }
        if (secondarySender != null) {
            secondarySender.close();
            secondarySender = null;
        }
        // The input streams are closed but their references are kept.
        if (dataIn != null) {
            dataIn.close();
        }
        if (bufferedIn != null) {
            bufferedIn.close();
        }
        if (recordStream != null) {
            recordStream.close();
        }
        // Runs last, so listeners see state 0 only after every resource has been released.
        onDisconnected();
    }

    /**
     * The static encryptEnabled chooses whether secondary input is decrypted. Both directions are
     * buffered, and the writer thread starts only after secondarySender exists.
     */
    void initBufferedStreams(InputStream in, OutputStream out) throws Exception {
        if (encryptEnabled) {
            DecryptInputStream decryptor = new DecryptInputStream(in);
            decryptor.setOutput(outStream);
            in = decryptor;
        }
        BufferedOutputStream bos = new BufferedOutputStream(out);
        BufferedInputStream bis = new BufferedInputStream(in);
        bufferedOut = new DataOutputStream(bos);
        bufferedIn = new DataInputStream(bis);
        secondarySender = new MessageSender(this, this, bufferedOut);
        writerThread = new WriterThread(this);
        writerThread.start();
    }

    /**
     * Called once per processed unit. Every threshold ticks it either adds to an acknowledgement
     * still pending or sends a new one carrying the count. With threshold 3, ticks 1 and 2 only
     * count, and tick 3 sends a count of 3.
     */
    public void processTick() {
        boolean b = debugFlag;
        try {
            synchronized (flowControl) {
                counter++;
                if (counter >= threshold) {
                    send:
                    {
                        // With debugFlag clear, a pending acknowledgement absorbs the count and
                        // nothing new is sent.
                        if (flowControl.isPending()) {
                            flowControl.addCount(counter);

                            if (!b) {
                                break send;
                            }
                        }
                        flowControl.setCount(counter);
                        // File mode never sends acknowledgements. The secondary sender is
                        // preferred, and the primary one is used only when there is no secondary
                        // sender.
                        if (!fileMode) {
                            if (secondarySender != null) {
                                secondarySender.send(flowControl);

                                if (!b) {
                                    break send;
                                }
                            }
                            if (sender != null) {
                                sender.send(flowControl);
                            }
                        }
                    }
                    // If a send throws, this reset is skipped, so the next tick sends the
                    // accumulated count plus one.
                    counter = 0;
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public void notifyEvent(int event, int id, String message) {
        // Events are dropped while no frame listener is set.
        if (frameListener != null) {
            frameListener.onEvent(event, id, message);
        }
    }

    private Socket openSocket(String address, int port, 
            boolean encryptEnabled) throws Exception {
        Socket socket = null;
        Connector connector = new Connector(address, port, connectRetries, this);
        connector.setMajorVersion(protocolMajor);
        connector.setMinorVersion(protocolMinor);
        socket = connector.openSocket();
        // Falls back to 2.33 when the server is older than the client, or whenever debugFlag is
        // set; otherwise the server's version is used.
        if (connector.getMajorVersion() < protocolMajor
                || connector.getMajorVersion() == protocolMajor && connector.getMinorVersion() < protocolMinor || debugFlag) {
            protocolMajor = 2;
            protocolMinor = 33;
        } else {
            protocolMajor = connector.getMajorVersion();
            protocolMinor = connector.getMinorVersion();
        }
        return socket;
    }

    public void setClientId(int newClientID) {
        clientId = newClientID;
    }

    @Override
    public DataHandler getDataHandler() {
        return dataHandler;
    }

    @Override
    public CallbackHandler getCallbackHandler() {
        return callbacks;
    }

    /**
     * Goes through the primary sender, so it needs an established connection.
     */
    public void sendHeartbeat() {
        getSender().send(new com.valtarex.kvm.session2.message.HeartbeatMessage());
    }

    public OutputBuffer getOutputBuffer() {
        return outputBuffer;
    }

    public void setStatus(int value) {
        status = value;
    }

    public int getStatus() {
        return status;
    }

    public MessageSender getSender() {
        return sender;
    }

    public void logInfo(String info) {
        getLogger().writeLine(stringTable[24] + info);
    }

    public void logInfo(String method, String info) {
        getLogger().writeLine(method + stringTable[32] + info);
    }

    public void logError(String method, String info, Throwable t) {
        getLogger().writeLine(method + stringTable[32] + info);
        t.printStackTrace();
    }

    @Override
    public void sendClose() throws IOException {
        // The close message is sent only if a primary sender exists; otherwise only the log line
        // is written.
        getLogger().writeLine(stringTable[11]);
        MessageSender sender = getSender();
        if (sender != null) {
            sender.send(new CloseMessage());
        }
    }

    public void sendRate(int rate) {
        getLogger().writeLine(stringTable[1] + rate + stringTable[0]);
        MessageSender sender = getSender();
        if (sender != null) {
            sender.send(new RateMessage(rate));
        }
    }

    /**
     * Maps numeric command types to messages and sends them on the primary sender. It returns 1
     * only when a login name is missing, otherwise 0. A message is dropped without error when
     * there is no sender.
     */
    @Override
    public int sendCommand(int type, Object value, Object name) throws IOException {
        boolean b = debugFlag;
        int result = 0;
        try {
            Message message = null;
            switch (type) {
                case 1:
                    // Without a login name this logs and returns 1, sending nothing while
                    // debugFlag is clear.
                    if (loginName == null) {
                        getLogger().writeLine(stringTable[17]);
                        result = 1;
                        if (!b) {
                            return result;
                        }
                    }
                    message = new LoginNameMessage();
                    ((LoginNameMessage) message).setLoginName(loginName);
                    ((LoginNameMessage) message).setValue(value);
                    break;

                case 2:
                    message = new com.valtarex.kvm.session2.message.SettingMessage();
                    ((com.valtarex.kvm.session2.message.SettingMessage) message).setValue(value);
                    // A setting is also recorded as a client attribute, so the last value sent
                    // stays readable locally.
                    setAttribute(stringTable[16], value);
                    break;

                case 3:
                    message = new KeyStateMessage();
                    ((KeyStateMessage) message).setDown(value.equals(KeyState.DOWN));
                    ((KeyStateMessage) message).setKeyCode(((Integer) name).intValue());
                    break;

                case 4:
                    message = new ResetMessage();
                    break;

                case 5:
                    // Delegates to sendRate and returns 0 while debugFlag is clear; with it set,
                    // control falls into case 6.
                    sendRate(((Integer) value).intValue());
                    if (!b) {
                        return 0;
                    }
                case 6:
                    // The value must be a Boolean; any other type raises a ClassCastException,
                    // which becomes the IOException below.
                    message = new EnableMessage(((Boolean) value).booleanValue());
                    break;

                default:
                    getLogger().logInfo(stringTable[5], stringTable[18] + type);
                    return 0;
            }
            if (message != null && getSender() != null) {
                getSender().send(message);
            }
            return result;
        } catch (Throwable e) {
            throw new IOException(stringTable[19] + e.getMessage());
        }
    }

    public SessionSettings getSettings() {
        return settings;
    }

    @Override
    public EventHandler getEventHandler() {
        return eventHandler;
    }

    public void fireCredentialsReceived(String server, String key) {
        boolean b = debugFlag;
        // Every registered listener is cast to SessionListener, which holds for listeners added
        // through addEventListener. With debugFlag set, only the first listener is notified.
        PropertyChangeListener[] listeners = changeSupport.getPropertyChangeListeners();
        for (int i = 0; i < listeners.length; i++) {
            ((SessionListener) listeners[i]).temporaryCredentialsReceived(server, key);
            if (b) {
                break;
            }
        }
    }

    // Ends the session: the close message, then disconnect (if that has not run yet).
    public void close() throws IOException {
        if (!closed) {
            try {
                // The close message goes out while the sender still exists; disconnect then
                // releases everything.
                sendClose();
            } catch (UncheckedIOException e) {
                // the server has gone; the session ends all the same
            }
            disconnect();
        }
    }

    @Override
    public void onConnected() {
        // The state is set before the base handling, so property listeners hear it first.
        setConnectionState((byte) 1);
        super.onConnected();
    }

    @Override
    public void onDisconnected() {
        setConnectionState((byte) 0);
        super.onDisconnected();
    }

    /**
     * The screen module doubles as the image target that receives decoded pictures.
     */
    public ImageTarget getImageTarget() {
        return screenModule;
    }

    public ProtocolHandler getMouse() {
        return mouseHandler;
    }

    public InputHandler getKeyboard() {
        return inputHandler;
    }

    /**
     * The decoder and the viewer are the same video module instance.
     */
    public VideoModule getDecoder() {
        return videoModule;
    }

    public VideoModule getViewer() {
        return videoModule;
    }

    public Component getRenderer() {
        return renderer;
    }

    // mask 3: scale and quality.
    public void setVideoQuality(int mask, Integer scale, Integer quality) throws IOException {
        // The mask and the two values are packed into one Integer array and sent as a type 2
        // setting. For example, setVideoQuality(3, 50, 80) sends {3, 50, 80}, which is also stored
        // as an attribute.
        sendCommand(2, new Integer[] {Integer.valueOf(mask), scale, quality}, null);
    }

    public void updateRegion(int x, int y, byte[] data) throws IOException {
        // Region updates are ignored while the video module is not running.
        if (videoModule.isRunning()) {
            screenModule.update(x, y, data);
        }
    }

    public void setConnectDetails(HashMap details) {
        connectDetails = details;
    }

    public HashMap getConnectDetails() {
        return connectDetails;
    }

    public void setConnectOptions(int options) {
        connectOptions = options;
    }

    public void completeHandshake() {
        // Only records that the login finished; no message is sent.
        loggedIn = true;
    }

    public void setHeader(String name, String value) {
        setAttribute(name, value);
    }

    public void updateSetting(String key, Integer value) {
        // Unlike setHeader, this goes through the property map and fires a change event.
        setProperty(key, value);
    }

    public void applyDiagnostics(String text) {
        logInfo(text);
    }

    /**
     * Fires an event without storing the value in the property map, unlike setProperty.
     */
    public void firePropertyChange(String key, Object oldValue, Object newValue) {
        changeSupport.firePropertyChange(key, oldValue, newValue);
    }
}
