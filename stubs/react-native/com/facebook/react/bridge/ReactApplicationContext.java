// Stand-in for React Native's ReactApplicationContext (React Native can't load on a JVM; see
// README).
package com.facebook.react.bridge;

import android.content.Context;

/** The context that the host hands to every native module; it wraps the application. */
public class ReactApplicationContext extends ReactContext {
  public ReactApplicationContext(Context context) {
    super(context.getApplicationContext());
  }
}
