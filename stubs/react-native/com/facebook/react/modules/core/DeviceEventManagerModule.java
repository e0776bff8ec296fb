// Stand-in for React Native's DeviceEventManagerModule (React Native can't load on a JVM; see
// README).
package com.facebook.react.modules.core;

import androidx.annotation.Nullable;

public final class DeviceEventManagerModule {
  private DeviceEventManagerModule() {}

  /** The JS module that device events reach JavaScript through. */
  public interface RCTDeviceEventEmitter {
    void emit(String eventName, @Nullable Object data);
  }
}
