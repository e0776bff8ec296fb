// Stand-in for ML Kit text recognition: ML Kit's recognizer is native Android code that a JVM
// can't load, so this one hands the image to Debian's tesseract (`tesseract stdin stdout tsv`)
// and builds ML Kit's Text blocks and lines, with their boxes, from what it reports (see README).
package com.google.mlkit.vision.text

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import java.io.IOException
import java.util.concurrent.Executors

interface TextRecognizerOptionsInterface {
  val language: String
}

object TextRecognition {
  @JvmStatic
  fun getClient(options: TextRecognizerOptionsInterface): TextRecognizer = TextRecognizer(options)
}

class TextRecognizer internal constructor(private val options: TextRecognizerOptionsInterface) {
  private val executor = Executors.newSingleThreadExecutor { r -> Thread(r, "ocr").apply { isDaemon = true } }

  /** Recognizes the image off the main thread; the task's listeners run on the main thread. */
  fun process(image: InputImage): Task<Text> = Tasks.call(executor) { recognize(image.bytes) }

  /** Lets the OCR thread end once the images already handed in are done. */
  fun close() = executor.shutdown()

  private fun recognize(bytes: ByteArray): Text {
    val process = ProcessBuilder("tesseract", "stdin", "stdout", "-l", options.language, "tsv")
        .redirectError(ProcessBuilder.Redirect.DISCARD)
        .start()
    process.outputStream.use { it.write(bytes) }
    val tsv = process.inputStream.bufferedReader().readText()
    if (process.waitFor() != 0) throw IOException("tesseract failed with exit code ${process.exitValue()}")
    return Text.fromTsv(tsv)
  }
}

class Text(val text: String, val textBlocks: List<TextBlock>) {
  class TextBlock(val text: String, val boundingBox: Rect?, val lines: List<Line>)

  class Line(val text: String, val boundingBox: Rect?)

  internal companion object {
    /**
     * Groups tesseract's word rows (level 5: block, paragraph, line, word, left, top, width,
     * height, conf, text) into lines by (block, paragraph, line) and lines into blocks.
     */
    fun fromTsv(tsv: String): Text {
      val blocks = linkedMapOf<String, LinkedHashMap<String, MutableList<Pair<String, Rect>>>>()
      for (row in tsv.lineSequence().drop(1)) {
        val f = row.split('\t')
        if (f.size < 12 || f[0] != "5" || f[11].isBlank()) continue
        val (left, top, width, height) = f.subList(6, 10).map { it.toInt() }
        blocks.getOrPut(f[2]) { linkedMapOf() }
            .getOrPut("${f[3]}.${f[4]}") { mutableListOf() }
            .add(f[11].trim() to Rect(left, top, left + width, top + height))
      }
      val textBlocks = blocks.values.map { lineWords ->
        val lines = lineWords.values.map { words ->
          Line(words.joinToString(" ") { it.first }, union(words.map { it.second }))
        }
        TextBlock(lines.joinToString("\n") { it.text }, union(lines.mapNotNull { it.boundingBox }), lines)
      }
      return Text(textBlocks.joinToString("\n") { it.text }, textBlocks)
    }

    private fun union(boxes: List<Rect>): Rect = Rect(boxes[0]).apply { boxes.forEach { union(it) } }
  }
}
