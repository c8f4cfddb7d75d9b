package com.tech.mymusicapp.activity

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.tech.mymusicapp.R
import com.tech.mymusicapp.service.APIInitiate
import com.tech.mymusicapp.service.APIService
import com.tech.mymusicapp.utils.PrefUtil

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The online payment screen: sends the album, amount, option code and method id to the 2c2p
 * gateway call and shows the gateway's answer, as it came, in a WebView.
 */
class TwoCTwoPActivity : AppCompatActivity() {
    lateinit var apiService: APIService
    var token = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_two_c_two_p)
        findViewById<Toolbar>(R.id.two_c_two_p_toolbar).setNavigationOnClickListener {
            onBackPressed()
        }
        PrefUtil.getSharedPreference(this)
        token = PrefUtil.getToken()
        // All four extras are strings: PaymentPopUpDialog, TermAndConditionDialog and
        // RequestPhoneNoTwoCTwoPActivity put them so.
        val price = intent.getStringExtra("price")
        val albumId = intent.getStringExtra("album_id")
        val optionCode = intent.getStringExtra("option_code")
        val paymentMethodId = intent.getStringExtra("payment_method_id")
        val webView = findViewById<WebView>(R.id.two_c_two_p_web_view)
        val progressBar = findViewById<ProgressBar>(R.id.two_c_two_p_progress)

        apiService = APIInitiate.client.create(APIService::class.java)
        apiService.paymentTwoCtwoP("Bearer $token", albumId!!, price!!, optionCode!!, paymentMethodId!!)
            .enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    progressBar.visibility = View.GONE
                    // The gateway's page, or its error body, is shown unparsed.
                    val answer =
                        if (response.isSuccessful) response.body()?.string() else response.errorBody()?.string()
                    webView.settings.javaScriptEnabled = true
                    webView.loadDataWithBaseURL(APIInitiate.BASE_URL, answer.toString(), "text/html", "UTF-8", null)
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    progressBar.visibility = View.GONE
                    Toast.makeText(this@TwoCTwoPActivity, t.message.toString(), Toast.LENGTH_SHORT).show()
                }
            })
    }
}
