/*
 * Drives the top bar of the main screen: a profile badge, a notification bell, and a tabbed pager
 * below them. On view creation and on each resume it reads the stored token and starts background
 * tasks that request the user profile and the unread notification count. The Retrofit callbacks
 * then switch between the initial-letter text view and the avatar image button, and between the
 * two bell drawables. A non-successful profile response clears the stored login and sends the user
 * to LoginActivity. An RxBus refresh event with status true repeats the notification check until
 * the subscription is disposed in onDestroy.
 */
package com.tech.mymusicapp.fragment

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.facebook.login.LoginManager
import com.google.android.material.tabs.TabLayout
import com.tech.mymusicapp.R
import com.tech.mymusicapp.RxBus.RxBus
import com.tech.mymusicapp.RxBus.model.RxBusEvent
import com.tech.mymusicapp.activity.LoginActivity
import com.tech.mymusicapp.activity.NotificationActivity
import com.tech.mymusicapp.activity.ProfileActivity
import com.tech.mymusicapp.adapter.ViewPagerAdapter
import com.tech.mymusicapp.models.NotiCheckResponse
import com.tech.mymusicapp.models.NotiUpdateResponse
import com.tech.mymusicapp.models.UserProfileModel
import com.tech.mymusicapp.service.APIInitiate
import com.tech.mymusicapp.service.APIService
import com.tech.mymusicapp.utils.PrefUtil

