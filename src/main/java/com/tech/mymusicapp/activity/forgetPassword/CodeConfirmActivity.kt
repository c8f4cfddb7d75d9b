/*
 * Password-recovery screen where the user enters the one-time code sent to a phone number.
 * onCreate reads the number from the launching intent, starts a countdown, and wires two click
 * handlers. Continue sends the number and code through the Retrofit service and, on a "success"
 * status, opens NewPasswordActivity with both values. Resend restarts the countdown, disables the
 * resend text and asks the server for a new code. When the timer finishes, the resend text is
 * enabled again, and the hardware back key is consumed while this screen is shown.
 */
package com.tech.mymusicapp.activity.forgetPassword

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.tech.mymusicapp.R
import com.tech.mymusicapp.models.ForgetOtpFail
import com.tech.mymusicapp.models.ForgetOtpSuccess
import com.tech.mymusicapp.models.ResendRecoverySuccess
import com.tech.mymusicapp.service.APIInitiate
import com.tech.mymusicapp.service.APIService

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Converter
import retrofit2.HttpException
import retrofit2.Response
import retrofit2.Retrofit

class CodeConfirmActivity : AppCompatActivity() {
    /**
     * Countdown length in milliseconds: 60000 ms gives a 60-second wait, and every countDown call
     * uses it.
     */
    var count: Long=60000
    lateinit var apiService: APIService

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_code_confirm)
        apiService= APIInitiate.client.create(APIService::class.java)
        // Both click lambdas capture this var, so the number the resend callback assigns is the
        // one later continue clicks send.
        var phno:String?= intent.getStringExtra("forget_psw_phno")
        findViewById<TextView>(R.id.text1).text="The codes has been send to $phno Enter that code here."
        countDown(count)
        findViewById<Button>(R.id.code_confirm_btn_continue).setOnClickListener {
            val codeEditText: EditText =findViewById(R.id.code_confirm_ed_code)
            var otpCode:String=codeEditText.text.toString()
            // Only an empty field is rejected here; a code of spaces still goes to the server.
            if(otpCode==""){
                findViewById<TextView>(R.id.code_confirm_txt_error).visibility=View.VISIBLE
                findViewById<TextView>(R.id.code_confirm_txt_error).text="The otp code field is required."
            }else{
                // If the intent had no "forget_psw_phno" extra, phno!! throws here when the button
                // is clicked.
                apiService.forgetPswOtpSend(phno!!,otpCode).enqueue(object :Callback<ForgetOtpSuccess>{
                    override fun onFailure(call: Call<ForgetOtpSuccess>, t: Throwable) {
                        val toast = Toast.makeText(
                            this@CodeConfirmActivity,
                            t.message.toString(),
                            Toast.LENGTH_SHORT
                        )
                        toast.show()
                    }

                    override fun onResponse(
                        call: Call<ForgetOtpSuccess>,
                        response: Response<ForgetOtpSuccess>
                    ) {
                        // This branch assumes a 2xx response always has a body, because body()!!
                        // throws otherwise.
                        if (response.isSuccessful()) {
                            val forgetOtpResponse: ForgetOtpSuccess = response.body()!!
                            // The server can report a rejected code inside a 2xx reply; any status
                            // other than exactly "success" shows its messages in the error text
                            // instead.
                            if (forgetOtpResponse.status == "success") {
                                val toast = Toast.makeText(
                                    this@CodeConfirmActivity,
                                    forgetOtpResponse.messages,
                                    Toast.LENGTH_SHORT
                                )
                                toast.show()
                                var move:Intent = Intent(applicationContext, NewPasswordActivity::class.java)
                                move.putExtra("forget_psw_phno",phno)
                                // NewPasswordActivity must read these exact key strings to get the
                                // number and code.
                                move.putExtra("forget_paw_otp",otpCode)
                                startActivity(move)

                            } else {
                                var messages:String?=forgetOtpResponse.messages
                                findViewById<TextView>(R.id.code_confirm_txt_error).visibility=View.VISIBLE
                                findViewById<TextView>(R.id.code_confirm_txt_error).text=messages

                            }
                        } else {
                            // For a non-2xx reply, the error body is parsed into ForgetOtpFail
                            // with the same Retrofit client's converter, so its shape must match
                            // that model.
                            var forgetOtpFail: ForgetOtpFail? = null
                            val retroFit2Client: Retrofit = APIInitiate.client
                            val converter: Converter<ResponseBody, ForgetOtpFail> =
                                retroFit2Client.responseBodyConverter<ForgetOtpFail>(
                                    ForgetOtpFail::class.java,
                                    arrayOfNulls<Annotation>(0)
                                )
                            Log.i("Success Convert", "${converter}")
                            // A null error body (the !! throw is caught), a conversion exception
                            // or a null result all hand off to onFailure with an HttpException, so
                            // the user gets a toast instead.
                            forgetOtpFail = try { converter.convert(response.errorBody()!!) } catch (e: Exception) { null } ?: return onFailure(call, HttpException(response))
                            if (forgetOtpFail != null) {
                                // The error text is hidden first and shown again only when
                                // messages is non-null, so a null message leaves no visible error.
                                findViewById<TextView>(R.id.code_confirm_txt_error).visibility=View.GONE
                                if(forgetOtpFail.messages!=null){
                                    findViewById<TextView>(R.id.code_confirm_txt_error).visibility=View.VISIBLE
                                }
                                findViewById<TextView>(R.id.code_confirm_txt_error).text=forgetOtpFail.messages
                            }
                        }
                    }
                })
                }

        }
        findViewById<TextView>(R.id.forget_psw_txt_resend_code).setOnClickListener{

           val toast6= Toast.makeText(this,"click",Toast.LENGTH_SHORT)
            toast6.show()
            // The timer and the disabled state start before the request, whatever its outcome, and
            // only the timer's onFinish enables the resend text again.
            countDown(count)
            findViewById<TextView>(R.id.forget_psw_txt_resend_code).setTextColor(getResources().getColor(R.color.codesendColor))
            findViewById<TextView>(R.id.forget_psw_txt_resend_code).isEnabled=false
            var resendRecoveryCode:Call<ResendRecoverySuccess> = apiService.resendRecoveryCode(phno!!)
            resendRecoveryCode.enqueue(object :Callback<ResendRecoverySuccess>{
                override fun onFailure(call: Call<ResendRecoverySuccess>, t: Throwable) {
                    val toast = Toast.makeText(
                        this@CodeConfirmActivity,
                        t.message.toString(),
                        Toast.LENGTH_SHORT
                    )
                    toast.show()
                }
                override fun onResponse(
                    call: Call<ResendRecoverySuccess>,
                    response: Response<ResendRecoverySuccess?>
                ) {
                    // A null body, which includes every non-2xx reply, is routed to onFailure and
                    // shown as a toast.
                    val resendRecoveryCode:ResendRecoverySuccess = response.body() ?: return onFailure(call, HttpException(response))
                    if(resendRecoveryCode.status == "success"){
                        // Replaces the captured phone number with the server's mobile_no, so the
                        // next code check sends that value.
                        phno = resendRecoveryCode.mobile_no
                    }else{
                        var errorMsg:String?= resendRecoveryCode.messages
                    }
                }

            })
            // Shown right after enqueue, before any reply arrives, so it appears even when the
            // resend later fails.
            val toast= Toast.makeText(this,"Code Resend",Toast.LENGTH_SHORT)
            toast.show()
        }


    }
    //device back press disable
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Returning true consumes the back key, so this screen can't be left with it.
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            true
        } else super.onKeyDown(keyCode, event)
    }
    /**
     * Ticks every 1000 ms; the label uses integer division, so 45300 ms left shows "45s".
     */
    fun countDown(counter:Long) {
        object : CountDownTimer(counter, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                findViewById<TextView>(R.id.forget_psw_otp_txt_counter).text=(millisUntilFinished / 1000).toString()+"s"
            }

            override fun onFinish() {
                // Set explicitly because the last tick can leave "1s" on screen.
                findViewById<TextView>(R.id.forget_psw_otp_txt_counter).text="0s"
                findViewById<TextView>(R.id.forget_psw_txt_resend_code).isEnabled=true
                findViewById<TextView>(R.id.forget_psw_txt_resend_code).setTextColor(getResources().getColor(R.color.green))
            }
        }.start()
    }

}
