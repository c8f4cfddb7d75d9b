/*
 * Shows a dialog that fetches the payment methods from the API and lists them in a RecyclerView.
 * onCreate reads the stored token from shared preferences, wires the adapter's click listener,
 * then enqueues the request with that token as a Bearer header. The list, the adapter and the
 * layout manager are attached only when the response succeeds. paymentModel is filled in that
 * callback and the click listener indexes into it, so rows can only be tapped after it is set.
 */
package com.tech.mymusicapp.utils

import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.tech.mymusicapp.InterfaceClass.OnPaymentItemClickListener
import com.tech.mymusicapp.R
import com.tech.mymusicapp.adapter.PaymentItemAdapter
import com.tech.mymusicapp.models.PaymentMethod
import com.tech.mymusicapp.models.PaymentMethodModel
import com.tech.mymusicapp.service.APIInitiate
import com.tech.mymusicapp.service.APIService
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Lists payment methods for one album. Picking one opens the manual method's dialog, or the terms
 * of an online one, with price, album_id, the method's option_code and its id.
 */
class PaymentPopUpDialog( var album_id: Int?, var price: String?,var con: Context) : Dialog(con),
    View.OnClickListener {
    var d: Dialog? = null
    lateinit var apiService: APIService
    private lateinit var payment_recycler: RecyclerView
    var paymentItemAdapter: PaymentItemAdapter? = null
    /**
     * Assigned only in a successful response; rows exist only after that point, so the click
     * listener never reads it unset.
     */
    lateinit var paymentModel: List<PaymentMethod>
    var sharedPref : SharedPreferences? = null
    var token = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.payment_pop_up_dialog)

        // Opens the same preferences file as PrefUtil's companion, so the token saved there is
        // read here.
        sharedPref = context.getSharedPreferences(
                PrefUtil().PREFS_NAME, Context.MODE_PRIVATE
        )
        // getString falls back to an empty string when no token is stored, and toString turns its
        // nullable result into a non-null String.
        token = (sharedPref!!.getString(
                PrefUtil.TOKEN_KEY,
                ""
        )).toString()

        paymentItemAdapter = PaymentItemAdapter(context)

        // A manual method shows its account details (ManualPayDialog); any other is an online
        // gateway, whose terms come first (TermAndConditionDialog), then the phone-number check.
        paymentItemAdapter!!.setOnPaymentItemClick(object : OnPaymentItemClickListener {
            override fun OnPaymentItemClick(position: Int) {
                if (paymentModel[position].method == "manual")
                    // price and album_id are forced non-null here, so a null in either throws when
                    // a row is tapped.
                    ManualPayDialog(price!!, album_id!!, paymentModel[position], context).show()
                else TermAndConditionDialog(price!!, album_id.toString(), paymentModel[position].option_code,
                    paymentModel[position].id.toString(), context).show()
            }

        })
        apiService = APIInitiate.client.create(APIService::class.java)
        // Retrofit runs the call in the background and, on Android, delivers onResponse or
        // onFailure on the main thread, so the views can be touched inside them.
        apiService.getPaymentMethod("Bearer $token").enqueue(object : Callback<PaymentMethodModel?> {
            override fun onResponse(
                call: Call<PaymentMethodModel?>,
                response: Response<PaymentMethodModel?>,
            ) {
                // An error HTTP status lands here too and just leaves the list empty without a
                // message; only network or parsing errors reach onFailure.
                if (response.isSuccessful) {
                    // Both the body and its payment_method are forced non-null, so a successful
                    // response without them throws.
                    paymentModel = response.body()!!.payment_method!!
                    payment_recycler = findViewById(R.id.payment_recyclerView)
                    paymentItemAdapter!!.setDataList(price!!, album_id!!, paymentModel)
                    payment_recycler.let {
                        it.adapter = paymentItemAdapter
                        it.layoutManager = LinearLayoutManager(it.context)
                        it.hasFixedSize()
                    }

                }

            }

            override fun onFailure(call: Call<PaymentMethodModel?>, t: Throwable) {
                Toast.makeText(context, "failure", Toast.LENGTH_SHORT).show()
            }
        })

        findViewById<Button>(R.id.pay_dialog_btn_close).setOnClickListener(this)
    }


    /**
     * Only the close button gets this listener, and dismiss runs whatever the id is.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.pay_dialog_btn_close -> dismiss()
        }
        dismiss()
    }
}
