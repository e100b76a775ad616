/*
 * Decodes a drawable resource into a bitmap and writes it as a PNG into shared Pictures storage.
 * On Q and later it goes through a MediaStore insert and an output stream; below Q it writes a
 * file and asks the media scanner to index it. runCatching turns any exception into false.
 */
package net.welrabex.ariken.voice2text.util

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File

/** Saves a bundled image into the shared Pictures collection, where the gallery shows it. */
object FeedbackQrImageSaver {

    /** True when the image was written; false on any failure. */
    fun saveDrawableToGallery(context: Context, resId: Int): Boolean = runCatching {
        // runCatching is inline, so this return false leaves saveDrawableToGallery directly when
        // the resource cannot be decoded.
        val bitmap = BitmapFactory.decodeResource(context.resources, resId) ?: return false
        // The millisecond timestamp gives each save its own name, so repeated saves do not
        // overwrite one another.
        val name = "voice2text_feedback_qr_${System.currentTimeMillis()}.png"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, name)
                put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
            }
            val resolver = context.contentResolver
            val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return false
            val written = resolver.openOutputStream(uri)?.use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            // A null stream or a failed compress leaves written not true. Deleting the inserted
            // row then keeps an empty entry out of the gallery.
            if (written != true) resolver.delete(uri, null, null)
            written == true
        } else {
            // Below Q the file goes straight into the public Pictures folder (WRITE_EXTERNAL_STORAGE).
            @Suppress("DEPRECATION")
            val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
            dir.mkdirs()
            val file = File(dir, name)
            val written = file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            // Only a file that was written is scanned, so the gallery picks up successes only.
            if (written) MediaScannerConnection.scanFile(context, arrayOf(file.path), arrayOf("image/png"), null)
            written
        }
    }.getOrDefault(false)
}
