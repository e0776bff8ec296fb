/*
 * Watches the device's image collection and turns a fresh screenshot into a bill-split prompt.
 * onCreate creates the channels, goes foreground with the persistent notification, then registers
 * a ContentObserver. Each change re-reads only the newest image row and keeps it if its name or
 * path looks like a screenshot and it is at most 30 seconds old. Each image is handled once: ML
 * Kit text recognition flattens its lines into AmountExtractor. A found amount becomes a heads-up
 * notification that opens MainActivity with the amount as an extra, and is also emitted through
 * ScreenshotDetectorModule.
 */
package com.zalsavel.screenshot

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.database.ContentObserver
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.MediaStore
import android.util.Log

import androidx.core.app.NotificationCompat

import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import com.zalsavel.MainActivity
import com.zalsavel.R

/**
 * Foreground service that watches MediaStore for new screenshot images and
 * extracts a bill amount via on-device OCR. When a plausible amount is found,
 * posts a heads-up "wanna split ₹X?" notification and emits the amount through
 * ScreenshotDetectorModule.
 */
class ScreenshotWatcherService : Service() {

    /**
     * Non-null exactly while an observer is registered; registerObserver checks it to avoid
     * registering twice, and onDestroy unregisters it and sets it back to null.
     */
    private var observer: ContentObserver? = null
    /**
     * Because the observer is built on this main-looper handler, onChange, and with it the
     * MediaStore query, runs on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A single-slot memory: only the last handled image is remembered, so an older image seen
     * again later would not be caught here (the age check covers that).
     */
    private var lastUri: Uri? = null

