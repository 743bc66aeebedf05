package com.valtarex.session;

/**
 * An image stored on the appliance, as its image list reports it.
 */
public class PendingRequest {
    protected int index;
    protected String name;

    public PendingRequest(int index, String name) {
        this.index = index;
        this.name = name;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }
}
