// Stand-in for React Native's ReactApplication (React Native can't load on a JVM; see README).
package com.facebook.react

/** Implemented by the app's Application; the activity's delegate reaches the host through it. */
interface ReactApplication {
  val reactNativeHost: ReactNativeHost
  val reactHost: ReactHost?
    get() = null
}

/** Stand-in for React Native's ReactHost: the new-architecture host, which this app does not use. */
interface ReactHost
