/*
 * Shows a list of albums fetched from a remote API in a RecyclerView, and swaps it for a
 * no-connection layout when offline. onCreateView binds the two layout views. onActivityCreated
 * then reads the bearer token, wires the adapter and the pull-to-refresh, and loads once if
 * online. setAlbum sends the request asynchronously and hands the result to the adapter. The
 * fragment registers with MainActivity for connectivity changes from onAttach until onDestroy, and
 * tapping an album pauses playback before navigating to it by id.
 */
package com.tech.mymusicapp.fragment

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.tech.mymusicapp.InterfaceClass.RecyclerItemClick
import com.tech.mymusicapp.MainActivity
import com.tech.mymusicapp.NavigationManager
import com.tech.mymusicapp.R
import com.tech.mymusicapp.RxBus.RxBus
import com.tech.mymusicapp.RxBus.model.RxBusEvent
import com.tech.mymusicapp.adapter.AlbumRecyclerAdapter
import com.tech.mymusicapp.remote_model.Album
import com.tech.mymusicapp.remote_model.Albums
import com.tech.mymusicapp.service.APIInitiate
import com.tech.mymusicapp.service.APIService
import com.tech.mymusicapp.utils.NetworkConnection
import com.tech.mymusicapp.utils.PrefUtil

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MvAlbumsFragment : Fragment(), RecyclerItemClick, MainActivity.ConnectivityReceiverListener {

    private lateinit var album_recycler: RecyclerView
    private var albumAdapter: AlbumRecyclerAdapter? = null
    /**
     * Last list received from the server, in the same order as the adapter's rows, so onItemClick
     * can index it by adapter position; it stays null until the first successful response.
     */
    var albumsList: List<Album>? = null
    lateinit var noConnectionAlbum: LinearLayout
    lateinit var swipeRefreshMvAlbum: SwipeRefreshLayout
    var sharedPref: SharedPreferences?= null
    /**
     * Filled in onActivityCreated and read by setAlbum to build the Authorization header.
     */
    lateinit var token: String
    val mvalbums: List<Album> = ArrayList()
    companion object {
        fun create(): MvAlbumsFragment = MvAlbumsFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view: View = inflater.inflate(R.layout.fragment_mv_albums, container, false)
        noConnectionAlbum = view.findViewById(R.id.noConnectionAlbum)
        swipeRefreshMvAlbum = view.findViewById(R.id.swipeRefreshMvAlbum)
        return view
    }
    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // Joins MainActivity's listener collection and also takes its single static listener
            // slot, so connectivity changes reach onNetworkConnectionChanged.
            MainActivity.addConnectivityListener(this)
            MainActivity.connectivityReceiverListener = this
        } catch (e: ClassCastException) {
            e.printStackTrace()
        }
    }

    override fun onPause() {
        super.onPause()

    }

    override fun onResume() {
        super.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Leaves the listener collection joined in onAttach, so a destroyed fragment no longer
        // gets connectivity callbacks.
        MainActivity.removeConnectivityListener(this)
    }
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        sharedPref = context!!.getSharedPreferences(PrefUtil().PREFS_NAME, Context.MODE_PRIVATE)
        // A missing key yields an empty string, so the request is then sent with just "Bearer " as
        // the header.
        token = sharedPref!!.getString("TokenKey", "")!!

        album_recycler = requireView().findViewById(R.id.album_recyclerView)
        albumAdapter = AlbumRecyclerAdapter(context!!)
        albumAdapter!!.setOnRecyclerItemClick(this)
        album_recycler.adapter = albumAdapter
        val mLayoutManager = LinearLayoutManager(album_recycler.context)
        album_recycler.layoutManager = mLayoutManager
        album_recycler.hasFixedSize()

        // Online, a refresh reloads and leaves the spinner for setAlbum's callbacks to stop.
        // Offline, no request is made, so the spinner must be stopped here or it would keep
        // spinning.
        swipeRefreshMvAlbum.setOnRefreshListener {
            try {
                if (NetworkConnection.isOnline(context!!)){
                    setAlbum()
                    album_recycler.visibility= View.VISIBLE
                    noConnectionAlbum.visibility= View.GONE
                    // Let other screens know a refresh happened
                    RxBus.publish(RxBusEvent.OnRefresh(true))
                }
                else {
                    album_recycler.visibility= View.GONE
                    noConnectionAlbum.visibility= View.VISIBLE
                    val swipeRefresh = requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshMvAlbum)
                    swipeRefresh.isRefreshing = false
                }

            }catch (e: Exception){
            }
        }

        // First load when the view is ready; later loads come from pull-to-refresh or a reconnect.
        if (NetworkConnection.isOnline(context!!)){
            setAlbum()
            album_recycler.visibility= View.VISIBLE
            noConnectionAlbum.visibility= View.GONE
        }else{
            album_recycler.visibility= View.GONE
            noConnectionAlbum.visibility= View.VISIBLE
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

    }

    private fun setAlbum(){
        // Builds a fresh service from the shared client on every call.
        val apiService = APIInitiate.getClient().create(APIService::class.java)!!
        val call= apiService.getAllMVAlbums("Bearer " + token)
        call.enqueue(object: Callback<Albums?> {
            override fun onResponse(call: Call<Albums?>, response: Response<Albums?>) {
                if(response.isSuccessful){
                    try {
                        // A successful response clears the pull-to-refresh spinner here; a failed
                        // one clears it in onFailure.
                        if(swipeRefreshMvAlbum.isRefreshing){
                            swipeRefreshMvAlbum.isRefreshing= false
                        }
                        // A null body makes the non-null assertion throw, and the empty catch
                        // swallows it, so the adapter keeps its old rows.
                        val list = response.body()
                        albumsList = list!!.albums
                        // Stores the server's base URL in a shared static field, where other code
                        // that reads APIInitiate can see it.
                        APIInitiate.ALBUM_BASE_URL= list.base_url
                        albumAdapter!!.addAlbums(albumsList!!)
                    }catch (e: Exception){

                    }
                } else onFailure(call, Exception(response.message()))
            }
            // A failed or refused request stops the refresh spinner and says why.
            override fun onFailure(call: Call<Albums?>, t: Throwable) {
                // Stops the spinner even when no refresh was active, so the initial load and
                // reconnect loads reach it too.
                swipeRefreshMvAlbum.isRefreshing = false
                // The toast is shown only while an activity is attached and not finishing.
                activity?.takeIf { !it.isFinishing }?.let { Toast.makeText(it, t.message.toString(), Toast.LENGTH_SHORT).show() }
            }
        })
    }

    override fun onItemClick(view: View, position: Int) {
        // Assumes the host is MainActivity and pauses any playing track before leaving the list.
        val mainActivity = context as MainActivity
        if (mainActivity.mPlayerAdapter != null) {
            if (mainActivity.mPlayerAdapter!!.isPlaying) {
                mainActivity.mPlayerAdapter!!.forcePause()
            }
        }
        mainActivity.hideMini()
        // The position is resolved against albumsList, not the adapter, to get the album id.
        NavigationManager.navigateToMVAlbum(context as AppCompatActivity, albumsList!!.get(position).id)
    }


    override fun onNetworkConnectionChanged(isConnected: Boolean) {
        // A reconnect shows the list again and reloads it. A disconnect hides the list but keeps
        // the rows already loaded.
        if (isConnected){
            album_recycler.visibility= View.VISIBLE
            noConnectionAlbum.visibility= View.GONE
            setAlbum()
        }
        else{
            album_recycler.visibility= View.GONE
            noConnectionAlbum.visibility= View.VISIBLE
        }
    }
}
