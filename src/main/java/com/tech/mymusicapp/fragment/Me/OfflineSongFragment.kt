/*
 * Lists the current user's offline songs and starts playback when one is tapped. onCreateView
 * binds the views, registers this fragment as the adapter's click listener and calls
 * getOfflineSong. getOfflineSong reads the user's rows from OfflineSongsDbHelper, keeps those
 * whose local file exists, and fills two parallel lists: Song for the adapter, PlayerSong for the
 * player. onViewCreated subscribes to RxBus position events that update the adapter's current
 * song, and onDestroy disposes that subscription. A tap passes the PlayerSong at that position,
 * with the whole list, to MusicPlayerRemote.
 */
package com.tech.mymusicapp.fragment.Me

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.tech.mymusicapp.InterfaceClass.RecyclerItemClick
import com.tech.mymusicapp.MainActivity
import com.tech.mymusicapp.MusicPlayerRemote
import com.tech.mymusicapp.R
import com.tech.mymusicapp.RxBus.RxBus
import com.tech.mymusicapp.RxBus.model.RxBusEvent
import com.tech.mymusicapp.adapter.SongRecyclerAdapter
import com.tech.mymusicapp.databaseSql.OfflineSongsDbHelper
import com.tech.mymusicapp.playback.PlayerSong
import com.tech.mymusicapp.remote_model.Song
import com.tech.mymusicapp.utils.PrefUtil
import com.tech.mymusicapp.utils.encrypt.FileUtils
import com.tech.mymusicapp.utils.encrypt.HashUtils

import io.reactivex.disposables.Disposable

class OfflineSongFragment : Fragment(), RecyclerItemClick {

    private lateinit var offlineSongRecycler: RecyclerView
    private lateinit var swipeRefreshOffline: SwipeRefreshLayout
    lateinit var noSongs: TextView
    /**
     * Assigned in onViewCreated and disposed in onDestroy.
     */
    private lateinit var refreshDisposable: Disposable

    private var songAdapter: SongRecyclerAdapter? = null
    var playerSongList: MutableList<PlayerSong> = ArrayList()
    var songList: MutableList<Song> = ArrayList()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // PrefUtil gets the context here, before getOfflineSong reads USER_ID through it.
        PrefUtil.getSharedPreference(context!!)
    }

    override fun onDestroy() {
        super.onDestroy()
        if (!refreshDisposable.isDisposed) refreshDisposable.dispose()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_offline_song, container, false)

        offlineSongRecycler = view.findViewById(R.id.offlineSongRecyclerView)
        swipeRefreshOffline = view.findViewById(R.id.swipeRefreshOffline)
        noSongs = view.findViewById(R.id.noSongs)

        val topToolbar: Toolbar = view.findViewById(R.id.toolbar)
        topToolbar.setNavigationOnClickListener {
            (context as AppCompatActivity).onBackPressed()
        }

        songAdapter = SongRecyclerAdapter(context!!)
        songAdapter!!.setOnRecyclerItemClick(this)
        offlineSongRecycler.apply {
            adapter = songAdapter
            layoutManager = LinearLayoutManager(context)
            hasFixedSize()
        }

        // Pulling to refresh only turns the spinner off; the list is not read again.
        swipeRefreshOffline.setOnRefreshListener {
            if (swipeRefreshOffline.isRefreshing) {
                swipeRefreshOffline.isRefreshing = !swipeRefreshOffline.isRefreshing
            }
        }
        getOfflineSong()
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Each OnUpdateSongPosition event passes its position and id to the adapter.
        refreshDisposable = RxBus.listen(RxBusEvent.OnUpdateSongPosition::class.java)
            .subscribe { onUpdateSongPosition: RxBusEvent.OnUpdateSongPosition ->
                songAdapter!!.updateSongPosition(onUpdateSongPosition.position, onUpdateSongPosition.id)
            }
        // Catches up with a song that is already playing when the view is created, using the
        // player's current index and id.
        if (MusicPlayerRemote.mPlayerAdapter!!.isPlaying) songAdapter!!.updateSongPosition(MusicPlayerRemote.getCurrentSongIndex(), MusicPlayerRemote.getCurrentSongId())
    }

    private fun getOfflineSong() {
        // A recreated view reads the songs again, so the lists start empty.
        songList.clear()
        playerSongList.clear()
        // Both the query and the ClearOfflineSong calls below are scoped to the USER_ID stored in
        // preferences.
        var offlineSongsDbHelper = OfflineSongsDbHelper(context)
        var songs = offlineSongsDbHelper.getSongs(PrefUtil.getStringWithKey(PrefUtil.USER_ID))
        if (songs != null) {
            for (song in songs) {
                // The local file is looked up by the SHA-1 hash of the song id as a string, so id
                // 42 is checked under sha1("42").
                if (FileUtils.CheckFileExist(context!!, HashUtils.sha1(song.song_id.toString()))) {
                    songList.add(Song(song.artist_name, song.song_duration, "", song.file_type, song.song_id, null, "", "", "", song.title, null, song.song_user_status))
                    // Both lists are filled in the same order, so an adapter position indexes
                    // playerSongList directly in onItemClick.
                    playerSongList.add(PlayerSong(song.artist_name, song.song_duration, song.file_type, song.song_id, song.image_lyrics, song.song_link, null, song.title, song.song_user_status))
                } else {
                    // The downloaded file is gone, so drop its database entry
                    offlineSongsDbHelper.ClearOfflineSong(song.song_id, PrefUtil.getStringWithKey(PrefUtil.USER_ID))
                }
            }
        }
        // With no surviving rows, the empty-state text replaces the list.
        if (songList.isEmpty()) {
            noSongs.visibility = View.VISIBLE
            offlineSongRecycler.visibility = View.GONE
        } else {
            noSongs.visibility = View.GONE
            offlineSongRecycler.visibility = View.VISIBLE
        }
        // Turns off a spinner left running by a pull-to-refresh; when it is not refreshing,
        // nothing changes.
        if (swipeRefreshOffline.isRefreshing) swipeRefreshOffline.isRefreshing = !swipeRefreshOffline.isRefreshing
        // songList is passed after filling, so the adapter gets the finished list.
        songAdapter!!.addSongs(songList)
    }

    override fun onItemClick(view: View, position: Int) {
        // When the mini controller state is true, the panel is expanded first and the song is
        // selected 350 ms later through a Handler on the current thread's Looper.
        if ((activity as MainActivity).getMiniControllerState()) {
            (activity as MainActivity).expandPanel()
            Handler().postDelayed({
                // position must be within playerSongList, which holds as long as the adapter shows
                // songList.
                MusicPlayerRemote.onSongSelected(playerSongList[position], playerSongList)
            }, 350)
        } else MusicPlayerRemote.onSongSelected(playerSongList[position], playerSongList)
    }

    companion object {
        /**
         * Returns a new fragment with no arguments.
         */
        fun create() = OfflineSongFragment()
    }
}
