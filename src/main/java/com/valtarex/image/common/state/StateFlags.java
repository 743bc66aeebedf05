/*
 * Holds one process-wide boolean in a static field, shared by every reader.
 */
package com.valtarex.image.common.state;

public class StateFlags
{
  public static boolean toggled;
}
