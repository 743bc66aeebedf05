/*
 * Keeps a display's size, frame index and a pending clip rectangle, and passes change events to
 * the DisplayListener objects in a shared Vector. setSize and invalidateRange update this state,
 * and flushClip hands the pending region to listeners and then resets it to the whole display.
 * Whenever GlobalFlags.mode is nonzero, every notify loop and flushClip stop after the first
 * listener. invalidateRange, setFrameIndex and notifyBeginUpdate all lock on this object.
 */
package com.valtarex.keyboard.core;

import com.valtarex.logging.ClipRect;

public abstract class AbstractDisplay implements DisplayControl {

/**
 * Defaults of 1024 by 768 hold until setSize, and pixelCount starts as their product and is
 * recomputed there.
 */
protected int 	   width		= 1024;
protected int 	   height	    = 768;
protected int 	   pixelScale		= 1;
/**
 * The bounds stay 0 until the first setSize call copies the size into them.
 */
protected int 	   boundWidth 		= 0;
protected int 	   boundHeight 	    = 0;
protected int 	   pixelCount 	    = 768 * 1024;

// this manages the listeners currently
// attached to an instance of Display
protected java.util.Vector listeners = new java.util.Vector();

/**
 * -1 means no frame index has been set yet, and getSafeFrameIndex maps it to 0.
 */
protected int      frameIndex    = -1;
protected boolean  locked	     = false;
protected String   title	     = strings[1];
protected boolean  autoFlush	 = false;


  // Region changed since the last flush; reset to the full display after each flush.
protected ClipRect clipRect         = new ClipRect();

private static final String[] strings;

// Decodes the string table.
static {
    String[] encoded = { "", "" };
    strings = new String[encoded.length];
    for (int n = 0; n < encoded.length; n++) {
        char[] chars = encoded[n].toCharArray();
        for (int pos = 0; pos < chars.length; pos++) {
            int mask;
            switch (pos % 5) {
            case 0:
                mask = 82;
                break;
            case 1:
                mask = 24;
                break;
            case 2:
                mask = 109;
                break;
            case 3:
                mask = 12;
                break;
            default:
                mask = 41;
                break;
            }
            chars[pos] = (char) (chars[pos] ^ mask);
        }
        strings[n] = new String(chars).intern();
    }
}

@Override
public     void addListener(DisplayListener listener) {
    listeners.add(listener);
}

/**
 * Treats frameIndex as a row-major cell position, with row = index / width and column = index %
 * width - 1, and marks length cells from there as changed. With width 1024, frameIndex 2050 and
 * length 10, startX is 1, startY is 2 and stopY is 3, and since 11 < 1024, stopX is 12. With
 * frameIndex 1020 and the same length, 1019 + 10 passes the row end, so startX becomes 0 and stopX
 * becomes 1024 when mode is 0, or 11 otherwise.
 */
synchronized void invalidateRange(int length)
{
    int startX, startY, stopX, stopY;
    
    startX = frameIndex % width - 1;
    startY    = (frameIndex / width );
    stopY    = startY + (length / width) + 1;

    // A range running past the end of the row covers the whole row.
    if (startX + length >= width) {
        startX    = 0;

        if(GlobalFlags.mode != 0)
            stopX = length + 1;
        else
            stopX = width;
    } else {
        stopX    = startX + length + 1;
    }

    clipRect.set(startX, startY, stopX, stopY);
 
    // Without autoFlush the region stays pending until flushClip is called.
    if(autoFlush) {
        flushClip();
    }
}


    // Returns the display width.
@Override
public int getWidth() {
    return width;
}

    // Returns the display height.
public int getHeight() {
    return height;
}

    // Sets the display size, resets the clip and notifies the listeners.
public void setSize(int width, int height) {
    // Zero or negative sizes are rejected before any field changes, so a failed call keeps the old
    // size.
    if ((width <=  0) || (height <= 0))	{
         throw new RuntimeException(strings[0] + width + "" + height + "");
    }

    this.height = height;
    this.width 	= width;
    this.boundWidth      = width;
    this.boundHeight     = height;
    this.pixelCount      = width * height;
    
    // resetClip reads the new width and height, so the fields must be assigned before it runs.
    resetClip();
    notifyResize(this.width, this.height);
}
    
public int getBoundWidth() {
    return this.boundWidth ;
    
}

public int getBoundHeight() {
    return this.boundHeight;
}


public void  notifyUpdate() {
    int mode = GlobalFlags.mode;
    // Walks the Vector by index, and when mode is nonzero only the first listener is called.
    for(int i = 0; i < listeners.size(); i++) {
        DisplayListener listener = (DisplayListener)
            listeners.elementAt(i);
        listener.onUpdate();
        if(mode != 0)
            break;
    }
}

public void  notifyResize(int width, int height) {
    int mode = GlobalFlags.mode;
    for(int i = 0; i < listeners.size(); i++) {
        DisplayListener listener = (DisplayListener)
            listeners.elementAt(i);
        listener.onResize(width, height);
        if(mode != 0)
            break;
    }


}

@Override
public void  notifyBeginUpdate() {
    int mode = GlobalFlags.mode;
    // This notify loop is the only one that runs under the object's lock, the same lock
    // setFrameIndex and invalidateRange take.
    synchronized(this) {
        for(int i = 0; i < listeners.size(); i++) {
            DisplayListener listener = (DisplayListener)
                listeners.elementAt(i);
                listener.onBeginUpdate();
            if(mode != 0)
                break;
        }
    }
}

@Override
public void  notifyEndUpdate() {
    int mode = GlobalFlags.mode;
    for(int i = 0; i < listeners.size(); i++) {
        DisplayListener listener = (DisplayListener)
            listeners.elementAt(i);
            listener.onEndUpdate();
        if(mode != 0)
            break;
    }
}

  // Returns the current frame index.
  // @see getSafeFrameIndex
@Override
public int getFrameIndex() {
    return frameIndex;
}

@Override
public void setFrameIndex(int frameIndex) {
    synchronized(this) {
        this.frameIndex = frameIndex;
    }
}


public boolean hasValidClip() {
    return (clipRect != null && !clipRect.isEmpty());
}

/**
 * Sends the pending region to listeners in right, bottom, left, top order and then resets it to
 * the full display. A null or empty clip sends nothing and is left unchanged.
 */
public void flushClip() {
    int mode = GlobalFlags.mode;

    if(hasValidClip()) {
        ClipRect clip = clipRect;

        for(int i = 0; i < listeners.size(); i++) {
            DisplayListener listener = (DisplayListener)
                listeners.elementAt(i);
            listener.onClipChanged(clip.right, clip.bottom, clip.left, clip.top);
            if(mode != 0)
                break;
        }
        resetClip();
    }
}

/**
 * Widens the clip to cover the whole display, from the origin to the current width and height.
 */
public void resetClip() {
    ClipRect clip = this.clipRect;

    clip.left = clip.top = 0;

    clip.right    = getWidth();
    clip.bottom   = getHeight();
}
  
  // Returns the current frame index, or 0 while none is set.
  // @see getFrameIndex
@Override
public int getSafeFrameIndex()  {
    int newFrame = frameIndex;

    if(newFrame == -1) {
        newFrame = 0;
    }
    return newFrame;
}

}		// END DISPLAY
