/*
 * Signs a user in by phone number and password, through Facebook, or through Google, sends each
 * identity to the backend through the Retrofit APIService, and stores the returned token under
 * "TokenKey" in private shared preferences. onCreate opens the preferences, binds the views, and
 * wires every button. A Facebook success runs useLoginInformation, whose profile request feeds
 * loginWithFacebook. The Google button starts a sign-in intent with request code 101, and its
 * result comes back through onActivityResult into loginWithGoogle. The login button runs a
 * LoginTask that enqueues the password call. Every path needs onCreate to have set sharedPref and
 * initialize to have bound the error views, because the callbacks dereference them with !!.
 */
package com.tech.mymusicapp.activity

import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.os.AsyncTask
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.GraphRequest
import com.facebook.login.LoginManager
import com.facebook.login.widget.LoginButton
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.internal.SignInButtonImpl
import com.tech.mymusicapp.MainActivity
import com.tech.mymusicapp.R
import com.tech.mymusicapp.activity.forgetPassword.SearchAccountActivity
import com.tech.mymusicapp.models.LoginFail
import com.tech.mymusicapp.models.SuccessResponse
import com.tech.mymusicapp.service.APIInitiate
import com.tech.mymusicapp.service.APIService
import com.tech.mymusicapp.utils.PrefUtil

import org.json.JSONException

import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response
import retrofit2.Retrofit

/**
 * Login screen whose callbacks share sharedPref, the error TextViews, and the Facebook
 * callbackManager across all three sign-in methods.
 */
class LoginActivity : AppCompatActivity() {
    /**
     * Created when the activity is constructed. onActivityResult forwards results to it, and that
     * forwarding is what makes LoginManager invoke the registered Facebook callback.
     */
    var callbackManager: CallbackManager? = CallbackManager.Factory.create()
    private var googleSignInClient: GoogleSignInClient? = null
    var txt_phno_error: TextView? = null
    var txt_psw_error: TextView? = null
    var ed_phno: EditText? = null
    var ed_psw: EditText? = null
    /**
     * Set in onCreate. saveUser and loginWithGoogle use it with !!, so they must not run before
     * onCreate.
     */
    var sharedPref: SharedPreferences? = null
    var editor: SharedPreferences.Editor? = null
    private val TAG = "AndroidClarified"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The preferences file name comes from a fresh PrefUtil instance, so it matches any other
        // code that uses PrefUtil().PREFS_NAME.
        sharedPref = getSharedPreferences(PrefUtil().PREFS_NAME, MODE_PRIVATE);
        setContentView(R.layout.activity_login)

        val loginButton = findViewById<LoginButton>(R.id.login_signwithfb)!!
        // The "email" permission is what lets the profile request in useLoginInformation return an
        // email field. Without it, getString("email") throws and the backend call is skipped.
        loginButton.setReadPermissions(listOf("email", "public_profile"))


        // Binds the fields the LoginTask callbacks write error text into.
        initialize()

        // contains returns a non-null Boolean, so !! only unwraps the nullable result of the safe
        // call on sharedPref.
        if (sharedPref?.contains("fb_loginFail")!!) {
            findViewById<TextView>(R.id.login_acc_duplicate_error).visibility = View.VISIBLE
            findViewById<TextView>(R.id.login_acc_duplicate_error).text =
                "Email has already been taken in this system"
        }
        // Runs for 2000 ms with 1000 ms ticks that do nothing. Only onFinish matters: it deletes
        // "fb_loginFail" two seconds after the screen opens, so the duplicate-email message shows
        // on this visit and not on later ones unless the flag is written again.
        object : CountDownTimer(2000, 1000) {
            override fun onTick(millisUntilFinished: Long) {}
            override fun onFinish() {
                // commit writes synchronously, so the flag is gone before any later read.
                sharedPref!!.edit().remove("fb_loginFail").commit()
            }
        }.start()
        /* when click Forget password then go to Reset Acoount Activity */
        findViewById<TextView>(R.id.login_txt_forget_psw).setOnClickListener {
            startActivity(
                Intent(
                    applicationContext,
                    SearchAccountActivity::class.java
                )
            )
        }

        /* when click Privacy Policy  then go to Term and Condition Activity */
        findViewById<TextView>(R.id.login_txt_privacy_policy).setOnClickListener {
            startActivity(Intent(applicationContext, TermandConditionActivity::class.java))
        }

