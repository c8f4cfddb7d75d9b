/*
 * Shows a waiting layout for three seconds, then routes the user by whether the shared preferences
 * file named by PrefUtil().PREFS_NAME holds a "TokenKey" entry. With a token it clears the task's
 * activities, opens MainActivity and records the login kind in preferences. Without one it opens
 * LoginActivity and stores a message under "fb_loginFail". The countdown is kept in a field so
 * onDestroy can cancel it.
 */
package com.tech.mymusicapp.activity

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.CountDownTimer
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.tech.mymusicapp.MainActivity
import com.tech.mymusicapp.R
import com.tech.mymusicapp.utils.PrefUtil

class FbLoginWaitActivity : AppCompatActivity() {
    lateinit var sharedPreferences: SharedPreferences
    var timer: CountDownTimer? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fb_login_wait)
        sharedPreferences = getSharedPreferences(PrefUtil().PREFS_NAME, AppCompatActivity.MODE_PRIVATE)

        // The countdown runs 3000 ms with 1000 ms ticks; only onFinish does any work, so the ticks
        // are ignored.
        timer = object : CountDownTimer(3000, 1000) {
            override fun onFinish() {
                if (sharedPreferences.contains("TokenKey")){
                    // finishAffinity closes this and every activity below it in the task, so Back
                    // from MainActivity cannot return to these screens.
                    finishAffinity()
                    var intent= Intent(applicationContext, MainActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(intent)
                    var toast = Toast.makeText(
                            this@FbLoginWaitActivity,
                            "success",
                            Toast.LENGTH_SHORT
                    )
                    toast.show()
                    val editor = sharedPreferences.edit()
                    editor.putString("LoginWithFbGoogle", "LoginWithFbGoogle")
                    // commit writes synchronously, so the flag is stored before this screen
                    // finishes.
                    editor.commit()
                    finish()
                } else {
                    val intent = Intent(applicationContext, LoginActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(intent)
                    finish()

                    val editor = sharedPreferences.edit()
                    // The message is only written here, for a later screen to read.
                    editor.putString(
                            "fb_loginFail",
                            "Email has already been taken in this system"
                    )
                    editor.commit()
                }
            }

            override fun onTick(millisUntilFinished: Long) {

            }
        }.start()

    }

    // Leaving the screen before the three seconds pass opens nothing later.
    override fun onDestroy() {
        timer?.cancel()
        super.onDestroy()
    }
}
