package com.valtarex.ibm.amm;

import com.valtarex.app.Configuration;
import com.valtarex.app.dialogs.Owner;
import com.valtarex.session2.SessionClient;
import com.valtarex.kvm.client.logging.DirtyRegion;
import com.valtarex.kvm.client.logging.DebugLogger;
import com.valtarex.logging.ConsoleLogger;
import com.valtarex.kvm.client.options.Options;
import com.valtarex.kvm.client.VideoQuality;
import com.valtarex.kvm.client.KVMSession;
import com.valtarex.kvm.client.ImageDecoder;
import com.valtarex.kvm.client.ImageTarget;
import com.ibm.asm.remotekvm.Decoder;
import com.ibm.asm.remotekvm.DecoderListener;
import com.ibm.asm.remotekvm.VideoController;

import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.ImageProducer;
import java.awt.image.MemoryImageSource;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;

import javax.swing.JFrame;

/**
 *  Decoder implementation that drives an AVSP KVM session and
 *  forwards its video and status events to the registered listeners.
 */
public class AVSPComponent implements Decoder, ImageDecoder
{
    public final static String CTXT = fromXorChars(toXorChars(""));
    // Output debug traces if this is true
    public final static boolean DEBUG         = false;


    // These are needed for the Decoder interface
    public final static String DECODER_VERSION_NAME             = fromXorChars(toXorChars(""));

    // The non-standard encodings supported by this decoder
    public final static String[] SUPPORTED_ENCODINGS = 
    {
        fromXorChars(toXorChars(""))
    };
    
    /** Mostly debug logging */
    protected DebugLogger debugLog = ConsoleLogger.getInstance();

    /** Array of DecoderListeners */
    protected ArrayList   m_listenerList = new ArrayList();
    /** PropertyChangeListeners support */
    protected PropertyChangeSupport m_propertyChangeSupport = new PropertyChangeSupport(this);

    /** Whether mouse events are sent in relative mode */
    protected boolean m_relativeMouseMode = true;
    /** Object that handles Session events */
    protected AVSPSessionListener m_kvmSessionListener = new AVSPSessionListener(this);
    
    /** Region of the frame buffer changed since the last image update */
    protected DirtyRegion m_dirtyRegion = new DirtyRegion();
    /** 
     * ImageProducer backed by the session's frame buffer; recreated
     * whenever the video properties change.
     */
    protected MemoryImageSource m_imageProducer;
    /** In case the decoder needs to block until the session is created */
    protected Object sessionCreationMonitor = new Object();
    /** How long to block until the session is created (in ms) */
    private static final int SESSION_CREATION_TIMEOUT = 30*1000;

    /** Video controller set by the host application */
    protected VideoController m_videoController;
    /** The KVM session */
    protected SessionClient m_kvmSession;
    protected Owner dialogOwner;
    protected JFrame targetFrame;
    
    /** Reusable default (empty) constructor */
    public AVSPComponent()
    {
        /*
         * set debug level and log file location
         */
        int logLevel = 0;
        String logFile = null;

        String envLevel;

        
        // set the debug log level
        envLevel = System.getProperties().getProperty(strings[12]); //$NON-NLS-1$

        if (envLevel != null) {
            envLevel = envLevel.trim();
            try {
                logLevel = Integer.parseInt(envLevel);
                Level	levels[] = {
                        Level.OFF,
                        Level.SEVERE,
                        Level.WARNING,
                        Level.INFO,
                        Level.CONFIG,
                        Level.FINE,
                        Level.FINER,
                        Level.FINEST
                };
                if (logLevel == 0) {
                    debugLog.setLevel(Level.OFF);
                }else if ((0 < logLevel) && (logLevel < levels.length)) {
                    debugLog.setLevel(levels[logLevel]);
                }
            } catch (java.lang.NumberFormatException e) {
                System.out.println(strings[11]); //$NON-NLS-1$
            }
        }

        // set the log file's location
        try {
            // get log location
            logFile = System.getProperties().getProperty(strings[9]); //$NON-NLS-1$
            // only when a log level was set
            if ((logFile != null) && (logLevel != 0)) {
                File file = new File(logFile);
                File logfilePath = java.nio.file.Files.createTempFile(file.toPath(), strings[15], strings[7]).toFile(); //$NON-NLS-1$ //$NON-NLS-2$
                System.out.println(strings[14]+logfilePath.getAbsolutePath()); //$NON-NLS-1$
                PrintStream ps = new PrintStream(new FileOutputStream(logfilePath));
                ((ConsoleLogger) debugLog).setOut(ps);
            }
        } catch (IOException e) {
            System.out.println(strings[16]+e.getMessage());
            e.printStackTrace();
        }

        // optional logger switches
        String debugData = System.getProperties().getProperty(strings[8]); //$NON-NLS-1$
        if(debugData != null){
            debugData = debugData.trim();
            if(debugData.equalsIgnoreCase(strings[10]) //$NON-NLS-1$
             ||  debugData.equalsIgnoreCase("")){ //$NON-NLS-1$
                debugLog.setDataEnabled(true);
            }
        }
        
        String debug = System.getProperties().getProperty(strings[13]); //$NON-NLS-1$
        if(debug != null){
            debug = debug.trim();
            if(debug.equalsIgnoreCase(strings[10]) //$NON-NLS-1$
              || debug.equalsIgnoreCase("")){ //$NON-NLS-1$
                debugLog.setEnabled(true);
            }else{
                debugLog.setEnabled(false);
            }
        }
    }


