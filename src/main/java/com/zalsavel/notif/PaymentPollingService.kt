/*
 * Runs a foreground service that watches a group's member payment statuses. Updates arrive over a
 * WebSocket subscription and, while that socket is not connected, from an HTTP status fetch every
 * ten seconds on one background thread. Both paths hand the parsed JSON to processStatusUpdate,
 * which compares each member's status with the map saved in PaymentPollingPrefs. It posts a
 * notification for changes that concern this device, saves the new map, and stops the service once
 * every member is PAID. The shared flags wsConnected and isRunning decide whether polling and
 * reconnects happen.
 */
package com.zalsavel.notif

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import com.zalsavel.MainActivity
import com.zalsavel.R
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * Foreground service that watches group payment status via WebSocket
 * and falls back to HTTP polling when the socket is down.
 * Posts local notifications when a member's status changes.
 */
class PaymentPollingService : Service() {

    /**
     * Set by connectWs and cleared in listener callbacks on OkHttp's threads; volatile so the
     * main-thread runnables and onDestroy see the latest socket.
     */
    @Volatile private var webSocket: WebSocket? = null
    /**
     * True only between onOpen and a later failure or close; while it is set, pollRunnable skips
     * the HTTP fetch and wsReconnectRunnable skips reconnecting.
     */
    @Volatile private var wsConnected = false

    /**
     * A single worker thread, so poll() calls run one after another and never overlap; it is shut
     * down in onDestroy.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Main-thread handler that times both the poll loop and the reconnect backoff.
     */
    private val handler  = Handler(Looper.getMainLooper())

    /**
     * Used only for the WebSocket; the 30-second ping lets a silently dead connection surface
     * through onFailure.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .pingInterval(30, TimeUnit.SECONDS)
        .build()

    companion object {
        private const val TAG                 = "PaymentPollSvc"
        private const val POLL_INTERVAL_MS    : Long = 10_000
        // Id of the ongoing foreground notification, kept apart from payment notifications, which
        // count up from 5000.
        private const val NOTIF_PERSISTENT    = 4001
        private const val CHANNEL_PERSISTENT  = "splitpay_payment_poll"
        // The system properties point the service at another payments server, such as a local one.
        private val BASE_URL: String get() = System.getProperty("zalsavel.payments.baseUrl", "https://payments.example")
        private val WS_URL: String get() = System.getProperty("zalsavel.payments.wsUrl", "wss://payments.example/ws")
        // Lives in the companion object, so ids keep rising across service restarts within one
        // process.
        private val notifCounter              = AtomicInteger(5000)

        // Readable from outside but set only in onCreate and onDestroy.
        @Volatile var isRunning               = false
            private set

        // From Android O on, startForegroundService is required and the service must call
        // startForeground soon after, which onCreate does.
        fun start(ctx: Context) {
            val i = Intent(ctx, PaymentPollingService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ctx.startForegroundService(i)
            } else {
                ctx.startService(i)
            }
        }

        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, PaymentPollingService::class.java))
        }

        // Channels exist only from O on; returns early when the channel is already registered.
        // IMPORTANCE_MIN keeps the ongoing notification quiet.
        private fun ensurePersistentChannel(ctx: Context) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (nm.getNotificationChannel(CHANNEL_PERSISTENT) != null) return
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_PERSISTENT, "Payment watcher",
                    NotificationManager.IMPORTANCE_MIN).apply {
                    description = "Background presence while monitoring payment status."
                    setShowBadge(false)
                })
        }
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // The channel must exist before startForeground posts the notification on it.
        ensurePersistentChannel(this)
        // From Android 14 on, startForeground needs an explicit service type; data sync matches
        // the network watching done here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NOTIF_PERSISTENT, persistentNotif(),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIF_PERSISTENT, persistentNotif())
        }
        // Must be set before connectWs, because scheduleWsReconnect does nothing while isRunning
        // is false.
        isRunning = true
        connectWs()           // primary: instant updates
        // The first run happens at once and fetches over HTTP if the socket has not opened by
        // then.
        handler.post(pollRunnable)  // fallback: polls every 10s if WS is dead
        Log.i(TAG, "service started")
    }

    /**
     * START_STICKY lets the system recreate the service after it is killed; onCreate then
     * reconnects using the saved prefs.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int =
        START_STICKY

    /**
     * Removing the callbacks first stops any poll or reconnect from being scheduled after
     * teardown. Close code 1000 is the one onClosed treats as final.
     */
    override fun onDestroy() {
        handler.removeCallbacks(pollRunnable)
        handler.removeCallbacks(wsReconnectRunnable)
        webSocket?.close(1000, "service stopped")
        webSocket = null
        executor.shutdown()
        isRunning = false
        Log.i(TAG, "service stopped")
        super.onDestroy()
    }

