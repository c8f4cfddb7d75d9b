/*
 * Each call resolves the name inside the app's private files directory. writeFile replaces the
 * whole file. readFile throws when the file is absent, so isFilePresent is the check to make
 * first. Both use UTF-8.
 */
package com.tech.mymusicapp.utils

import android.content.Context
import java.io.File

/**
 * Reads and writes text files in the app's files dir.
 */
object WriteObjectFile {

    fun isFilePresent(context: Context, fileName: String): Boolean {
        return File(context.filesDir, fileName).exists()
    }

    fun readFile(context: Context, fileName: String): String {
        return File(context.filesDir, fileName).readText()
    }

    fun writeFile(context: Context, fileName: String, jsonString: String) {
        File(context.filesDir, fileName).writeText(jsonString)
    }
}
