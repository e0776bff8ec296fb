// Stand-in for ML Kit's Latin-script recognizer options (see README): tesseract reads English.
package com.google.mlkit.vision.text.latin

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface

class TextRecognizerOptions private constructor() : TextRecognizerOptionsInterface {
  override val language: String = "eng"

  companion object {
    @JvmField val DEFAULT_OPTIONS = TextRecognizerOptions()
  }
}