        /* login with Facebook */
        LoginManager.getInstance().registerCallback(callbackManager, object :
            FacebookCallback<com.facebook.login.LoginResult> {
            // Reads the current access token instead of loginResult. The Graph request and backend
            // call started by useLoginInformation are asynchronous, so this method moves on to
            // FbLoginWaitActivity and clears the task stack before they answer.
            override fun onSuccess(loginResult: com.facebook.login.LoginResult) {
                val accessToken = AccessToken.getCurrentAccessToken()
                useLoginInformation(
                    accessToken,
                    accessToken.applicationId,
                    accessToken.userId
                )
                val intent = Intent(applicationContext, FbLoginWaitActivity::class.java)
                finishAffinity()
                startActivity(intent)
            }

            // A cancelled Facebook dialog shows only a short "Fail" toast. No backend call is
            // made.
            override fun onCancel() {
                Toast.makeText(applicationContext, "Fail", Toast.LENGTH_SHORT).show()

            }

            override fun onError(exception: FacebookException) {
                Toast.makeText(applicationContext, "Network Unavailable! Try again", Toast.LENGTH_SHORT).show()
            }
        })

        /* login with Google */
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestId()
            .requestEmail()
            .build()

        // The options request the account id and email, which loginWithGoogle later reads with !!.
        googleSignInClient = GoogleSignIn.getClient(this, gso)

        findViewById<SignInButtonImpl>(R.id.login_signWithgoogle).setOnClickListener {
            val signInIntent: Intent = googleSignInClient!!.getSignInIntent()
            // Request code 101 must match the check in onActivityResult, or the Google result is
            // ignored.
            startActivityForResult(signInIntent, 101)
            Log.i("@googlelogin", "click")
        }

        /* login with email and password */
        findViewById<Button>(R.id.btnLogin).setOnClickListener {
            // isOnline checks for an active connection before any request is made. When offline,
            // only a toast is shown.
            if (isOnline()) {
                // A new task is built on each click because an AsyncTask instance can be executed
                // only once. The phone text is passed first and the password second, matching
                // params[0] and params[1].
                val task = LoginTask(this)
                task.execute(
                    findViewById<EditText>(R.id.login_ed_moblie_number)!!.text.toString(),
                    findViewById<EditText>(R.id.login_ed_password)!!.text.toString()
                )
            } else {
                var toast: Toast = Toast.makeText(this, "Network Unavailable!", Toast.LENGTH_SHORT)
                toast.show()
            }
        }

