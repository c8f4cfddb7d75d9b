/*
 * Wraps runtime permission checks and requests around a context held in the companion object.
 * getInstance stores the context and returns the one shared instance, and the check methods read
 * that stored context, so getInstance has to be called first. askForPermission only starts the
 * system request; its answer arrives in the activity's permission callback under request code 1.
 */
package com.tech.mymusicapp.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class PermissionRequest {
    companion object {
        val permissionRequest: PermissionRequest = PermissionRequest()
        /**
         * Static, so it keeps the context from the most recent getInstance call until the next one
         * replaces it.
         */
        var context: Context? = null
        fun getInstance(context: Context): PermissionRequest {
            this.context = context
            return permissionRequest
        }

        // Returns true while write access to external storage is not granted yet.
        fun checkReadStoragePermission(): Boolean {
            // This throws NullPointerException if getInstance was never called.
            return ContextCompat.checkSelfPermission(
                context!!,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        }


        fun askForPermission(activity: Activity, permissionName: String?) {
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(permissionName),
                1
            )
        }

        @Throws(Throwable::class)
        fun checkPermission(permissionName: String?): Boolean {
            // Unlike checkReadStoragePermission, a missing context here raises a RuntimeException
            // with a message instead of a NullPointerException.
            if (context == null) throw RuntimeException("Before comparing permissions you need to call PermissionManager.init(context)")
            return ContextCompat.checkSelfPermission(
                context!!,
                permissionName!!
            ) == PackageManager.PERMISSION_GRANTED
        }
    }
}
