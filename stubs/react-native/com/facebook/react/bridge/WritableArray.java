// Stand-in for React Native's WritableArray (React Native can't load on a JVM; see README): a
// JS array as a Java list.
package com.facebook.react.bridge;

import java.util.ArrayList;

public class WritableArray extends ArrayList<Object> {
  public void pushMap(WritableMap map) {
    add(map);
  }
}
