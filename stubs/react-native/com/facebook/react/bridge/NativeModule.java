// Stand-in for React Native's NativeModule (React Native can't load on a JVM; see README).
package com.facebook.react.bridge;

public interface NativeModule {
  /** JS reaches the module as NativeModules[getName()]. */
  String getName();

  void initialize();

  void invalidate();
}
