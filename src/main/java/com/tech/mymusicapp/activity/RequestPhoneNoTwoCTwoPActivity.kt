/*
 * Collects a mobile number before the 2C2P payment screen opens. The price, album id, option code
 * and payment method id extras are read once in onCreate and captured by the click listener. A tap
 * sends the typed number, with the stored token as a Bearer header, through
 * APIService.updatePhoneNO. On a "success" status the same four extras are forwarded to
 * TwoCTwoPActivity and this screen closes; otherwise the server's message is shown in
 * update_txt_error.
 */
package com.tech.mymusicapp.activity

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.tech.mymusicapp.R
import com.tech.mymusicapp.models.UpdateMobileNoResponse
import com.tech.mymusicapp.service.APIInitiate
import com.tech.mymusicapp.service.APIService
import com.tech.mymusicapp.utils.PrefUtil

import kotlinx.android.synthetic.main.activity_request_phone_no_two_c_two_p.*

import retrofit2.Callback
import retrofit2.Response

class RequestPhoneNoTwoCTwoPActivity : AppCompatActivity() {
    lateinit var apiService : APIService
    var token=""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_request_phone_no_two_c_two_p)
        confirm_acc_toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
        PrefUtil.getSharedPreference(this)
        // Missing extras come back as null and are forwarded to TwoCTwoPActivity unchanged.
        var price=intent.getStringExtra("price")
        var albumId=intent.getStringExtra("album_id")
        var optionCode=intent.getStringExtra("option_code")
        var paymentMethodId=intent.getStringExtra("payment_method_id")
        token = PrefUtil.getToken()
        btnPhnoUpdate.setOnClickListener {
            // Only an exactly empty field is rejected; input of just spaces is sent as typed.
            if (update_ed_mobile_no.text.toString()!=""){
                // A new service instance is created on every tap that passes the empty check.
                apiService=APIInitiate.client.create(APIService::class.java)
                apiService.updatePhoneNO("Bearer " + token,update_ed_mobile_no.text.toString()).enqueue(object :
                    Callback<UpdateMobileNoResponse> {
                    override fun onFailure(call: retrofit2.Call<UpdateMobileNoResponse>, t: Throwable) {

                    }

                    override fun onResponse(
                        call: retrofit2.Call<UpdateMobileNoResponse>,
                        response: Response<UpdateMobileNoResponse>
                    ) {
                        // Only 2xx responses are acted on; any other status code leaves the screen
                        // unchanged with no message.
                        if (response.isSuccessful){
                            // The non-null assertion throws if a 2xx response has no body.
                            var updateResponse=response.body()!!
                            if (updateResponse.status=="success"){
                                // This local intent shadows the activity's own intent, so the
                                // extras written here are the captured values, not a re-read.
                                var intent=Intent(applicationContext,TwoCTwoPActivity::class.java)
                                intent.putExtra("price",price)
                                intent.putExtra("album_id",albumId)
                                intent.putExtra("option_code",optionCode)
                                intent.putExtra("payment_method_id",paymentMethodId)
                                startActivity(intent)
                                // Finishing removes this screen from the back stack, so going back
                                // from the payment screen skips it.
                                finish()
                            }
                            else{
                                update_txt_error.visibility=View.VISIBLE
                                // A non-"success" status with a 2xx code shows the server's
                                // message in the same error view used for empty input.
                                update_txt_error.setText(updateResponse.message)
                            }
                        }
                    }

                })
            }
            else{
                update_txt_error.visibility=View.VISIBLE
                update_txt_error.setText("Enter Mobile Number")
            }
        }
    }
}