    // ── WebSocket ─────────────────────────────────────────────────────────────

    private var wsReconnectDelay = 2_000L

    /**
     * Returns without connecting when groupId or authToken is missing; poll() makes the same
     * check, so nothing is fetched until both are saved.
     */
    private fun connectWs() {
        val prefs = PaymentPollingPrefs.get(this)
        val groupId   = prefs.groupId   ?: return
        val authToken = prefs.authToken ?: return

        Log.i(TAG, "connecting WS")
        val request = Request.Builder()
            .url(WS_URL)
            .header("Authorization", "Bearer $authToken")
            .build()

        webSocket = httpClient.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(ws: WebSocket, response: Response) {
                Log.i(TAG, "WS open")
                wsConnected      = true
                // A successful open resets the backoff, so the next outage starts again from two
                // seconds.
                wsReconnectDelay = 2_000L
                ws.send("""{"action":"subscribe","groupId":"$groupId"}""")
            }

            override fun onMessage(ws: WebSocket, text: String) {
                try {
                    val json = JSONObject(text)
                    // Only status_update messages are handled. Malformed JSON, or a member without
                    // id or status, is logged and dropped, so the saved statuses stay untouched.
                    if (json.optString("type") == "status_update") processStatusUpdate(json)
                } catch (e: Exception) {
                    Log.e(TAG, "WS message parse error", e)
                }
            }

            override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
                Log.w(TAG, "WS failed: ${t.message}")
                wsConnected = false
                webSocket   = null
                scheduleWsReconnect()
            }

