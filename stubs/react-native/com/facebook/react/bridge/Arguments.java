// Stand-in for React Native's Arguments (React Native can't load on a JVM; see README).
package com.facebook.react.bridge;

public final class Arguments {
  private Arguments() {}

  public static WritableArray createArray() {
    return new WritableArray();
  }

  public static WritableMap createMap() {
    return new WritableMap();
  }
}
