/*
 * Application entry point that builds the React Native host and, at process start, restarts the
 * screenshot watcher service when WatcherPrefs reports it enabled. The host joins the autolinked
 * packages with three app packages, so their native modules are reachable from JavaScript.
 */
package com.zalsavel

import android.app.Application
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactHost
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.soloader.SoLoader
import com.zalsavel.notif.PaymentNotifPackage
import com.zalsavel.screenshot.ScreenshotDetectorPackage
import com.zalsavel.screenshot.ScreenshotWatcherService
import com.zalsavel.screenshot.WatcherPrefs
import com.zalsavel.upi.UpiLauncherPackage

class MainApplication : Application(), ReactApplication {

  override val reactNativeHost: ReactNativeHost =
      object : DefaultReactNativeHost(this) {
        override fun getPackages(): List<ReactPackage> {
          // Inside this object, `this` is the ReactNativeHost, not the Application. The app's own
          // packages are appended after the autolinked list.
          val packages = PackageList(this).packages
          packages.add(ScreenshotDetectorPackage())
          packages.add(UpiLauncherPackage())
          packages.add(PaymentNotifPackage())
          return packages
        }

        override fun getJSMainModuleName(): String = "index"

        // With developer support off, the bundled JavaScript is loaded rather than fetched from a
        // development server.
        override fun getUseDeveloperSupport(): Boolean = false

        // Selects the old (bridge) architecture while running JavaScript on the Hermes engine.
        override val isNewArchEnabled: Boolean = false
        override val isHermesEnabled: Boolean = true
      }

  override val reactHost: ReactHost
    get() = DefaultReactHost.getDefaultReactHost(applicationContext, reactNativeHost)

  override fun onCreate() {
    super.onCreate()
    // The native library loader is initialised before any React or watcher code runs.
    SoLoader.init(this, false)
    // Restart the screenshot watcher if the user had it enabled.
    if (WatcherPrefs.isEnabled(this)) {
      ScreenshotWatcherService.start(this)
    }
  }
}
