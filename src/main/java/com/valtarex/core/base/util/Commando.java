package com.valtarex.core.base.util;

/**
 * A single global static toggle, false until some code sets it.
 */
public class Commando {
    public static boolean toggle;
}
