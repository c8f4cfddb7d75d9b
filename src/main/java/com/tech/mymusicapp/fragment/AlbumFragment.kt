/*
 * Lists every audio album from the server and opens an album's detail screen when a row is tapped.
 * onActivityCreated sets up the adapter and loads through setAlbum when online, and both
 * swipe-to-refresh and MainActivity's connectivity callback load again. A successful non-empty
 * reply sets the shared ALBUM_BASE_URL, feeds the adapter and saves the list through PrefUtil,
 * from which fetchOffline can read it back. onItemClick indexes albumsList, so its order must
 * match the adapter rows.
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

class AlbumFragment : Fragment(), RecyclerItemClick,
    MainActivity.ConnectivityReceiverListener {

    private var albumAdapter: AlbumRecyclerAdapter? = null
    private lateinit var album_recycler: RecyclerView
    /**
     * Replaced on every successful reply, including an empty one. The adapter is updated only when
     * the list is non-empty.
     */
    var albumsList: List<Album>? = null
    var sharedPref: SharedPreferences? = null
    var noConnectionAlbum: LinearLayout? = null
    lateinit var token: String

    companion object {
        fun create(): AlbumFragment {
            return AlbumFragment()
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
        MainActivity.removeConnectivityListener(this)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            MainActivity.addConnectivityListener(this)
            MainActivity.connectivityReceiverListener = this
        } catch (e: ClassCastException) {
            e.printStackTrace()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_album, container, false)
        // Kept so the no-connection panel can be switched against the list.
        noConnectionAlbum = view.findViewById(R.id.no_connection_linear_layout_album)
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Runs before setAlbum, which reads the token through PrefUtil.
        PrefUtil.getSharedPreference(context!!)
        album_recycler = requireView().findViewById<RecyclerView>(R.id.album_recyclerView)
        albumAdapter = AlbumRecyclerAdapter(context!!)
        albumAdapter!!.setOnRecyclerItemClick(this)
        album_recycler.adapter = albumAdapter
        album_recycler.layoutManager = LinearLayoutManager(album_recycler.context)
        album_recycler.hasFixedSize()
        if (NetworkConnection.isOnline(context!!)) {
            setAlbum()
            album_recycler.visibility = View.VISIBLE
            noConnectionAlbum!!.visibility = View.GONE
        } else {
            album_recycler.visibility = View.GONE
            noConnectionAlbum!!.visibility = View.VISIBLE
        }

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshAlbum)
            .setOnRefreshListener {
                if (NetworkConnection.isOnline(context!!)) {
                    setAlbum()
                    album_recycler.visibility = View.VISIBLE
                    noConnectionAlbum!!.visibility = View.GONE
                    // After the reload starts, an OnRefresh(true) event goes out on RxBus to any
                    // subscriber.
                    RxBus.publish(RxBusEvent.OnRefresh(true))
                } else {
                    album_recycler.visibility = View.GONE
                    noConnectionAlbum!!.visibility = View.VISIBLE
                    // Offline there is no request whose reply would stop the spinner, so it is
                    // stopped here.
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshAlbum)
                        .setRefreshing(false)
                }
            }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Fills the adapter from the list that setAlbum last saved in PrefUtil.
     */
    private fun fetchOffline() {

        val audioAlbumsList: List<Album>? = PrefUtil.getAudioAlbumsList()
        albumAdapter!!.addAlbums(audioAlbumsList!!)

    }

    private fun setAlbum() {
        // Fetches all albums, sending the saved token as a bearer header.
        this.token = PrefUtil.getToken()
        val apiService = APIInitiate.getClient().create(APIService::class.java)

        val responseCall: Call<Albums> =
            apiService.getAllAudioAlbums("Bearer $token")
        responseCall.enqueue(object : Callback<Albums> {
            override fun onResponse(call: Call<Albums>, response: Response<Albums>) {
                // A non-success status is routed to onFailure with the response message, so it
                // also stops the spinner and shows a toast.
                if (response.isSuccessful) {
                    try {
                        // A successful reply ends any pull-to-refresh spinner, even when the list
                        // turns out empty.
                        if (requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshAlbum).isRefreshing) {
                            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshAlbum)
                                .setRefreshing(false)
                        }

                        response.body()!!.let {
                            albumsList = it.albums

                            // An empty list leaves the adapter, base URL and saved list as they
                            // were.
                            if (!(albumsList!!).isEmpty()) {
                                APIInitiate.ALBUM_BASE_URL = it.base_url
                                albumAdapter!!.addAlbums(albumsList!!)
                                PrefUtil.setAudioAlbumsList(albumsList)
                            }
                        }
                    } catch (ignored: Exception) {
                    }
                } else onFailure(call, Exception(response.message()))
            }

            // A failed or refused request stops the refresh spinner and says why.
            override fun onFailure(call: Call<Albums>, t: Throwable) {
                view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshAlbum)?.isRefreshing = false
                // The toast appears only while an activity is attached and not finishing, because
                // the reply can arrive after the user has left.
                activity?.takeIf { !it.isFinishing }?.let { Toast.makeText(it, t.message.toString(), Toast.LENGTH_SHORT).show() }
            }

        })

    }

    override fun onItemClick(view: View, position: Int) {

        // position indexes albumsList, which went to the adapter in the same order, to get the
        // album id for the detail screen.
        NavigationManager.navigateToAlbum(context as AppCompatActivity, albumsList!![position].id)

    }

    /**
     * A reconnect reloads the albums. A lost connection only hides the list.
     */
    override fun onNetworkConnectionChanged(isConnected: Boolean) {
        if (isConnected) {
            album_recycler.visibility = View.VISIBLE
            noConnectionAlbum!!.visibility = View.GONE
            setAlbum()
        } else {
            album_recycler.visibility = View.GONE
            noConnectionAlbum!!.visibility = View.VISIBLE
        }
    }
}
