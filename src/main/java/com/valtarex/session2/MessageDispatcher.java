package com.valtarex.session2;

import com.valtarex.keyboard.core.protocol.Message;
import com.valtarex.keyboard.session2.messages.AckMessage;
import com.valtarex.keyboard.session2.messages.CodecMessage;
import com.valtarex.keyboard.session2.messages.CursorMessage;
import com.valtarex.keyboard.session2.messages.DebugInfoMessage;
import com.valtarex.keyboard.session2.messages.DelegateMessage;
import com.valtarex.keyboard.session2.messages.DiagnosticsMessage;
import com.valtarex.keyboard.session2.messages.EmptyMessage;
import com.valtarex.keyboard.session2.messages.FrameAckMessage;
import com.valtarex.keyboard.session2.messages.FrameReportMessage;
import com.valtarex.keyboard.session2.messages.HeaderMessage;
import com.valtarex.keyboard.session2.messages.IdleMessage;
import com.valtarex.keyboard.session2.messages.IndexMessage;
import com.valtarex.keyboard.session2.messages.ModeMessage;
import com.valtarex.keyboard.session2.messages.NoopMessage;
import com.valtarex.keyboard.session2.messages.NullMessage;
import com.valtarex.keyboard.session2.messages.PingMessage;
import com.valtarex.keyboard.session2.messages.RegionMessage;
import com.valtarex.keyboard.session2.messages.ReleaseMessage;
import com.valtarex.keyboard.session2.messages.ResetMessage;
import com.valtarex.keyboard.session2.messages.SettingsMessage;
import com.valtarex.keyboard.session2.messages.StateMessage;
import com.valtarex.keyboard.session2.messages.SwitchMessage;
import com.valtarex.keyboard.session2.messages.SyncMessage;
import com.valtarex.keyboard.session2.messages.TargetMessage;
import com.valtarex.keyboard.session2.messages.VersionMessage;

import java.net.ConnectException;

public class MessageDispatcher implements com.valtarex.session2.MessageHandler {
    protected SessionClient session;

    protected boolean replyPending = false;

    private boolean debugEnabled = false;

    public MessageDispatcher(SessionClient session) {
        this.session = session;

        String debugValue = System.getProperties().getProperty(strings[0]);
        if (debugValue != null) {
            debugValue = debugValue.toLowerCase();
            if (debugValue.startsWith(strings[1])) {
                debugEnabled = true;
            }
        }
    }