    /**
     * Creates this component, being sure to register the
     * PropertyChangeListener before returning
     * @param listener the PropertyChangeListener
     */
    public AVSPComponent(PropertyChangeListener listener)
    {
        this();
        addPropertyChangeListener(listener);
    }


    /** 
     * Allow direct access to the underlying session object. 
     * Use with caution
     * return a reference to the KVM Session, session object
     */
    public KVMSession getKVMSession()
    {
        return m_kvmSession;
    }

    /**
     * An AWT frame used as owner of the session's windows
     *
     * @param frame the new frame to use
     */
    public void setMainFrame(JFrame frame)
    {
        targetFrame = frame;
    }
    
    //
    // PropertyChangeSupport methods
    //

    /**
     * @param listener the PropertyChangeListener to add
     */
    public void addPropertyChangeListener(PropertyChangeListener listener)
    {
        m_propertyChangeSupport.addPropertyChangeListener(listener);
    }

    /**
     * @param listener the PropertyChangeListener to remove
     */
    public void removePropertyChangeListener(PropertyChangeListener listener)
    {
        m_propertyChangeSupport.removePropertyChangeListener(listener);
    }

    /**
     * Check to see if the argument listener is in the current list of
     * PropertyChangeListeners
     * @param listener to check for
     * @return true if the argument listener is in the list
     */
    public boolean isPropertyChangeListener(PropertyChangeListener listener)
    {
        int iV = AVSPComponent.breakFlag;
        PropertyChangeListener[] listeners =
            m_propertyChangeSupport.getPropertyChangeListeners();
        for (int i = 0; i < listeners.length; i++)
        {
            if (listeners[i] == listener)
            {
                	return true;
            }
            if(iV!=0)
            	break;
        }
        return false;
    }

    /**
     * callback to notify clients that one of the watched properties has
     * changed
     */
    public void propertyChanged(String propertyName,
            Object newValue,
            Object oldValue)
    {
    }

    //
    // Decoder interface methods
    //
    /**
     * @return an array describing the non-standard encodings supported by this decoder
     */
    public String[] getSupportedEncodings()
    {
        return SUPPORTED_ENCODINGS;
    }

    /**
     * Set the session's video controller
     * @param controller the new video controller
     */
    public void setVideoController(VideoController controller)
    {
        m_videoController = controller;
    }

    /**
     * Allows the caller to check against the old value before
     * sending a setVideoController() method
     * @param controller to check against
     * @return true if the controller's are the same instance
     */
    public boolean isVideoController(VideoController controller)
    {
        return m_videoController == controller;
    }

    /**
     * @return the current video controller
     */
    public VideoController getVideoController()
    {
        return m_videoController;
    }

    /**
     * @param listener used for callbacks
     */
    public void addDecoderListener(DecoderListener listener)
    {
        synchronized (m_listenerList) {
            m_listenerList.add(listener);
        }
    }

    /**
     * @param listener to remove
     */
    public void removeDecoderListener(DecoderListener listener)
    {
        synchronized (m_listenerList) {
            m_listenerList.remove(listener);
        }
    }

    /**
     * Search through the list of DecoderListeners looking for an instance.
     * @param listener instance to check for in the firing list
     * @return true if the listener is registered to the listener list 
     */
    public boolean isDecoderListener(DecoderListener listener)
    {
        return m_listenerList.contains(listener);
    }

