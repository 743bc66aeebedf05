/*
 * A mutable rectangle of four public ints, filled by set and tested by isEmpty.
 */
package com.valtarex.logging;

// A changed region: left and top inclusive, right and bottom exclusive.
public class ClipRect {
    public int left, top, right, bottom;

    public void set(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public boolean isEmpty() {
        // Empty when either span is zero or negative, such as the (0,0,0,0) that a reset leaves.
        return right <= left || bottom <= top;
    }
}
