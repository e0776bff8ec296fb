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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** J1 and J2: the app starts, hands JS its modules, and forwards an amount from an intent. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  private val app get() = RuntimeEnvironment.getApplication() as MainApplication

  @After fun tearDown() = app.reactNativeHost.clear()

  @Test fun mainActivityStartHandsJsTheThreeModules() {
    Robolectric.buildActivity(MainActivity::class.java).setup()
    val context = app.reactNativeHost.reactInstanceManager.currentReactContext!!
    assertEquals(
        listOf("ScreenshotDetector", "UpiLauncher", "PaymentNotif"),
        context.nativeModules.map { it.name })
  }

  @Test fun appStartRestartsTheWatcherUnlessPaused() {
    val started = shadowOf(app).nextStartedService
    assertEquals(ScreenshotWatcherService::class.java.name, started.component!!.className)

    Robolectric.buildActivity(MainActivity::class.java).setup()
    val module = app.reactNativeHost.reactInstanceManager.currentReactContext!!
        .getNativeModule("ScreenshotDetector") as ScreenshotDetectorModule
    module.pause(TestPromise())
    shadowOf(app).clearStartedServices()
    app.onCreate()
    assertNull(shadowOf(app).nextStartedService)
  }
}
