package com.zalsavel.notif

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import androidx.core.app.NotificationCompat
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.zalsavel.MainActivity
import com.zalsavel.R
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicInteger

/**
 * Native module for posting and monitoring SplitPay payment notifications.
 */
class PaymentNotifModule(private val ctx: ReactApplicationContext) :
  ReactContextBaseJavaModule(ctx) {

  /**
   * JS reaches this module as NativeModules.PaymentNotif.
   */
  override fun getName(): String = "PaymentNotif"

  // ── Start monitoring ──────────────────────────────────────────────────────
  /**
   * Saves the polling configuration and starts the polling service if it is
   * not already running.
   *
   * @param groupId         Active group id.
   * @param memberId        Current user's member id.
   * @param authToken       Token for poll API calls.
   * @param collectorName   Collector name.
   * @param notes           Payment note.
   * @param statusesJson    JSON mapping memberId → current payment status;
   *                        unparsable input is treated as empty.
   */
  @ReactMethod
  fun startMonitoring(
    groupId:       String,
    memberId:      String,
    authToken:     String,
    collectorName: String,
    notes:         String,
    statusesJson:  String
  ) {
    // Any parse failure saves an empty status map, which clears statuses stored earlier.
    val statuses = try {
      val json = JSONObject(statusesJson)
      val map  = mutableMapOf<String, String>()
      for (key in json.keys()) map[key] = json.getString(key)
      map
    } catch (_: Exception) { emptyMap() }

    // A running service's socket is subscribed to the group it started with.
    val otherGroup = PaymentPollingService.isRunning && PaymentPollingPrefs.get(ctx).groupId != groupId
    val prefs = PaymentPollingPrefs(
      groupId        = groupId,
      memberId       = memberId,
      authToken      = authToken,
      collectorName  = collectorName,
      notes          = notes,
      memberStatuses = statuses,
    )
    PaymentPollingPrefs.save(ctx, prefs)

    // An already running service is restarted only for another group. The new configuration is
    // saved either way.
    if (otherGroup) PaymentPollingService.stop(ctx)
    if (otherGroup || !PaymentPollingService.isRunning) {
      PaymentPollingService.start(ctx)
    }
  }

  // ── Update member statuses ────────────────────────────────────────────────
  /**
   * Replace the stored member statuses; unparsable input is ignored.
   */
  @ReactMethod
  fun updateMemberStatuses(statusesJson: String) {
    // Unlike startMonitoring, bad input returns early and leaves the stored statuses unchanged.
    val map = try {
      val json = JSONObject(statusesJson)
      val result = mutableMapOf<String, String>()
      for (key in json.keys()) result[key] = json.getString(key)
      result
    } catch (_: Exception) { return }
    PaymentPollingPrefs.updateStatuses(ctx, map)
  }

  // ── Direct post ───────────────────────────────────────────────────────────
  @ReactMethod
  fun post(title: String, body: String) {
    // On Android O and later, a notification posted to a channel that does not exist is not shown.
    ensurePaymentChannel(ctx)

    // Reads the next id without advancing it. getAndIncrement below returns this same value, so
    // the request code matches the notification id. Because each notification gets its own
    // PendingIntent, FLAG_UPDATE_CURRENT does not overwrite earlier ones.
    val notifId = counter.get()
    val launchIntent = Intent(ctx, MainActivity::class.java).apply {
      // If MainActivity is already on top, it is reused and the intent goes to onNewIntent instead
      // of creating a second instance.
      flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
    }
    // Android 12 and later require a mutability flag on every PendingIntent.
    val pi = PendingIntent.getActivity(
      ctx, notifId, launchIntent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    val notification = NotificationCompat.Builder(ctx, CHANNEL_ID)
      .setSmallIcon(R.mipmap.ic_launcher)
      .setLargeIcon(BitmapFactory.decodeResource(ctx.resources, R.mipmap.ic_launcher))
      .setColor(0xFF1F8A4C.toInt())
      .setContentTitle(title)
      .setContentText(body)
      .setStyle(NotificationCompat.BigTextStyle().bigText(body))
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .setCategory(NotificationCompat.CATEGORY_MESSAGE)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setDefaults(NotificationCompat.DEFAULT_ALL)
      .setAutoCancel(true)
      .setContentIntent(pi)
      .build()

    val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    nm.notify(counter.getAndIncrement(), notification)
  }

  // ── Channel helper ────────────────────────────────────────────────────────
  companion object {
    const val CHANNEL_ID = "splitpay_payment"
    /**
     * Shared by all module instances. It starts at 3000 and starts there again in each new
     * process.
     */
    private val counter = AtomicInteger(3000)

    fun ensurePaymentChannel(ctx: Context) {
      // Channels do not exist before O. There, the builder's priority and defaults apply instead.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
      val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      // An existing channel is left untouched. The user's settings stay, and its importance is not
      // changed by edits here.
      if (nm.getNotificationChannel(CHANNEL_ID) != null) return
      val channel = NotificationChannel(
        CHANNEL_ID,
        "Payment updates",
        NotificationManager.IMPORTANCE_HIGH
      ).apply {
        description = "Notifies when a payment is claimed or confirmed."
        enableVibration(true)
      }
      nm.createNotificationChannel(channel)
    }
  }
}
