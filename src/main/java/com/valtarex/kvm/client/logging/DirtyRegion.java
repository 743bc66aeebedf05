/*
 * Grows one rectangle to the bounding box of every region added: left 0, top 0, right 10, bottom
 * 10, plus 5, 5, 20, 8, gives 0, 0, 20, 10.
 */
package com.valtarex.kvm.client.logging;

import com.valtarex.logging.ClipRect;

// The changed region collected over frames; an empty region adds nothing.
public class DirtyRegion extends ClipRect {
    public void add(ClipRect region) {
        if (region == null || region.isEmpty()) {
            return;
        }
        if (isEmpty()) {
            set(region.left, region.top, region.right, region.bottom);
        } else {
            set(Math.min(left, region.left), Math.min(top, region.top),
                    Math.max(right, region.right), Math.max(bottom, region.bottom));
        }
    }
}
