/*
 * Runs the sign-up screen. It reads nickname, mobile number, password and confirmation from the
 * form and, when a network is connected, hands them in that order to RegisterTask, which sends
 * them through the Retrofit APIService. The server's reply decides what happens next. A status of
 * "success" opens the OTP check screen with the returned mobile number. Any other status puts the
 * first message for each rejected field in the matching error TextView. Error texts are hidden on
 * start and before every attempt, so only the latest reply's messages show.
 */
package com.tech.mymusicapp.activity

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.tech.mymusicapp.R
import com.tech.mymusicapp.models.RegisterErrorMessage
import com.tech.mymusicapp.models.RegisterSuccess
import com.tech.mymusicapp.service.APIInitiate
import com.tech.mymusicapp.service.APIService
import com.tech.mymusicapp.utils.PrefUtil

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class  RegisterActivity : AppCompatActivity() {

    private var ed_name: EditText? = null
    private var ed_phone: EditText? = null
    private var ed_psw: EditText? = null
    private var ed_con_psw: EditText? = null
    /**
     * Public so RegisterTask, which holds a reference to this activity, can fill these with server
     * messages; each stays null until init runs.
     */
    var txt_name:TextView? = null
    var txt_phno:TextView? = null
    var txt_psw:TextView? = null
    var txt_re_psw:TextView? = null

    /**
     * Set in onCreate; saveUser dereferences it with !!, so it throws if called before onCreate.
     */
    private var sharedPref: SharedPreferences? = null

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.register_layout_activity)

        sharedPref = getSharedPreferences(PrefUtil().PREFS_NAME, Context.MODE_PRIVATE)

        init()

        findViewById<TextView>(R.id.loginText).setOnClickListener {
            startActivity(Intent(applicationContext, LoginActivity::class.java))
            // Finishing here removes this screen, so Back from the login screen does not return to
            // the form.
            finish()
        }

        findViewById<Button>(R.id.register_btn).setOnClickListener {

            if (isOnline()) {

                // Clearing old errors first keeps fields that the new reply no longer rejects
                // hidden.
                hideErrorText();
                val registerTask=RegisterTask(this)
                // The order name, phone, password, confirmation must match the indexes 0 to 3 read
                // in doInBackground.
                registerTask.execute(ed_name!!.text.toString(),ed_phone!!.text.toString(),ed_psw!!.text.toString(),ed_con_psw!!.text.toString())
            } else {
                val toast = Toast.makeText(this, "Network Unavailable!", Toast.LENGTH_SHORT)
                toast.show()
            }
        }
    }

    class RegisterTask(val  registerActivity:RegisterActivity) : AsyncTask<String, String, String>() {

        override fun doInBackground(vararg params: String?): String {


            val nickName:String?= params[0]
            val mobileNo:String?= params[1]
            val password:String?= params[2]
            val passwordCon:String?= params[3]

            val api: APIService =APIInitiate.client.create(APIService::class.java)
            var success: RegisterSuccess?=null
            val call: Call<RegisterSuccess> = api.register(nickName!!,mobileNo!!,password!!,passwordCon!!)
            // enqueue returns at once and the reply arrives later in the callback, so the string
            // this method returns carries no result and onPostExecute can run before the reply.
            call.enqueue(object : Callback<RegisterSuccess> {
                override fun onFailure(call: Call<RegisterSuccess>, t: Throwable) {
                    // A transport failure shows a toast with the throwable's message appended to
                    // "onFailure".
                    val toast = Toast.makeText(registerActivity, "onFailure" + t.message, Toast.LENGTH_SHORT)
                    toast.show()
                }

                override fun onResponse(call: Call<RegisterSuccess>, response: Response<RegisterSuccess>) {

                    // Only responses with a 2xx code are read; any other code leaves the form
                    // unchanged.
                    if (response.isSuccessful) {
                        success=response.body()

                        // For example, a body with status "success" leads to the OTP screen, while
                        // any other status falls through to the field messages.
                        if(success!!.status=="success")
                        {
                            val intent = Intent (registerActivity, RegisterOtpCheckAcitivty::class.java)
                            intent.putExtra("rg_mobile_no", success!!.mobile_no)
                            registerActivity.startActivity(intent)
                            // finishAffinity closes this activity and every one below it in the
                            // task, so Back from the OTP screen does not reopen the form.
                            registerActivity.finishAffinity()
                        }
                        else {

                            val messages: RegisterErrorMessage? = success!!.messages

                            if (messages != null) {


                                // Each field carries a list of messages and only the first is
                                // shown; if the server sends two nickname errors, just the first
                                // appears.
                                if (messages.nick_name != null) {

                                    registerActivity.txt_name!!.visibility = View.VISIBLE
                                    registerActivity.txt_name!!.text = messages.nick_name!![0]
                                }
                                if (messages.mobile_no != null) {
                                    registerActivity.txt_phno!!.visibility = View.VISIBLE
                                    registerActivity.txt_phno!!.text = messages.mobile_no!![0]
                                }
                                if (messages.password != null) {
                                    registerActivity.txt_psw!!.visibility = View.VISIBLE
                                    registerActivity.txt_psw!!.text = messages.password!![0]
                                }
                                if (messages.password_confirm != null) {
                                    registerActivity.txt_re_psw!!.visibility = View.VISIBLE
                                    registerActivity.txt_re_psw!!.text = messages.password_confirm!![0]
                                }
                            }
                        }
                    }
                }
            })
            return "hello world"
        }

        override fun onPreExecute() {
            super.onPreExecute()
        }
        override fun onPostExecute(result: String?) {

            super.onPostExecute(result)

        }
    }
    fun init()
    {
        // init must run after setContentView, because findViewById needs the inflated layout, and
        // before hideErrorText or any click, since later code dereferences these views with !!.
        ed_name=findViewById(R.id.register_nick_name)
        ed_phone=findViewById(R.id.register_mobile_no)
        ed_psw=findViewById(R.id.register_psw)
        ed_con_psw=findViewById(R.id.register_retype_psw)

        txt_name=findViewById(R.id.rg_txt_name_error)
        txt_phno=findViewById(R.id.rg_txt_phno_error)
        txt_psw=findViewById(R.id.rg_txt_psw_error)
        txt_re_psw=findViewById(R.id.rg_txt_re_psw_error)

        hideErrorText();
    }
    fun hideErrorText()
    {
        txt_phno!!.visibility = View.GONE
        txt_name!!.visibility = View.GONE
        txt_psw!!.visibility = View.GONE
        txt_re_psw!!.visibility = View.GONE

    }
    /*Function to check the network status*/
    private fun isOnline(): Boolean {
        val connMgr =
            this.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // activeNetworkInfo is null when no network is active, which counts as offline; a network
        // that exists but is not connected also returns false.
        val networkInfo = connMgr.activeNetworkInfo
        return networkInfo != null && networkInfo.isConnected
    }

    /*Function to save the token in the shared preferences */
    fun saveUser(token:String) {

        val editor = sharedPref!!.edit()
        editor.putString("TokenKey", token)
        // commit writes synchronously, so the calling thread waits until the token is stored under
        // "TokenKey".
        editor.commit()

    }

}
