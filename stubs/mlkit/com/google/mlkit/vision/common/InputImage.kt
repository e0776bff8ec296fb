// Stand-in for ML Kit's InputImage: ML Kit's recognizer is native Android code that a JVM can't
// load (see README). It keeps the image's encoded bytes for the recognizer stand-in.
package com.google.mlkit.vision.common

import android.content.Context
import android.net.Uri
import java.io.IOException

class InputImage private constructor(val bytes: ByteArray) {
  companion object {
    @JvmStatic
    @Throws(IOException::class)
    fun fromFilePath(context: Context, imageUri: Uri): InputImage {
      val stream = context.contentResolver.openInputStream(imageUri)
          ?: throw IOException("cannot open $imageUri")
      return InputImage(stream.use { it.readBytes() })
    }
  }
}
