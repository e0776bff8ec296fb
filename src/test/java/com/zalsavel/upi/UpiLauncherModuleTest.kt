/*
 * Checks UpiLauncherModule against UPI apps registered in Robolectric's package manager.
 * getInstalledUpiApps lists the activities that handle upi VIEW intents, with their labels.
 * launchUpiIntent wraps the pay URI in a "Pay with" chooser and adds FLAG_ACTIVITY_NEW_TASK only
 * once the activity is gone. When the module's query finds no UPI app, it rejects with E_NO_UPI.
 */
package com.zalsavel.upi

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import com.facebook.react.bridge.WritableArray
import com.zalsavel.MainActivity
import com.zalsavel.app
import com.zalsavel.call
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

/** The UpiLauncher module as JS calls it, with the phone's UPI apps. */
@RunWith(RobolectricTestRunner::class)
class UpiLauncherModuleTest {
  private val activity = Robolectric.buildActivity(MainActivity::class.java)
  private lateinit var upi: UpiLauncherModule
  private val payUri = "upi://pay?pa=asha@okbank&pn=Asha&am=154.00&cu=INR"

  /**
   * Registers a labelled activity with a VIEW filter for the upi scheme, which a query for a upi
   * URI matches.
   */
  private fun installUpiApp(packageName: String, label: String) {
    val component = ComponentName(packageName, "$packageName.PayActivity")
    val pm = shadowOf(app.packageManager)
    pm.addActivityIfNotPresent(component).nonLocalizedLabel = label
    pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("upi") })
  }

  @Before fun openApp() {
    activity.setup()
    upi = jsModule("UpiLauncher")
  }

  @After fun tearDown() = app.reactNativeHost.clear()

  @Test fun installedUpiAppsAreListedWithTheirLabels() {
    // With nothing installed, the list is empty.
    assertEquals(WritableArray(), call(upi::getInstalledUpiApps).value)
    installUpiApp("in.bank.pay", "Bank Pay")
    installUpiApp("com.wallet.upi", "Wallet")
    // Compared as sets, so the order the package manager returns the apps in is not checked.
    val apps = (call(upi::getInstalledUpiApps).value as List<*>).map { it as Map<*, *> }
    assertEquals(setOf(mapOf("packageName" to "in.bank.pay", "label" to "Bank Pay"),
        mapOf("packageName" to "com.wallet.upi", "label" to "Wallet")), apps.toSet())
  }

  @Test fun launchOpensAPayWithChooserFromTheActivityElseANewTask() {
    installUpiApp("in.bank.pay", "Bank Pay")
    assertEquals(true, call { upi.launchUpiIntent(payUri, it) }.value)
    val chooser = shadowOf(app).nextStartedActivity
    assertEquals(Intent.ACTION_CHOOSER, chooser.action)
    assertEquals("Pay with", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
    val pay = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    assertEquals(payUri, pay.dataString)
    // While the activity is alive the chooser starts from it, so FLAG_ACTIVITY_NEW_TASK stays
    // unset.
    assertEquals(0, chooser.flags and Intent.FLAG_ACTIVITY_NEW_TASK)

    // After the activity is destroyed, the start comes without it and carries
    // FLAG_ACTIVITY_NEW_TASK.
    activity.pause().stop().destroy()
    assertEquals(true, call { upi.launchUpiIntent(payUri, it) }.value)
    assertTrue(shadowOf(app).nextStartedActivity.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
  }

  @Test fun launchRejectsWhenNoUpiAppIsInstalled() {
    // As on a phone, the system's chooser takes any chooser intent, with or without targets.
    val chooser = ComponentName("android", "com.android.internal.app.ChooserActivity")
    val pm = shadowOf(app.packageManager)
    pm.addActivityIfNotPresent(chooser)
    pm.addIntentFilterForActivity(chooser, IntentFilter(Intent.ACTION_CHOOSER).apply { addCategory(Intent.CATEGORY_DEFAULT) })
    // The chooser always resolves, so checkActivities cannot fail the start. The rejection and its
    // count of 0 come from the module's own query finding no UPI app.
    shadowOf(app).checkActivities(true)
    val rejected = call { upi.launchUpiIntent(payUri, it) }
    assertEquals("E_NO_UPI", rejected.rejectCode)
    assertEquals("No UPI app handled the intent (queryIntentActivities=0)", rejected.rejectMessage)
  }
}
