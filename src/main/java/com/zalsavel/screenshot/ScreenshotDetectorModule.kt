/*
 * Exposes a React Native module named ScreenshotDetector that lets JS start, stop and pause a
 * screenshot watcher service, check media, notification and battery-optimization state, and open
 * the battery-exemption screen. Each bridge method settles its Promise exactly once. Native code
 * reaches JS through the companion functions. These forward to the instance registered in
 * initialize() when its React instance is active; otherwise they stash the latest amount or debug
 * message in volatile statics. A stashed debug message is replayed on the next initialize(), while
 * a stashed amount waits until JS pulls it with getInitialAmount().
 */
package com.zalsavel.screenshot

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule

private const val TAG = "ScreenshotDetector"

class ScreenshotDetectorModule(private val ctx: ReactApplicationContext) :
    ReactContextBaseJavaModule(ctx) {

    override fun getName() = "ScreenshotDetector"

    override fun initialize() {
        super.initialize()
        // Registers this instance so the companion emit functions can reach it; only the most
        // recently initialized instance is tracked.
        liveInstance = this
        // The slot is cleared before emitting, so the message is replayed at most once even if
        // emitDebug then drops it.
        pendingDebug?.let { msg ->
            pendingDebug = null
            emitDebug(msg)
        }
    }

    override fun invalidate() {
        // The identity check keeps a newer instance registered when an older one is invalidated
        // after it.
        if (liveInstance === this) liveInstance = null
        super.invalidate()
    }

    @ReactMethod
    fun start(promise: Promise) {
        // Refusing here happens before the enabled flag is written, so a failed start never marks
        // the watcher enabled.
        if (!hasMediaPermission()) {
            Log.w(TAG, "start() refused: media permission missing")
            promise.reject("E_PERMISSION", "READ_MEDIA_IMAGES permission not granted")
            return
        }
        WatcherPrefs.setEnabled(ctx.applicationContext, true)
        ScreenshotWatcherService.start(ctx.applicationContext)
        emitDebug("watcher service started")
        promise.resolve(true)
    }

    @ReactMethod
    fun stop(promise: Promise) {
        // Unlike pause(), this leaves the enabled flag as it was, so isWatcherEnabled() can still
        // report true after stopping.
        ScreenshotWatcherService.stop(ctx.applicationContext)
        emitDebug("watcher service stopped")
        promise.resolve(true)
    }

    /**
     * Stops the foreground service AND records in WatcherPrefs that the
     * watcher is disabled, unlike stop(), which leaves that flag untouched.
     */
    @ReactMethod
    fun pause(promise: Promise) {
        WatcherPrefs.setEnabled(ctx.applicationContext, false)
        ScreenshotWatcherService.stop(ctx.applicationContext)
        emitDebug("watcher paused by user")
        promise.resolve(true)
    }

    @ReactMethod
    fun isWatcherEnabled(promise: Promise) {
        promise.resolve(WatcherPrefs.isEnabled(ctx.applicationContext))
    }

    @ReactMethod
    fun hasPermission(promise: Promise) {
        promise.resolve(hasMediaPermission())
    }

    @ReactMethod
    fun hasNotificationPermission(promise: Promise) {
        // Before Android 13 posting notifications needs no runtime permission, so this reports
        // granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            promise.resolve(true)
            return
        }
        val granted = ContextCompat.checkSelfPermission(
            ctx, Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED
        promise.resolve(granted)
    }

    @ReactMethod
    fun testDetectNotification(promise: Promise) {
        try {
            // Uses a fixed amount of 999.0; any exception is turned into an E_TEST_NOTIF
            // rejection.
            ScreenshotWatcherService.postTestDetectNotification(ctx, 999.0)
            emitDebug("test notification posted")
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("E_TEST_NOTIF", e)
        }
    }

    @ReactMethod
    fun isServiceRunning(promise: Promise) {
        promise.resolve(ScreenshotWatcherService.isRunning())
    }

    @ReactMethod
    fun getInitialAmount(promise: Promise) {
        // The amount handed over via SharedPreferences wins; otherwise the
        // one stashed in-process (pendingAmount) while the module wasn't
        // alive at emit time. Both are cleared once read.
        val crossProcess = WatcherPrefs.drainAmount(ctx.applicationContext)
        val inProc = pendingAmount
        pendingAmount = null
        // Example: prefs hold 12.5 and pendingAmount is 3.0, so this resolves 12.5 and 3.0 is
        // discarded; with both empty it resolves null.
        promise.resolve(crossProcess ?: inProc)
    }

    @ReactMethod
    fun addListener(eventName: String) {}

    @ReactMethod
    fun removeListeners(count: Int) {}

    @ReactMethod
    fun isIgnoringBatteryOptimizations(promise: Promise) {
        val pm = ctx.getSystemService(Context.POWER_SERVICE) as? PowerManager
        // If no PowerManager is available, this reports false (not exempt).
        val ignored = pm?.isIgnoringBatteryOptimizations(ctx.packageName) ?: false
        promise.resolve(ignored)
    }

    /**
     * Asks the system to exempt this app from battery optimizations via
     * ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS. Resolves "dialog" on
     * success, or "settings" if it had to fall back to the app details screen.
     */
    @ReactMethod
    fun requestIgnoreBatteryOptimizations(promise: Promise) {
        // Prefer the current Activity; without one, start from the
        // application context with FLAG_ACTIVITY_NEW_TASK.
        val act = currentActivity
        val starter: Context = act ?: ctx.applicationContext
        val useNewTask = act == null

        val dialogIntent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
            data = Uri.parse("package:${ctx.packageName}")
            if (useNewTask) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            // If no activity handles this intent, startActivity throws and control falls through
            // to the settings fallback.
            starter.startActivity(dialogIntent)
            promise.resolve("dialog")
            return
        } catch (e: Exception) {
            Log.w(TAG, "direct ignore-battery dialog unavailable, falling back", e)
        }
        // Fall back to this app's details screen in system settings.
        val fallback = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = Uri.fromParts("package", ctx.packageName, null)
            if (useNewTask) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            starter.startActivity(fallback)
            promise.resolve("settings")
        } catch (e: Exception) {
            // Rejects only when neither the dialog nor the app details screen could be opened.
            promise.reject("E_NO_SETTINGS_UI", e)
        }
    }

    private fun hasMediaPermission(): Boolean {
        val perm =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_IMAGES
            else Manifest.permission.READ_EXTERNAL_STORAGE
        // Below Android 13 the legacy storage permission stands in for the image-specific one.
        return ContextCompat.checkSelfPermission(ctx, perm) == PackageManager.PERMISSION_GRANTED
    }

    private fun emit(amount: Double) {
        val params = Arguments.createMap().apply { putDouble("amount", amount) }
        try {
            ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit("SCREENSHOT_DETECTED", params)
        } catch (e: Exception) {
            Log.w(TAG, "emit failed, stashing", e)
            // Keeps the amount for getInitialAmount(); the single slot overwrites any earlier
            // undelivered amount.
            pendingAmount = amount
        }
    }

    private fun emitDebug(message: String) {
        val params = Arguments.createMap().apply { putString("message", message) }
        try {
            ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit("SCREENSHOT_DEBUG", params)
        } catch (_: Exception) {
            // Debug events are best-effort — drop silently if JS isn't listening.
        }
    }

    companion object {
        @Volatile private var liveInstance: ScreenshotDetectorModule? = null
        /**
         * Single-slot stashes: a new undelivered value replaces the previous one rather than
         * queueing.
         */
        @Volatile private var pendingAmount: Double? = null
        @Volatile private var pendingDebug: String? = null

        fun emitAmountIfAlive(amount: Double) {
            val inst = liveInstance
            // Requiring an active React instance avoids sending through a module whose JS runtime
            // has gone away; note emit() can still fail and stash.
            if (inst != null && inst.ctx.hasActiveReactInstance()) {
                inst.emit(amount)
            } else {
                pendingAmount = amount
            }
        }

        fun emitDebugIfAlive(message: String) {
            val inst = liveInstance
            if (inst != null && inst.ctx.hasActiveReactInstance()) {
                inst.emitDebug(message)
            } else {
                // Delivered only when a later initialize() runs; until then, newer messages
                // overwrite this one.
                pendingDebug = message
            }
        }
    }
}
