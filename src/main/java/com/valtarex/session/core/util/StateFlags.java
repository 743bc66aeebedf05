/*
 * One global switch, shared by all code, false until something sets it.
 */
package com.valtarex.session.core.util;

public class StateFlags {

  public static boolean enabled;
}
