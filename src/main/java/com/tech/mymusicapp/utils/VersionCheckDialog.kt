/*
 * Shows an app-update prompt built from the android part of a VersionCheckModel. onCreate fills in
 * the title and message, then checkForceUpdate decides whether the user may skip the update. The
 * update action opens the model's link. Skipping continues to the main screen when a login token
 * is stored, otherwise to login, and then finishes the host activity.
 */
package com.tech.mymusicapp.utils

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.TextView

import com.tech.mymusicapp.MainActivity
import com.tech.mymusicapp.R
import com.tech.mymusicapp.activity.LoginActivity
import com.tech.mymusicapp.models.VersionCheckModel
import com.tech.mymusicapp.service.APIInitiate
import com.tech.mymusicapp.service.APIService

class VersionCheckDialog(val con: Context, val versionModel: VersionCheckModel) : Dialog(con),
    View.OnClickListener {
    var d: Dialog? = null
    lateinit var apiService: APIService
    lateinit var link: String
    var sharedPref: SharedPreferences? = null
    var mContext: Context? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.fragment_version_check_dialog)
        apiService = APIInitiate.client.create(APIService::class.java)
        // This must be set before any click, because the skip handler dereferences it with !!.
        sharedPref = context.getSharedPreferences(
            PrefUtil().PREFS_NAME, Context.MODE_PRIVATE
        )

        mContext = con
        findViewById<TextView>(R.id.updateTitle).text = versionModel.android.title
        findViewById<TextView>(R.id.updateMessage).text = versionModel.android.message
        checkForceUpdate(versionModel.android.forceupdate)
        findViewById<TextView>(R.id.updateNotnow).setOnClickListener(this)
        findViewById<TextView>(R.id.updateVersionUpdate).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            // The link is opened with ACTION_VIEW and the dialog is not dismissed, so it is still
            // showing when the user comes back.
            R.id.updateVersionUpdate -> {
                val marketUri =
                    Uri.parse(versionModel.android.link)
                val i =
                    Intent(Intent.ACTION_VIEW, marketUri)
                context.startActivity(i)
            }
            R.id.updateNotnow -> {
                val intent = Intent(context, MainActivity::class.java)
                val loginIntent = Intent(context, LoginActivity::class.java)
                // A stored token means the user is already logged in
                when {
                    // con must be an Activity, because it is cast to one so that the screen which
                    // showed the dialog can be finished after the next screen starts.
                    sharedPref!!.contains("TokenKey") -> {
                        context.startActivity(intent)
                        (mContext as Activity).finish()
                    }
                    else -> {
                        context.startActivity(loginIntent)
                        (mContext as Activity).finish()
                    }
                }
            }
        }
    }

    fun checkForceUpdate(status: Boolean) {
        // When the update is forced, the skip option is blanked and disabled, leaving only the
        // update action. Otherwise the layout's own text is kept and clicks are allowed.
        if (status) {
            findViewById<TextView>(R.id.updateNotnow).text = ""
            findViewById<TextView>(R.id.updateNotnow).isEnabled = false
        } else {
            findViewById<TextView>(R.id.updateNotnow).isEnabled = true
        }
    }


}
