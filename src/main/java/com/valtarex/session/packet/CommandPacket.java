package com.valtarex.session.packet;

/** Deletes an image of the appliance. Body: [0..1] the image index. */
public class CommandPacket extends SessionPacket {
    protected short command;

    public CommandPacket() {
        super(0x0430);
    }

    public void setCommand(short command) {
        this.command = command;
    }

    @Override
    protected int bodyLength() {
        return 2;
    }

    @Override
    protected void body(byte[] b) {
        putShort(b, 0, command);
    }
}
