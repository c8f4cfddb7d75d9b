/*
 * Handles the first step of a password reset. The text typed as mobile number or email is sent
 * through forgetPsw. A success status opens CodeConfirmActivity with the mobile number the server
 * returned, and any other 2xx status shows the first mobile_no message. A non-2xx body is decoded
 * as forgetPswFail, and if that decoding fails the reply is passed to onFailure, which shows a
 * toast. Pressing back also starts LoginActivity.
 */
package com.tech.mymusicapp.activity.forgetPassword

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.tech.mymusicapp.R
import com.tech.mymusicapp.activity.LoginActivity
import com.tech.mymusicapp.models.forgetPswFail
import com.tech.mymusicapp.models.forgetPswSuccess
import com.tech.mymusicapp.service.APIInitiate
import com.tech.mymusicapp.service.APIService
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

class SearchAccountActivity : AppCompatActivity() {
    /**
     * Created in onCreate from the shared Retrofit client.
     */
    lateinit var apiService: APIService

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_account)
        apiService = APIInitiate.client.create(APIService::class.java)

        findViewById<Button>(R.id.search_acc_btn_search).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val mSearchEdData =
                    findViewById<EditText>(R.id.search_acc_ed_mbno_email)

                // The text is sent as typed, with no local check that it is a number or an
                // address.
                apiService.forgetPsw(mSearchEdData.text.toString()).enqueue(object :
                    Callback<forgetPswSuccess> {
                    override fun onResponse(
                        call: Call<forgetPswSuccess>,
                        response: Response<forgetPswSuccess>
                    ) {
                        if (response.isSuccessful) {
                            val mResponse = response.body()!!

                            if (mResponse.status == "success") {
                                // The number passed on comes from the response, not from the typed
                                // text, so the next screen gets a number even when an email was
                                // typed.
                                val i = Intent(applicationContext, CodeConfirmActivity::class.java)
                                i.putExtra("forget_psw_phno", mResponse.mobile_no)
                                startActivity(i)
                            } else {
                                findViewById<TextView>(R.id.search_acc_txt_error).visibility = View.VISIBLE
                                // On a non-success 2xx reply only the first message listed under
                                // mobile_no is shown.
                                findViewById<TextView>(R.id.search_acc_txt_error).text = mResponse.messages.mobile_no[0]
                            }
                        } else {
                            val responseBodyConverter =
                                APIInitiate.client.responseBodyConverter<forgetPswFail>(forgetPswFail::class.java, arrayOfNulls<Annotation>(0))
                            Log.i("Success Convert", responseBodyConverter.toString())

                            // If decoding throws or yields null, the call is ended through
                            // onFailure with an HttpException wrapping the reply, so the toast
                            // shows the HTTP status line.
                            val mResponse = try { responseBodyConverter.convert(response.errorBody()) } catch (e: Exception) { null } ?: return onFailure(call, HttpException(response))
                            if (mResponse != null){
                                // The view is hidden and then shown again only when messages is
                                // non-null, but its text is set in both cases.
                                findViewById<TextView>(R.id.search_acc_txt_error).visibility = View.GONE
                                if (mResponse.messages!= null){
                                    findViewById<TextView>(R.id.search_acc_txt_error).visibility = View.VISIBLE
                                }
                                findViewById<TextView>(R.id.search_acc_txt_error).text = mResponse.messages
                            }

                        }
                    }

                    override fun onFailure(call: Call<forgetPswSuccess>, t: Throwable) {
                        // When t.message is null, toString() shows the text "null".
                        Toast.makeText(
                            this@SearchAccountActivity, t.message.toString(),
                            Toast.LENGTH_SHORT
                        ).show()
                    }

                })

            }

        })
    }

    override fun onBackPressed() {
        // super finishes this screen first, and then LoginActivity is started as a new screen.
        super.onBackPressed()
        val i = Intent(applicationContext, LoginActivity::class.java)
        startActivity(i)
    }
}
