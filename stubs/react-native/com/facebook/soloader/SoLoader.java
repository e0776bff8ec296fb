// Stand-in for SoLoader: com.facebook.soloader:soloader is served, but its init reads the app's
// native library folder, which Robolectric leaves unset, and a JVM loads no Android native
// libraries (see README). It only records that the app initialized it.
package com.facebook.soloader;

import android.content.Context;

public class SoLoader {
  private static volatile boolean initialized;

  public static void init(Context context, boolean nativeExopackage) {
    initialized = true;
  }

  public static boolean isInitialized() {
    return initialized;
  }
}
