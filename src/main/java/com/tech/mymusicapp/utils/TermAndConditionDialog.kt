/*
 * Shows the terms and conditions for a payment in a dialog and, once the user agrees, sends them
 * on to the next payment screen. onCreate loads the terms page from the API server into a WebView
 * and ties the continue button's enabled state to the agree checkbox. Pressing continue fetches
 * the user profile with the stored token, and the response decides whether to open the payment
 * screen directly or first ask for a phone number. Both screens receive the price, album, option
 * and payment method given to the constructor.
 */
package com.tech.mymusicapp.utils

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.Window
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox

import androidx.appcompat.widget.Toolbar

import com.tech.mymusicapp.R
import com.tech.mymusicapp.activity.RequestPhoneNoTwoCTwoPActivity
import com.tech.mymusicapp.activity.TwoCTwoPActivity
import com.tech.mymusicapp.models.UserProfileModel
import com.tech.mymusicapp.service.APIInitiate
import com.tech.mymusicapp.service.APIService

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The four strings are not used here except to be forwarded unchanged as intent extras, under keys
 * with the same names.
 */
class TermAndConditionDialog(
    val price: String,
    val album_id: String,
    val option_code: String,
    val payment_method_id: String,
    con: Context
) : Dialog(con), View.OnClickListener {
    var d: Dialog? = null
    var token: String = ""
    lateinit var apiService: APIService

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.fragment_term_and_condition_dialog)
        // Read once when the dialog is created, and sent later as the bearer token of the profile
        // request.
        token = PrefUtil.getToken()
        val webSettings: WebSettings = findViewById<WebView>(R.id.webView).getSettings()
        webSettings.javaScriptEnabled = true
        // The relative path is resolved against the Retrofit base URL, so the page comes from the
        // same server as the API. A base URL without a trailing slash would have its last path
        // segment replaced.
        findViewById<WebView>(R.id.webView).loadUrl(APIInitiate.client.baseUrl().resolve("api/termsandconditions").toString())
        findViewById<Button>(R.id.btnConPayment).setOnClickListener(this)
        findViewById<Toolbar>(R.id.term_toolbar).setOnClickListener(this)
        // Payment button is only usable once the terms are accepted
        findViewById<CheckBox>(R.id.rbAgree).setOnCheckedChangeListener { _, isChecked ->
            findViewById<Button>(R.id.btnConPayment).isEnabled = isChecked
            // While unchecked, the button is both disabled and drawn at half opacity as a visual
            // cue, and checking the box restores full opacity.
            if (isChecked) {
                findViewById<Button>(R.id.btnConPayment).alpha = 1f
            } else {
                findViewById<Button>(R.id.btnConPayment).alpha = (0.5f)
            }
        }


    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnConPayment -> {
                apiService =
                    APIInitiate.client.create(APIService::class.java)
                // The request runs asynchronously. The dialog is dismissed at the end of onClick
                // before this answer arrives, so the callback starts activities through the
                // dialog's context.
                apiService.getUserProfile("Bearer $token")
                    .enqueue(object : Callback<UserProfileModel> {
                        override fun onFailure(
                            call: Call<UserProfileModel>,
                            t: Throwable
                        ) {

                        }

                        override fun onResponse(
                            call: Call<UserProfileModel>,
                            response: Response<UserProfileModel>
                        ) {
                            // A non-success answer (e.g. an expired token) has no body and opens
                            // nothing.
                            val profile = response.body() ?: return
                            // Users without a phone number must provide one before paying
                            if (profile.user.mobile_no != null) {
                                val intent =
                                    Intent(context, TwoCTwoPActivity::class.java)
                                context.startActivity(
                                    intent.putExtra(
                                        "price",
                                        price
                                    ).putExtra("album_id", album_id)
                                        .putExtra("option_code", option_code)
                                        .putExtra("payment_method_id", payment_method_id)
                                )
                            } else {
                                val intent =
                                    Intent(context, RequestPhoneNoTwoCTwoPActivity::class.java)
                                context.startActivity(
                                    intent.putExtra(
                                        "price",
                                        price
                                    ).putExtra("album_id", album_id)
                                        .putExtra("option_code", option_code)
                                        .putExtra("payment_method_id", payment_method_id)
                                )
                            }
                        }
                    })
            }
        }
        when (v.id) {
            R.id.title_back -> {
                dismiss()
            }
        }
        // Every click, including one on the toolbar, closes the dialog whatever the when blocks
        // above matched.
        dismiss()
    }
}
