/*
 * Verifies the one-time registration code sent to the mobile number passed in the "rg_mobile_no"
 * extra, then stores the returned token and opens the main screen. onCreate reads that number,
 * starts a 60-second countdown and sets up two buttons. Resend restarts the countdown and disables
 * itself until the timer's onFinish enables it again, then asks the API to resend the code.
 * Continue posts the number and the typed code. Both calls run asynchronously through Retrofit. On
 * a "success" status the token is written to private shared preferences before MainActivity starts
 * and the task's activities are finished.
 */
package com.tech.mymusicapp.activity

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.CountDownTimer
import android.view.KeyEvent
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.tech.mymusicapp.MainActivity
import com.tech.mymusicapp.R
import com.tech.mymusicapp.models.RegisterOtpSuccess
import com.tech.mymusicapp.models.RegisterSuccess
import com.tech.mymusicapp.service.APIInitiate
import com.tech.mymusicapp.service.APIService
import com.tech.mymusicapp.utils.PrefUtil
import kotlinx.android.synthetic.main.activity_register_otp_check_acitivty.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

class RegisterOtpCheckAcitivty : AppCompatActivity() {

    private var sharedPref: SharedPreferences? = null

    /**
     * Countdown length in milliseconds: 60000 is 60 seconds, which shows as about "59s" on the
     * first tick.
     */
    var count: Long = 60000
    /**
     * Created in onCreate, before any click listener can use it.
     */
    lateinit var apiService: APIService

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register_otp_check_acitivty)
        sharedPref = getSharedPreferences(PrefUtil().PREFS_NAME, Context.MODE_PRIVATE)
        apiService = APIInitiate.client.create(APIService::class.java)
        // This is a var because a successful resend replaces it with the number the server
        // returns, and later Continue clicks read that same variable. If the extra is absent it is
        // null, and the `!!` in both listeners would throw.
        var mobileNo = intent.getStringExtra("rg_mobile_no")
        retister_otp_text.text = "The codes has been send to $mobileNo Enter that code here."
        countDown(count)
        register_txt_code_resend.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Each click starts a new timer without stopping earlier ones, so several timers
                // can update the counter label at once.
                countDown(count)
                register_txt_code_resend.setTextColor(getResources().getColor(R.color.codesendColor))
                // The button stays disabled until a timer's onFinish enables it again, which
                // allows one resend per countdown.
                register_txt_code_resend.setEnabled(false)
                var registerSuccess: RegisterSuccess? = null
                apiService.resendOtpCode(mobileNo!!).enqueue(object : Callback<RegisterSuccess> {
                    override fun onFailure(call: Call<RegisterSuccess>, t: Throwable) {
                        Toast.makeText(this@RegisterOtpCheckAcitivty, "failure", Toast.LENGTH_SHORT)
                            .show()
                    }

                    override fun onResponse(
                        call: Call<RegisterSuccess>,
                        response: Response<RegisterSuccess>
                    ) {
                        // When the body is null (for example on a non-2xx response), the elvis
                        // operator calls onFailure with an HttpException and returns. The lines
                        // below therefore never see null.
                        registerSuccess = response.body() ?: return onFailure(call, HttpException(response))
                        // The status must equal the exact string "success".
                        if (registerSuccess!!.status == "success") {
                            mobileNo = registerSuccess!!.mobile_no
                        } else {
                            var errorMessage = registerSuccess!!.messages
                        }
                    }
                })
                // This runs right after enqueue, before the server replies, so the toast appears
                // even when the resend fails.
                Toast.makeText(this@RegisterOtpCheckAcitivty, "Code Resend", Toast.LENGTH_SHORT)
                    .show()
            }
        })
        register_otp_confirm_btn_continue.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val otpCode = register_otp_ed_code.getText().toString()
                var registerOtpSuccess: RegisterOtpSuccess? = null
                // Sends the current mobileNo, which may have been replaced by an earlier resend.
                apiService.checkRegisterOtp(mobileNo!!, otpCode)
                    .enqueue(object : Callback<RegisterOtpSuccess> {
                        override fun onFailure(call: Call<RegisterOtpSuccess>, t: Throwable) {
                            Toast.makeText(
                                this@RegisterOtpCheckAcitivty,
                                "failure",
                                Toast.LENGTH_SHORT
                            ).show()
                        }

                        override fun onResponse(
                            call: Call<RegisterOtpSuccess>,
                            response: Response<RegisterOtpSuccess>
                        ) {
                            registerOtpSuccess = response.body() ?: return onFailure(call, HttpException(response))
                            if (registerOtpSuccess!!.status == "success") {
                                Toast.makeText(
                                    this@RegisterOtpCheckAcitivty,
                                    "Success",
                                    Toast.LENGTH_SHORT
                                ).show()
                                register_otp_txt_error.visibility = View.GONE

                                // commit writes synchronously, so the token is stored before
                                // MainActivity is launched.
                                saveUser(registerOtpSuccess!!.token)
                                var openMainActivity = Intent(getApplicationContext(), MainActivity::class.java)
                                startActivity(openMainActivity)
                                // finishAffinity closes this activity and those below it in the
                                // task, so Back from the main screen does not return to
                                // registration.
                                finishAffinity()
                            } else {
                                var errorMessage = registerOtpSuccess!!.messages
                                register_otp_txt_error.visibility = View.VISIBLE
                                register_otp_txt_error.text = registerOtpSuccess!!.messages
                            }
                        }
                    })
            }

        })
    }

    fun countDown(millis: Long) {
        // Ticks every 1000 ms. Integer division turns 59999 ms into "59s".
        object : CountDownTimer(millis, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                register_otp_txt_counter.setText("" + millisUntilFinished / 1000 + "s")
            }

            override fun onFinish() {
                // Sets "0s" explicitly, because the last tick usually shows 1s and no tick shows
                // zero.
                register_otp_txt_counter.setText("0s")
                register_txt_code_resend.setEnabled(true)
                register_txt_code_resend.setTextColor(getResources().getColor(R.color.green));
            }
        }.start()
    }

    fun saveUser(token: String) {
        // sharedPref is assigned in onCreate, so it is non-null by the time a success callback
        // calls this.
        val editor = sharedPref!!.edit()
        editor.putString("TokenKey", token)
        editor.commit()
    }

    // The back key is consumed so the user cannot leave this screen
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
}
