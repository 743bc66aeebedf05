/*
 * Checks LocaleKeyMapper.translateKey, which turns a virtual key code, a typed character and a
 * modifier mask into a number. Mapped keys give the same value whatever the character or
 * modifiers, keys missing from the map take fixed fallback values, an unknown locale setting falls
 * back to the default layout, and an undefined key gives 0.
 */
package com.valtarex.keyboard.core.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import org.junit.jupiter.api.Test;

class LocaleKeyMapperTest {
    private final LocaleKeyMapper mapper = new LocaleKeyMapper(null);

    @Test
    void mappedKeyGivesItsUsageWhateverItsCharAndModifiers() {
        assertEquals(4, mapper.translateKey(KeyEvent.VK_A, 'a', 0));
        assertEquals(4, mapper.translateKey(KeyEvent.VK_A, 'A', InputEvent.SHIFT_DOWN_MASK));
    }

    @Test
    void keyMissingFromTheMapTakesTheFallbackCode() {
        assertEquals(120, mapper.translateKey(KeyEvent.VK_STOP, KeyEvent.CHAR_UNDEFINED, 0));
        assertEquals(225, mapper.translateKey(0x6600A, KeyEvent.CHAR_UNDEFINED, 0));
        assertEquals(102, mapper.translateKey(65491, KeyEvent.CHAR_UNDEFINED, 0));
    }

    @Test
    void unknownLocaleSettingWithoutAComponentFallsBackToTheDefaultLayout() {
        System.getProperties().put("", "xx-unknown"); // the setting's name is the hidden string
        try {
            assertEquals(4, new LocaleKeyMapper(null).translateKey(KeyEvent.VK_A, 'a', 0));
        } finally {
            // Removed in finally so the setting cannot leak into tests that run later in the same
            // JVM.
            System.getProperties().remove("");
        }
    }

    @Test
    void unknownKeyGivesZero() {
        assertEquals(0, mapper.translateKey(KeyEvent.VK_UNDEFINED, KeyEvent.CHAR_UNDEFINED, 0));
    }
}
