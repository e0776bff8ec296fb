// Stand-in for SoLoader: com.facebook.soloader:soloader is served, but its init reads the app's
// native library folder, which Robolectric leaves unset, and a JVM loads no Android native
// libraries (see README), so there is nothing for init to load.
package com.facebook.soloader;

import android.content.Context;

public class SoLoader {
  public static void init(Context context, boolean nativeExopackage) {}
}
