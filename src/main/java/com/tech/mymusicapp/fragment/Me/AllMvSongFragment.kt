/*
 * Lists music-video songs fetched from the server and plays them as one playlist in an embedded
 * ExoPlayer. onCreate builds the API service, and onCreateView binds the views and, when online,
 * creates the player, wires the full-screen button and requests the songs. The response fills the
 * adapter and builds one concatenated media source, so list rows, player windows and list indices
 * share one order. Row clicks seek the player to that window, while the full-screen button pauses
 * and hands the list and the position to another activity. The player must exist before the
 * response arrives and is released in onDestroy.
 */
package com.tech.mymusicapp.fragment.Me

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ConcatenatingMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.gson.Gson
import com.tech.mymusicapp.InterfaceClass.RecyclerItemClick
import com.tech.mymusicapp.R
import com.tech.mymusicapp.adapter.SongRecyclerAdapter
import com.tech.mymusicapp.playback.PlayerSong
import com.tech.mymusicapp.remote_model.Song
import com.tech.mymusicapp.remote_model.Songs
import com.tech.mymusicapp.sandBox.ExoPlayerFullScreenActivity
import com.tech.mymusicapp.service.APIInitiate
import com.tech.mymusicapp.service.APIService
import com.tech.mymusicapp.utils.NetworkConnection
import com.tech.mymusicapp.utils.PrefUtil

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Implements RecyclerItemClick so the adapter reports row taps through onItemClick.
 */
class AllMvSongFragment : Fragment(), RecyclerItemClick {

    lateinit var songsRecycler: RecyclerView
    lateinit var mv_detail_progressbar: ProgressBar
    lateinit var apiService: APIService
    lateinit var noSongs: TextView
    /**
     * Request code passed to startActivityForResult when the full-screen activity is opened.
     */
    var REQUEST_CODE = 101
    var RESULT_CODE = 202

    private var playerView: PlayerView? = null
    private var songAdapter: SongRecyclerAdapter? = null
    private var player: SimpleExoPlayer? = null
    /**
     * Prefix joined to each song's paid_song_link to build its URL; it is set from the server
     * response.
     */
    var albumBaseUrl: String? = null
    private lateinit var mFullScreenButton: FrameLayout
    /**
     * Copied from the player by releasePlayer; prepareMediaSource applies it, so it is false on
     * the first load.
     */
    private var playWhenReady = false
    private var currentWindow = 0
    private var playbackPosition: Long = 0
    /**
     * Same order as the adapter rows and the player windows, so one index addresses all three.
     */
    var mvSongList: List<Song>? = null

    var currentSong: Song? = null

