/*
 * Loads the user's favourite songs from the remote API into a list, and starts playback when a row
 * is tapped. onCreate builds the API service and prepares shared preferences, onCreateView wires
 * the views and adapter and triggers the first load, and onViewCreated subscribes to song-position
 * events from RxBus. Each load runs through checkOnlineAndGetData, which either shows a retry
 * snackbar or calls getFavSongs. A successful response fills the adapter and rebuilds
 * playerSongList, which onItemClick later hands to MusicPlayerRemote. onDestroy disposes the
 * subscription made in onViewCreated.
 */
package com.tech.mymusicapp.fragment.Me

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.snackbar.Snackbar
import com.tech.mymusicapp.InterfaceClass.RecyclerItemClick
import com.tech.mymusicapp.MainActivity
import com.tech.mymusicapp.MusicPlayerRemote
import com.tech.mymusicapp.R
import com.tech.mymusicapp.RxBus.RxBus
import com.tech.mymusicapp.RxBus.model.RxBusEvent
import com.tech.mymusicapp.adapter.SongRecyclerAdapter
import com.tech.mymusicapp.playback.PlayerSong
import com.tech.mymusicapp.remote_model.Songs
import com.tech.mymusicapp.service.APIInitiate
import com.tech.mymusicapp.service.APIService
import com.tech.mymusicapp.utils.NetworkConnection
import com.tech.mymusicapp.utils.PrefUtil

