/*
 * Collects a mobile number before a payment continues. It reads the amount, album id and a
 * PaymentMethod from the launching intent, and the saved token through PrefUtil. The update button
 * sends the typed number with a Bearer token. If the response is 2xx with status "success", it
 * opens TranslationUploadActivity with the amount, payment method id and album id, then finishes
 * this screen. Any other status shows the server's message in the error label. An empty field
 * shows a local prompt and makes no network call.
 */
package com.tech.mymusicapp.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.tech.mymusicapp.R
import com.tech.mymusicapp.models.PaymentMethod
import com.tech.mymusicapp.models.UpdateMobileNoResponse
import com.tech.mymusicapp.service.APIInitiate
import com.tech.mymusicapp.service.APIService
import com.tech.mymusicapp.utils.PrefUtil
import java.io.Serializable
import kotlinx.android.synthetic.main.activity_request_phone_no.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RequestPhoneNoManualoActivity : AppCompatActivity() {

    lateinit var apiService: APIService
    /**
     * Read once in onCreate and sent as "Bearer <token>" in the update request.
     */
    var token = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_request_phone_no)
        confirm_acc_toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
        val sp = PrefUtil.getSharedPreference(this)
        var amount = intent.getStringExtra("amount")
        // Defaults to 0 when the extra is missing.
        var albumId = intent.getIntExtra("album_id", 0)
        var paymentId = intent.getIntExtra("payment_method_id", 0)
        val bundle = getIntent().getExtras()
        // The launching intent must carry a PaymentMethod under "paymentList". Without extras the
        // `!!` throws, and with another type the cast throws.
        val paymentMethod = bundle!!.get("paymentList") as PaymentMethod
        token = PrefUtil.getToken()

        btnPhnoUpdate.setOnClickListener {
            // Only an exactly empty string is rejected. A number made only of spaces is still
            // sent.
            if (!update_ed_mobile_no.text.toString().equals("")) {
                apiService = APIInitiate.client.create(APIService::class.java)
                var tokenData = "Bearer $token"
                apiService.updatePhoneNO(tokenData, update_ed_mobile_no.text.toString())
                    .enqueue(object : Callback<UpdateMobileNoResponse> {
                        override fun onResponse(
                            call: Call<UpdateMobileNoResponse>,
                            response: Response<UpdateMobileNoResponse>
                        ) {
                            // A non-2xx response falls through with no change to the screen.
                            if (response.isSuccessful){
                                val addSuccess =
                                    response.body()!!
                                if (addSuccess.status == "success") {
                                    val intent = Intent(applicationContext, TranslationUploadActivity::class.java).apply {
                                        putExtra("amount", amount)
                                        // The payment method id is taken from the bundled
                                        // PaymentMethod, not from the "payment_method_id" extra
                                        // read above.
                                        putExtra("payment_method_id", paymentMethod.id)
                                        putExtra("album_id", albumId)
                                    }
                                    startActivity(intent)
                                    // Finishing removes this screen, so Back from the upload
                                    // screen goes to the activity before it.
                                    finish()
                                } else {
                                    update_txt_error.visibility = View.VISIBLE
                                    update_txt_error.text = addSuccess.message
                                }
                            }
                        }

                        override fun onFailure(call: Call<UpdateMobileNoResponse>, t: Throwable) {
                        }
                    })
            } else {
                update_txt_error.visibility = View.VISIBLE
                update_txt_error.text = "Enter Mobile Number"
            }
        }
    }
}
