/*
 * The bundle is looked up by this class's full name on first use. A missing bundle or a missing
 * key both return the key itself, and a missing bundle is retried on each later call.
 */
package com.valtarex.app;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

// Gives the user-visible text for a key from the application's resource bundle, or the key itself.
public class Localizer {

  private static ResourceBundle bundle;

  public static String getString(String key) {
    try {
      if (bundle == null) {
        bundle = ResourceBundle.getBundle(Localizer.class.getName());
      }
      return bundle.getString(key);
    } catch (MissingResourceException e) {
      return key;
    }
  }
}
