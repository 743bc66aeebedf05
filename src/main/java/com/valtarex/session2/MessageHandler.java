/*
 * Interface fields are implicitly public static final, so these switch values and the no-op
 * delegate are single shared constants; pendingSwitch is the same Integer as switchA.
 */
package com.valtarex.session2;

import com.valtarex.keyboard.session2.messages.DelegateMessage;

// What MessageDispatcher names unqualified: the switch values it reports and its delegate.
public interface MessageHandler {
    Integer switchA = 0;
    Integer switchB = 1;
    Integer switchC = 2;
    Integer switchD = 3;
    Integer switchE = 4;
    Integer switchF = 5;
    Integer pendingSwitch = switchA;

    // Delegated messages carry nothing this client handles.
    Delegate delegateHandler = new Delegate() {
        public void handle(DelegateMessage message) {
        }
    };

    interface Delegate {
        void handle(DelegateMessage message);
    }
}