    /**
     * @return symbolic name for the type of KVM decoder
     */
    public String getDecoderVersionName()
    {
        return DECODER_VERSION_NAME;
    }
    /**
     * @return the height of the video source, 0 without a session
     */
    public int getVideoHeight()
    {
        if (m_kvmSession != null)
        	return m_kvmSession.getImageTarget().getHeight();
        else
        	return 0;
    }

    /**
     * @return the width of the video source, 0 without a session
     */
    public int getVideoWidth()
    {
        if (m_kvmSession != null)
        	return m_kvmSession.getImageTarget().getWidth();
        else
        	return 0;
    }
    /**
     * @return the current MemoryImageSource, or null if none was created yet
     */
    public ImageProducer getImageProducer()
    {
        return m_imageProducer;
    }

    /**
     * Push the dirty region of the frame buffer to the image producer's consumers.
     * @return the dirty rectangle that was updated or null if no update occurred
     */
    public Rectangle triggerImageProducerUpdate()
    {
        Rectangle dirtyRect = null;
        if (m_kvmSession == null)
            return dirtyRect;
        
        ImageTarget target = m_kvmSession.getImageTarget();
        
        synchronized (m_dirtyRegion) {
            if (!m_dirtyRegion.isEmpty()) 
            {
                // if the image hasn't been created yet then m_imageProducer will be null
                if (m_imageProducer != null)
                {
                    int dirtyX = 0, dirtyY = 0, dirtyW = 0, dirtyH = 0;

                    // read the dirty bounds
                    dirtyX = m_dirtyRegion.left;
                    dirtyY = m_dirtyRegion.top;
                    dirtyW = m_dirtyRegion.right - m_dirtyRegion.left;
                    dirtyH = m_dirtyRegion.bottom - m_dirtyRegion.top;
                    
                    // reset the dirty region
                    m_dirtyRegion.set(target.getWidth(), target.getHeight(),0, 0);
                    
                    m_imageProducer.newPixels(dirtyX, dirtyY, dirtyW, dirtyH);
                    dirtyRect = new Rectangle(dirtyX, dirtyY, dirtyW, dirtyH);
                }
            }
        }
        return dirtyRect;
    }
    
    /**
     * Create a new ImageProducer for the current frame buffer
     */
    public void videoPropertyChanged()
    {
        if (m_kvmSession == null)
            return;
        
        ImageTarget target = m_kvmSession.getImageTarget();
        
        if (target != null)
        {
            ColorModel model = target.getColorModel();
            int w = target.getWidth();
            int h = target.getHeight();
            Object pixels = target.getPixels();
           
            if (pixels instanceof byte[]) 
            {
                m_imageProducer = new MemoryImageSource(w, h, model, (byte[]) pixels, 0, w);
            } 
            else 
            {
                m_imageProducer = new MemoryImageSource(w, h, model, (int[]) pixels, 0, w);
            }
            
            //The imageProducer is going to be animated, so requestTopDownLeftRightResend
            m_imageProducer.setAnimated(true);
            m_imageProducer.setFullBufferUpdates(false);
            m_imageProducer.requestTopDownLeftRightResend(null);
            
            // notify others of change
            m_propertyChangeSupport.firePropertyChange(strings[6],
                    null, m_imageProducer);
        }
    }
    
    /**
     * Decoder callback
     * Process this property change event
     * @param width for the new size of the video data
     * @param height for the new size of the video data
     */
    @Override
    public void videoSizeChanged(int width, int height)
    {
    	int iV = AVSPComponent.breakFlag;
        m_kvmSession.getLogger().writeLine(strings[5]+width+""+height+""); //$NON-NLS-1$ //$NON-NLS-2$
        // notify anyone interested
        videoPropertyChanged();

        synchronized (m_listenerList)
        {
            Iterator iterator = m_listenerList.iterator();
            while (iterator.hasNext())
            {
                ((DecoderListener) iterator.next()).videoSizeChanged(width, height);
                if(iV!=0)
                	break;
            }
        }
    }

    
    
    /**
     * Decoder callback
     */
    @Override
    public void videoRegionUpdated(int x, int y, int width, int height)
    {
        // nothing to do here with our pixel model
    }