    void dispatchMessage(Message message) {
            try {
                if (session.logStream != null) {
                    session.logStream.println(strings[44]
                            + Integer.toHexString(message.getMessageId()) + strings[45]
                            + message.getMessageName() + strings[42] + message
                            .getMessageLength() + strings[43]);
                }
                switch (message.getMessageId()) {
                    case 33540:
                        handleFrameReport((FrameReportMessage) message);
                        return;
                    case 33537:
                        // a frame acknowledgement is handled and still logged below
                        handleFrameAck((FrameAckMessage) message);
                        break;
                    case 133:
                    case 34309:
                        handleSwitch((SwitchMessage) message);
                        return;
                    case 33025:
                        handleCodec((CodecMessage) message);
                        return;
                    case 33280:
                        handleDebugInfo((DebugInfoMessage) message);
                        return;
                    case 33840:
                        handleNull((NullMessage) message);
                        return;
                    case 136:
                    case 34312:
                        handleCursor((CursorMessage) message);
                        return;
                    case 33283:
                        handleIdle((IdleMessage) message);
                        return;
                    case 33536:
                    case 33541:
                        handleState((StateMessage) message);
                        return;
                    case 33793:
                        handleRegion((RegionMessage) message);
                        return;
                    case 33842:
                        handleEmpty((EmptyMessage) message);
                        return;
                    case 33282:
                        handleSettings((SettingsMessage) message);
                        return;
                    case 33824:
                        handlePing((PingMessage) message);
                        return;
                    case 33026:
                        handleIndex((IndexMessage) message);
                        return;
                    case 132:
                        handleReset((ResetMessage) message);
                        return;
                    case 33538:
                        handleNoop((NoopMessage) message);
                        return;
                    case 33844:
                        handleHeader((HeaderMessage) message);
                        return;
                    case 33281:
                        handleVersion((VersionMessage) message);
                        return;
                    case 128:
                    case 34304:
                        handleRelease((ReleaseMessage) message);
                        return;
                    case 135:
                    case 34311:
                        handleSync((SyncMessage) message);
                        return;
                    case 129:
                    case 130:
                    case 131:
                    case 138:
                    case 34305:
                    case 34306:
                    case 34307:
                    case 34314:
                        handleAck((AckMessage) message);
                        return;
                    case 33841:
                        handleTarget((TargetMessage) message);
                        return;
                    case 33284:
                        handleMode((ModeMessage) message);
                        return;
                    case 137:
                    case 34313:
                        handleDelegate((DelegateMessage) message);
                        return;
                    case 33024:
                        handleDiagnostics((DiagnosticsMessage) message);
                        return;

                    default:
                        break;
                }
                session.logInfo(strings[47] + message.getMessageName());
            } catch (ClassCastException e) {
                throw new RuntimeException(strings[40]
                        + message.getMessageId() + strings[46]
                        + message.getMessageName() + strings[41]
                        + message.getClass().getName(), e);
            } catch (Exception e) {
                session.getLogger().writeLine(strings[39]
                        + message.getMessageName());
                e.printStackTrace();
            }
    }

    void handleState(StateMessage message) throws Exception {
        session.getLogger().writeLine(strings[36]
                + message.getState() + strings[33]
                + message.getStateDetail() + "");

        int state = message.getState();
        session.setClientId(message.getClientId());

        session.setConnectDetails(message.getConnectDetails());
        session.setConnectOptions(message.getConnectOptions());

            switch (state) {
                case 0:
                    session.setClientId(message.getClientId());

                    // make sure fileMode is not active
                    if (!session.fileMode) {
                        try {
                            if (!message.isAuthenticated()) {
                                session.connectAndAuthenticate();
                            } else {
                                session.sendInitialize();
                                session.getViewer().start();
                            }

                            session.startKeepAlive();
                            if (message.isStatusValid()) {
                                session.setProperty(strings[29], message.isStatusSet() ? Boolean.TRUE
                                        : Boolean.FALSE);
                            }
                        } catch (ConnectException e) {
                            session.logError(strings
                                            [26],
                                    strings[25], e);
                            session.disconnect();
                        }
                    }
                    break;
                case 1:
                    session.startKeepAlive();

                    session.setAttribute(strings[32],
                            strings[27]);
                    {
                        session.clearAttribute(strings[30]);

                        session.setAttribute(strings
                                [30], strings
                                [35]);

                        session.firePropertyChange(strings[30],
                                null, strings[35]);
                    }
                    break;
                case 2:
                    session.startKeepAlive();

                    session.setAttribute(strings[32],
                            strings[27]);
                    {
                        session.clearAttribute(strings[30]);

                        session.setAttribute(strings
                                [30], strings
                                [35]);

                        session.firePropertyChange(strings[30],
                                null, strings[35]);
                    }
                    break;
                case 3:
                    session.startKeepAlive();

                    session.setAttribute(strings[32],
                            strings[31]);
                    {
                        session.clearAttribute(strings[30]);

                        session.setAttribute(strings
                                [30], strings
                                [35]);

                        session.firePropertyChange(strings[30],
                                null, strings[35]);
                    }
                    break;
                case 4:
                case 12:
                    session.startKeepAlive();

                    session.setAttribute(strings[32],
                            strings[24]);
                    {
                        session.clearAttribute(strings[30]);

                        session.setAttribute(strings
                                [30], strings
                                [35]);

                        session.firePropertyChange(strings[30],
                                null, strings[35]);
                    }
                    break;
                case 8:
                    session.startKeepAlive();

                    session.setAttribute(strings[32],
                            strings[34]);
                    {
                        session.clearAttribute(strings[30]);

                        session.setAttribute(strings
                                [30], strings
                                [35]);

                        session.firePropertyChange(strings[30],
                                null, strings[35]);
                    }
                    break;
                case 15:
                    session.startKeepAlive();

                    session.setAttribute(strings[32],
                            strings[23]);
                    {
                        session.clearAttribute(strings[30]);

                        session.setAttribute(strings
                                [30], strings
                                [35]);

                        session.firePropertyChange(strings[30],
                                null, strings[35]);
                    }
                    break;
                case 16:
                    session.startKeepAlive();

                    session.setAttribute(strings[32],
                            strings[28]);
                    {
                        session.clearAttribute(strings[30]);

                        session.setAttribute(strings
                                [30], strings
                                [35]);

                        session.firePropertyChange(strings[30],
                                null, strings[35]);
                    }
                    break;
                default:
                    session.startKeepAlive();

                    session.setAttribute(strings[32],
                            strings[27]);
                    {
                        session.clearAttribute(strings[30]);

                        session.setAttribute(strings
                                [30], strings
                                [35]);

                        session.firePropertyChange(strings[30],
                                null, strings[35]);
                    }
                    break;
            }
    }

