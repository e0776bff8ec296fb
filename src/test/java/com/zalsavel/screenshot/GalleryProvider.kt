/*
 * Serves images as MediaStore would for the screenshot tests. query returns every image newest
 * first, with id, display name, relative path and date added. openFile opens the PNG copied for
 * that id, and add notifies observers of the external images URI so a watcher is told of each new
 * image. Writes are ignored.
 */
package com.zalsavel.screenshot

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.Images.Media
import java.io.File

/** The phone's MediaStore images as the tests fill it: each image a row and a PNG file. */
class GalleryProvider : ContentProvider() {
  /**
   * addedSec is in epoch seconds, as MediaStore's DATE_ADDED is.
   */
  private class Image(val id: Long, val name: String, val path: String, val addedSec: Long, val file: File)

  private val images = mutableListOf<Image>()

  /** Adds an image from the test resources and tells the observers, as MediaStore does. */
  fun add(resource: String, name: String, path: String, ageSec: Long = 0) {
    val file = File.createTempFile("image", ".png")
    file.writeBytes(javaClass.getResourceAsStream("/$resource")!!.readBytes())
    /**
     * Ids start at 1 and follow insertion order. Subtracting ageSec dates the image in the past;
     * with ageSec 60 it was added a minute ago.
     */
    images += Image(images.size + 1L, name, path, System.currentTimeMillis() / 1000 - ageSec, file)
    /**
     * context is only set once Robolectric attaches the provider, so add works only after
     * setupContentProvider.
     */
    context!!.contentResolver.notifyChange(Media.EXTERNAL_CONTENT_URI, null)
  }

  override fun onCreate() = true

  override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
    val cursor = MatrixCursor(arrayOf(Media._ID, Media.DISPLAY_NAME, Media.RELATIVE_PATH, Media.DATE_ADDED))
    // The list is reversed before a stable descending sort, so images added in the same second
    // come out with the latest-added first.
    images.reversed().sortedByDescending { it.addedSec }.forEach { cursor.addRow(arrayOf<Any>(it.id, it.name, it.path, it.addedSec)) }
    return cursor
  }

  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
      ParcelFileDescriptor.open(images.single { it.id == uri.lastPathSegment!!.toLong() }.file, ParcelFileDescriptor.MODE_READ_ONLY)

  override fun getType(uri: Uri) = "image/png"
  override fun insert(uri: Uri, values: ContentValues?) = null
  override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
  override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
