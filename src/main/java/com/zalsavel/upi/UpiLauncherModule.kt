package com.zalsavel.upi

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableArray

class UpiLauncherModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  /**
   * JavaScript finds this module by this string, so renaming it breaks every caller that uses
   * UpiLauncher.
   */
  override fun getName(): String = "UpiLauncher"

  @ReactMethod
  fun getInstalledUpiApps(promise: Promise) {
    try {
      val pm: PackageManager = reactApplicationContext.packageManager
      val probeIntent = Intent(Intent.ACTION_VIEW, Uri.parse("upi://pay"))
      val apps = pm.queryIntentActivities(probeIntent, 0)
      val out: WritableArray = Arguments.createArray()
      for (app in apps) {
        val map = Arguments.createMap()
        map.putString("packageName", app.activityInfo.packageName)
        map.putString("label", app.loadLabel(pm).toString())
        out.pushMap(map)
      }
      promise.resolve(out)
    } catch (e: Exception) {
      promise.reject("E_QUERY", e)
    }
  }

  // The UPI URI is passed through verbatim. First it is launched wrapped in a chooser, unless no
  // app resolves it (the system chooser would open with no targets); if the chooser can't start,
  // the bare implicit intent is tried as a fallback.
  @ReactMethod
  fun launchUpiIntent(uri: String, promise: Promise) {
    val implicit = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
    // The application context is used here only to read the package manager; the launches below
    // check currentActivity themselves.
    val context = currentActivity ?: reactApplicationContext

    // A value of -1 in the rejection message means the query threw, which is different from
    // finding zero apps.
    var resolved = -1
    try {
      resolved = context.packageManager.queryIntentActivities(implicit, 0).size
    } catch (e: Exception) {
      // Left at -1, so the chooser is still tried.
    }

    val chooser = Intent.createChooser(implicit, "Pay with")
    if (resolved != 0 && tryLaunch(currentActivity, chooser)) {
      promise.resolve(true)
      return
    }
    if (tryLaunch(currentActivity, implicit)) {
      promise.resolve(true)
      return
    }
    promise.reject("E_NO_UPI", "No UPI app handled the intent (queryIntentActivities=$resolved)")
  }

  private fun tryLaunch(activity: Activity?, intent: Intent): Boolean {
    return try {
      if (activity == null) {
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, or
        // Android throws instead of launching.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        reactApplicationContext.startActivity(intent)
      } else {
        activity.startActivity(intent)
      }
      true
    } catch (e: ActivityNotFoundException) {
      false
    }
  }
}