    void handleFrameReport(FrameReportMessage message) {
        if (message.getReportType() == 3 && session.frameListener != null) {
            session.frameListener.frameReported(message.getFrame(), null);
        }
    }

    void handleFrameAck(FrameAckMessage message) {
        if (session.frameListener != null) {
            session.frameListener.frameAcknowledged(message.getFrameId());
        }
    }

    void handleReset(ResetMessage message) throws Exception {
        session.sendInitialize();
    }

    void handleVersion(VersionMessage message) throws Exception {
        session.logInfo(strings[37]
                + message.getMajorVersion() + strings[21]
                + message.getMinorVersion());
        int major = message.getMajorVersion();
        int minor = message.getMinorVersion();
        session.logInfo(strings[38] + major + ""
                + minor);
        session.completeHandshake();
    }

    void handleDebugInfo(DebugInfoMessage message) throws Exception {
        session.getLogger().writeLine(strings[22]
                + message.getCode() + strings[21]
                + message.getText());
    }

    void handleNoop(NoopMessage message) throws Exception {
    }

    void handleIdle(IdleMessage message) throws Exception {
    }

    void handleMode(ModeMessage message) throws Exception {
        {
            session.logInfo(strings[12] + message
                    .isEnabled() + strings[10] + message
                    .getMode());
        }
        String raw = message.isEnabled() ? strings[9]
                : strings[11];
        session.setProperty(strings[8], raw);
        session.setProperty(strings[13], new Integer(message
                .getMode()));
        session.firePropertyChange(strings[8], null, raw);
    }

    void handlePing(PingMessage message) throws Exception {
    }

    void handleCodec(CodecMessage message) throws Exception {
        session.getOutputBuffer().setCodec(message.getCodec());
    }

    void handleDiagnostics(DiagnosticsMessage message) throws Exception {
        System.out.println(strings[18]);
        System.out.println(strings[17]
                + message.getComponent() + "");
        System.out.println(strings[14]
                + message.getSeverity() + "");
        System.out.println(strings[16]
                + message.getCode() + "");
        System.out.println(strings[15]
                + message.getText());
        session.applyDiagnostics(message.getText());
    }

    void handleRelease(ReleaseMessage message) {
        if (replyPending) {
            replyPending = false;
            session.updateSetting(strings[20], pendingSwitch);
        }
        session.processTick();
    }

    void handleAck(AckMessage message) {
        if (replyPending) {
            replyPending = false;
            session.updateSetting(strings[20], pendingSwitch);
        }

        {
            session.getViewer().processAck(message);
        }
        session.processTick();
    }

