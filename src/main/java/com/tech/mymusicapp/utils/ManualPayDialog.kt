/*
 * Shows the details of one manual payment method and lets the user act on them. onCreate fills the
 * layout from the PaymentMethod it is given: the title, optional phone and account numbers, and an
 * HTML description. It then registers the dialog itself as the click listener for five views.
 * onClick routes each click by view id: it closes the dialog, copies a number to the clipboard
 * with a toast, opens a messaging link, or fetches the user's profile and starts the next screen
 * with price, method id and album id as extras. The token is read in onCreate and used by the
 * profile request, so onCreate must run first.
 */
package com.tech.mymusicapp.utils

import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.View
import android.view.Window
import android.widget.TextView
import android.widget.Toast

import com.tech.mymusicapp.R
import com.tech.mymusicapp.activity.RequestPhoneNoManualoActivity
import com.tech.mymusicapp.activity.TranslationUploadActivity
import com.tech.mymusicapp.models.PaymentMethod
import com.tech.mymusicapp.models.UserProfileModel
import com.tech.mymusicapp.service.APIInitiate
import com.tech.mymusicapp.service.APIService

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The dialog is built on con, and con also serves the clipboard and toasts, while the upload and
 * messaging screens are started through the dialog's own context.
 */
class ManualPayDialog(
    var price: String,
    var album_id: Int,
    var paymentMethod: PaymentMethod,
    var con: Context
    ) :
    Dialog(con),
    View.OnClickListener {
    var d: Dialog? = null
    lateinit var apiService: APIService

    /**
     * Stays empty until onCreate fills it from PrefUtil; it is later sent as a Bearer header.
     */
    var token: String = ""

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requestWindowFeature has to come before setContentView, which Android enforces by
        // throwing otherwise.
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        setContentView(R.layout.manual_pay_dialog)
        token = PrefUtil.getToken()
        findViewById<TextView>(R.id.manual_pay_title).text = paymentMethod.sub_title

        // Each number row is made visible only when its value differs from the empty string;
        // otherwise its views keep the visibility set in the layout.
        if (paymentMethod.phone_no != "") {
            findViewById<View>(R.id.txt_no_copy).visibility = View.VISIBLE
            findViewById<TextView>(R.id.txt_no_copy).text = paymentMethod.phone_no
            findViewById<View>(R.id.copy_phone_no).visibility = View.VISIBLE
        }

        if (paymentMethod.account_no != "") {
            findViewById<View>(R.id.txt_acc_copy).visibility = View.VISIBLE
            findViewById<TextView>(R.id.txt_acc_copy).text = paymentMethod.account_no
            findViewById<View>(R.id.copy_acc_no).visibility = View.VISIBLE
        }
        // The two-argument fromHtml with FROM_HTML_MODE_COMPACT exists only from API 24, so older
        // devices use the single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            findViewById<TextView>(R.id.paymentDes).text =
                Html.fromHtml(paymentMethod.description, Html.FROM_HTML_MODE_COMPACT)
        } else {
            findViewById<TextView>(R.id.paymentDes).text = Html.fromHtml(paymentMethod.description)

        }

        // The copy buttons get listeners even if their rows stay hidden, since a hidden view
        // receives no clicks.
        findViewById<View>(R.id.manual_btn_close).setOnClickListener(this)
        findViewById<View>(R.id.go_to_upload).setOnClickListener(this)
        findViewById<View>(R.id.contact_with_messanger).setOnClickListener(this)
        findViewById<View>(R.id.copy_phone_no).setOnClickListener(this)
        findViewById<View>(R.id.copy_acc_no).setOnClickListener(this)

    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.manual_btn_close -> dismiss()
            R.id.go_to_upload -> {
                // A fresh APIService is built from the shared client on each upload click.
                apiService = APIInitiate.client.create(APIService::class.java)
                val call: Call<UserProfileModel> = apiService.getUserProfile("Bearer " + token)
                // Retrofit runs the request off the main thread and on Android delivers these
                // callbacks back on the main thread, so starting an activity inside them is
                // allowed.
                call.enqueue(object : Callback<UserProfileModel> {
                    override fun onResponse(
                        call: Call<UserProfileModel>,
                        response: Response<UserProfileModel>
                    ) {
                        // Only a successful HTTP status leads to a new screen; any other outcome
                        // leaves the dialog as it is.
                        if (response.isSuccessful) {
                            try {
                                val profile: UserProfileModel? = response.body()
                                // Users without a mobile number are asked for one before uploading
                                if (profile!!.user.mobile_no == null) {
                                    val intent = Intent(
                                        context,
                                        RequestPhoneNoManualoActivity::class.java
                                    )
                                    intent.putExtra("amount", price)
                                    intent.putExtra("payment_method_id", paymentMethod.id)
                                    intent.putExtra("album_id", album_id)
                                    // PaymentMethod is Serializable, so the phone-number screen
                                    // gets the whole method, while the upload screen gets only its
                                    // id.
                                    intent.putExtra("paymentList", paymentMethod)
                                    // The dialog is not dismissed here, so it is still showing
                                    // when the user comes back.
                                    context.startActivity(intent)
                                } else {
                                    val intent = Intent(
                                        context,
                                        TranslationUploadActivity::class.java
                                    )
                                    intent.putExtra("amount", price)
                                    intent.putExtra("payment_method_id", paymentMethod.id)
                                    intent.putExtra("album_id", album_id)
                                    context.startActivity(intent)
                                }
                            } catch (e: Exception) {
                            }
                        }
                    }

                    override fun onFailure(call: Call<UserProfileModel>, t: Throwable) {}
                })
            }
            R.id.copy_phone_no -> {
                val clipboard =
                    con.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // The label is the clip's description; the copied text is the phone_no value as
                // stored.
                val clip = ClipData.newPlainText("Copied Phone No", paymentMethod.phone_no)
                clipboard.setPrimaryClip(clip)
                val toast = Toast.makeText(con, "Copied Phone No", Toast.LENGTH_SHORT)
                toast.show()

            }
            R.id.copy_acc_no -> {
                val clipboard =
                    con.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText("Copied Account No", paymentMethod.account_no)
                clipboard.setPrimaryClip(clip)
                val toast = Toast.makeText(con, "Copied Account No", Toast.LENGTH_SHORT)
                toast.show()
            }
            R.id.contact_with_messanger -> {
                // ACTION_VIEW on this fb scheme URI needs an installed app that handles it; if
                // there is none, startActivity throws ActivityNotFoundException.
                val intent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("fb://messaging/100000000000000")
                )
                context.startActivity(intent)
            }
            else -> {}
        }
    }
}
