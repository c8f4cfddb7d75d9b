/*
 * Lets a signed-in user change their password. The save button reads the three password fields and
 * the stored token and, when a network is connected, passes them to a background task. The task
 * enqueues a Retrofit request. On success the callback clears the form and shows the server
 * message in a toast; otherwise it shows the first server message under each rejected field. The
 * nested task reaches the screen's views through the activity reference it is given.
 */
package com.tech.mymusicapp.activity

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar

import com.tech.mymusicapp.R
import com.tech.mymusicapp.models.ChangePswResponse
import com.tech.mymusicapp.service.APIInitiate
import com.tech.mymusicapp.service.APIService
import com.tech.mymusicapp.utils.PrefUtil

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ChangePasswordActivity : AppCompatActivity() {
    private var sharedPref: SharedPreferences? = null

    /**
     * Starts empty and is filled from shared preferences in onCreate, before any save click can
     * use it.
     */
    var token: String = ""
    lateinit var apiService: APIService

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_password)

        val toolbar = findViewById<Toolbar>(R.id.change_psw_toolbar)
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }

        // A missing token becomes an empty string.
        sharedPref = getSharedPreferences(PrefUtil().PREFS_NAME, Context.MODE_PRIVATE)
        token = sharedPref!!.getString("TokenKey", "").toString()

        findViewById<AppCompatButton>(R.id.change_psw_btn_save).setOnClickListener {
            if (isOnline()) {
                val changePswTask = ChangePswTask(this)
                // Parameter order is the contract with doInBackground: current, new and confirm
                // password, then the token, read back as params[0] to params[3].
                changePswTask.execute(
                    findViewById<EditText>(R.id.ed_current_psw).text.toString(),
                    findViewById<EditText>(R.id.ed_new_psw).text.toString(),
                    findViewById<EditText>(R.id.ed_confirm_psw).text.toString(),
                    token
                )

            } else {
                // An offline click sends nothing and only shows this short toast.
                var toast: Toast = Toast.makeText(this, "Network Unavailable!", Toast.LENGTH_SHORT)
                toast.show()
            }
        }
    }


    private fun isOnline(): Boolean {
        val connMgr = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connMgr.activeNetworkInfo
        // activeNetworkInfo is null when no network is active
        return networkInfo != null && networkInfo.isConnected
    }

    /**
     * Because this is a nested class rather than an inner class, the task reaches the activity
     * only through this explicit constructor reference.
     */
    class ChangePswTask(val changePasswordActivity: ChangePasswordActivity) :
        AsyncTask<String, String, String>() {
        override fun onPreExecute() {
            super.onPreExecute()
        }

        override fun doInBackground(vararg params: String?): String {
            lateinit var success: ChangePswResponse
            val currentPsw = params[0]
            val newPsw = params[1]
            val confirmPsw = params[2]
            val token = params[3]
            // A fresh service proxy is created from APIInitiate.client on every run.
            val apiService = APIInitiate.client.create(APIService::class.java)

            // enqueue runs the request asynchronously, so this method returns right after queuing
            // and the result is handled only in the callbacks below; with an empty stored token
            // the header is just "Bearer ".
            apiService.changePsw(
                "Bearer $token", currentPsw!!,
                newPsw!!, confirmPsw!!
            ).enqueue(object : Callback<ChangePswResponse> {
                // On Android, Retrofit delivers callbacks on the main thread, which is what lets
                // this code change views and show toasts.
                override fun onResponse(
                    call: Call<ChangePswResponse>,
                    response: Response<ChangePswResponse>
                ) {
                    // A response outside the 2xx range skips both branches and leaves the form
                    // unchanged.
                    if (response.isSuccessful) {
                        success = response.body()!!
                        // Only the exact status string "success" counts as success; any other
                        // value is handled as a validation failure.
                        if (success.status == "success") {
                            // Error labels left over from an earlier failed attempt are hidden
                            // before the fields are cleared.
                            changePasswordActivity.findViewById<TextView>(R.id.current_psw_error).visibility =
                                View.GONE
                            changePasswordActivity.findViewById<TextView>(R.id.new_psw_error).visibility =
                                View.GONE
                            changePasswordActivity.findViewById<TextView>(R.id.confirm_psw_error).visibility =
                                View.GONE
                            Toast.makeText(
                                changePasswordActivity,
                                success.message,
                                Toast.LENGTH_SHORT
                            ).show()
                            changePasswordActivity.findViewById<EditText>(R.id.ed_current_psw)
                                .setText("")
                            changePasswordActivity.findViewById<EditText>(R.id.ed_new_psw)
                                .setText("")
                            changePasswordActivity.findViewById<EditText>(R.id.ed_confirm_psw)
                                .setText("")
                        } else {
                            // Any exception thrown while reading the error messages, such as
                            // get(0) on an empty list, becomes a toast whose text ends with
                            // "error1".
                            try {
                                // When messages is null, nothing on the screen changes.
                                val messageError = success.messages
                                if (messageError != null) {
                                    // All three labels are reset first, so only fields named in
                                    // this response show an error; for example, messages holding
                                    // only new_password ["too short"] leave just the new-password
                                    // label visible, reading "too short".
                                    changePasswordActivity.findViewById<TextView>(R.id.current_psw_error).visibility =
                                        View.GONE
                                    changePasswordActivity.findViewById<TextView>(R.id.new_psw_error).visibility =
                                        View.GONE
                                    changePasswordActivity.findViewById<TextView>(R.id.confirm_psw_error).visibility =
                                        View.GONE
                                    if (messageError.current_password != null) {
                                        changePasswordActivity.findViewById<TextView>(R.id.current_psw_error).visibility =
                                            View.VISIBLE
                                        // Only the first message in each field's list is
                                        // displayed.
                                        changePasswordActivity.findViewById<TextView>(R.id.current_psw_error).text =
                                            messageError.current_password.get(0)
                                    }
                                    if (messageError.new_password != null) {
                                        changePasswordActivity.findViewById<TextView>(R.id.new_psw_error).visibility =
                                            View.VISIBLE
                                        changePasswordActivity.findViewById<TextView>(R.id.new_psw_error).text =
                                            messageError.new_password.get(0)
                                    }
                                    if (messageError.confirm_password != null) {
                                        changePasswordActivity.findViewById<TextView>(R.id.confirm_psw_error).visibility =
                                            View.VISIBLE
                                        changePasswordActivity.findViewById<TextView>(R.id.confirm_psw_error).text =
                                            messageError.confirm_password.get(0)
                                    }
                                }

                            } catch (e: java.lang.Exception) {
                                Toast.makeText(
                                    changePasswordActivity,
                                    e.message + "error1",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }

                    }
                }

                // Transport failures show the throwable's message in a long toast, using the
                // application context.
                override fun onFailure(call: Call<ChangePswResponse>, t: Throwable) {
                    Toast.makeText(
                        changePasswordActivity.applicationContext,
                        t.message,
                        Toast.LENGTH_LONG
                    ).show()

                }

            })
            // The returned string carries no outcome; the result is reported only through the
            // callbacks above.
            return "hello"
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)

        }

    }


}