        findViewById<TextView>(R.id.txtCreateAcc).setOnClickListener {
            startActivity(Intent(applicationContext, RegisterActivity::class.java))
        }
    }

    private fun initialize() {
        ed_phno = findViewById(R.id.login_ed_moblie_number)
        ed_psw = findViewById(R.id.login_ed_password)
        txt_phno_error = findViewById(R.id.login_txt_phno_error)
        txt_psw_error = findViewById(R.id.login_txt_psw_error)
    }

    /**
     * Sends a Graph "me" request for id, name, email and a 200-px-wide picture. The callback reads
     * name and email and calls loginWithFacebook with the passed userId. If any field is missing,
     * getString or getJSONObject throws JSONException, which is printed, and no backend login
     * happens.
     */
    private fun useLoginInformation(accessToken: AccessToken, appId: String, userId: String) {
        val request = GraphRequest.newMeRequest(
            accessToken
        ) { `object`, response ->
            try {
                val name = `object`.getString("name")
                val email = `object`.getString("email")
                val picture = `object`.getJSONObject("picture")
                val data = picture.getJSONObject("data")
                val pictureUrl = data.getString("url")
                loginWithFacebook(userId, name, email)
                Log.i("@facebook login", userId)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        val parameters = Bundle()
        parameters.putString(
            "fields",
            "id,name,email,picture.width(200)"
        ) // Parámetros que pedimos a facebook
        request.setParameters(parameters)
        request.executeAsync()
    }

    /**
     * Facebook results are forwarded only when the SDK is initialized. The Google branch is
     * checked independently, so both providers share this one entry point.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (FacebookSdk.isInitialized()) {
            callbackManager!!.onActivityResult(requestCode, resultCode, data)
        }
        // A cancelled Google sign-in returns a result other than RESULT_OK and is skipped with no
        // message.
        if (requestCode == 101 && resultCode == RESULT_OK) {
            try {
                // getResult throws ApiException when sign-in failed. The catch logs its message,
                // and loginWithGoogle is not called.
                val task = GoogleSignIn.getSignedInAccountFromIntent(data)
                val account: GoogleSignInAccount =
                    task.getResult(ApiException::class.java)!!

                loginWithGoogle(account)
                Log.i("@googlelogin", account.displayName.toString())
            } catch (e: ApiException) {
                Log.i("@googlelogin", e.message.toString())
            }
        }
    }

    /**
     * Every successful login path calls this to overwrite any earlier "TokenKey" value. commit
     * blocks until the write finishes.
     */
    fun saveUser(token: String) {
        val editor = sharedPref!!.edit()
        editor.putString("TokenKey", token)
        editor.commit()
    }

    /**
     * activeNetworkInfo is null when no network is active, so the null check comes before
     * isConnected.
     */
    private fun isOnline(): Boolean {
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = cm.activeNetworkInfo
        return networkInfo != null && networkInfo.isConnected
    }

    /**
     * Both branches make the same fblogin call and handle it the same way. The only difference is
     * that an empty email is sent as null rather than as an empty string. On status "success" the
     * token is saved and no screen change happens here. On another status with messages, the text
     * is shown and the Facebook session is logged out. A non-2xx reply shows a "Facebook Login
     * Fail" toast.
     */
    fun loginWithFacebook(userId: String, name: String, email: String) {
        val client: Retrofit = APIInitiate.client;
        val apiService: APIService = client.create(APIService::class.java)
        if (email != "") {
            val call: Call<SuccessResponse> =
                apiService.fblogin(userId, "Facebook", name, email)
            call.enqueue(object : Callback<SuccessResponse> {
                override fun onFailure(call: Call<SuccessResponse>, t: Throwable) {
                    var toast: Toast = Toast.makeText(
                        this@LoginActivity,
                        "Network Unavailable",
                        Toast.LENGTH_SHORT
                    )
                    toast.show()
                }

                override fun onResponse(
                    call: Call<SuccessResponse>,
                    response: Response<SuccessResponse>
                ) {
                    if (response.isSuccessful()) {
                        if (response.body()!!.status == "success") {
                            saveUser(response.body()!!.token)
                        } else {
                            val messages = response.body()!!.messages
                            if (messages != null) {
                                findViewById<TextView>(R.id.login_acc_duplicate_error).visibility =
                                    View.VISIBLE
                                findViewById<TextView>(R.id.login_acc_duplicate_error).text =
                                    messages
                                // Logging out lets the next Facebook button press start a new
                                // login instead of reusing the session the backend just refused.
                                LoginManager.getInstance().logOut()
                            }
                        }
                    } else {
                        var toast: Toast = Toast.makeText(
                            this@LoginActivity,
                            "Facebook Login Fail",
                            Toast.LENGTH_SHORT
                        )
                        toast.show()
                    }
                }
            })
        } else {
            // Reached when the profile returned email as "", so the server receives null for that
            // field.
            val call: Call<SuccessResponse> = apiService.fblogin(userId, "Facebook", name, null)
            call.enqueue(object : Callback<SuccessResponse> {
                override fun onFailure(call: Call<SuccessResponse>, t: Throwable) {
                    var toast: Toast = Toast.makeText(
                        this@LoginActivity, "Network Unavailable", Toast.LENGTH_SHORT
                    )
                    toast.show()
                }

                override fun onResponse(
                    call: Call<SuccessResponse>,
                    response: Response<SuccessResponse>
                ) {
                    if (response.isSuccessful()) {
                        if (response.body()!!.status == "success") {
                            saveUser(response.body()!!.token)
                        } else {
                            val messages = response.body()!!.messages
                            if (messages != null) {
                                findViewById<TextView>(R.id.login_acc_duplicate_error).visibility =
                                    View.VISIBLE
                                findViewById<TextView>(R.id.login_acc_duplicate_error).text =
                                    messages
                                LoginManager.getInstance().logOut()
                            }
                        }
                    } else {
                        var toast: Toast = Toast.makeText(
                            this@LoginActivity,
                            "Facebook Login Fail",
                            Toast.LENGTH_SHORT
                        )
                        toast.show()
                    }
                }
            })
        }
    }

    /**
     * Requires the account's id, display name and email to be non-null, since each is passed with
     * !!. On status "success" it saves the token, opens MainActivity, and marks the login as
     * social. On another status it shows the server's messages, and on a non-2xx reply it shows a
     * toast.
     */
    fun loginWithGoogle(googleSignInAccount: GoogleSignInAccount) {

        val client: Retrofit = APIInitiate.client;
        val apiService: APIService = client.create(APIService::class.java)
        val call: Call<SuccessResponse> = apiService.googleLogin(
            googleSignInAccount.id!!,
            "Google", googleSignInAccount.displayName!!, googleSignInAccount.email!!
        )
        call.enqueue(object : Callback<SuccessResponse> {
            override fun onFailure(call: Call<SuccessResponse>, t: Throwable) {
                var toast: Toast = Toast.makeText(
                    this@LoginActivity, "Network Unavailable", Toast.LENGTH_SHORT
                )
                toast.show()
            }

            override fun onResponse(
                call: Call<SuccessResponse>,
                response: Response<SuccessResponse>
            ) {
                if (response.isSuccessful()) {
                    if (response.body()!!.status == "success") {
                        saveUser(response.body()!!.token)
                        startActivity(
                            Intent(
                                applicationContext,
                                MainActivity::class.java
                            )
                        )
                        // finishAffinity does not stop this method, so the preference write, toast
                        // and view update below still run.
                        finishAffinity()
                        val editor = sharedPref!!.edit()
                        // Records that the session came from a social provider. The key and the
                        // value are the same string.
                        editor.putString("LoginWithFbGoogle", "LoginWithFbGoogle")
                        editor.commit()
                        var toast: Toast =
                            Toast.makeText(this@LoginActivity, "success", Toast.LENGTH_SHORT)
                        toast.show()
                        findViewById<TextView>(R.id.login_acc_duplicate_error).visibility =
                            View.GONE
                    } else {
                        // When status is not "success" and messages is null, nothing visible
                        // changes.
                        val messages = response.body()!!.messages
                        if (messages != null) {
                            findViewById<TextView>(R.id.login_acc_duplicate_error).visibility =
                                View.VISIBLE
                            findViewById<TextView>(R.id.login_acc_duplicate_error).text = messages
                        }

                    }

                } else {
                    var toast: Toast =
                        Toast.makeText(this@LoginActivity, "Google Login Fail", Toast.LENGTH_SHORT)
                    toast.show()
                }
            }

        })
    }

    /**
     * doInBackground only enqueues the Retrofit call, so the request runs on Retrofit's own
     * executor. On Android, Retrofit delivers callbacks on the main thread by default, and that is
     * what lets the callbacks below update loginActivity's views. The string returned here is
     * never used.
     */
    class LoginTask(val loginActivity: LoginActivity) : AsyncTask<String, String, String>() {
        override fun onPreExecute() {}

        override fun doInBackground(vararg params: String?): String {
            // The order matches the execute call in onCreate: mobile number first, then password.
            val mobileNo = params[0]
            val password = params[1]
            var success : SuccessResponse ? = null

           var client: Retrofit = APIInitiate.client
            val apiService: APIService = client.create(APIService::class.java)
            val call: Call<SuccessResponse> = apiService.login(mobileNo!!, password!!)
            call.enqueue(object :Callback<SuccessResponse>{

                override fun onResponse(call: Call<SuccessResponse>, response: Response<SuccessResponse>) {
                    if (response.isSuccessful){

                        success = response.body()!!
                        // The safe call with equals yields false when success or its status is
                        // null, so that case takes the error branch.
                        if (success?.status.equals("success")) {
                            loginActivity.saveUser(success!!.token)
                            loginActivity.startActivity(Intent(loginActivity, MainActivity::class.java))
                            loginActivity.finishAffinity()
                        } else {
                            // A non-success body puts its message in the phone error slot and
                            // hides the password error.
                            loginActivity.txt_phno_error!!.visibility = View.VISIBLE
                            loginActivity.txt_phno_error!!.text = success?.messages
                            loginActivity.txt_psw_error!!.visibility = View.GONE

                        }
                    }else{
                        // Builds a converter from the shared Retrofit client to parse the error
                        // body as LoginFail. The empty array means no annotations are passed.
                        val errorConvertor = APIInitiate.client.responseBodyConverter<LoginFail>(
                            LoginFail::class.java, arrayOfNulls(
                                0
                            )
                        )

                        // A body that is absent or does not parse becomes null, which sends the
                        // response to onFailure wrapped in an HttpException.
                        val errorLogin: LoginFail? = try { errorConvertor.convert(response.errorBody()) } catch (e: Exception) { null }

                        if (errorLogin?.messages != null) {
                            // Both errors are hidden first, so a message left from an earlier
                            // attempt does not stay when that field is now valid.
                            loginActivity.txt_phno_error!!.visibility = View.GONE
                            loginActivity.txt_psw_error!!.visibility = View.GONE

                            // Only the first message for each field is shown. For example, a reply
                            // carrying two password messages displays just the first.
                            if (errorLogin.messages.mobile_no != null) {
                                loginActivity.txt_phno_error!!.visibility = View.VISIBLE
                                loginActivity.txt_phno_error!!.text = errorLogin.messages.mobile_no.get(0)
                            }
                            if (errorLogin.messages.password != null) {
                                loginActivity.txt_psw_error!!.visibility = View.VISIBLE
                                loginActivity.txt_psw_error!!.text = errorLogin.messages.password.get(0)
                            }
                        } else onFailure(call, HttpException(response))
                    }

                }

                // Handles both transport failures and the HttpException built above, showing the
                // throwable's message in a long toast.
                override fun onFailure(call: Call<SuccessResponse>, t: Throwable) {
                    Toast.makeText(loginActivity.applicationContext, t.message, Toast.LENGTH_LONG)
                        .show()
                }

            })

            return "hello"
        }

        override fun onPostExecute(result: String?) {}
    }
}
