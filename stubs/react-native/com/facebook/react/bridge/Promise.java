// Stand-in for React Native's Promise (React Native can't load on a JVM; see README).
package com.facebook.react.bridge;

import androidx.annotation.Nullable;

/** The JS promise that a module method settles. */
public interface Promise {
  void resolve(@Nullable Object value);

  void reject(String code, String message);

  void reject(String code, Throwable throwable);
}
