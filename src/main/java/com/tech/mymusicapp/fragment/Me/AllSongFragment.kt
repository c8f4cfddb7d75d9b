/*
 * Shows the remote song catalogue in a swipe-to-refresh list and passes a tapped song to the
 * player. onCreate builds the API service and reads preferences. onCreateView wires the views and
 * adapter, then fetches songs if the device is online. onViewCreated listens on RxBus so the
 * adapter can mark the playing song. A successful fetch fills the adapter and rebuilds
 * playerSongList, which onItemClick indexes by tapped position, so both lists must keep the same
 * order.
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
import com.tech.mymusicapp.remote_model.Song
import com.tech.mymusicapp.remote_model.Songs
import com.tech.mymusicapp.service.APIInitiate
import com.tech.mymusicapp.service.APIService
import com.tech.mymusicapp.utils.NetworkConnection
import com.tech.mymusicapp.utils.PrefUtil

import io.reactivex.disposables.Disposable

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AllSongFragment : Fragment(), RecyclerItemClick {
    private lateinit var allSongRecycler: RecyclerView
    private lateinit var coordinatorLayout: CoordinatorLayout
    private lateinit var swipeRefreshAllSong: SwipeRefreshLayout
    lateinit var noSongs: TextView
    private var snackBar: Snackbar? = null
    lateinit var apiService: APIService
    private var songAdapter: SongRecyclerAdapter? = null
    /**
     * Assigned in onViewCreated and read in onDestroy, so it must be set before the fragment is
     * destroyed or the lateinit access throws.
     */
    private lateinit var refreshDisposable: Disposable
    var remoteSongList: List<Song>? = null
    /**
     * Rebuilt by prepareForPlayer after each non-empty load, so entry i matches remoteSongList
     * entry i and the adapter row at position i.
     */
    var playerSongList: MutableList<PlayerSong> = ArrayList<PlayerSong>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        apiService = APIInitiate.client.create(APIService::class.java)
        PrefUtil.getSharedPreference(context!!)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Ends the RxBus subscription only once, at fragment destruction rather than view
        // destruction.
        if (!refreshDisposable.isDisposed) {
            refreshDisposable.dispose()
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        var view = inflater.inflate(R.layout.fragment_all_song, container, false)
        allSongRecycler = view.findViewById(R.id.allSongRecyclerView)
        coordinatorLayout = view.findViewById(R.id.coordinatorLayout)
        swipeRefreshAllSong = view.findViewById(R.id.swipeRefreshAllSong)
        noSongs = view.findViewById(R.id.noSongs)

        var toolbar: Toolbar = view.findViewById(R.id.toolbar)
        toolbar.setNavigationOnClickListener(View.OnClickListener {

            (context as AppCompatActivity).onBackPressed()
        })

        songAdapter = SongRecyclerAdapter(context!!)
        songAdapter?.setOnRecyclerItemClick(this)
        allSongRecycler.adapter = songAdapter
        allSongRecycler.layoutManager = LinearLayoutManager(allSongRecycler.context)
        allSongRecycler.hasFixedSize()
        // Runs on every view creation; the swipe listener and the snackbar action call the same
        // check again.
        checkOnlineAndGetData()

        swipeRefreshAllSong.setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener {
            checkOnlineAndGetData()
        })

        return view
    }

    override fun onViewCreated(
            view: View,
            savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        // Each OnUpdateSongPosition event moves the adapter's playing marker to the given position
        // and id.
        refreshDisposable = RxBus.listen(RxBusEvent.OnUpdateSongPosition::class.java).subscribe { t: RxBusEvent.OnUpdateSongPosition ->
            songAdapter!!.updateSongPosition(t.position, t.id)
        }

        // Check any is playing or not
        if (MusicPlayerRemote.mPlayerAdapter!!.isPlaying) {
            // Events published before this subscription are not handled here, so a song already
            // playing is marked directly when the view appears.
            songAdapter!!.updateSongPosition(MusicPlayerRemote.getCurrentSongIndex(), MusicPlayerRemote.getCurrentSongId())
        }
    }

    companion object {
        fun create(): AllSongFragment {
            return AllSongFragment()
        }
    }

    private fun checkOnlineAndGetData() {
        // Online: any visible offline snackbar is dismissed before the request starts. Offline: no
        // request is made.
        if (NetworkConnection.isOnline(context!!)) {
            if (snackBar != null) {
                if (snackBar!!.isShown)
                    snackBar!!.dismiss()
            }
            getAllSongs()

        } else {
            showNoConnectionSnackBar()
        }
    }

    private fun showNoConnectionSnackBar() {
        // Turns the spinner off when a swipe started this check; the toggle can only set it to
        // false here.
        if (swipeRefreshAllSong.isRefreshing) {
            swipeRefreshAllSong.isRefreshing = !swipeRefreshAllSong.isRefreshing
        }
        // LENGTH_INDEFINITE keeps the bar until a later online check dismisses it; "Try Again"
        // reruns the check, which shows a new bar if still offline.
        snackBar = Snackbar.make(
            coordinatorLayout,
            "No Internet Connection!", Snackbar.LENGTH_INDEFINITE
        )
            .setAction(
                "Try Again"
            ) { checkOnlineAndGetData() }
        snackBar!!.show()
    }

    private fun getAllSongs() {
        val token = PrefUtil.token
        // Sends the saved token as a Bearer header; Retrofit delivers the callbacks asynchronously
        // on the main thread.
        apiService.getAllSongs("Bearer $token").enqueue(object : Callback<Songs?> {
            override fun onResponse(
                    call: Call<Songs?>,
                    response: Response<Songs?>
            ) {
                // Only a successful response changes the views; a failed one goes to onFailure.
                if (response.isSuccessful) {
                    if (swipeRefreshAllSong.isRefreshing) {
                        swipeRefreshAllSong.isRefreshing = !swipeRefreshAllSong.isRefreshing
                    }
                    val songs = response.body()
                    // Stores the album base URL globally before the songs reach the adapter; a
                    // null body throws here.
                    APIInitiate.ALBUM_BASE_URL = songs!!.base_url

                    remoteSongList = songs.songs
                    // With an empty list the adapter and playerSongList keep their old contents,
                    // and only the "no songs" text is shown.
                    val isEmpty: Boolean = remoteSongList!!.isEmpty()
                    if (!isEmpty) {
                        songAdapter!!.addSongs(remoteSongList)
                    }
                    noSongs.visibility = if (isEmpty) View.VISIBLE else View.GONE
                    allSongRecycler.visibility = if (isEmpty) View.GONE else View.VISIBLE
                    if (!isEmpty)
                        prepareForPlayer(remoteSongList!!)

                } else onFailure(call, Exception(response.message()))
            }

            override fun onFailure(
                    call: Call<Songs?>,
                    t: Throwable
            ) {
                // Clears the spinner in every failure, including non-successful responses routed
                // here from onResponse.
                swipeRefreshAllSong.isRefreshing = false
                // Shows the error only while an activity is attached and not finishing.
                activity?.takeIf { !it.isFinishing }?.let { Toast.makeText(it, t.message.toString(), Toast.LENGTH_SHORT).show() }
            }
        })
    }

    private fun prepareForPlayer(remoteSongList: List<Song>) {
        // Declared outside the loop, so a song with a null status takes the last non-null one. For
        // example, statuses a, null, b become a, a, b, while leading nulls stay null.
        var userStatus: String? = null
        playerSongList.clear()
        for (song in remoteSongList) {
            if (song.song_user_status != null) {
                userStatus = song.song_user_status
            }
            // paid_song_link fills two consecutive constructor arguments.
            val playerSong = PlayerSong(song.artist_name,
                    song.paid_song_duration,
                    song.file_type,
                    song.id,
                    song.image_lyrics,
                    song.paid_song_link,
                    song.paid_song_link,
                    song.title,
                    userStatus
            )
            playerSongList.add(playerSong)
        }
    }

    override fun onItemClick(
            view: View,
            position: Int
    ) {
        if (NetworkConnection.isOnline(context!!)) {
            val activity = activity as MainActivity
            // When the mini controller state is true, the panel is expanded first and the song
            // starts 400 ms later; otherwise it starts at once.
            if (activity.getMiniControllerState()) {
                activity.expandPanel()
                // The no-argument Handler posts to the current thread's looper, which is the main
                // thread here.
                Handler().postDelayed({
                    // Reads playerSongList when the delay ends, so a refresh finishing within
                    // those 400 ms would change which song is picked.
                    MusicPlayerRemote.onSongSelected(
                            playerSongList[position],
                            playerSongList
                    )
                }, 400)
            } else MusicPlayerRemote.onSongSelected(playerSongList[position], playerSongList)
        } else Toast
                .makeText(
                        requireActivity(),
                        "Check Internet Connection",
                        Toast.LENGTH_SHORT
                ).show()
    }
}
