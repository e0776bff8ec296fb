/*
 * Runs ScreenshotWatcherService over GalleryProvider, registered as the MediaStore authority. Each
 * gallery add notifies the watcher, which skips old, non-screenshot and already-processed images
 * and reports the skips as SCREENSHOT_DEBUG messages. It reads the rest with OCR, and when it
 * finds an amount it emits SCREENSHOT_DETECTED and posts an offer notification. OCR runs on its
 * own thread, so its results are awaited with awaitOnMain. Setup order matters: the provider and
 * permission must exist before start, and the service is then built from the recorded start
 * intent.
 */
package com.zalsavel.screenshot

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.provider.MediaStore
import com.zalsavel.MainActivity
import com.zalsavel.app
import com.zalsavel.awaitOnMain
import com.zalsavel.call
import com.zalsavel.events
import com.zalsavel.jsModule
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** The watcher, started through the module as Android starts it, reads new screenshots. */
@RunWith(RobolectricTestRunner::class)
class ScreenshotWatcherTest {
  /**
   * One controller per test instance, so newIntent later reaches the same activity that setup
   * started.
   */
  private val activity = Robolectric.buildActivity(MainActivity::class.java)
  private lateinit var gallery: GalleryProvider
  private lateinit var service: ServiceController<ScreenshotWatcherService>
  private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
  private fun debug() = events("SCREENSHOT_DEBUG").map { it["message"] }

  @Before fun startWatcher() {
    gallery = Robolectric.setupContentProvider(GalleryProvider::class.java, MediaStore.AUTHORITY)
    shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
    activity.setup()
    shadowOf(app).clearStartedServices()
    // Starting through the module follows the app's own permission check and start intent.
    call(jsModule<ScreenshotDetectorModule>("ScreenshotDetector")::start)
    service = Robolectric.buildService(ScreenshotWatcherService::class.java, shadowOf(app).nextStartedService).create()
  }

  @After fun tearDown() {
    service.destroy()
    app.reactNativeHost.clear()
  }

  @Test fun billScreenshotOffersToSplitThePayableTotal() {
    gallery.add("bill_screenshot.png", "Screenshot_20261217_bill.png", "Pictures/Screenshots/")
    awaitOnMain { events("SCREENSHOT_DETECTED").isNotEmpty() }
    // single: the bill is reported exactly once, and its payable total is 462.
    assertEquals(462.0, events("SCREENSHOT_DETECTED").single()["amount"])

    val offer = notifications.single { it.channelId == "splitpay_detect" }
    assertEquals("Wanna split ₹462?", offer.extras.getString(Notification.EXTRA_TITLE))
    // Sending the offer's content intent records an activity start, and newIntent delivers it as a
    // tap would.
    offer.contentIntent.send()
    activity.newIntent(shadowOf(app).nextStartedActivity)
    val detector = jsModule<ScreenshotDetectorModule>("ScreenshotDetector")
    assertEquals(462.0, call(detector::getInitialAmount).value)
  }

  @Test fun otherOldRepeatedAndAmountlessImagesEndInDebugMessages() {
    gallery.add("bill_screenshot.png", "Screenshot_old.png", "Pictures/Screenshots/", ageSec = 60)
    // An image added 60 seconds ago counts as too old, and one idle is enough because no OCR runs
    // for it.
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue(debug().last().toString().startsWith("skip: too old"))

    gallery.add("bill_screenshot.png", "IMG_0042.png", "DCIM/Camera/")
    shadowOf(Looper.getMainLooper()).idle()
    // A camera image is not a screenshot, and the debug line says so along with its age.
    assertTrue(debug().last().toString().matches(Regex("image: name=IMG_0042.png age=.*s screenshot=false")))

    gallery.add("note_screenshot.png", "Screenshot_note.png", "Pictures/Screenshots/")
    awaitOnMain { debug().last().toString().startsWith("OCR") }
    // OCR read two lines but found no amount, so nothing is detected.
    assertEquals("OCR ok but no ₹ amount found (2 lines)", debug().last())
    // A repeated change notification for the same image is recognised and skipped.
    app.contentResolver.notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null)
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals("skip: already processed", debug().last())
    assertEquals(emptyList<Any>(), events("SCREENSHOT_DETECTED"))
  }
}
