/*
 * Encodes and decodes the list of images as PendingRequest entries, plus the largest number of
 * images allowed. decode replaces the list on each read; bodyLength and body walk the same
 * entries, so both must agree on the 7-byte entry header plus the name bytes.
 */
package com.valtarex.session.packet;

import com.valtarex.session.PendingRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * The appliance's image list. Body: [0..1] count, [2..3] most images it can hold, then per
 * image: [0..1] index, [2..5] size in bytes, [6] name length, name.
 */
public class ImageListPacket extends SessionPacket {
    protected List<PendingRequest> images = new ArrayList<PendingRequest>();
    protected int maxCount;

    public ImageListPacket() {
        super(0x8400);
    }

    public List<PendingRequest> getImages() {
        return images;
    }

    public int getMaxCount() {
        return maxCount;
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    @Override
    protected void decode(byte[] header, byte[] body, int totalLength) {
        parseHeader(header);
        images = new ArrayList<PendingRequest>();
        maxCount = getShort(body, 2);
        for (int i = 0, at = 4, count = getShort(body, 0); i < count; i++) {
            // The name length byte sits 6 bytes into the entry, and the name follows at 7.
            images.add(new PendingRequest(getShort(body, at), getInt(body, at + 2), readString(body, at + 7, body[at + 6])));
            // The offset advances by the unsigned name length; example: an entry at 4 named "abc"
            // ends before 14, where the next one starts.
            at += 7 + (body[at + 6] & 0xff);
        }
    }

    @Override
    protected int bodyLength() {
        int length = 4;
        for (PendingRequest image : images)
            length += 7 + image.getName().getBytes().length;
        return length;
    }

    @Override
    protected void body(byte[] b) {
        putShort(b, 0, images.size());
        putShort(b, 2, maxCount);
        int at = 4;
        for (PendingRequest image : images) {
            putShort(b, at, image.getIndex());
            // Sizes are cut to 32 bits on the wire.
            putInt(b, at + 2, (int) image.getSize());
            b[at + 6] = (byte) image.getName().getBytes().length;
            putString(b, at + 7, image.getName());
            at += 7 + (b[at + 6] & 0xff);
        }
    }
}