    /**
     * Decoder callback
     * Forwards the start of a new frame to the listeners
     */
    @Override
    public void newFrameAction()
    {
    	int iV = AVSPComponent.breakFlag;
        synchronized (m_listenerList) 
        {
            Iterator iterator = m_listenerList.iterator();
            while (iterator.hasNext()) 
            {
                ((DecoderListener) iterator.next()).newFrameAction();
                if(iV!=0)
                	break;
            }
        }
    }
    /**
     * Decoder callback
     * Adds the frame's updated region to the dirty region and notifies the listeners
     */
    @Override
    public void frameCompleteAction()
    {
    	int iV = AVSPComponent.breakFlag;
        synchronized (this.m_dirtyRegion) {
            this.m_dirtyRegion.add(m_kvmSession.getImageTarget().getUpdatedRegion());
        }

        synchronized (m_listenerList)
        {
            Iterator iterator = m_listenerList.iterator();
            while (iterator.hasNext())
            {
                ((DecoderListener) iterator.next()).frameCompleteAction();
                if(iV!=0)
                	break;
            }
        }
    }

    // IBM Callback ////////////////////////////////////////////////////////////

    public void IBM_handover_socketobj_to_vendor(Socket socketObj)
    {
        ConnectionThread	conn;
        
        try {
            synchronized (sessionCreationMonitor) {
                conn = new ConnectionThread(this, socketObj);
                conn.start();
                // wait until the connection thread has created the session or the timeout expires
                sessionCreationMonitor.wait(SESSION_CREATION_TIMEOUT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void IBM_handover_socketobj_to_vendor(Socket socketObj, String authToken)
    {
        ConnectionThread	conn;
        
        try {
            synchronized (sessionCreationMonitor) {
                conn = new ConnectionThread(this, socketObj, authToken);
                conn.start();
                // wait until the connection thread has created the session or the timeout expires
                sessionCreationMonitor.wait(SESSION_CREATION_TIMEOUT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // File playback ///////////////////////////////////////////////////////////////////////
    
    public void playFile(File file) throws IOException {
        m_kvmSession = new SessionClient(null);

        // setup the ImageTarget to be updated with remote data
        m_kvmSession.getImageTarget().setImageDecoder(this);
        m_kvmSession.addEventListener(m_kvmSessionListener);
        m_kvmSession.addConnectionListener(m_kvmSessionListener);

        // select the mouse mode
        String defValue = System.getProperties().getProperty(strings[1]); //$NON-NLS-1$
        if (defValue != null && defValue.equalsIgnoreCase("")) { //$NON-NLS-1$
            m_relativeMouseMode = false;
        }

        // read the session from the file
        m_kvmSession.connectFromFile(file);
        startDecoder();
        m_kvmSession.getDecoder().play();
    }

    public void close()
    {
        if (m_kvmSession == null)
            return;

        try {
            m_kvmSession.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        m_kvmSession = null;
    }

    
    public void sendButtonPress(int x, int y, int modifiers, boolean mouse1, boolean mouse2, boolean mouse3) throws IOException{
        if(m_kvmSession == null)
            return;

        if (m_relativeMouseMode)
        {        
            m_kvmSession.getMouse().pressRelative(x, y, modifiers, mouse1, mouse2, mouse3,1);
        }else{
            m_kvmSession.getMouse().pressAbsolute(x, y, modifiers, mouse1, mouse2, mouse3,1);
        }
    }

    public void sendButtonRelease(int x, int y, int modifiers, boolean mouse1, boolean mouse2, boolean mouse3) throws IOException{
        if(m_kvmSession == null)
            return;

        if (m_relativeMouseMode)
        {
            m_kvmSession.getMouse().releaseRelative(x, y, modifiers, mouse1, mouse2, mouse3,1);
        }else{
            m_kvmSession.getMouse().releaseAbsolute(x, y, modifiers, mouse1, mouse2, mouse3,1);
        }
    }

    public void sendKeyPress(int key) throws IOException{
        if(m_kvmSession != null)
            m_kvmSession.getKeyboard().press(key);
    }

    public void sendKeyRelease(int key) throws IOException{
        if(m_kvmSession != null)
            m_kvmSession.getKeyboard().release(key);
    }

    public void sendMouseLocation(int x, int y) throws IOException{
        if(m_kvmSession == null)
            return;

        if (m_relativeMouseMode)
        {
            m_kvmSession.getMouse().moveRelative(x, y);
        }else{
            m_kvmSession.getMouse().moveAbsolute(x, y);
        }
    }

    public short getLEDStatus(){
        if (m_kvmSession == null)
            return 0;
        return m_kvmSession.getConnectionState();
    }

    public void stopDecoder(){
        if (m_kvmSession != null)
            m_kvmSession.getDecoder().stop();
    }

    public void startDecoder(){
        if (m_kvmSession != null)
            m_kvmSession.getDecoder().start();
    }

    // Unsupported Callbacks ///////////////////////////////////////////////////////////////////
    
    public void update(int x, byte[] data)
    {
        throw new UnsupportedOperationException(strings[2]); //$NON-NLS-1$
    }

    // Bandwidth callback ///////////////////////////////////////////////////////////////
    public void ibmc_setVideoBandWidth(float videoBandwidth) throws IOException
    {
    	int iV = AVSPComponent.breakFlag;
        if (m_kvmSession == null)
            throw new IOException(strings[4]);
        

        // map values from 0-100 to a range of 0-8, then limit values to 0-7,
        //The scaleLevels are corresponding to the qualities
        Integer ScaleLevels[] =
        { VideoQuality.SCALE_REDUCED,VideoQuality.SCALE_REDUCED,VideoQuality.SCALE_REDUCED,VideoQuality.SCALE_REDUCED,
          VideoQuality.SCALE_FULL,VideoQuality.SCALE_FULL,VideoQuality.SCALE_FULL,VideoQuality.SCALE_FULL } ;
        //The qualities are corresponding to the ScaleLevels
        Integer Qualities[] =
            { VideoQuality.QUALITY_LOWEST,VideoQuality.QUALITY_LOWER,VideoQuality.QUALITY_LOW,VideoQuality.QUALITY_MEDIUM,
            VideoQuality.QUALITY_MEDIUM,VideoQuality.QUALITY_HIGH,VideoQuality.QUALITY_HIGHER,VideoQuality.QUALITY_HIGHEST} ;

        int index = (int)(videoBandwidth / 12.5);
        // limit the index to [0,7]
        if (index >= ScaleLevels.length)
            index = (ScaleLevels.length - 1);
        if (index < 0)
            index = 0;

        m_kvmSession.setVideoQuality(3, ScaleLevels[index], Qualities[index]);
        if(iV!=0)
        	Options.toggled=(!Options.toggled);
    }

    // Local Utilities ///////////////////////////////////////////////////////////////////
    
    void fireNotifyError(int errorCode, String message, Object exception) {
    	int iV = AVSPComponent.breakFlag;
        synchronized (m_listenerList) {
            for (int i = 0; i < m_listenerList.size(); i++) {
                ((DecoderListener) m_listenerList.get(i)).notifyError(errorCode, message, exception);
                if(iV!=0)
                	break;
            }
        }
    }

    void fireLEDStatus() {
    	int iV = AVSPComponent.breakFlag;
        synchronized (m_listenerList) {
            for (int i = 0; i < m_listenerList.size(); i++) {
                ((DecoderListener) m_listenerList.get(i)).ledStatusChanged(getLEDStatus());
            	if(iV!=0)
                	break;
            }
        }
    }

    void fireSessionStatus(int connEvent) {
    	int iV = AVSPComponent.breakFlag;
        synchronized (m_listenerList) {
            for (int i = 0; i < m_listenerList.size(); i++) {
                ((DecoderListener) m_listenerList.get(i)).sessionStatus(connEvent);
                if(iV!=0)
                	break;
            }
        }
    }	

    void fireKeyBoardLEDStatus(byte leds){
    	int iV = AVSPComponent.breakFlag;
        System.out.println(strings[3]+leds); //$NON-NLS-1$
        synchronized (m_listenerList) {
            for (int i = 0; i < m_listenerList.size(); i++) {
                ((DecoderListener) m_listenerList.get(i)).ledStatusChanged(leds);
                if(iV!=0)
                	break;
            }
        }
    }

    public void logInfo(String msg)
    {
        if (debugLog != null)
        	debugLog.logInfo(CTXT, msg);
        else
        	System.out.println(strings[0] + msg); //$NON-NLS-1$
    }

    public void logError(String msg, Throwable t)
    {
    	if (debugLog != null)
    		debugLog.severe(CTXT, msg, t);
    	else
    	{
    		System.out.println(strings[0] + msg); //$NON-NLS-1$
			t.printStackTrace();
		}
    }

    /// /// Decoded string constants
    private static final String strings[] = {
        fromXorChars(toXorChars("")), 
        fromXorChars(toXorChars("")), 
        fromXorChars(toXorChars("")), 
        fromXorChars(toXorChars("")), 
        fromXorChars(toXorChars("")), 
        fromXorChars(toXorChars("")), 
        fromXorChars(toXorChars("")), 
        fromXorChars(toXorChars("")), 
        fromXorChars(toXorChars("")), 
        fromXorChars(toXorChars("")), 
        fromXorChars(toXorChars("")), 
        fromXorChars(toXorChars("")), 
        fromXorChars(toXorChars("")), 
        fromXorChars(toXorChars("")), 
        fromXorChars(toXorChars("")), 
        fromXorChars(toXorChars("")), 
        fromXorChars(toXorChars("")),  
    };
    
    // a single-character string gets an extra XOR on its only character
    private static final char[] toXorChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x43;
        }
        return chars;
    }
    
    private static final String fromXorChars(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            switch (i % 5) {
                case 0: chars[i] ^= 62;
                    break;
                case 1: chars[i] ^= 42;
                    break;
                case 2: chars[i] ^= 119;
                    break;
                case 3: chars[i] ^= 111;
                    break;
                default: chars[i] ^= 67;
                    break;
             }
        }
        return new String(chars).intern();
    }
    public static int breakFlag =0;

    // Opens the KVM session on a socket handed over by the host application.
    static class ConnectionThread extends Thread {

        Socket			m_socket;
        String			m_authToken = ""; //$NON-NLS-1$
        private static final String strings[] = {
                fromXorChars("".toCharArray()),  
                fromXorChars("".toCharArray()),  
                fromXorChars("".toCharArray()),  
                fromXorChars("".toCharArray()),  
                fromXorChars("".toCharArray()),  
                fromXorChars("".toCharArray()),  
                fromXorChars("".toCharArray()),  
        };
        
        private static final String fromXorChars(char[] chars) {
            for (int i = 0; i < chars.length; i++) {
                switch (i % 5) {
                    case 0: chars[i] ^= 34;
                        break;
                    case 1: chars[i] ^= 112;
                        break;
                    case 2: chars[i] ^= 46;
                        break;
                    case 3: chars[i] ^= 38;
                        break;
                    default: chars[i] ^= 78;
                        break;
                 }
            }
            return new String(chars).intern();
        }

        final AVSPComponent component;
        public ConnectionThread(AVSPComponent component, Socket socketObj){
            super();
            this.component = component;
            m_socket = socketObj;
            m_authToken = strings[0];
        }
        
    	public ConnectionThread(AVSPComponent component, Socket socketObj, String authToken){
            super();
            this.component = component;
            m_socket = socketObj;
            m_authToken = authToken;
        }
        
        @Override
        public void run() {
            try {
                synchronized(component.sessionCreationMonitor){
                    // create a new client session and connect it to this socket
                    component.m_kvmSession = new SessionClient(null);
                    new Configuration().load(strings[2]);
                    if (component.debugLog != null) {
                            component.m_kvmSession.setLogger(component.debugLog);
                    }

                    component.m_kvmSession.getImageTarget().setImageDecoder(component);
                    component.m_kvmSession.addEventListener(component.m_kvmSessionListener);
                    component.m_kvmSession.addConnectionListener(component.m_kvmSessionListener);
                    System.out.println(strings[5]); //$NON-NLS-1$
                    component.dialogOwner = new Owner(component.m_kvmSession,component.targetFrame);
                    // select the mouse mode
                    String defValue = System.getProperties().getProperty(strings[1]); //$NON-NLS-1$
                    if(defValue != null && defValue.equalsIgnoreCase("")){ //$NON-NLS-1$
                        component.m_relativeMouseMode = false;
                    }
        
                    component.m_kvmSession.setCredentials(m_authToken, strings[4]);
                    component.m_kvmSession.connect(m_socket, 1, 0, true, false);
                    
                    component.m_kvmSession.sendHeartbeat();
                    component.sessionCreationMonitor.notifyAll();
                }
            } catch (Exception e) {
                if (component.debugLog != null)
                    component.debugLog.severe(strings[3], strings[6], e);
                component.fireSessionStatus(1);
            }
        }
    }
}
