/*
 * Runs PaymentPollingService against a PaymentsServer holding a dinner group with one paid member
 * and one owing 154, and checks which notifications each side sees as statuses change. monitor
 * starts monitoring through the module, then builds the service from the recorded start intent.
 * The service stores a baseline of statuses in PaymentPollingPrefs and subscribes over a
 * WebSocket, and it falls back to polling when sockets are refused. Results from network threads
 * come back on the main looper, so the tests wait with awaitOnMain.
 */
package com.zalsavel.notif

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import com.zalsavel.MainActivity
import com.zalsavel.app
import com.zalsavel.awaitOnMain
import com.zalsavel.jsModule
import com.zalsavel.pointPaymentsAt
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import payments.example.PaymentsServer
import payments.example.PaymentsServer.Member

/** The payment watcher against the payments server stand-in. */
@RunWith(RobolectricTestRunner::class)
class PaymentPollingServiceTest {
  private val server = PaymentsServer()
  private lateinit var service: ServiceController<PaymentPollingService>
  /**
   * Keeps only notifications on the payment channel and renders each as "title: text", so tests
   * compare whole messages.
   */
  private val shown get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
      .filter { it.channelId == "splitpay_payment" }
      .map { "${it.extras.getString(Notification.EXTRA_TITLE)}: ${it.extras.getString(Notification.EXTRA_TEXT)}" }
  private val statuses get() = PaymentPollingPrefs.get(app).memberStatuses

  @Before fun setUp() {
    pointPaymentsAt(server)
    server.addGroup("dinner", "t0ken", "Dinner",
        Member("asha", "Asha", 0.0, "PAID"), Member("ravi", "Ravi", 154.0))
    Robolectric.buildActivity(MainActivity::class.java).setup()
  }

  @After fun tearDown() {
    // Every test calls monitor, so service is set by the time this runs.
    if (PaymentPollingService.isRunning) service.destroy()
    app.reactNativeHost.clear()
    server.close()
    pointPaymentsAt(null)
  }

  /** Starts monitoring through the module and the service as Android starts it. */
  private fun monitor(memberId: String, token: String = "t0ken", statuses: String = "{}") {
    jsModule<PaymentNotifModule>("PaymentNotif").startMonitoring("dinner", memberId, token, "Asha", "Dinner", statuses)
    service = Robolectric.buildService(PaymentPollingService::class.java, shadowOf(app).nextStartedService).create()
  }

  /**
   * Waits until the baseline statuses are stored and exactly one socket subscribes to the group,
   * before the test changes anything.
   */
  private fun awaitBaselineAndSocket() = awaitOnMain { statuses.isNotEmpty() && server.subscriberCount("dinner") == 1 }

  @Test fun collectorHearsOfAClaimAndTheServiceStopsWhenAllPaid() {
    monitor("asha")
    awaitBaselineAndSocket()
    // The baseline raises no notification, even though one member is still pending.
    assertEquals(emptyList<String>(), shown)

    server.setStatus("dinner", "ravi", "CLAIMED")
    awaitOnMain { shown.isNotEmpty() }
    assertEquals(listOf("Payment claimed: Ravi says they've paid ₹154 for \"Dinner\". Open the app to verify."), shown)

    server.setStatus("dinner", "ravi", "PAID")
    // Once every member is PAID the service stops itself. The count staying at 1 shows that PAID
    // raises no second notice for the collector.
    awaitOnMain { shadowOf(service.get()).isStoppedBySelf }
    assertEquals(1, shown.size)
  }

  @Test fun memberHearsOfARejectionThenOfTheConfirmation() {
    monitor("ravi")
    awaitBaselineAndSocket()
    server.setStatus("dinner", "ravi", "CLAIMED")
    awaitOnMain { statuses["ravi"] == "CLAIMED" }
    // A move from CLAIMED back to PENDING with a reason gives the member a rejection notice
    // carrying that reason text.
    server.setStatus("dinner", "ravi", "PENDING", "Not received yet")
    awaitOnMain { shown.size == 1 }
    // A rejection does not end monitoring; in these tests the service stops itself only after
    // everyone has paid.
    assertFalse(shadowOf(service.get()).isStoppedBySelf)
    server.setStatus("dinner", "ravi", "PAID")
    awaitOnMain { shadowOf(service.get()).isStoppedBySelf }
    assertEquals(listOf("Payment not confirmed: Not received yet",
        "Payment confirmed! ✓: Asha confirmed your payment. You're all set!"), shown)
  }

  @Test fun withTheSocketDownItPollsEveryTenSeconds() {
    server.acceptWebSockets = false
    // An empty memberId monitors the group without being one of its members; with sockets refused,
    // only polling can bring news.
    monitor(memberId = "", statuses = """{"ravi":"PENDING"}""")
    // asha appearing in the statuses shows the first fetch has replaced the statuses that were
    // passed in.
    awaitOnMain { "asha" in statuses }
    server.setStatus("dinner", "ravi", "CLAIMED")
    // Advancing the main looper by 10 seconds fires the next poll, which sees the CLAIMED status.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
    awaitOnMain { shown.isNotEmpty() }
    assertTrue(shown.single().startsWith("Payment claimed: Ravi"))
  }

  @Test fun aWrongTokenGetsNoStatuses() {
    monitor("asha", token = "stale")
    server.setStatus("dinner", "ravi", "CLAIMED")
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
    // The real sleep gives network threads time to answer, and the idle that follows runs whatever
    // they posted back.
    Thread.sleep(500)
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(emptyMap<String, String>(), statuses)
    assertEquals(0, server.subscriberCount("dinner"))
    assertEquals(emptyList<String>(), shown)
  }

  @Test fun monitoringAnotherGroupMovesTheSocketToIt() {
    monitor("ravi")
    awaitBaselineAndSocket()
    server.addGroup("trip", "t0ken", "Trip", Member("asha", "Asha", 0.0, "PAID"), Member("ravi", "Ravi", 900.0))
    jsModule<PaymentNotifModule>("PaymentNotif").startMonitoring("trip", "ravi", "t0ken", "Asha", "Trip", "{}")
    // startMonitoring on another group stops the running service and queues a new start, which the
    // test then carries out as Android would.
    assertEquals(PaymentPollingService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    service.destroy()
    service = Robolectric.buildService(PaymentPollingService::class.java, shadowOf(app).nextStartedService).create()
    // The socket has moved: one subscriber on trip and none left on dinner.
    awaitOnMain { server.subscriberCount("trip") == 1 && server.subscriberCount("dinner") == 0 }
  }

  @Test fun anEmptyMemberListIsNotAllPaid() {
    // Re-adding dinner with no members replaces the group, so its status map comes back empty.
    server.addGroup("dinner", "t0ken", "Dinner")
    monitor("asha", statuses = """{"ravi":"PAID"}""")
    awaitOnMain { statuses.isEmpty() }
    // An empty status map must not count as everyone paid, so the service keeps running.
    assertFalse(shadowOf(service.get()).isStoppedBySelf)
  }
}
