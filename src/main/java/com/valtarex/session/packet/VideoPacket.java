/*
 * Reuses DevicePacket's fields and its 12-byte head, but ends with a length-prefixed payload in
 * place of the disk geometry.
 */
package com.valtarex.session.packet;

/**
 * Maps an optical drive or image to a remote device: the first 12 body bytes as in
 * DevicePacket, then [12..13] length of the media token (the TOC), [14..] the token.
 */
public class VideoPacket extends DevicePacket {
    public VideoPacket() {
        super(0x0220);
    }

    @Override
    protected int bodyLength() {
        // Example: a 100-byte token gives a 114-byte body.
        return 14 + payload.length;
    }

    @Override
    protected void body(byte[] b) {
        head(b);
        putShort(b, 12, payload.length);
        System.arraycopy(payload, 0, b, 14, payload.length);
    }
}
