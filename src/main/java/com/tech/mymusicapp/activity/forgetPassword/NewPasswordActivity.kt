/*
 * Handles the last step of a password reset. It takes the phone number and code from the launching
 * Intent and, when save is tapped, sends them with both typed passwords through
 * APIService.pswReset. A success status shows the server message and opens LoginActivity, closing
 * the reset screens behind it. Any other status on a 2xx reply shows per-field errors under the
 * inputs, while a non-2xx reply is decoded as PswResetFail and its message shown under the first
 * input.
 */
package com.tech.mymusicapp.activity.forgetPassword

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.tech.mymusicapp.R
import com.tech.mymusicapp.activity.LoginActivity
import com.tech.mymusicapp.models.PswResetFail
import com.tech.mymusicapp.models.PswResetSuccess
import com.tech.mymusicapp.service.APIInitiate
import com.tech.mymusicapp.service.APIService
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class NewPasswordActivity : AppCompatActivity() {

    /**
     * Built in onCreate from the shared Retrofit client, before the click listener can use it.
     */
    lateinit var apiService: APIService

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_password)
        apiService = APIInitiate.client.create(APIService::class.java)

        // Both extras are read once at creation, and their keys must match the ones the launching
        // screen put; a missing extra reaches the !! in the request.
        val mPhone = intent.getStringExtra("forget_psw_phno")
        val mCode = intent.getStringExtra("forget_paw_otp")

        findViewById<Button>(R.id.psw_reset_btn_save).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Fields are read at tap time, so each tap sends the current text; matching the
                // two passwords is left to the server.
                val mNewPass = findViewById<EditText>(R.id.ed_new_psw).text.toString()
                val mConPass = findViewById<EditText>(R.id.ed_new_con_psw).text.toString()

                // enqueue runs the call off the main thread, and Retrofit on Android delivers
                // onResponse and onFailure back on the main thread, so the views can be touched
                // there.
                apiService.pswReset(mPhone!!, mNewPass, mConPass, mCode!!).enqueue(object :
                    Callback<PswResetSuccess> {
                    override fun onResponse(
                        call: Call<PswResetSuccess>,
                        response: Response<PswResetSuccess>
                    ) {
                        if (response.isSuccessful) {
                            val mResetSuccess = response.body()!!
                            // A 2xx reply can still carry a validation failure, so the status
                            // string decides the branch.
                            if (mResetSuccess.status == "success") {
                                Toast.makeText(
                                    this@NewPasswordActivity, mResetSuccess.message,
                                    Toast.LENGTH_SHORT
                                ).show()
                                startActivity(
                                    Intent(
                                        applicationContext,
                                        LoginActivity::class.java
                                    )
                                )
                                // finishAffinity ends this activity and those below it in its
                                // task, so back from LoginActivity does not return to the reset
                                // screens.
                                finishAffinity()
                            } else {
                                // Both error views are hidden first, so an error from an earlier
                                // tap disappears once its field passes; only the first message in
                                // each list is shown.
                                if (mResetSuccess.messages!= null) {
                                    findViewById<TextView>(R.id.psw_reset_txt1_error).visibility =
                                        View.GONE
                                    findViewById<TextView>(R.id.psw_reset_txt2_error).visibility =
                                        View.GONE

                                    if (mResetSuccess.messages.new_password != null){
                                        findViewById<TextView>(R.id.psw_reset_txt1_error).visibility =
                                            View.VISIBLE
                                        findViewById<TextView>(R.id.psw_reset_txt1_error).text =
                                            mResetSuccess.messages.new_password[0]
                                    }
                                    if (mResetSuccess.messages.confirm_password != null){
                                        findViewById<TextView>(R.id.psw_reset_txt2_error).visibility =
                                            View.VISIBLE
                                        findViewById<TextView>(R.id.psw_reset_txt2_error).text =
                                            mResetSuccess.messages.confirm_password[0]
                                    }
                                }

                            }

                        } else {
                            // For non-2xx replies body() is empty, so the error body is decoded
                            // with the client's own converter into PswResetFail.
                            val responseBodyConverter = APIInitiate.client.responseBodyConverter<PswResetFail>(PswResetFail::class.java, arrayOfNulls<Annotation>(0))
                            Log.i("Success Convert", responseBodyConverter.toString())

                            val resetFail = responseBodyConverter.convert(response.errorBody()!!) as PswResetFail
                            findViewById<TextView>(R.id.psw_reset_txt1_error).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.psw_reset_txt1_error).text = resetFail.message
                        }
                    }

                    override fun onFailure(call: Call<PswResetSuccess>, t: Throwable) {

                    }
                })

            }

        })

    }

    // The back key is consumed on this screen
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                return true
            }
        }
        // Every key except back falls through to the default handling.
        return super.onKeyDown(keyCode, event)
    }
}
