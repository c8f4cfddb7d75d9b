/*
 * Keeps the application itself as its Context and opens the private preferences file named by
 * PrefUtil when the process starts.
 */
package com.tech.mymusicapp

import android.app.Application
import android.content.Context
import android.content.SharedPreferences

import com.tech.mymusicapp.utils.PrefUtil

class App : Application() {
    var context: Context? = null
    var sharedPref: SharedPreferences? = null

    override fun onCreate() {
        super.onCreate()
        context = this
        sharedPref = context!!.getSharedPreferences(PrefUtil().PREFS_NAME, Context.MODE_PRIVATE)
    }
}
