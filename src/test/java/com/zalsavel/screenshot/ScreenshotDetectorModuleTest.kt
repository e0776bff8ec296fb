/*
 * Calls ScreenshotDetectorModule's JS methods and checks several behaviours: permission gating,
 * watcher start, stop and pause, the test notification, the one-time initial amount and its two
 * sources, replay of debug messages sent while no module exists, and the battery optimization
 * request. Several tests clear the React host mid-test to leave no live module, then reopen the
 * app.
 */
package com.zalsavel.screenshot

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import com.zalsavel.MainActivity
import com.zalsavel.app
import com.zalsavel.call
import com.zalsavel.events
import com.zalsavel.jsModule
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The ScreenshotDetector module as JS calls it. */
@RunWith(RobolectricTestRunner::class)
class ScreenshotDetectorModuleTest {
  private lateinit var detector: ScreenshotDetectorModule

  private fun openApp() {
    Robolectric.buildActivity(MainActivity::class.java).setup()
    detector = jsModule("ScreenshotDetector")
  }

  @Before fun setUp() {
    openApp()
    // Services started during app start are cleared, so nextStartedService sees only what a test
    // starts.
    shadowOf(app).clearStartedServices()
  }

  @After fun tearDown() = app.reactNativeHost.clear()

  @Test fun startNeedsMediaPermissionAndRunsTheWatcherUntilStoppedOrPaused() {
    // Without READ_MEDIA_IMAGES, start rejects with E_PERMISSION and starts nothing.
    assertEquals("E_PERMISSION", call(detector::start).rejectCode)
    assertNull(shadowOf(app).nextStartedService)

    shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
    assertEquals(true, call(detector::start).value)
    val service = Robolectric.buildService(ScreenshotWatcherService::class.java, shadowOf(app).nextStartedService).create()
    assertEquals(true, call(detector::isServiceRunning).value)
    // stop stops the service but leaves the watcher enabled; only pause turns isWatcherEnabled to
    // false.
    call(detector::stop)
    assertEquals(ScreenshotWatcherService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    assertEquals(true, call(detector::isWatcherEnabled).value)
    call(detector::pause)
    assertEquals(false, call(detector::isWatcherEnabled).value)
    service.destroy()
    // isServiceRunning follows the service lifecycle and is false once the service is destroyed.
    assertEquals(false, call(detector::isServiceRunning).value)
  }

  @Test fun permissionsFollowTheGrants() {
    assertEquals(false, call(detector::hasPermission).value)
    assertEquals(false, call(detector::hasNotificationPermission).value)
    shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.POST_NOTIFICATIONS)
    assertEquals(true, call(detector::hasPermission).value)
    assertEquals(true, call(detector::hasNotificationPermission).value)
  }

  @Test fun testDetectNotificationOffersToSplit999() {
    assertEquals(true, call(detector::testDetectNotification).value)
    val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1999)
    assertEquals("Test: wanna split ₹999?", notification.extras.getString(Notification.EXTRA_TITLE))
    // The tap intent carries 999 as the splitpay_amount extra, so opening it hands that amount to
    // the app.
    assertEquals(999.0, shadowOf(notification.contentIntent).savedIntent.getDoubleExtra("splitpay_amount", 0.0), 0.0)
  }

  @Test fun initialAmountIsTheCrossProcessStashFirstThenTheInProcessOneAndOnlyOnce() {
    app.reactNativeHost.clear()
    // With the host cleared no module is alive, so the 300 is kept in process for the next module.
    ScreenshotDetectorModule.emitAmountIfAlive(300.0)
    openApp()
    assertEquals(300.0, call(detector::getInitialAmount).value)
    assertNull(call(detector::getInitialAmount).value)

    app.reactNativeHost.clear()
    ScreenshotDetectorModule.emitAmountIfAlive(300.0)
    // An amount stashed in WatcherPrefs takes precedence over the in-process 300. The null on the
    // second call shows that the 300 was dropped as well.
    WatcherPrefs.stashAmount(app, 450.0)
    openApp()
    assertEquals(450.0, call(detector::getInitialAmount).value)
    assertNull(call(detector::getInitialAmount).value)
  }

  @Test fun debugMessageSentWhileNoModuleIsAliveIsReplayedOnInitialize() {
    app.reactNativeHost.clear()
    ScreenshotDetectorModule.emitDebugIfAlive("skip: already processed")
    openApp()
    // The message sent while no module existed reaches JS as a SCREENSHOT_DEBUG event once a
    // module starts.
    assertEquals(listOf("skip: already processed"), events("SCREENSHOT_DEBUG").map { it["message"] })
  }

  @Test fun batteryOptimizationRequestOpensTheDialogElseSettingsElseRejects() {
    assertEquals(false, call(detector::isIgnoringBatteryOptimizations).value)
    shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
    assertEquals(true, call(detector::isIgnoringBatteryOptimizations).value)

    // The system dialog intent starts without resolving, so the call resolves to "dialog".
    assertEquals("dialog", call(detector::requestIgnoreBatteryOptimizations).value)
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(app).nextStartedActivity.action)

    // checkActivities(true) makes starting an unresolvable intent fail. With neither the dialog
    // nor app details resolvable, the call rejects with E_NO_SETTINGS_UI.
    shadowOf(app).checkActivities(true)
    assertEquals("E_NO_SETTINGS_UI", call(detector::requestIgnoreBatteryOptimizations).rejectCode)
    val details = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", app.packageName, null))
    // Once an activity is registered for the app details screen, the fallback succeeds and
    // resolves to "settings".
    shadowOf(app.packageManager).addResolveInfoForIntent(details, ResolveInfo().apply {
      activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "AppDetails" }
    })
    assertEquals("settings", call(detector::requestIgnoreBatteryOptimizations).value)
  }
}
