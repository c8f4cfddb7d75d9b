/*
 * Shows the user's notifications in a RecyclerView, fetched once in onCreate through the Retrofit
 * APIService. The token comes from PrefUtil.token and is sent as a Bearer authorization value.
 * With no network, a no-connection image replaces the list and no request is made. On a successful
 * response the list is shown, and an empty-state card is added when the list has no items. The
 * whole response is then handed to NotificationAdapter.addNotiList.
 */
package com.tech.mymusicapp.activity

import android.annotation.SuppressLint
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.tech.mymusicapp.R
import com.tech.mymusicapp.adapter.NotificationAdapter
import com.tech.mymusicapp.models.NotiResponse
import com.tech.mymusicapp.service.APIInitiate
import com.tech.mymusicapp.service.APIService
import com.tech.mymusicapp.utils.NetworkConnection
import com.tech.mymusicapp.utils.PrefUtil

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class NotificationActivity : AppCompatActivity() {

    /**
     * The adapter is created in onCreate before the request is sent, and the callback's !! relies
     * on that order.
     */
    private var notiAdapter: NotificationAdapter? = null
    var sharedPref: SharedPreferences? = null
    lateinit var token: String

    @SuppressLint("CheckResult")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification)
        findViewById<Toolbar>(R.id.noti_toolbar).setNavigationOnClickListener { onBackPressed() }

        // The token is read once, so the request below always uses the value present when the
        // screen opened.
        token = PrefUtil.token


        notiAdapter = NotificationAdapter(applicationContext)
        val notiRecycler = findViewById<RecyclerView>(R.id.notiRecycler)
        notiRecycler.adapter = notiAdapter
        notiRecycler.layoutManager = LinearLayoutManager(notiRecycler.context)
        notiRecycler.hasFixedSize()

        if (NetworkConnection.isOnline(applicationContext)){
            val apiService = APIInitiate.client.create(APIService::class.java)

            apiService.getNotiList("Bearer $token")
                .enqueue(object: Callback<NotiResponse>{
                    override fun onResponse(call: Call<NotiResponse>, response: Response<NotiResponse>) {
                        try {
                            // A non-2xx response falls through with nothing changed on screen.
                            if (response.isSuccessful){
                                findViewById<ImageView>(R.id.noConnectionAlbum).visibility= View.GONE
                                findViewById<RecyclerView>(R.id.notiRecycler).visibility= View.VISIBLE
                                val data = response.body()!!
                                Log.i("@data", data.noti_list.size.toString())
                                // Either condition means an empty list. The card is shown, but the
                                // adapter still receives the response below.
                                if (data.noti_list.isNullOrEmpty() || data.noti_list.size.toString() == "0"){
                                    findViewById<CardView>(R.id.notiEmptyMessage).visibility = View.VISIBLE
                                }
                                notiAdapter!!.addNotiList(data)
                            }
                        }catch (e:Exception){
                            var toast = Toast.makeText(
                                this@NotificationActivity,
                                e.message.toString(),
                                Toast.LENGTH_SHORT
                            )
                            toast.show()
                        }

                    }

                    override fun onFailure(call: Call<NotiResponse>, t: Throwable) {

                    }
                })
        }else{
            // Offline, only the image is shown; nothing is fetched and no retry follows.
            findViewById<ImageView>(R.id.noConnectionAlbum).visibility= View.VISIBLE
            notiRecycler.visibility= View.GONE
        }


    }
}
