package com.valtarex.ibm.amm;

import com.valtarex.app.Configuration;
import com.valtarex.app.dialogs.Owner;
import com.valtarex.session2.SessionClient;

import java.net.Socket;

// Opens the KVM session on a socket handed over by the host application.
class AVSPComponent$ConnectionThread extends Thread {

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
    public AVSPComponent$ConnectionThread(AVSPComponent avspcomponents, Socket socketObj){
        super();
        this.component = avspcomponents;
        m_socket = socketObj;
        m_authToken = strings[0];
    }
    
	public AVSPComponent$ConnectionThread(AVSPComponent avspcomponents, Socket socketObj, String authToken){
        super();
        this.component = avspcomponents;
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
                component.sdc = new Owner(component.m_kvmSession,component.targetFrame);
                // select the mouse mode
                String defValue = System.getProperties().getProperty(strings[1]); //$NON-NLS-1$
                if(defValue != null && defValue.toString().equalsIgnoreCase("")){ //$NON-NLS-1$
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
