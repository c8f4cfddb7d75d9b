// Stands for com.github.dhaval2404:imagepicker, which is not served: the members ProfileActivity
// calls. start opens ImagePickerActivity, which lets the system's picker choose an image and hands
// back a file of it, cropped and scaled as asked, in the app's cache.
package com.github.dhaval2404.imagepicker

import android.app.Activity
import android.content.Intent
import java.io.File

class ImagePicker {

    companion object {
        const val RESULT_ERROR = Activity.RESULT_FIRST_USER

        internal const val EXTRA_CROP_SQUARE = "imagepicker.crop_square"
        internal const val EXTRA_MAX_WIDTH = "imagepicker.max_width"
        internal const val EXTRA_MAX_HEIGHT = "imagepicker.max_height"
        internal const val EXTRA_FILE_PATH = "imagepicker.file_path"
        internal const val EXTRA_ERROR = "imagepicker.error"

        fun with(activity: Activity) = Builder(activity)

        fun getFilePath(data: Intent?): String? = data?.getStringExtra(EXTRA_FILE_PATH)

        fun getFile(data: Intent?): File? = getFilePath(data)?.let { File(it) }

        fun getError(data: Intent?): String = data?.getStringExtra(EXTRA_ERROR) ?: "Unknown Error!"
    }

    class Builder(private val activity: Activity) {
        private var cropSquare = false
        private var maxWidth = 0
        private var maxHeight = 0
        private var imageProviderInterceptor: ((ImageProvider) -> Unit)? = null

        fun cropSquare(): Builder {
            cropSquare = true
            return this
        }

        fun setImageProviderInterceptor(interceptor: (ImageProvider) -> Unit): Builder {
            imageProviderInterceptor = interceptor
            return this
        }

        fun maxResultSize(width: Int, height: Int): Builder {
            maxWidth = width
            maxHeight = height
            return this
        }

        fun start(reqCode: Int) {
            imageProviderInterceptor?.invoke(ImageProvider.GALLERY)
            activity.startActivityForResult(
                Intent(activity, ImagePickerActivity::class.java)
                    .putExtra(EXTRA_CROP_SQUARE, cropSquare)
                    .putExtra(EXTRA_MAX_WIDTH, maxWidth)
                    .putExtra(EXTRA_MAX_HEIGHT, maxHeight),
                reqCode
            )
        }
    }
}

/** Where the image comes from: the gallery, through the system's picker. */
enum class ImageProvider {
    GALLERY
}