    /**
     * One recognizer serves every screenshot for this service instance and is closed in onDestroy.
     */
    private val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
    /**
     * Serves as both the notification id and the PendingIntent request code; it starts at 2000 and
     * goes up by one per prompt, so new prompts never replace earlier ones.
     */
    private var detectCounter = NOTIF_DETECT_BASE

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // The persistent notification targets CHANNEL_PERSISTENT, so on Android O and later the
        // channel has to exist before startForeground is called.
        ensureChannels(this)
        // From Android 14 the three-argument overload names the foreground service type (data
        // sync); older versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                NOTIF_PERSISTENT,
                persistentNotification(),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
            )
        } else {
            startForeground(NOTIF_PERSISTENT, persistentNotification())
        }
        registerObserver()
        // Set only after the service is foreground and observing, so isRunning() reports true only
        // once detection is live.
        isRunning = true
    }

    /**
     * START_STICKY lets the system recreate the service after killing it, and onCreate then
     * re-registers the observer.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onDestroy() {
        observer?.let { contentResolver.unregisterContentObserver(it) }
        observer = null
        recognizer.close()
        isRunning = false
        super.onDestroy()
    }

    private fun registerObserver() {
        if (observer != null) return
        val mediaObserver = object : ContentObserver(handler) {
            // The changed uri is only logged: any insert, edit or delete under the images
            // collection triggers a full re-check of the newest row, and the age and lastUri
            // checks absorb repeated callbacks.
            override fun onChange(selfChange: Boolean, uri: Uri?) {
                Log.i(TAG, "MediaStore onChange uri=$uri")
                checkLatestScreenshot()
            }
        }
        contentResolver.registerContentObserver(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            /* notifyForDescendants = */ true,
            mediaObserver,
        )
        observer = mediaObserver
        Log.i(TAG, "observer registered")
    }

    private fun checkLatestScreenshot() {
        // RELATIVE_PATH is asked for only from Q onward; an older media provider doesn't know it.
        val proj = listOfNotNull(
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DISPLAY_NAME,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) MediaStore.Images.Media.RELATIVE_PATH else null,
            MediaStore.Images.Media.DATE_ADDED,
        ).toTypedArray()
        // A thrown exception, such as a missing read permission, is logged and treated like a null
        // cursor: the check simply ends.
        val cursor = try {
            contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                proj, null, null,
                "${MediaStore.Images.Media.DATE_ADDED} DESC",
            )
        } catch (e: Exception) {
            Log.e(TAG, "MediaStore query failed", e); null
        } ?: return

        // use closes the cursor on every path, including the early returns inside the block.
        cursor.use { c ->
            if (!c.moveToFirst()) {
                ScreenshotDetectorModule.emitDebugIfAlive("MediaStore: no images")
                return
            }
            val id   = c.getLong(c.getColumnIndexOrThrow(MediaStore.Images.Media._ID))
            val name = c.getString(c.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME)) ?: ""
            val path = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                c.getString(c.getColumnIndexOrThrow(MediaStore.Images.Media.RELATIVE_PATH)) ?: ""
            else ""
            // DATE_ADDED is in seconds since the epoch, which is why the current time is divided
            // by 1000 before subtracting.
            val addedSec = c.getLong(c.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED))

            val ageSec = (System.currentTimeMillis() / 1000) - addedSec
            val lcName = name.lowercase()
            val lcPath = path.lowercase()
            // The match is case-insensitive, e.g. "Screenshot_123.png", or "IMG_1.jpg" under
            // "Pictures/Screenshots/". Before Android Q path is empty, so only the name can match.
            val isLikelyScreenshot =
                lcName.contains("screenshot") || lcName.startsWith("screen_") ||
                lcPath.contains("screenshot") || lcPath.contains("/screenshots/")

            ScreenshotDetectorModule.emitDebugIfAlive("image: name=$name age=${ageSec}s screenshot=$isLikelyScreenshot")
            if (!isLikelyScreenshot) return
            // Example: an image added 25 s ago passes and one added 31 s ago is skipped, which
            // keeps old images from being read when unrelated changes fire.
            if (ageSec > 30) { ScreenshotDetectorModule.emitDebugIfAlive("skip: too old (${ageSec}s)"); return }

            // Dedup: skip if we've already processed this URI
            val uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)
            if (uri == lastUri) { ScreenshotDetectorModule.emitDebugIfAlive("skip: already processed"); return }
            // Recorded before OCR starts, so if the image cannot be read or recognized, that same
            // image is not tried again.
            lastUri = uri

            ScreenshotDetectorModule.emitDebugIfAlive("running OCR…")
            runOcr(uri)
        }
    }

    private fun runOcr(uri: Uri) {
        val image = try {
            // Opening or decoding the image can throw. The exception is logged and the method
            // returns without starting OCR.
            InputImage.fromFilePath(this, uri)
        } catch (e: Exception) {
            Log.e(TAG, "InputImage.fromFilePath failed", e); return
        }
        // process runs asynchronously, and the success and failure listeners are called later on
        // the main thread.
        recognizer.process(image)
            .addOnSuccessListener { visionText ->
                val lines = mutableListOf<AmountExtractor.OcrLine>()
                for (block in visionText.textBlocks) {
                    for (line in block.lines) {
                        // Example: a box with top 100 and bottom 140 gives midY 120 and height 40;
                        // a line without a box gets 0 for both.
                        val box = line.boundingBox
                        val midY = if (box != null) (box.top + box.bottom) / 2 else 0
                        val h = if (box != null) box.height() else 0
                        lines += AmountExtractor.OcrLine(line.text, midY, h)
                    }
                }
                // A null result means the lines held no usable amount, and only a debug message is
                // sent.
                val amount = AmountExtractor.extractFromLines(lines)
                if (amount != null) {
                    Log.i(TAG, "extracted amount=$amount")
                    onAmount(amount)
                } else {
                    Log.i(TAG, "no amount in latest screenshot")
                    ScreenshotDetectorModule.emitDebugIfAlive("OCR ok but no ₹ amount found (${lines.size} lines)")
                }
            }
            .addOnFailureListener { e ->
                Log.e(TAG, "OCR failed", e)
                ScreenshotDetectorModule.emitDebugIfAlive("OCR failed: ${e.message}")
            }
    }

    /**
     * The notification is posted first, and ScreenshotDetectorModule only receives the amount if
     * the module is alive, so the notification is what reaches the user when the app UI is not
     * running.
     */
    private fun onAmount(amount: Double) {
        postDetectNotification(amount)
        // toInt truncates, so 249.75 is shown as 249; the notification extra still carries the
        // full Double.
        ScreenshotDetectorModule.emitDebugIfAlive("detected ₹${amount.toInt()}")
        ScreenshotDetectorModule.emitAmountIfAlive(amount)
    }

    private fun postDetectNotification(amount: Double) {
        val openIntent = Intent(this, MainActivity::class.java).apply {
            // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity at the top of its task is
            // reused and gets the intent through onNewIntent instead of a new instance being
            // started.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(EXTRA_AMOUNT, amount)
        }
        // The request code is this notification's id, so each prompt keeps its own PendingIntent
        // and FLAG_UPDATE_CURRENT does not give an earlier one the newer amount.
        val pi = PendingIntent.getActivity(
            this, detectCounter, openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notif = NotificationCompat.Builder(this, CHANNEL_DETECT)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher))
            .setColor(0xFF1F8A4C.toInt())
            .setContentTitle("Wanna split ₹${amount.toInt()}?")
            .setContentText("Tap to split this bill with your friends.")
            .setStyle(
                NotificationCompat.BigTextStyle()
                    .bigText("We spotted ₹${amount.toInt()} in your screenshot. Tap to set up a quick UPI split — each friend gets a join link they can pay from any UPI app."),
            )
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build()
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Post-increment: the first prompt uses id 2000, and the counter is 2001 for the next one.
        nm.notify(detectCounter++, notif)
    }

    private fun persistentNotification(): Notification {
        // Request code 0 and no extras; this intent only opens the app and never carries an
        // amount.
        val openPi = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        return NotificationCompat.Builder(this, CHANNEL_PERSISTENT)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("SplitPay")
            .setContentText("Watching for bill screenshots")
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setOngoing(true)
            .setContentIntent(openPi)
            .build()
    }

    companion object {
        private const val TAG = "SplitPayWatcher"
        /**
         * Extra key under which both the real and the test notifications put the amount in the
         * MainActivity intent.
         */
        const val EXTRA_AMOUNT = "splitpay_amount"

        private const val CHANNEL_PERSISTENT = "splitpay_watcher"
        private const val CHANNEL_DETECT     = "splitpay_detect"
        /**
         * The ids stay apart: persistent 1001, detection prompts from 2000 upward, and the test
         * notification at 1999.
         */
        private const val NOTIF_PERSISTENT   = 1001
        private const val NOTIF_DETECT_BASE  = 2000

        /**
         * Volatile so that any thread reading it sees the latest write. The flag lives in this
         * process only, so it reads false again after the process is restarted.
         */
        @Volatile private var isRunning = false

        fun isRunning(): Boolean = isRunning

        fun start(ctx: Context) {
            val intent = Intent(ctx, ScreenshotWatcherService::class.java)
            // On O and later a service started with startForegroundService must call
            // startForeground soon after, which onCreate does straight away.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(intent)
            else ctx.startService(intent)
        }

        fun stop(ctx: Context) {
            // Stopping the service runs onDestroy, which unregisters the observer and clears
            // isRunning.
            ctx.stopService(Intent(ctx, ScreenshotWatcherService::class.java))
        }

        /**
         * Works without the service running, so it creates the channels itself. It always uses id
         * 1999, so each test replaces the previous test notification.
         */
        fun postTestDetectNotification(ctx: Context, amount: Double) {
            ensureChannels(ctx)
            val openIntent = Intent(ctx, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra(EXTRA_AMOUNT, amount)
            }
            // The request code is the whole-number amount, so two tests with the same rupee value
            // share one PendingIntent, whose extra FLAG_UPDATE_CURRENT replaces.
            val pi = PendingIntent.getActivity(
                ctx, amount.toInt(), openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            val notif = NotificationCompat.Builder(ctx, CHANNEL_DETECT)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(ctx.resources, R.mipmap.ic_launcher))
                .setColor(0xFF1F8A4C.toInt())
                .setContentTitle("Test: wanna split ₹${amount.toInt()}?")
                .setContentText("This is a test notification. Tap to open SplitPay.")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setAutoCancel(true)
                .setContentIntent(pi)
                .build()
            (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .notify(NOTIF_DETECT_BASE - 1, notif)
        }

        fun ensureChannels(ctx: Context) {
            // Channels only exist from Android O; on older versions notification priority stands
            // in for channel importance.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Calling this again with an existing channel id does not reset an importance the user
            // has changed, so it can run on every start.
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_PERSISTENT, "SplitPay watcher", NotificationManager.IMPORTANCE_MIN).apply {
                    description = "Lets SplitPay notice bill screenshots in the background."
                    setShowBadge(false)
                },
            )
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_DETECT, "Bill detected", NotificationManager.IMPORTANCE_HIGH).apply {
                    description = "Heads-up when SplitPay finds a bill amount."
                },
            )
        }
    }
}