import io.reactivex.disposables.Disposable

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FavSongFragment : Fragment(), RecyclerItemClick {

    private lateinit var allFavRecycler: RecyclerView
    private var songAdapter: SongRecyclerAdapter? = null
    lateinit var apiService: APIService
    /**
     * Songs from the last non-empty successful response. The tapped row position from onItemClick
     * is used directly as an index into playerSongList.
     */
    var remoteSongList: List<com.tech.mymusicapp.remote_model.Song>? = null
    var playerSongList: MutableList<PlayerSong> = ArrayList()
    private lateinit var favSwipeRefresh:SwipeRefreshLayout
    lateinit var noSongs:TextView
    private var snackBar: Snackbar? = null
    private lateinit var coordinatorLayout: CoordinatorLayout

    /**
     * Assigned in onViewCreated and read in onDestroy, so it must be assigned before onDestroy
     * runs.
     */
    private lateinit var refreshDisposable: Disposable

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        apiService = APIInitiate.client.create(APIService::class.java)
        // Runs in onCreate, before the first load that onCreateView starts, and that load reads
        // the token through PrefUtil.
        PrefUtil.getSharedPreference(context!!)
    }

    override fun onDestroy() {
        super.onDestroy()
        if (!refreshDisposable.isDisposed) {
            refreshDisposable.dispose()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?
        , savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_fav_song, container, false)

        allFavRecycler = view.findViewById<RecyclerView>(R.id.allSongRecyclerView)
        coordinatorLayout = view.findViewById<CoordinatorLayout>(R.id.coordinatorLayout)
        favSwipeRefresh  = view.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshFavSong)
        noSongs = view.findViewById<TextView>(R.id.noSongs)

        val toolbar = view.findViewById<Toolbar>(com.github.dhaval2404.imagepicker.R.id.toolbar)
        toolbar.setNavigationOnClickListener {
            (this.context as AppCompatActivity).onBackPressed()
        }

        songAdapter = SongRecyclerAdapter(this.context!!)
        songAdapter!!.setOnRecyclerItemClick(this)
        allFavRecycler.adapter = songAdapter
        allFavRecycler.layoutManager = LinearLayoutManager(allFavRecycler.context)
        allFavRecycler.hasFixedSize()

        // The first load happens as the view is built. A swipe-to-refresh repeats the same path.
        checkOnlineAndGetData()

        favSwipeRefresh.setOnRefreshListener(
            SwipeRefreshLayout.OnRefreshListener {
                checkOnlineAndGetData()
            }
        )

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Every position event is forwarded to the adapter with its position and song id.
        refreshDisposable = RxBus.listen(RxBusEvent.OnUpdateSongPosition::class.java)
            .subscribe {
                songAdapter!!.updateSongPosition(it.position, it.id)
            }

        // Passes the current index and id to the adapter now, so it does not wait for the next bus
        // event.
        if(MusicPlayerRemote.mPlayerAdapter!!.isPlaying) {
            songAdapter!!.updateSongPosition(MusicPlayerRemote.getCurrentSongIndex(), MusicPlayerRemote.getCurrentSongId())
        }
    }

    private fun checkOnlineAndGetData() {
        if(NetworkConnection.isOnline(this.context!!)) {
            // Dismisses any earlier no-connection snackbar before loading.
            snackBar?.let { if(it.isShown) it.dismiss() }
            getFavSongs()
        } else {
            showNoConnectionSnackBar()
        }
    }

    private fun showNoConnectionSnackBar() {
        // A swipe may have started the spinner, and no request will run to stop it, so it is
        // stopped here.
        val isRefreshing = favSwipeRefresh.isRefreshing
        if(isRefreshing)
            favSwipeRefresh.setRefreshing(!isRefreshing)
        // The snackbar is indefinite, so it stays until it is dismissed. Try Again reruns the
        // whole online check.
        snackBar = Snackbar.make(coordinatorLayout, "No Internet Connection!", Snackbar.LENGTH_INDEFINITE).setAction("Try Again") { checkOnlineAndGetData() }
        snackBar!!.show()
    }

    private fun getFavSongs() {
        val bearerToken = PrefUtil.getToken()
        // The stored token is sent with a "Bearer " prefix.
        apiService.getAllFavSongs("Bearer $bearerToken").enqueue(object : Callback<Songs> {
            override fun onResponse(call: Call<Songs>, response: Response<Songs>) {

                // Non-successful responses are routed to onFailure with the response message
                // wrapped in an Exception.
                if(response.isSuccessful) {

                    val isRefreshing = favSwipeRefresh.isRefreshing
                    if(isRefreshing)
                        favSwipeRefresh.setRefreshing(!isRefreshing)

                    val songList = response.body()
                    // Overwrites a shared static field on every successful response.
                    APIInitiate.ALBUM_BASE_URL = songList!!.base_url
                    remoteSongList = songList.songs
                    // When the list is empty, only visibility changes. The adapter and
                    // playerSongList keep earlier entries, so a load of 5 songs followed by an
                    // empty one leaves playerSongList with 5 entries while the list is hidden.
                    val isEmpty = remoteSongList!!.isEmpty()
                    if (!isEmpty)
                        songAdapter!!.addSongs(remoteSongList)
                    noSongs.visibility = if(isEmpty) View.VISIBLE else View.GONE
                    allFavRecycler.visibility = if(isEmpty) View.GONE else View.VISIBLE
                    if(!isEmpty)
                        prepareForPlayer(remoteSongList!!)
                } else onFailure(call, Exception(response.message()))
            }

            override fun onFailure(call: Call<Songs>, t: Throwable) {
                favSwipeRefresh.isRefreshing = false
                // The toast is shown only while the fragment is attached to an activity that is
                // not finishing.
                activity?.takeIf { !it.isFinishing }?.let { Toast.makeText(it, t.toString(), Toast.LENGTH_SHORT).show() }
            }
        })
    }

    /**
     * Clears the list and rebuilds it in the same order as remoteSongList. Paid fields win over
     * demo fields: if paid_song_link is null, audioURI takes demo_song_link and downloadLink is
     * null. If paid_song_link is set, audioURI and downloadLink both equal it. Duration follows
     * the same rule with paid_song_duration.
     */
    private fun prepareForPlayer(remoteSongList: List<com.tech.mymusicapp.remote_model.Song>) {
        this.playerSongList.clear()
        for (i in remoteSongList.indices) {
            val artistName = remoteSongList[i].artist_name
            val duration =
                if (remoteSongList[i].paid_song_duration == null) remoteSongList[i].demo_song_duration else remoteSongList[i].paid_song_duration
            val audioURI =
                if (remoteSongList[i].paid_song_link == null) remoteSongList[i].demo_song_link else remoteSongList[i].paid_song_link
            val title = remoteSongList[i].title
            val fileType =
                if (remoteSongList[i].file_type == null) null else remoteSongList[i].file_type
            val id = remoteSongList[i].id
            val imageLyrics = remoteSongList[i].image_lyrics
            val downloadLink =
                if (remoteSongList[i].paid_song_link == null) null else remoteSongList[i].paid_song_link
            val userStatus =
                if (remoteSongList[i].song_user_status == null) null else remoteSongList[i].song_user_status
            // file_type must be non-null for every song here, because of the !! on fileType.
            this.playerSongList.add(
                PlayerSong(
                    artistName, duration, fileType!!, id, imageLyrics, audioURI,
                    downloadLink, title, userStatus
                )
            )
        }
    }

    /**
     * When offline, only a toast is shown. When getMiniControllerState returns true, the panel is
     * expanded first and the selection is posted 400 ms later. Otherwise the song is selected
     * immediately, with the whole playerSongList as the queue.
     */
    override fun onItemClick(view: View, position: Int) {
        if(NetworkConnection.isOnline(this.context!!)) {
            if ((activity as MainActivity).getMiniControllerState()) {
                (activity as MainActivity).expandPanel()
                Handler().postDelayed({
                    MusicPlayerRemote.onSongSelected(playerSongList[position], playerSongList)
                }, 400)
            } else {
                MusicPlayerRemote.onSongSelected(playerSongList[position], playerSongList)
            }
        } else {
            Toast.makeText(requireActivity(), "Check Internet Connection", Toast.LENGTH_SHORT).show()
        }

    }

    /**
     * Factory that takes no arguments and returns a new instance.
     */
    companion object {
        fun create(): FavSongFragment {
            return FavSongFragment()
        }
    }

}
