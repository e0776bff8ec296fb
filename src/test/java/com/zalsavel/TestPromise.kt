package com.zalsavel

import com.facebook.react.bridge.Promise

/** A JS promise as the tests see it: what it was resolved with, or the rejection's code. */
class TestPromise : Promise {
  var value: Any? = null
  var rejectCode: String? = null
  var rejectMessage: String? = null

  override fun resolve(value: Any?) { this.value = value }

  override fun reject(code: String, message: String) { rejectCode = code; rejectMessage = message }

  override fun reject(code: String, throwable: Throwable) { rejectCode = code; rejectMessage = throwable.message }
}
