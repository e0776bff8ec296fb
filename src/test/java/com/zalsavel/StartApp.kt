/*
 * Starts the app under Robolectric the way Android launches it, then prints the activity's main
 * component, the native module names, each started service and each event sent to JS. It asserts
 * nothing. An optional splitpay_amount system property becomes a Double extra on the launch
 * intent.
 */
package com.zalsavel

import android.content.Intent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app under Robolectric as Android does and prints what started:
 * `mvn -q test -Dtest=StartApp [-Dsplitpay_amount=250]`. The normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
  @Test fun start() {
    val app = RuntimeEnvironment.getApplication() as MainApplication
    val intent = Intent(app, MainActivity::class.java)
    System.getProperty("splitpay_amount")?.let { intent.putExtra("splitpay_amount", it.toDouble()) }
    val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    val context = app.reactNativeHost.reactInstanceManager.currentReactContext!!
    println("${app.javaClass.simpleName} created; ${activity.javaClass.simpleName} resumed: ${activity.reactActivityDelegate.mainComponentName}")
    println("NativeModules that JS can reach: ${context.nativeModules.joinToString { it.name }}")
    // generateSequence stops at the first null, so this drains every queued service start in
    // order.
    generateSequence { shadowOf(app).nextStartedService }
        .forEach { println("service started: ${it.component?.className}") }
    context.emittedEvents.forEach { println("event to JS: ${it[0]} ${it[1]}") }
  }
}