            override fun onClosed(ws: WebSocket, code: Int, reason: String) {
                Log.i(TAG, "WS closed: $reason")
                wsConnected = false
                webSocket   = null
                // 1000 is the normal closure that onDestroy sends; any other code triggers a
                // reconnect.
                if (code != 1000) scheduleWsReconnect()
            }
        })
    }

    private val wsReconnectRunnable = Runnable {
        // Rechecked when the runnable fires, because the service may have stopped or the socket
        // may have reopened meanwhile.
        if (isRunning && !wsConnected) connectWs()
    }

    /**
     * The current delay is used and then doubled, capped at 60000: successive waits are 2, 4, 8,
     * 16, 32 and then 60 seconds, because 64000 is clamped.
     */
    private fun scheduleWsReconnect() {
        if (!isRunning) return
        Log.i(TAG, "WS reconnect in ${wsReconnectDelay}ms")
        handler.postDelayed(wsReconnectRunnable, wsReconnectDelay)
        wsReconnectDelay = minOf(wsReconnectDelay * 2, 60_000L)
    }

    // ── HTTP polling (fallback, only runs when WS is down) ────────────────────

    private val pollRunnable = object : Runnable {
        // Reschedules itself every ten seconds whether or not the socket is up; the network work
        // goes to the executor so the main thread never blocks.
        override fun run() {
            if (!wsConnected) executor.execute { poll() }
            handler.postDelayed(this, POLL_INTERVAL_MS)
        }
    }

    private fun poll() {
        val prefs  = PaymentPollingPrefs.get(this)
        val gId    = prefs.groupId   ?: return
        val token  = prefs.authToken ?: return
        try {
            val conn = (URL("$BASE_URL/group/$gId/status").openConnection() as HttpURLConnection).apply {
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("Content-Type", "application/json")
                connectTimeout = 10_000
                readTimeout    = 10_000
            }
            val body = try {
                // A non-200 response returns from poll without parsing; the finally block still
                // disconnects.
                if (conn.responseCode != 200) return
                conn.inputStream.bufferedReader().readText()
            } finally { conn.disconnect() }
            // If the body has no members array, processStatusUpdate returns without saving
            // anything.
            processStatusUpdate(JSONObject(body))
        } catch (e: Exception) {
            Log.e(TAG, "poll error", e)
        }
    }

    // ── Status update handler (called by both WS and poll) ─────────────────────

    private fun processStatusUpdate(json: JSONObject) {
        val prefs      = PaymentPollingPrefs.get(this)
        val myMemberId = prefs.memberId.takeIf { it.isNotEmpty() }
        val members    = json.optJSONArray("members") ?: return
        // Falls back to the saved notes when the response has no notes key.
        val groupNotes = json.optString("notes", prefs.notes)
        val prevMap    = prefs.memberStatuses.toMutableMap()
        val newMap     = mutableMapOf<String, String>()
        var allPaid    = true
        // No member id, or being the first member, means this device belongs to the collector
        val isOwner    = myMemberId == null ||
            (members.length() > 0 &&
            members.getJSONObject(0).optString("id") == myMemberId)

        // A member without id or status makes getString throw. The loop aborts and the exception
        // reaches the caller's catch, so nothing is saved or stopped.
        for (i in 0 until members.length()) {
            val m        = members.getJSONObject(i)
            val id       = m.getString("id")
            val status   = m.getString("status")
            val mName    = m.optString("name", "Someone")
            // Truncated, not rounded: an amount of 249.99 shows as ₹249.
            val mAmt     = m.optDouble("amount", 0.0).toInt()
            val prev     = prevMap[id]
            newMap[id]   = status
            if (status != "PAID") allPaid = false

            // Only a change from a known previous status notifies; a member seen for the first
            // time just sets the baseline.
            if (prev != null && prev != status) {
                val notesSuffix = if (groupNotes.isNotEmpty()) " for \"$groupNotes\"" else ""
                // The first matching branch wins. An owner sees X going from PENDING to CLAIMED as
                // "X says they've paid ₹500". A member sees its own CLAIMED to PAID as a
                // confirmation, and CLAIMED to PENDING as a rejection using rejectionNote or a
                // default text.
                when {
                    isOwner && status == "CLAIMED" ->
                        postPaymentNotif("Payment claimed",
                            "$mName says they've paid ₹$mAmt$notesSuffix. Open the app to verify.")
                    id == myMemberId && status == "PAID" ->
                        postPaymentNotif("Payment confirmed! ✓",
                            "${prefs.collectorName} confirmed your payment. You're all set!")
                    id == myMemberId && prev == "CLAIMED" && status == "PENDING" ->
                        postPaymentNotif("Payment not confirmed",
                            m.optString("rejectionNote", "").ifEmpty {
                                "${prefs.collectorName} could not confirm your payment. Please try again."
                            })
                }
            }
        }

        // The new map replaces the saved one, so members missing from this response drop out of
        // the baseline.
        PaymentPollingPrefs.updateStatuses(this, newMap)

        // An empty members list leaves allPaid true but does not stop the service.
        if (allPaid && members.length() > 0) {
            Log.i(TAG, "all paid — stopping service")
            stopSelf()
        }
    }

    // ── Notifications ─────────────────────────────────────────────────────────

    private fun postPaymentNotif(title: String, body: String) {
        PaymentNotifModule.ensurePaymentChannel(this)
        // The counter value serves as the PendingIntent request code, so each notification keeps
        // its own intent instead of FLAG_UPDATE_CURRENT overwriting a shared one. getAndIncrement
        // then takes the id and advances the counter.
        val id     = notifCounter.get()
        val intent = Intent(this, MainActivity::class.java).apply {
            // Brings an existing MainActivity to the front instead of stacking a new one.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val pi = PendingIntent.getActivity(this, id, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val n = NotificationCompat.Builder(this, PaymentNotifModule.CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher))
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
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .notify(notifCounter.getAndIncrement(), n)
    }

    /**
     * Request code 0 with an ongoing notification. PRIORITY_MIN mirrors the channel's minimum
     * importance on devices before O.
     */
    private fun persistentNotif(): Notification {
        val pi = PendingIntent.getActivity(this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        return NotificationCompat.Builder(this, CHANNEL_PERSISTENT)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("SplitPay")
            .setContentText("Watching for payment updates")
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setOngoing(true)
            .setContentIntent(pi)
            .build()
    }
}
