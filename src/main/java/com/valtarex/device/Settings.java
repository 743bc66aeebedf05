/*
 * A single global static int, 0 until some code sets it.
 */
package com.valtarex.device;

public class Settings {
    public static int flag;
}
