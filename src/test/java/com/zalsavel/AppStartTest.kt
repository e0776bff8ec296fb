/*
 * Boots MainActivity under Robolectric and checks what the app sets up at start: the native
 * modules the React context exposes to JS, whether application start launches
 * ScreenshotWatcherService, and how a splitpay_amount extra on the launch intent or a later intent
 * reaches JS. Each test reads state through the shared app and its reactNativeHost.
 */
package com.zalsavel

import android.content.Intent
import com.zalsavel.screenshot.ScreenshotDetectorModule
import com.zalsavel.screenshot.ScreenshotWatcherService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app starts, hands JS its modules, and forwards an amount from an intent. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  /**
   * Clearing the host after each test makes the next buildActivity create a new React context and
   * new module instances.
   */
  @After fun tearDown() = app.reactNativeHost.clear()

  @Test fun mainActivityStartHandsJsTheThreeModules() {
    Robolectric.buildActivity(MainActivity::class.java).setup()
    val context = app.reactNativeHost.reactInstanceManager.currentReactContext!!
    // Order counts as well as names, because assertEquals compares the two lists element by
    // element.
    assertEquals(
        listOf("ScreenshotDetector", "UpiLauncher", "PaymentNotif"),
        context.nativeModules.map { it.name })
  }

  @Test fun appStartRestartsTheWatcherUnlessPaused() {
    // Robolectric created the application before this test ran, so the watcher start made during
    // that creation is already the first queued service.
    val started = shadowOf(app).nextStartedService
    assertEquals(ScreenshotWatcherService::class.java.name, started.component!!.className)

    Robolectric.buildActivity(MainActivity::class.java).setup()
    val module = app.reactNativeHost.reactInstanceManager.currentReactContext!!
        .getNativeModule("ScreenshotDetector") as ScreenshotDetectorModule
    // Pausing through the module sets the state that the second app.onCreate reads.
    module.pause(TestPromise())
    // The record is cleared first, so a null result below can only mean that the second onCreate
    // skipped the start.
    shadowOf(app).clearStartedServices()
    app.onCreate()
    assertNull(shadowOf(app).nextStartedService)
  }

  @Test fun amountFromLaunchOrNewIntentReachesJsOnceAndNonPositiveIsDropped() {
    val open = Intent(app, MainActivity::class.java)
    val activity = Robolectric.buildActivity(MainActivity::class.java,
        Intent(open).putExtra("splitpay_amount", 480.0)).setup()
    val context = app.reactNativeHost.reactInstanceManager.currentReactContext!!
    val module = context.getNativeModule("ScreenshotDetector") as ScreenshotDetectorModule
    // single fails unless exactly one SCREENSHOT_DETECTED event was emitted for the launch amount.
    val event = context.emittedEvents.single { it[0] == "SCREENSHOT_DETECTED" }[1] as Map<*, *>
    assertEquals(480.0, event["amount"])
    assertEquals(480.0, TestPromise().also { module.getInitialAmount(it) }.value)
    // The second call resolves null, so the launch amount is handed out only once.
    assertNull(TestPromise().also { module.getInitialAmount(it) }.value)

    activity.newIntent(Intent(open).putExtra("splitpay_amount", 120.5))
    assertEquals(120.5, TestPromise().also { module.getInitialAmount(it) }.value)
    // The 120.5 was already taken above, so this null shows that the non-positive 0.0 was never
    // stored.
    activity.newIntent(Intent(open).putExtra("splitpay_amount", 0.0))
    assertNull(TestPromise().also { module.getInitialAmount(it) }.value)
  }
}