    companion object {
        fun create(): AllMvSongFragment {
            return AllMvSongFragment()
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs before getAllMVSongs reads the token through PrefUtil.getToken.
        PrefUtil.getSharedPreference(context!!)

        //Api Service
        apiService = APIInitiate.getClient().create(APIService::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_all_mv_song, container, false)
        playerView = view.findViewById(R.id.allMvExoplayer)
        songsRecycler = view.findViewById(R.id.songsRecyclerView)
        mv_detail_progressbar = view.findViewById(R.id.mv_detail_progressbar)
        noSongs = view.findViewById(R.id.noSongs)

        val toolbar = view.findViewById<Toolbar>(R.id.mvDetailToolbar)
        toolbar.setNavigationOnClickListener { (context as AppCompatActivity).onBackPressed() }

        //Initialize the list adapter
        songAdapter = SongRecyclerAdapter(context!!)
        songAdapter?.setOnRecyclerItemClick(this)
        songsRecycler.adapter = songAdapter
        songsRecycler.layoutManager = LinearLayoutManager(songsRecycler.context)
        songsRecycler.hasFixedSize()

        // When offline, only the progress bar is shown: no player is created, no request is made
        // and mFullScreenButton stays unset.
        if (NetworkConnection.isOnline(context!!)) {
            initializePlayer()
            val controlView = playerView!!.findViewById<PlayerControlView>(R.id.exo_controller)
            mFullScreenButton = controlView.findViewById<FrameLayout>(R.id.exo_fullscreen_button)
            mFullScreenButton.setOnClickListener {
                // Until songs have loaded there is nothing to open full screen.
                if (mvSongList.isNullOrEmpty()) return@setOnClickListener
                player!!.playWhenReady = false
                val position = player!!.currentWindowIndex
                // The window index equals the list index, because buildMediaSource adds exactly
                // one source per song, in list order.
                currentSong = mvSongList!![position]
                val intent =
                    Intent(context, ExoPlayerFullScreenActivity::class.java)
                // Playback position in milliseconds within the current window.
                intent.putExtra("PLAYER_POS", player!!.currentPosition)
                // The full-screen player takes the list as PlayerSong JSON, played from
                // ALBUM_BASE_URL, with the current window index.
                APIInitiate.ALBUM_BASE_URL = albumBaseUrl.toString()
                intent.putExtra("SongList", Gson().toJson(mvSongList!!.map {
                    PlayerSong(it.artist_name, it.paid_song_duration, it.file_type, it.id, it.image_lyrics,
                        it.paid_song_link, it.paid_song_link, it.title, it.song_user_status)
                }))
                intent.putExtra("position", position)
                startActivityForResult(intent, REQUEST_CODE)
            }

            //Get MV Songs from server
            getAllMVSongs()

        } else {
            mv_detail_progressbar.visibility = View.VISIBLE
        }

        return view
    }

    private fun getAllMVSongs() {

        // The saved token is sent as a Bearer authorization header.
        val accessToken = PrefUtil.getToken()
        val authorizationHeader = "Bearer $accessToken"

        apiService.getAllMvSongs(authorizationHeader).enqueue(object : Callback<Songs> {
            override fun onFailure(call: Call<Songs>, t: Throwable) {
            }

            override fun onResponse(call: Call<Songs>, response: Response<Songs>) {
                // After onDestroy the player is released and null: nothing to fill.
                if (response.isSuccessful && player != null) {
                    // A successful response is assumed to carry a body with base_url and songs.
                    val listMVResponse = response.body()!!
                    albumBaseUrl = listMVResponse.base_url
                    mvSongList = listMVResponse.songs

                    if (mvSongList!!.isEmpty()) {
                        noSongs.visibility = View.VISIBLE
                        songsRecycler.visibility = View.GONE
                    } else {
                        noSongs.visibility = View.GONE
                        songsRecycler.visibility = View.VISIBLE
                        songAdapter!!.addSongs(mvSongList!!)
                        // With a non-empty list, the first song is current until the full-screen
                        // button picks another.
                        currentSong = mvSongList!![0]
                        prepareMediaSource(mvSongList!!)
                    }
                }
            }
        })
    }

    private fun prepareMediaSource(songs: List<Song>) {
        val mediaSource = buildMediaSource(songs)
        player!!.prepare(mediaSource)
        // The player is prepared but does not start on its own unless playWhenReady was saved as
        // true; a row tap starts it.
        player!!.playWhenReady = playWhenReady
    }

    private fun buildMediaSource(songs: List<Song>): MediaSource {
        //Produce a DataSource instance through which media data is loaded
        val dataSource = DefaultHttpDataSourceFactory("test")

        val concatenatingMediaSource = ConcatenatingMediaSource()
        for ((index, song) in songs.withIndex()) {
            // For example, base "b/" and link "x.mp4" give "b/x.mp4"; the base is read at build
            // time, so it must be set first.
            val url = albumBaseUrl + song.paid_song_link
            val mediaSource =
                ProgressiveMediaSource.Factory(dataSource).setTag(song.id)
                    .createMediaSource(Uri.parse(url))
            concatenatingMediaSource.addMediaSource(mediaSource)
        }
        return concatenatingMediaSource
    }

    private fun initializePlayer() {
        // A recreated view gets a new player; the one of the old view is released first.
        releasePlayer()
        player = ExoPlayerFactory.newSimpleInstance(context)
        // Attaches the new player so the view's controls, including the full-screen button, drive
        // it.
        playerView!!.player = player
    }

    private fun releasePlayer() {

        if (player != null) {
            // Position, window and play state are saved before release, and player is nulled so
            // later callbacks can tell it is gone.
            playbackPosition = player!!.currentPosition
            currentWindow = player!!.currentWindowIndex
            playWhenReady = player!!.playWhenReady
            player!!.release()
            player = null
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The player lives until the fragment itself is destroyed, not just its view.
        releasePlayer()
    }

    override fun onItemClick(view: View, position: Int) {
        // C.TIME_UNSET seeks to the window's default start, so tapping row 2 plays the third song
        // from its beginning.
        player!!.seekTo(position, C.TIME_UNSET)
        player!!.playWhenReady = true
    }
}