import io.reactivex.disposables.Disposable

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MainFragment : Fragment() {

    /**
     * Created when the fragment is constructed and shared by every request here, including the
     * nested tasks, which reach it through their mainFragment reference.
     */
    var apiService = APIInitiate.getClient().create(APIService::class.java)

    lateinit var txt_profileName: TextView
    lateinit var profileButton: ImageButton
    lateinit var btnNotification: ImageView

    /**
     * Written twice during setup: first from PrefUtil.getToken() in onCreateView, then from
     * sharedPref "TokenKey" (an empty string if absent) in onViewCreated. onViewCreated runs
     * second, so its value is the one later calls use.
     */
    var token: String = ""
    var name: String = ""
    /**
     * Holds the first character of nick_name, which becomes the badge text when the user has no
     * avatar.
     */
    var char :Char = 0.toChar()
    /**
     * Set in onCreate; getUserInfo and onViewCreated dereference it with !!, so they rely on
     * onCreate having run first.
     */
    var sharedPref: SharedPreferences? = null


    /**
     * Assigned only in onCreateView, so onDestroy assumes a view was created.
     */
    private lateinit var refreshDisposable: Disposable

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sharedPref = context!!.getSharedPreferences(
            PrefUtil().PREFS_NAME,
            Context.MODE_PRIVATE
        )

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        val view: View = inflater.inflate(R.layout.fragment_main, container, false)

        txt_profileName = view.findViewById(R.id.txt_profileName)
        profileButton = view.findViewById(R.id.profileButton)
        btnNotification = view.findViewById(R.id.btnNotification)

        token = PrefUtil.getToken()

        // First notification check, using the token read just above.
        getNotiAsync(this).execute(token)

        btnNotification.setOnClickListener {

            startActivity(Intent(context,NotificationActivity::class.java))

            // The server is marked as read right after NotificationActivity is launched. The
            // response is ignored; the bell goes back to noti_off through onResume when the user
            // returns.
            apiService.updateNotiStatus("Bearer $token").enqueue(object : Callback<NotiUpdateResponse> {
                override fun onResponse(call: Call<NotiUpdateResponse>, response: Response<NotiUpdateResponse>) {
                    if (response.isSuccessful){

                    }
                }

                override fun onFailure(call: Call<NotiUpdateResponse>, t: Throwable) {
                }

            })
        }


        // The subscription lives from view creation until onDestroy. Only events whose status is
        // true trigger a new count request, and each request uses the current token.
        refreshDisposable = RxBus.listen(RxBusEvent.OnRefresh::class.java).subscribe {
            if (it.status) {
                getNotiAsync(this).execute(token)
            }
        }



        return view
    }

    override fun onDestroy() {
        super.onDestroy()
        if (!refreshDisposable.isDisposed) {
            refreshDisposable.dispose()
        }
    }

    /**
     * Runs on first display and on every return to the fragment. The bell is reset to noti_off
     * before the count request, so it turns on only if the fresh count is above zero.
     */
    override fun onResume() {
        super.onResume()
        getUserInfoAsync(this).execute(token)
        btnNotification.setImageResource(R.drawable.noti_off)

        getNotiAsync(this).execute(token)
    }

    /**
     * Calls getUserInfo off the main thread, so its isOnline check runs there; the profile request
     * itself is still enqueued asynchronously. Any exception, including a null token from
     * params[0]!!, is swallowed, and the "success" result is not read.
     */
    class getUserInfoAsync(var mainFragment: MainFragment) : AsyncTask<String, String, String>() {
        override fun doInBackground(vararg params: String?): String {
            try {
                mainFragment.getUserInfo(params[0]!!)
            } catch (e: Exception) {
            }

            return "success"
        }

    }

    /**
     * The background thread only enqueues the call. Retrofit on Android delivers onResponse on the
     * main thread, which is why the bell can be changed directly from the callback.
     */
    class getNotiAsync(val mainFragment: MainFragment) : AsyncTask<String, String, String>() {
        override fun doInBackground(vararg params: String?): String {

            mainFragment.apiService.checkNotiCount("Bearer ${params[0]!!}")
                .enqueue(object : Callback<NotiCheckResponse> {
                    override fun onResponse(
                        call: Call<NotiCheckResponse>,
                        response: Response<NotiCheckResponse>
                    ) {
                        try {
                            if (response.isSuccessful) {

                                // For example, noti_count 3 shows noti_on, while 0 or below shows
                                // noti_off. A null body throws, the catch swallows it, and the
                                // bell stays unchanged.
                                var count = response.body()!!.noti_count

                                if (count > 0) {
                                    mainFragment.btnNotification.setImageResource(R.drawable.noti_on)
                                } else {
                                    mainFragment.btnNotification.setImageResource(R.drawable.noti_off)
                                }
                            }

                        } catch (e: Exception) {

                        }
                    }

                    override fun onFailure(call: Call<NotiCheckResponse>, t: Throwable) {

                    }

                })

            return "success"
        }

    }


    /**
     * Needs the fragment attached, because isOnline uses context!!. Online, it fetches the profile
     * and updates the badge; offline, it falls back to the text badge and shows a toast.
     */
    fun getUserInfo(token1: String) {
        if (isOnline()) {
            try {
                apiService!!.getUserProfile("Bearer $token1")
                    .enqueue(object : Callback<UserProfileModel> {

                        override fun onResponse(
                            call: Call<UserProfileModel>,
                            response: Response<UserProfileModel>
                        ) {

                            if(response.isSuccessful){
                                // With no avatar, the first character of nick_name is shown; for
                                // example, "sam" shows "s". A null or empty nick_name throws, and
                                // the catch leaves the views as they were.
                                if (response.body()!!.user.avator == null){
                                    try {
                                        char = response.body()!!.user.nick_name!![0]
                                        txt_profileName.visibility = View.VISIBLE
                                        txt_profileName.setText("$char")
                                        profileButton.visibility = View.GONE
                                    } catch (e: Exception) {

                                    }
                                }else {
                                    txt_profileName.visibility = View.GONE
                                    profileButton.visibility = View.VISIBLE
                                    try {
                                        // The image URL is base_url followed directly by avator,
                                        // with no separator added, and it is cropped to a circle.
                                        // view!! throws if the view is gone, and the catch skips
                                        // the load.
                                        Glide.with(view!!.context)
                                            .load(response.body()!!.base_url + response.body()!!.user.avator)
                                            .apply(RequestOptions().circleCrop())
                                            .into(profileButton)
                                    } catch (e: Exception) {

                                    }
                                }

                            }else{
                                // Any non-2xx profile response is treated as a lost session. If
                                // the fragment has no activity, the return leaves the callback
                                // before any logout or preference change happens.
                                var toast = Toast.makeText(activity ?: return,"Login Again",Toast.LENGTH_SHORT)
                                toast.show()

                                // Logs out of Facebook as well, so a later Facebook or Google
                                // sign-in starts fresh.
                                var loginManager=  LoginManager.getInstance()
                                loginManager.logOut()



                                sharedPref!!
                                    .edit()
                                    .remove("LoginWithFbGoogle")
                                    .commit()

                                // commit() writes synchronously and returns true on success.
                                // LoginActivity starts, and the host activity finishes, only once
                                // the token removal has been saved.
                                if(sharedPref!!
                                        .edit()
                                        .remove("TokenKey")
                                        .commit()){
                                    startActivity(Intent(
                                        context,
                                        LoginActivity::class.java
                                    ))

                                    activity!!.finish()

                                }
                            }

                        }

                        override fun onFailure(call: Call<UserProfileModel>, t: Throwable) {

                            // Transport failures only show the error message. Nothing is cleared,
                            // and the toast is skipped when the fragment is detached.
                            var toast = Toast.makeText(activity ?: return,t.message.toString(),Toast.LENGTH_SHORT)
                            toast.show()
                        }

                    })
            } catch (e: Exception) {
            }
        } else activity?.runOnUiThread {

            // Offline, the text view is shown and the avatar button hidden, whatever the last
            // profile state was. getUserInfoAsync runs this on a background thread, so the views
            // and the toast are handed to the UI thread.
            txt_profileName.visibility = View.VISIBLE
            profileButton.visibility = View.GONE
            var toast = Toast.makeText(activity ?: return@runOnUiThread,"Check Your Internet Connection.",Toast.LENGTH_SHORT)
            toast.show()

        }

    }

    /**
     * activeNetworkInfo is null when there is no default network, which counts as offline.
     */
    private fun isOnline(): Boolean {
        val cm = context!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = cm.activeNetworkInfo
        return networkInfo != null && networkInfo.isConnected
    }

    /**
     * Re-reads the token from sharedPref and requests the profile. onResume requests it again
     * right after, so the first display makes two profile calls.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        token = sharedPref!!.getString("TokenKey", "").toString()
        getUserInfoAsync(this).execute(token)

        profileButton.setOnClickListener {
            startActivity(Intent(
                context,
                ProfileActivity::class.java
            ))

        }

        txt_profileName.setOnClickListener {
            startActivity(Intent(
                context,
                ProfileActivity::class.java
            ))
        }

        // The pages are built with childFragmentManager, so they are nested in this fragment. The
        // TabLayout then takes its tabs from the same pager's adapter.
        var viewPagerAdapter = ViewPagerAdapter(context!!,childFragmentManager)
        requireView().findViewById<ViewPager>(R.id.main_ViewPager).adapter = viewPagerAdapter

        requireView().findViewById<TabLayout>(R.id.tab_layout)
            .setupWithViewPager(requireView().findViewById<ViewPager>(R.id.main_ViewPager))
    }

}
