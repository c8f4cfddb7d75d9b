/*
 * Answers whether the device has an active network that is connected, by asking
 * ConnectivityManager for its active network info; this says nothing about reaching any particular
 * server.
 */
package com.tech.mymusicapp.utils

import android.content.Context
import android.net.ConnectivityManager

object NetworkConnection {

    fun isOnline(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        // Returns false when there is no active network.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected
    }
}
