// Stand-in for React Native's WritableMap (React Native can't load on a JVM; see README): a JS
// object as a Java map.
package com.facebook.react.bridge;

import java.util.HashMap;

public class WritableMap extends HashMap<String, Object> {
  public void putString(String key, String value) {
    put(key, value);
  }

  public void putDouble(String key, double value) {
    put(key, value);
  }
}
