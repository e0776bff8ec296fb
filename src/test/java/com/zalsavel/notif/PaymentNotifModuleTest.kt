/*
 * Drives PaymentNotifModule through the methods JS calls, against a local PaymentsServer.
 * startMonitoring writes PaymentPollingPrefs and starts PaymentPollingService,
 * updateMemberStatuses replaces the stored statuses, and post shows a notification. Setup points
 * the payment URLs at the server before the activity starts, and tearDown clears them again so the
 * system properties don't carry into other tests.
 */
package com.zalsavel.notif

import android.app.Notification
import android.app.NotificationManager
import com.zalsavel.MainActivity
import com.zalsavel.app
import com.zalsavel.jsModule
import com.zalsavel.pointPaymentsAt
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import payments.example.PaymentsServer

/** The PaymentNotif module as JS calls it. */
@RunWith(RobolectricTestRunner::class)
class PaymentNotifModuleTest {
  private lateinit var notif: PaymentNotifModule
  private val server = PaymentsServer()

  @Before fun openApp() {
    pointPaymentsAt(server)
    Robolectric.buildActivity(MainActivity::class.java).setup()
    notif = jsModule("PaymentNotif")
    // Services started during app start are cleared, so nextStartedService below sees only what
    // startMonitoring started.
    shadowOf(app).clearStartedServices()
  }

  @After fun tearDown() {
    app.reactNativeHost.clear()
    server.close()
    pointPaymentsAt(null)
  }

  @Test fun startMonitoringSavesTheConfigurationAndStartsTheServiceUnlessItRuns() {
    notif.startMonitoring("dinner", "ravi", "t0ken", "Asha", "Dinner", """{"ravi":"PENDING"}""")
    assertEquals(PaymentPollingPrefs("dinner", "ravi", "t0ken", "Asha", "Dinner", mapOf("ravi" to "PENDING")),
        PaymentPollingPrefs.get(app))
    // Creating the service from the recorded intent makes it running, and the second
    // startMonitoring call below depends on that to skip a second start.
    val service = Robolectric.buildService(PaymentPollingService::class.java, shadowOf(app).nextStartedService).create()

    // Malformed statuses JSON is stored as an empty map instead of failing. Because the service is
    // already running, no start is queued.
    notif.startMonitoring("dinner", "ravi", "t0ken", "Asha", "Dinner", "not json")
    assertEquals(emptyMap<String, String>(), PaymentPollingPrefs.get(app).memberStatuses)
    assertNull(shadowOf(app).nextStartedService)
    // The service is destroyed before the updates, which shows that updateMemberStatuses writes
    // the prefs without a running service.
    service.destroy()

    notif.updateMemberStatuses("""{"ravi":"CLAIMED"}""")
    // Only the valid JSON changes the stored statuses; "[broken" leaves the CLAIMED map in place.
    notif.updateMemberStatuses("[broken")
    assertEquals(mapOf("ravi" to "CLAIMED"), PaymentPollingPrefs.get(app).memberStatuses)
  }

  @Test fun postShowsAPaymentNotificationThatOpensTheApp() {
    notif.post("Payment claimed", "Ravi says they've paid ₹154.")
    val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
    assertEquals("splitpay_payment", posted.channelId)
    assertEquals("Payment claimed", posted.extras.getString(Notification.EXTRA_TITLE))
    // The content intent targets MainActivity, so tapping the notification opens the app.
    assertEquals(MainActivity::class.java.name, shadowOf(posted.contentIntent).savedIntent.component!!.className)
  }
}
