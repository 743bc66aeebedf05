/*
 * Turns a key code, its char and its modifiers into one int through translateKey.
 */
package com.valtarex.keyboard.core.layout;

public interface KeyMapper {
    int translateKey(int keycode, char keychar, int modifiers);
}
