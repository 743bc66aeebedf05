/*
 * Holds one entry of the appliance's image list (index, size in bytes and name) as ImageListPacket
 * decodes and encodes it; toString joins the three with spaces, name before size.
 */
package com.valtarex.session;

/**
 * An image stored on the appliance, as its image list reports it.
 */
public class PendingRequest {
    protected int index;
    protected long size;
    protected String name;

    public PendingRequest(int index, long size, String name) {
        this.index = index;
        this.size = size;
        this.name = name;
    }

    public int getIndex() {
        return index;
    }

    public long getSize() {
        return size;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return index + " " + name + " " + size;
    }
}
