// Stands for com.github.dhaval2404:imagepicker's picking screen, which is not served: it opens the
// system's image picker, crops the picked image to its centre square if asked, scales it down to
// the largest size asked, writes it as a JPEG in the app's cache and returns that file.
package com.github.dhaval2404.imagepicker

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.math.max
import kotlin.math.min

class ImagePickerActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            // Always opens the system's image picker; the library's activity can take a camera
            // photo instead when the caller asks.
            startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_IMAGE)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        if (resultCode != RESULT_OK || uri == null) {
            setResult(RESULT_CANCELED)
        } else {
            try {
                val file = saveImage(uri)
                setResult(
                    RESULT_OK,
                    Intent().setData(Uri.fromFile(file))
                        .putExtra(ImagePicker.EXTRA_FILE_PATH, file.absolutePath)
                )
            } catch (e: IOException) {
                setResult(ImagePicker.RESULT_ERROR, Intent().putExtra(ImagePicker.EXTRA_ERROR, e.message))
            }
        }
        finish()
    }

    private fun saveImage(uri: Uri): File {
        var bitmap = (contentResolver.openInputStream(uri) ?: throw IOException("Cannot open $uri"))
            .use { BitmapFactory.decodeStream(it) } ?: throw IOException("Not an image: $uri")
        if (intent.getBooleanExtra(ImagePicker.EXTRA_CROP_SQUARE, false)) {
            val side = min(bitmap.width, bitmap.height)
            // Takes the centre square outright, where the library lets the user frame the square
            // on a crop screen.
            bitmap = Bitmap.createBitmap(bitmap, (bitmap.width - side) / 2, (bitmap.height - side) / 2, side, side)
        }
        val maxWidth = intent.getIntExtra(ImagePicker.EXTRA_MAX_WIDTH, 0)
        val maxHeight = intent.getIntExtra(ImagePicker.EXTRA_MAX_HEIGHT, 0)
        if (maxWidth > 0 && maxHeight > 0 && (bitmap.width > maxWidth || bitmap.height > maxHeight)) {
            val scale = min(maxWidth.toFloat() / bitmap.width, maxHeight.toFloat() / bitmap.height)
            bitmap = Bitmap.createScaledBitmap(
                bitmap, max(1, (bitmap.width * scale).toInt()), max(1, (bitmap.height * scale).toInt()), true
            )
        }
        val dir = File(cacheDir, "image_picker")
        dir.mkdirs()
        val file = File(dir, "IMG_${System.currentTimeMillis()}.jpg")
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return file
    }

    companion object {
        private const val PICK_IMAGE = 1
    }
}
