/*
 * Turns key events into numeric codes through a key map chosen by the active locale. The
 * constructor may fix that locale from a system property, or use a fixed one when there is no
 * component; otherwise translateKey asks the component's input context on each call. translateKey
 * picks a new layout only when the locale object changes, looks the event up in the chosen
 * Hashtable, and falls back to a fixed table of codes for keys the map lacks. KeyMapKey.mode
 * decides whether each match ends the search or lets later branches run.
 */
package com.valtarex.keyboard.core.layout;

import com.valtarex.logging.ConsoleLogger;
import com.valtarex.keyboard.core.settings.LocaleSettings;

import java.awt.Component;
import java.util.Hashtable;
import java.util.Locale;

public class LocaleKeyMapper implements KeyMapper {

    protected Component component;
    /**
     * Holds the last locale a layout was picked for. It is compared by reference, so an equal but
     * distinct Locale object triggers a fresh selection.
     */
    protected Locale cachedLocale;
    /**
     * Maps KeyMapKey to an Integer code and is reassigned whenever cachedLocale changes.
     */
    protected Hashtable keyMap;

    /**
     * When non-null, this replaces the input context's locale in translateKey.
     */
    protected Locale overrideLocale = null;

    private static final String[] strings;

    // Decodes the string table.
    static {
        String[] encoded = { "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "" };
        strings = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int mask;
                switch (pos % 5) {
                case 0:
                    mask = 95;
                    break;
                case 1:
                    mask = 62;
                    break;
                case 2:
                    mask = 107;
                    break;
                case 3:
                    mask = 77;
                    break;
                default:
                    mask = 63;
                    break;
                }
                chars[pos] = (char) (chars[pos] ^ mask);
            }
            strings[n] = new String(chars).intern();
        }
    }

    /**
     * With mode 0, the first property value that matches a known name sets overrideLocale and
     * returns at once, which also skips the null-component check below. With mode nonzero, every
     * branch is tested and later matches replace earlier ones. The first branch also toggles
     * LocaleSettings.flipped, and the log line is written even after a match.
     */
    public LocaleKeyMapper(Component component) {
        int mode = KeyMapKey.mode;
        this.component = component;

        // A system property may force the locale instead of the
        // component's input context
        String strLocale = System.getProperties().getProperty(strings[4]);

        if (strLocale != null) {
            if (strLocale.equalsIgnoreCase(strings[1])) {
                overrideLocale = new Locale(strings[19], strings[3]);
                if (mode == 0) {
                    return;
                }
                LocaleSettings.flipped = !LocaleSettings.flipped;
            }

            if (strLocale.equalsIgnoreCase(strings[18])) {
                overrideLocale = new Locale(strings[7],
                        strings[13]);
                if (mode == 0) {
                    return;
                }
            }

            if (strLocale.equalsIgnoreCase(strings[10])) {
                overrideLocale = new Locale(strings[15],
                        strings[20]);
                if (mode == 0) {
                    return;
                }
            }

            if (strLocale.equalsIgnoreCase(strings[6])) {
                overrideLocale = new Locale(strings[11], strings[2]);
                if (mode == 0) {
                    return;
                }
            }

            if (strLocale.equalsIgnoreCase(strings[0])) {
                overrideLocale = new Locale(strings[12], strings[8]);
                if (mode == 0) {
                    return;
                }
            }

            if (strLocale.equalsIgnoreCase(strings[17])) {
                overrideLocale = new Locale(strings[9], strings[5]);
                if (mode == 0) {
                    return;
                }
            }

            // With mode 0, this line is reached only when no name matched, and it includes the
            // property value as given.
            ConsoleLogger.getInstance().writeLine(strings[16] + strLocale + strings[14]);
        }

        // Without a component there is no input context to ask
        if (component == null) {
            overrideLocale = new Locale(strings[19], strings[3]);
        }
    }

    public int translateKey(int keycode, char keychar,
            int modifiers) {
        int mode = KeyMapKey.mode;
        Locale locale;

        if (overrideLocale != null) {
            locale = overrideLocale;
        } else {
            // The input context is consulted on every call, so a change of input locale switches
            // layouts on the next key.
            locale = component.getInputContext().getLocale();
        }

        // A null locale yields -1, which differs from the 0 returned for an unmapped key.
        if (locale == null) {
            return -1;
        }

        // Check to see if the cache locale is up-to-date
        if (cachedLocale != locale) {

            // Update the cached locale and associated key maps
            String lang = locale.getISO3Language();

            // Compares the three-letter ISO language code case-insensitively. With mode 0, the
            // first match breaks out of this block and an unmatched code ends on the default
            // layout. With mode nonzero, no branch breaks and the final if/else always reassigns,
            // so every language ends on defaultLayout.
            selectLayout:
            {
                if (lang.equalsIgnoreCase(strings[1])) {
                    keyMap = KeyboardLayouts.defaultLayout;
                    if (mode == 0) {
                        break selectLayout;
                    }
                }
                if (lang.equalsIgnoreCase(strings[6])) {
                    keyMap = KeyboardLayouts.firstAlternateLayout;
                    if (mode == 0) {
                        break selectLayout;
                    }
                }
                if (lang.equalsIgnoreCase(strings[10])) {
                    keyMap = KeyboardLayouts.secondAlternateLayout;
                    if (mode == 0) {
                        break selectLayout;
                    }
                }
                if (lang.equalsIgnoreCase(strings[0])) {
                    keyMap = KeyboardLayouts.thirdAlternateLayout;
                    if (mode == 0) {
                        break selectLayout;
                    }
                }

                if (lang.equalsIgnoreCase(strings[18])) {
                    keyMap = KeyboardLayouts.fourthAlternateLayout;
                    if (mode != 0) {
                        keyMap = KeyboardLayouts.defaultLayout;
                    }
                } else {
                    keyMap = KeyboardLayouts.defaultLayout;
                    // Default layout
                }
            }

            // The locale is cached only after keyMap is set, so the next call with the same Locale
            // object skips selection.
            cachedLocale = locale;
        }

        // Looks the event up as a KeyMapKey built from all three values. A miss and a stored 0
        // both fall through to the fixed table below.
        Object object = keyMap.get(new KeyMapKey(keycode, keychar,
                modifiers));
        int result = (object != null) ? ((Integer) object).intValue() : 0;

        // Fixed codes for keys missing from the key map
        if (result == 0) {
            // With mode 0, each listed keycode returns its own fixed code. With mode nonzero, the
            // cases fall through to the last one, so any listed keycode yields 225. Keycodes that
            // are not listed keep 0.
            switch (keycode) {
            case 65491:
                result = 102;
                if (mode == 0) {
                    return result;
                }

            case 65486:
                result = 116;
                if (mode == 0) {
                    return result;
                }

            case 65494:
                result = 117;
                if (mode == 0) {
                    return result;
                }

            case 0xFFCA:
                result = 118;
                if (mode == 0) {
                    return result;
                }

            case 0xFFC8:
                result = 120;
                if (mode == 0) {
                    return result;
                }

            case 65484:
                result = 119;
                if (mode == 0) {
                    return result;
                }

            case 0xFFC9:
                result = 121;
                if (mode == 0) {
                    return result;
                }

            case 0xFFCB:
                result = 122;
                if (mode == 0) {
                    return result;
                }

            case 65490:
                result = 127;
                if (mode == 0) {
                    return result;
                }

            case 0xFFD1:
                result = 123;
                if (mode == 0) {
                    return result;
                }

            case 0xFFCD:
                result = 124;
                if (mode == 0) {
                    return result;
                }

            case 0xFFCF:
                result = 125;
                if (mode == 0) {
                    return result;
                }

            case 0xFFD0:
                result = 126;
                if (mode == 0) {
                    return result;
                }

            case 65492:
                result = 128;
                if (mode == 0) {
                    return result;
                }

            case 65493:
                result = 129;
                if (mode == 0) {
                    return result;
                }

            case 0x66000:
                result = 138;
                if (mode == 0) {
                    return result;
                }

            case 0x66001:
                result = 139;
                if (mode == 0) {
                    return result;
                }

            case 0x66002:
                result = 135;
                if (mode == 0) {
                    return result;
                }

            case 0x66003:
                result = 137;
                if (mode == 0) {
                    return result;
                }

            case 0x66004:
                result = 227;
                if (mode == 0) {
                    return result;
                }

            case 0x66005:
                result = 101;
                if (mode == 0) {
                    return result;
                }

            case 0x66007:
                result = 230;
                if (mode == 0) {
                    return result;
                }

            case 0x66006:
                result = 226;
                if (mode == 0) {
                    return result;
                }

            case 0x66009:
                result = 228;
                if (mode == 0) {
                    return result;
                }

            case 0x66008:
                result = 224;
                if (mode == 0) {
                    return result;
                }

            case 0x6600B:
                result = 229;
                if (mode == 0) {
                    return result;
                }

            case 0x6600A:
                result = 225;
                break;

            default			:
            }
        }

        // Returns the map value when it is nonzero, and otherwise the fallback code or 0.
        return result;
    }
}
