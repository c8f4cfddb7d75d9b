/*
 * Fades in the splash title, then routes the user. When online it fetches the server's app
 * version. A "success" status passes the server's version code to CompareVersion, which either
 * shows a non-cancelable VersionCheckDialog or waits two seconds and routes by the stored
 * "TokenKey". Offline it skips the version check and routes by "TokenKey" at once. Every route
 * calls finishAffinity, so no earlier activity stays behind the destination.
 */
package com.tech.mymusicapp.activity

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.CountDownTimer
import android.view.animation.AnimationUtils
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.facebook.login.LoginManager
import com.tech.mymusicapp.MainActivity
import com.tech.mymusicapp.R
import com.tech.mymusicapp.models.VersionCheckModel
import com.tech.mymusicapp.service.APIService
import com.tech.mymusicapp.utils.NetworkConnection
import com.tech.mymusicapp.utils.VersionCheckDialog

import kotlinx.android.synthetic.main.activity_splash_screen.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

class SplashScreenActivity : AppCompatActivity() {
    /**
     * Nullable, but assigned in onCreate before any callback can read it, which is why later reads
     * use !!.
     */
    var sharedPref: SharedPreferences? = null
    lateinit var apiService: APIService
    var local_version_code: Int = 0
    var version_code_from_server: Int = 0
    /**
     * Assigned only when a response arrives with a body; CompareVersion passes it to the dialog,
     * so calling CompareVersion before that assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var success:VersionCheckModel


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash_screen)
        val fadeIn = AnimationUtils.loadAnimation(applicationContext, R.anim.splash_fade_in)
        // Resetting the animation and clearing the view's current one makes the fade always start
        // from its first frame.
        fadeIn.reset()
        splash_text.clearAnimation()
        splash_text.startAnimation(fadeIn)

        // The preference file named by PrefUtil's PREFS_NAME, opened in private mode, is the one
        // whose "TokenKey" and "LoginWithFbGoogle" entries are tested and removed below.
        sharedPref = getSharedPreferences(com.tech.mymusicapp.utils.PrefUtil().PREFS_NAME, Context.MODE_PRIVATE)
        val versionName = this.packageManager.getPackageInfo(this.packageName, 0).versionName
        // versionCode
        local_version_code = this.packageManager.getPackageInfo(this.packageName, 0).versionCode

        apiService=com.tech.mymusicapp.service.APIInitiate.client.create(APIService::class.java)

        var intentLogin= Intent(this,LoginActivity::class.java)
        var intentMain= Intent(this,MainActivity::class.java)
        var isNetConnect = NetworkConnection.isOnline(this)
        if (isNetConnect){

            apiService.getAppVersion().enqueue(object : Callback<VersionCheckModel> {
                override fun onFailure(call: Call<VersionCheckModel>, t: Throwable) {
                    // Any failed or unsuccessful version request signs the user out of Facebook,
                    // removes both stored login keys and returns to login.
                    Toast.makeText(this@SplashScreenActivity,"Login Again",Toast.LENGTH_SHORT).show()
                    LoginManager.getInstance().logOut()
                    // commit writes synchronously. Only the result of the second removal decides
                    // navigation: if that commit returns false, the user stays on the splash
                    // screen after the toast.
                    sharedPref!!.edit().remove("LoginWithFbGoogle").commit()
                    if (sharedPref!!.edit().remove("TokenKey").commit()) {
                        startActivity(intentLogin)
                        finishAffinity()
                    }
                }
                override fun onResponse(call: Call<VersionCheckModel>, response: Response<VersionCheckModel>) {
                    if (response.isSuccessful) {
                         // The non-null assertion throws on a 2xx response with an empty body
                         // instead of taking the failure path.
                         success = response.body()!!
                        if (success.status == "success") {
                               // For example, a local code of 5 and a server code of 6 show the
                               // dialog, while 6 and 6 (or 7 and 6) take the timed route.
                               CompareVersion(success.android.versionCode)
                        } else onFailure(call, HttpException(response))
                            } else onFailure(call, HttpException(response))
                     }
                 })
        }
        else{
            if (sharedPref!!.contains("TokenKey")) {
                startActivity(intentMain)
                finishAffinity()
            } else {
                startActivity(intentLogin)
                finishAffinity()
            }
        }


    }
    // Shows the update dialog when the server has a newer version, otherwise moves on after a short delay
    fun CompareVersion(versionCodeFromServer:Int){
        if (local_version_code < versionCodeFromServer) {
            var dialog= VersionCheckDialog(this,success)
            dialog.window!!.getAttributes().windowAnimations = R.style.DialogAnimation
            // Back and outside touches cannot dismiss the dialog, and this branch starts no
            // navigation itself.
            dialog.setCancelable(false)
            dialog.show()
        } else {
            val intent= Intent(this,MainActivity::class.java)
            val intentLogin= Intent(this,LoginActivity::class.java)
            // onTick does nothing; only onFinish acts, about 2000 ms after start.
            object : CountDownTimer(2000, 1000) {
                override fun onTick(millisUntilFinished: Long) {

                }
                override fun onFinish() {
                    // The token is checked when the timer finishes, not when it starts.
                    if (sharedPref!!.contains("TokenKey")) {
                        startActivity(intent)
                        finishAffinity()
                    } else {
                        startActivity(intentLogin)
                        finishAffinity()
                    }
                }
            }.start()
        }
    }
}
