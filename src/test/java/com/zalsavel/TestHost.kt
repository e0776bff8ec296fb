package com.zalsavel

import android.os.Looper
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactContext
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A JS promise as the tests see it: what it was resolved with, or the rejection's code. */
class TestPromise : Promise {
  var value: Any? = null
  var rejectCode: String? = null
  var rejectMessage: String? = null

  override fun resolve(value: Any?) { this.value = value }

  override fun reject(code: String, message: String) { rejectCode = code; rejectMessage = message }

  override fun reject(code: String, throwable: Throwable) { rejectCode = code; rejectMessage = throwable.message }
}

/** Calls a module method as JS does and returns its settled promise. */
fun call(method: (Promise) -> Unit): TestPromise = TestPromise().also(method)

val app: MainApplication get() = RuntimeEnvironment.getApplication() as MainApplication

/** The context that the host created when MainActivity started. */
fun reactContext(): ReactContext = app.reactNativeHost.reactInstanceManager.currentReactContext!!

/** The module that JS reaches as NativeModules[name]. */
@Suppress("UNCHECKED_CAST")
fun <T> jsModule(name: String): T = reactContext().getNativeModule(name) as T

/** The data of each event of this name that reached JS. */
fun events(name: String): List<Map<*, *>> =
    reactContext().emittedEvents.filter { it[0] == name }.map { it[1] as Map<*, *> }

/** Runs the main looper until [done] holds, for work that other threads hand back to it. */
fun awaitOnMain(done: () -> Boolean) {
  val until = System.currentTimeMillis() + 20_000
  while (!done()) {
    assertTrue("timed out", System.currentTimeMillis() < until)
    shadowOf(Looper.getMainLooper()).idle()
    Thread.sleep(20)
  }
}

/** Points PaymentPollingService at the payments server stand-in, or back at its defaults (null). */
fun pointPaymentsAt(server: payments.example.PaymentsServer?) {
  for ((key, url) in listOf("zalsavel.payments.baseUrl" to server?.baseUrl, "zalsavel.payments.wsUrl" to server?.wsUrl)) {
    if (url == null) System.clearProperty(key) else System.setProperty(key, url)
  }
}
