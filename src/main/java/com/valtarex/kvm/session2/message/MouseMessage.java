/*
 * A message with id 14 describing one mouse event; ProtocolHandler builds these.
 */
package com.valtarex.kvm.session2.message;

import java.io.DataOutputStream;
import java.io.IOException;

// A mouse event: MOVE, PRESS or RELEASE, relative (dx, dy) or absolute (x, y), with the
// modifiers, the buttons (bit 0 left, 1 middle, 2 right) and the click count.
public class MouseMessage extends Message {
    public static final int MOVE = 0;
    public static final int PRESS = 1;
    public static final int RELEASE = 2;
    protected int action;
    protected boolean absolute;
    protected int x;
    protected int y;
    protected int modifiers;
    protected int buttons;
    protected int clicks;

    public MouseMessage(int action, boolean absolute, int x, int y, int modifiers, int buttons, int clicks) {
        super(14);
        this.action = action;
        this.absolute = absolute;
        this.x = x;
        this.y = y;
        this.modifiers = modifiers;
        this.buttons = buttons;
        this.clicks = clicks;
    }

    /**
     * The payload is 16 bytes: the action byte, the absolute flag, then x, y and modifiers as
     * 32-bit ints, then buttons and clicks as single bytes. Values above 255 in the byte fields
     * keep only their low 8 bits.
     */
    protected void write(DataOutputStream out) throws IOException {
        out.writeByte(action);
        out.writeBoolean(absolute);
        out.writeInt(x);
        out.writeInt(y);
        out.writeInt(modifiers);
        out.writeByte(buttons);
        out.writeByte(clicks);
    }
}
