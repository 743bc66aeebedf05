/*
 * Runs seven AWT key codes through a LocaleKeyMapper and prints the HID usage returned for each.
 * Then it attaches a listener that prints every callback to an AbstractDisplay with no overrides.
 * It drives that display through a resize, one begin/update/end cycle and a clip flush. A resize
 * with zero width is caught as a RuntimeException and reported as refused.
 */
package example;

import com.valtarex.keyboard.core.AbstractDisplay;
import com.valtarex.keyboard.core.DisplayListener;
import com.valtarex.keyboard.core.layout.LocaleKeyMapper;
import java.awt.event.KeyEvent;

// Translates a few typed keys to HID usages and prints what a display tells its listener.
public class KeyboardExample {
    public static void main(String[] args) {
        LocaleKeyMapper mapper = new LocaleKeyMapper(null);
        // The list covers letters, a digit and Enter, plus F13, VK_STOP and VK_UNDEFINED.
        int[] keys = { KeyEvent.VK_H, KeyEvent.VK_I, KeyEvent.VK_1, KeyEvent.VK_ENTER,
                KeyEvent.VK_F13, KeyEvent.VK_STOP, KeyEvent.VK_UNDEFINED };
        for (int n = 0; n < keys.length; n++) {
            System.out.println(KeyEvent.getKeyText(keys[n]) + " -> HID "
                    + mapper.translateKey(keys[n], KeyEvent.CHAR_UNDEFINED, 0));
        }

        // The empty anonymous body compiles only because AbstractDisplay leaves no abstract method
        // to implement.
        AbstractDisplay display = new AbstractDisplay() { };
        display.addListener(new DisplayListener() {
            public void onUpdate() { System.out.println("update"); }
            public void onResize(int width, int height) { System.out.println("resize " + width + "x" + height); }
            public void onBeginUpdate() { System.out.println("begin update"); }
            public void onEndUpdate() { System.out.println("end update"); }
            // The clip arrives as right, bottom, left, top, and is printed reordered as left,top
            // to right,bottom.
            public void onClipChanged(int right, int bottom, int left, int top) {
                System.out.println("clip " + left + "," + top + " to " + right + "," + bottom);
            }
        });
        display.setSize(800, 600);
        display.notifyBeginUpdate();
        display.notifyUpdate();
        display.notifyEndUpdate();
        display.flushClip();
        try {
            display.setSize(0, 600);
        } catch (RuntimeException e) {
            System.out.println("size 0x600 refused");
        }
    }
}
