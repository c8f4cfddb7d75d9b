/*
 * Reads and writes whole files as byte arrays and builds the paths where audio files are kept
 * under the app's external files folder. Decrypted bytes are written to a temp file in the cache
 * folder so they can be handed over as a file descriptor. saveFile writes bytes to a path such as
 * the one getFilePath builds, replacing any existing file.
 */
package com.tech.mymusicapp.utils.encrypt

import android.content.Context
import android.os.Environment
import android.util.Log
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

class FileUtils {

    companion object {

        val CHILD_FOLDER = "/STA-DEV/"
        val AUDIO_EXT = ".mp3"

        fun readFile(filePath: String?): ByteArray {
            val file = File(filePath)

            // The whole file is read into one array sized from its length. A missing file has
            // length 0, so its FileNotFoundException is printed and an empty array is returned.
            val size = file.length().toInt()
            val  bytes = ByteArray(size)

            try {
                val buf = BufferedInputStream(
                    FileInputStream(file)
                )

                buf.read(bytes, 0, bytes.size)
                buf.close()

            } catch (e: FileNotFoundException) {
                e.printStackTrace()

            } catch (e: IOException) {
                e.printStackTrace()
            }
            return bytes
        }

        @Throws(IOException::class)
        fun createTempFile(context: Context, decrypted: ByteArray?): File {
            // createTempFile puts a generated number between the prefix and the suffix, so each
            // call gets a new file in the cache folder.
            val file = File.createTempFile("temp", ".mp3", context.cacheDir)
            file.deleteOnExit()

            val stream = FileOutputStream(file)
            stream.write(decrypted)
            stream.close()

            return file

        }


        @Throws(IOException::class)
        fun getTempFileDescriptor(context: Context, decrypted: ByteArray?): FileDescriptor {
            val file = createTempFile(context, decrypted)
            // The stream is left open here because the returned descriptor belongs to it.
            return FileInputStream(file).fd
        }

        fun getFileParent(context: Context): File? {
            return context.getExternalFilesDir(null)
        }

        fun CheckFileExist(context: Context, title: String): Boolean {
            return getFilePath(context, title).exists()
        }

        fun getFilePath(context: Context, title: String): File {
            // File collapses the repeated slash, so the title song gives <external files
            // dir>/STA-DEV/song.mp3. If getExternalFilesDir returns null, the path becomes just
            // /STA-DEV/song.mp3.
            return File(getFileParent(context), "$CHILD_FOLDER/$title$AUDIO_EXT")
        }

        @Throws(FileNotFoundException::class)
        fun saveFile(context: Context, encodedBytes: ByteArray?, file: File): File? {
            if (file.exists()) {
                Log.i("FileUtil##", "file exist")
                file.delete()
            }
            // The stream is opened outside the try, so a missing STA-DEV folder throws
            // FileNotFoundException to the caller instead of returning null.
            val bos = BufferedOutputStream(FileOutputStream(file))
            try {
                bos.write(encodedBytes)
                return file

            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                try {
                    bos.flush()
                } catch (e: IOException) {
                    e.printStackTrace()
                }

                try {
                    bos.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
            // Reached only when the write threw, after the finally block has flushed and closed
            // the stream.
            return null
        }

        private fun isExternalStorageWritable(): Boolean {
            // Returns true only for MEDIA_MOUNTED, because a read-only mount reports a different
            // state.
            return Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()
        }
    }
}
