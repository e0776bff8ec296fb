/*
 * Hosts the React Native root component and passes a payment amount, carried as an intent extra,
 * from the screenshot watcher into the app. Both a cold launch (onCreate) and a relaunch of the
 * running activity (onNewIntent) hand the intent to forwardAmountFromIntent. That method consumes
 * the extra, then saves a positive amount through WatcherPrefs and also emits it to
 * ScreenshotDetectorModule.
 */
package com.zalsavel

import android.content.Intent
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.zalsavel.screenshot.ScreenshotDetectorModule
import com.zalsavel.screenshot.ScreenshotWatcherService
import com.zalsavel.screenshot.WatcherPrefs

class MainActivity : ReactActivity() {

  override fun getMainComponentName(): String = "ZalsaVel"

  override fun createReactActivityDelegate(): ReactActivityDelegate =
      DefaultReactActivityDelegate(
          this,
          mainComponentName,
          DefaultNewArchitectureEntryPoint.fabricEnabled)

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    forwardAmountFromIntent(intent)
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Replaces the activity's current intent, so later getIntent calls see this delivery rather
    // than the original launch intent.
    setIntent(intent)
    forwardAmountFromIntent(intent)
  }

  private fun forwardAmountFromIntent(intent: Intent?) {
    intent ?: return
    // The hasExtra check comes first because getDoubleExtra alone cannot tell a missing extra from
    // the -1.0 default.
    if (!intent.hasExtra(ScreenshotWatcherService.EXTRA_AMOUNT)) return
    val amount = intent.getDoubleExtra(ScreenshotWatcherService.EXTRA_AMOUNT, -1.0)
    // The extra is removed before use, so a second pass over the same intent object forwards
    // nothing.
    intent.removeExtra(ScreenshotWatcherService.EXTRA_AMOUNT)
    // Zero, negative and the -1.0 default are dropped. For example, 0.0 is neither stashed nor
    // emitted.
    if (amount > 0) {
      WatcherPrefs.stashAmount(applicationContext, amount)
      ScreenshotDetectorModule.emitAmountIfAlive(amount)
    }
  }
}
