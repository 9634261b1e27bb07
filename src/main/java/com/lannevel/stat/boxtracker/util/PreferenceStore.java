package com.lannevel.stat.boxtracker.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStore {

  private static PreferenceStore instance;

  private static SharedPreferences prefs;

  /**
   * The first caller's context fixes the preferences file.
   */
  public static synchronized PreferenceStore getInstance(Context context) {
    if (instance == null) {
      instance = new PreferenceStore(context);
    }
    return instance;
  }


  private PreferenceStore(Context context) {
    // File named after the package, opened in private mode (0).
    prefs = context.getSharedPreferences(context.getPackageName(), 0);
  }



  public String getString(String key) {
    synchronized (prefs) {
      // Returns "" when the key is absent.
      return prefs.getString(key,"");
    }
  }

}