    void handleDelegate(DelegateMessage message) {
        delegateHandler.handle(message);
    }

    void handleSync(SyncMessage message) {
        if (replyPending) {
            replyPending = false;
            session.updateSetting(strings[20], pendingSwitch);
        }

        {
            session.getViewer().processSync(message);
        }
        session.processTick();
    }

    void handleCursor(CursorMessage message) {
        if (replyPending) {
            replyPending = false;
            session.updateSetting(strings[20], pendingSwitch);
        }

        {
            session.getViewer();

            session.getSettings().applyCursor(message.getCursor());
        }
        session.processTick();
    }

    void handleSettings(SettingsMessage message) throws Exception {
        session.setProperty(strings[5], new Integer(message
                .getPhase()));
        session.setProperty(strings[7], new Integer(message
                .getVerticalOffset()));
        session.setProperty(strings[6], new Integer(message
                .getHorizontalOffset()));
        session.setProperty(strings[4], new Integer(message
                .getBrightness()));
        session.setProperty(strings[3], new Integer(message
                .getContrast()));
        session.setProperty(strings[2], new Integer(message
                .getNoiseFilter()));
    }

    void handleSwitch(SwitchMessage message) throws Exception {
            if (session != null && session.getRenderer() != null) {
                session.getRenderer().invalidate();
                session.getRenderer().repaint();
            }

            replyPending = true;
            if (message.getSwitchValue() == switchA
                    .intValue()) {
                session.updateSetting(strings
                                [20],
                        switchA);
            } else if (message.getSwitchValue() == switchB
                    .intValue()) {
                session.updateSetting(strings
                                [20],
                        switchB);
            } else if (message.getSwitchValue() == switchC
                    .intValue()) {
                session.updateSetting(strings
                                [20],
                        switchC);
            } else if (message.getSwitchValue() == switchD
                    .intValue()) {
                session.updateSetting(strings
                                [20],
                        switchD);
            } else if (message.getSwitchValue() == switchE
                    .intValue()) {
                session.updateSetting(strings
                                [20],
                        switchE);
            } else {
                session.updateSetting(strings[20],
                        switchF);
            }
        {
            session.processTick();
        }
    }

    void handleIndex(IndexMessage message) throws Exception {
        {

            session.setProperty(strings[19], new Integer(message
                    .getIndex()));
        }
    }

    void handleNull(NullMessage message) throws Exception {
    }

    void handleTarget(TargetMessage message) throws Exception {
        session.loginName = message.getLoginName();
    }

    void handleEmpty(EmptyMessage message) throws Exception {
    }

    void handleRegion(RegionMessage message) throws Exception {
        session.updateRegion(message.getX(), message.getY(), message
                .getData());
    }

    void handleHeader(HeaderMessage message) throws Exception {
        session.setHeader(message.getName(), message.getValue());
    }

    private static final String[] strings;

