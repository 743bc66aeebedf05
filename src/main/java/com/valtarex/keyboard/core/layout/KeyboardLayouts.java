/*
 * Builds once, at class load, a table from AWT key codes to USB HID keyboard usage numbers. Keys
 * are KeyMapKey, so a lookup matches on the key code only. The loops fill runs of consecutive key
 * codes, and the keys array then adds the codes that fall outside those runs.
 */
package com.valtarex.keyboard.core.layout;

import java.awt.event.KeyEvent;
import java.util.Hashtable;

// Java key codes to USB HID keyboard usages.
public class KeyboardLayouts {

    /**
     * A raw Hashtable from KeyMapKey to Integer usage; it is public and mutable, so any caller can
     * add or replace entries.
     */
    public static Hashtable defaultLayout = new Hashtable();

    // The locales that choose the alternates are hidden names; each is the default table.
    public static Hashtable firstAlternateLayout = defaultLayout;
    /**
     * This field, like firstAlternateLayout, holds the very same table object, so a put through
     * any of the five names shows in all of them.
     */
    public static Hashtable secondAlternateLayout = defaultLayout;
    public static Hashtable thirdAlternateLayout = defaultLayout;
    public static Hashtable fourthAlternateLayout = defaultLayout;

    /**
     * Each pair is a key code and its usage. VK_0 is listed here because its usage 39 follows
     * digit 9's usage 38, while its key code comes before VK_1.
     */
    private static final int[][] keys = {
        { KeyEvent.VK_0, 39 }, { KeyEvent.VK_ENTER, 40 }, { KeyEvent.VK_ESCAPE, 41 },
        { KeyEvent.VK_BACK_SPACE, 42 }, { KeyEvent.VK_TAB, 43 }, { KeyEvent.VK_SPACE, 44 },
        { KeyEvent.VK_MINUS, 45 }, { KeyEvent.VK_EQUALS, 46 }, { KeyEvent.VK_OPEN_BRACKET, 47 },
        { KeyEvent.VK_CLOSE_BRACKET, 48 }, { KeyEvent.VK_BACK_SLASH, 49 },
        { KeyEvent.VK_SEMICOLON, 51 }, { KeyEvent.VK_QUOTE, 52 }, { KeyEvent.VK_BACK_QUOTE, 53 },
        { KeyEvent.VK_COMMA, 54 }, { KeyEvent.VK_PERIOD, 55 }, { KeyEvent.VK_SLASH, 56 },
        { KeyEvent.VK_CAPS_LOCK, 57 }, { KeyEvent.VK_PRINTSCREEN, 70 },
        { KeyEvent.VK_SCROLL_LOCK, 71 }, { KeyEvent.VK_PAUSE, 72 }, { KeyEvent.VK_INSERT, 73 },
        { KeyEvent.VK_HOME, 74 }, { KeyEvent.VK_PAGE_UP, 75 }, { KeyEvent.VK_DELETE, 76 },
        { KeyEvent.VK_END, 77 }, { KeyEvent.VK_PAGE_DOWN, 78 }, { KeyEvent.VK_RIGHT, 79 },
        { KeyEvent.VK_LEFT, 80 }, { KeyEvent.VK_DOWN, 81 }, { KeyEvent.VK_UP, 82 },
        { KeyEvent.VK_NUM_LOCK, 83 }, { KeyEvent.VK_DIVIDE, 84 }, { KeyEvent.VK_MULTIPLY, 85 },
        { KeyEvent.VK_SUBTRACT, 86 }, { KeyEvent.VK_ADD, 87 }, { KeyEvent.VK_NUMPAD0, 98 },
        { KeyEvent.VK_DECIMAL, 99 }, { KeyEvent.VK_CONTEXT_MENU, 101 }, { KeyEvent.VK_HELP, 117 },
        { KeyEvent.VK_CONTROL, 224 }, { KeyEvent.VK_SHIFT, 225 }, { KeyEvent.VK_ALT, 226 },
        { KeyEvent.VK_WINDOWS, 227 }, { KeyEvent.VK_ALT_GRAPH, 230 }
    };

    static {
        // VK_A to VK_Z are consecutive codes, so letter n maps to 4 + n; for example, VK_C is VK_A
        // + 2 and gets usage 6.
        for (int n = 0; n < 26; n++) {
            put(KeyEvent.VK_A + n, 4 + n);
        }
        // Digits 1 to 9 give usages 30 to 38, and keypad 1 to 9 give usages 89 to 97.
        for (int n = 0; n < 9; n++) {
            put(KeyEvent.VK_1 + n, 30 + n);
            put(KeyEvent.VK_NUMPAD1 + n, 89 + n);
        }
        // F1 to F12 give usages 58 to 69 and F13 to F24 give 104 to 115; both runs are consecutive
        // codes in KeyEvent.
        for (int n = 0; n < 12; n++) {
            put(KeyEvent.VK_F1 + n, 58 + n);
            put(KeyEvent.VK_F13 + n, 104 + n);
        }
        // Runs after the loops, so a code listed here that was also in a run gets the usage from
        // this table.
        for (int n = 0; n < keys.length; n++) {
            put(keys[n][0], keys[n][1]);
        }
    }

    /**
     * KeyMapKey ignores the char and modifiers passed here, so each entry is found by key code
     * alone.
     */
    private static void put(int keycode, int usage) {
        defaultLayout.put(new KeyMapKey(keycode, '\0', 0), new Integer(usage));
    }
}