    static {
        String[] workArray = new String[48];
        String string = "";
        int dVal = -1;
        String[] strArray = workArray;
        int strIdx = 0;

    main:
        while (true) {
            // Decode string.
            char[] workCharArray = string.toCharArray();
            for (int jVal = 0; jVal < workCharArray.length; jVal++) {
                workCharArray[jVal] ^= ((jVal % 5) == 0 ? 107 :
                        ((jVal % 5) == 1 ? 88 :
                                ((jVal % 5) == 2 ? 103 :
                                        ((jVal % 5) == 3 ? 84 :
                                                20))));
            }
            String decodedString = new String(workCharArray).intern();

            // Assign and reset all temporary variables.
            switch (dVal) {
                case 0:
                    strArray[strIdx] = decodedString;
                    strArray = workArray;
                    string = "";
                    dVal = 1;
                    strIdx = 2;
                    break;
                case 1:
                    strArray[strIdx] = decodedString;
                    strArray = workArray;
                    string = "";
                    dVal = 2;
                    strIdx = 3;
                    break;
                case 2:
                    strArray[strIdx] = decodedString;
                    strArray = workArray;
                    string = "";
                    dVal = 3;
                    strIdx = 4;
                    break;
                case 3:
                    strArray[strIdx] = decodedString;
                    strArray = workArray;
                    string = "";
                    dVal = 4;
                    strIdx = 5;
                    break;
                case 4:
                    strArray[strIdx] = decodedString;
                    strArray = workArray;
                    string = "";
                    dVal = 5;
                    strIdx = 6;
                    break;
                case 5:
                    strArray[strIdx] = decodedString;
                    strArray = workArray;
                    string = "";
                    dVal = 6;
                    strIdx = 7;
                    break;
                case 6:
                    strArray[strIdx] = decodedString;
                    strArray = workArray;
                    string = "";
                    dVal = 7;
                    strIdx = 8;
                    break;
                case 7:
                    strArray[strIdx] = decodedString;
                    strArray = workArray;
                    string = "";
                    dVal = 8;
                    strIdx = 9;
                    break;
                case 8:
                    strArray[strIdx] = decodedString;
                    strArray = workArray;
                    string = "";
                    dVal = 9;
                    strIdx = 10;
                    break;
                case 9:
                    strArray[strIdx] = decodedString;
                    strArray = workArray;
                    string = "";
                    dVal = 10;
                    strIdx = 11;
                    break;
                case 10:
                    strArray[strIdx] = decodedString;
                    strArray = workArray;
                    string = "";
                    dVal = 11;
                    strIdx = 12;
                    break;
                case 11:
                    strArray[strIdx] = decodedString;
                    strArray = workArray;
                    string = "";
                    dVal = 12;
                    strIdx = 13;
                    break;
                case 12:
                    strArray[strIdx] = decodedString;
                    strArray = workArray;
                    string = "";
                    dVal = 13;
                    strIdx = 14;
                    break;
                case 13:
                    strArray[strIdx] = decodedString;
                    strArray = workArray;
                    string = "";
                    dVal = 14;
                    strIdx = 15;
                    break;
                case 14:
                    strArray[strIdx] = decodedString;
                    strArray = workArray;
                    string = "";
                    dVal = 15;
                    strIdx = 16;
                    break;
                case 15:
                    strArray[strIdx] = decodedString;
                    strArray = workArray;
                    string = "";
                    dVal = 16;
                    strIdx = 17;
                    break;
                case 16:
                    strArray[strIdx] = decodedString;
                    strArray = workArray;
                    string = "";
                    dVal = 17;
                    strIdx = 18;
                    break;
                case 17:
                    strArray[strIdx] = decodedString;
                    strArray = workArray;
                    string = "";
                    dVal = 18;
                    strIdx = 19;
                    break;
                case 18:
                    strArray[strIdx] = decodedString;
                    strArray = workArray;
                    string = "";
                    dVal = 19;
                    strIdx = 20;
                    break;
                case 19:
                    strArray[strIdx] = decodedString;
                    strArray = workArray;
                    string = "";
                    dVal = 20;
                    strIdx = 21;
                    break;
                case 20:
                    strArray[strIdx] = decodedString;
                    strArray = workArray;
                    string = "";
                    dVal = 21;
                    strIdx = 22;
                    break;
                case 21:
                    strArray[strIdx] = decodedString;
                    strArray = workArray;
                    string = "";
                    dVal = 22;
                    strIdx = 23;
                    break;
                case 22:
                    strArray[strIdx] = decodedString;
                    strArray = workArray;
                    string = "";
                    dVal = 23;
                    strIdx = 24;
                    break;
                case 23:
                    strArray[strIdx] = decodedString;
                    strArray = workArray;
                    string = "";
                    dVal = 24;
                    strIdx = 25;
                    break;
                case 24:
                    strArray[strIdx] = decodedString;
                    strArray = workArray;
                    string = "";
                    dVal = 25;
                    strIdx = 26;
                    break;
                case 25:
                    strArray[strIdx] = decodedString;
                    strArray = workArray;
                    string = "";
                    dVal = 26;
                    strIdx = 27;
                    break;
                case 26:
                    strArray[strIdx] = decodedString;
                    strArray = workArray;
                    string = "";
                    dVal = 27;
                    strIdx = 28;
                    break;
                case 27:
                    strArray[strIdx] = decodedString;
                    strArray = workArray;
                    string = "";
                    dVal = 28;
                    strIdx = 29;
                    break;
                case 28:
                    strArray[strIdx] = decodedString;
                    strArray = workArray;
                    string = "";
                    dVal = 29;
                    strIdx = 30;
                    break;
                case 29:
                    strArray[strIdx] = decodedString;
                    strArray = workArray;
                    string = "";
                    dVal = 30;
                    strIdx = 31;
                    break;
                case 30:
                    strArray[strIdx] = decodedString;
                    strArray = workArray;
                    string = "";
                    dVal = 31;
                    strIdx = 32;
                    break;
                case 31:
                    strArray[strIdx] = decodedString;
                    strArray = workArray;
                    string = "";
                    dVal = 32;
                    strIdx = 33;
                    break;
                case 32:
                    strArray[strIdx] = decodedString;
                    strArray = workArray;
                    string = "";
                    dVal = 33;
                    strIdx = 34;
                    break;
                case 33:
                    strArray[strIdx] = decodedString;
                    strArray = workArray;
                    string = "";
                    dVal = 34;
                    strIdx = 35;
                    break;
                case 34:
                    strArray[strIdx] = decodedString;
                    strArray = workArray;
                    string = "";
                    dVal = 35;
                    strIdx = 36;
                    break;
                case 35:
                    strArray[strIdx] = decodedString;
                    strArray = workArray;
                    string = "";
                    dVal = 36;
                    strIdx = 37;
                    break;
                case 36:
                    strArray[strIdx] = decodedString;
                    strArray = workArray;
                    string = "";
                    dVal = 37;
                    strIdx = 38;
                    break;
                case 37:
                    strArray[strIdx] = decodedString;
                    strArray = workArray;
                    string = "";
                    dVal = 38;
                    strIdx = 39;
                    break;
                case 38:
                    strArray[strIdx] = decodedString;
                    strArray = workArray;
                    string = "";
                    dVal = 39;
                    strIdx = 40;
                    break;
                case 39:
                    strArray[strIdx] = decodedString;
                    strArray = workArray;
                    string = "";
                    dVal = 40;
                    strIdx = 41;
                    break;
                case 40:
                    strArray[strIdx] = decodedString;
                    strArray = workArray;
                    string = "";
                    dVal = 41;
                    strIdx = 42;
                    break;
                case 41:
                    strArray[strIdx] = decodedString;
                    strArray = workArray;
                    string = "";
                    dVal = 42;
                    strIdx = 43;
                    break;
                case 42:
                    strArray[strIdx] = decodedString;
                    strArray = workArray;
                    string = "";
                    dVal = 43;
                    strIdx = 44;
                    break;
                case 43:
                    strArray[strIdx] = decodedString;
                    strArray = workArray;
                    string = "";
                    dVal = 44;
                    strIdx = 45;
                    break;
                case 44:
                    strArray[strIdx] = decodedString;
                    strArray = workArray;
                    string = "";
                    dVal = 45;
                    strIdx = 46;
                    break;
                case 45:
                    strArray[strIdx] = decodedString;
                    strArray = workArray;
                    string = "";
                    dVal = 46;
                    strIdx = 47;
                    break;
                case 46:
                    strArray[strIdx] = decodedString;

                    // Populate original string variable.
                    strings = workArray;
                    break main;
                default:
                    strArray[strIdx] = decodedString;
                    strArray = workArray;
                    string = "";
                    dVal = 0;
                    strIdx = 1;
                    break;
            }
        }
    }
}
