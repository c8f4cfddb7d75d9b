/*
 * Lists the signed-in user's downloaded music videos and plays them in an embedded ExoPlayer that
 * decrypts each file as it reads it. onCreate builds the cipher, key spec and IV once;
 * onCreateView binds the views and calls getOfflineSong, which keeps only rows whose file still
 * exists and passes them to prepareMediaSource to build one concatenated playlist. List clicks
 * seek that player to the matching window. The full-screen button hands the playlist and position
 * to OfflineExoFullScreenActivity, and onActivityResult seeks this player to where that activity
 * stopped.
 */
package com.tech.mymusicapp.fragment.Me

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.LoadControl
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.extractor.ExtractorsFactory
import com.google.android.exoplayer2.source.ConcatenatingMediaSource
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.ExoTrackSelection
import com.google.android.exoplayer2.trackselection.TrackSelector
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.BandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.gson.Gson
import com.tech.mymusicapp.InterfaceClass.RecyclerItemClick
import com.tech.mymusicapp.R
import com.tech.mymusicapp.activity.OfflineExoFullScreenActivity
import com.tech.mymusicapp.adapter.SongRecyclerAdapter
import com.tech.mymusicapp.databaseSql.OfflineSongsDbHelper
import com.tech.mymusicapp.playback.PlayerSong
import com.tech.mymusicapp.remote_model.Song
import com.tech.mymusicapp.remote_model.SongByAlbumId
import com.tech.mymusicapp.utils.PrefUtil
import com.tech.mymusicapp.utils.encrypt.EncryptDecryptUtil
import com.tech.mymusicapp.utils.encrypt.FileUtils
import com.tech.mymusicapp.utils.encrypt.HashUtils
import com.tech.mymusicapp.utils.videoDownload.EncryptedFileDataSourceFactory

import java.io.File

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Registers itself as the adapter's RecyclerItemClick listener, so a row's adapter position is
 * used directly as a player window index.
 */
class OfflineMvSongFragment : Fragment(), RecyclerItemClick {

    companion object {
        /**
         * Takes no arguments; all content is read from the database when the view is created.
         */
        fun create(): OfflineMvSongFragment {
            return OfflineMvSongFragment()
        }
    }

    private lateinit var playerView: PlayerView
    private var player: SimpleExoPlayer? = null
    /**
     * Filled from the outgoing player by releasePlayer; prepareMediaSource applies only
     * playWhenReady to the next player.
     */
    private var playWhenReady = false
    private var currentWindow = 0
    private var playbackPosition: Long = 0
    private var songAdapter: SongRecyclerAdapter? = null
    private var mFullScreenButton: FrameLayout? = null
    var currentSong: Song? = null

    lateinit var songsRecycler: RecyclerView
    var albumBaseUrl: String? = null
    var songs: SongByAlbumId? = null
    var mvSongList: MutableList<Song> = ArrayList()
    /**
     * Holds song_link, the path of each encrypted file, and is what the player and the full-screen
     * activity use; mvSongList only feeds the adapter.
     */
    var playerSongList: MutableList<PlayerSong> = ArrayList()
    lateinit var mv_detail_progressbar: ProgressBar
    val AES_ALGORITHM = "AES"
    lateinit var allOfflineMvFrame: LinearLayout
    lateinit var noSongs: TextView
    /**
     * Tags the full-screen launch; onActivityResult acts only when this code comes back together
     * with RESULT_CODE.
     */
    var REQUEST_CODE = 101

    var RESULT_CODE = 202
    /**
     * Built once in onCreate and shared by every data source the player creates.
     */
    private var mCipher: Cipher? = null
    private var mSecretKeySpec: SecretKeySpec? = null
    private var mIvParameterSpec: IvParameterSpec? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both helpers are set up first: PrefUtil supplies USER_ID in getOfflineSong, and
        // EncryptDecryptUtil must exist before decryptionCipher and getSecretKey are called.
        PrefUtil.getSharedPreference(requireContext())
        EncryptDecryptUtil.getInstance(context)
        try {

            // A failure here is only logged, leaving mCipher null when it reaches the data source
            // factory.
            mCipher = EncryptDecryptUtil.decryptionCipher()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // getSecretKey must return a key here; a null makes the !! throw during onCreate. Its raw
        // bytes are rewrapped as an AES key spec.
        mSecretKeySpec = SecretKeySpec(
            EncryptDecryptUtil.getSecretKey()!!.encoded,
            AES_ALGORITHM
        )
        mIvParameterSpec = EncryptDecryptUtil.IvParameter
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view: View = inflater.inflate(R.layout.fragment_all_mv_song, container, false)
        playerView = view.findViewById(R.id.allMvExoplayer)

        songsRecycler = view.findViewById(R.id.songsRecyclerView)
        allOfflineMvFrame = view.findViewById(R.id.allOfflineMvFrame)
        mv_detail_progressbar = view.findViewById(R.id.mv_detail_progressbar)
        noSongs = view.findViewById(R.id.noSongs)

        val toolbar = view.findViewById<Toolbar>(R.id.mvDetailToolbar)
        // The cast requires the host activity to be an AppCompatActivity.
        toolbar.setNavigationOnClickListener {
            (context as AppCompatActivity).onBackPressed()
        }

        songAdapter = SongRecyclerAdapter(requireContext())
        songAdapter!!.setOnRecyclerItemClick(this)
        songsRecycler.adapter = songAdapter
        songsRecycler.layoutManager = LinearLayoutManager(songsRecycler.context)
        songsRecycler.hasFixedSize()

        // The button is looked up inside the PlayerView's control view, so the controller layout
        // must contain exo_fullscreen_button.
        mFullScreenButton =
            playerView.findViewById<PlayerControlView>(R.id.exo_controller).findViewById<FrameLayout>(
                R.id.exo_fullscreen_button)

        mFullScreenButton!!.setOnClickListener {
            // Pausing first keeps both screens from playing at once while the full-screen activity
            // takes over.
            player!!.playWhenReady = false
            val position = player!!.currentWindowIndex
            // Works only because mvSongList and the player's windows share indexes: window 2 maps
            // to the third stored song.
            currentSong = mvSongList.get(position)
            val intent = Intent(context, OfflineExoFullScreenActivity::class.java)
            intent.putExtra("PLAYER_POS", player!!.currentPosition)
            intent.putExtra("SongList", Gson().toJson(playerSongList))
            intent.putExtra("position", position)
            startActivityForResult(intent, REQUEST_CODE)
        }

        getOfflineSong()
        return view
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE && resultCode == RESULT_CODE) {
            // data must be non-null for this result code, or the !! throws.
            val playerPos = data!!.getLongExtra("PLAYER_POS", 0)
            val position = data.getIntExtra("SongPos", 0)
            // Window first, then time: seekTo(position) acts on the current window, so SongPos 3
            // with PLAYER_POS 45000 lands 45 seconds into the fourth video only in this order.
            player!!.seekTo(position, C.TIME_UNSET)
            player!!.seekTo(playerPos)
            player!!.playWhenReady = true
        }
    }

    private fun getOfflineSong() {
        // A recreated view reads the songs again, so the lists start empty.
        mvSongList.clear()
        playerSongList.clear()
        val offlineSongsDbHelper = OfflineSongsDbHelper(context)
        // Rows are filtered by the stored user id, so each user sees only their own downloads.
        val songsList = offlineSongsDbHelper.getVideos(PrefUtil.getStringWithKey(PrefUtil.USER_ID))
        if (songsList != null) {
            for (song in songsList) {
                // A download is stored under the SHA-1 hash of its song id, so the row is kept
                // only if that file is present.
                if (FileUtils.CheckFileExist(
                        requireContext(),
                        HashUtils.sha1(song.song_id.toString())
                    )
                ) {
                    // Each kept song goes into both lists together, so an index in mvSongList, in
                    // playerSongList and in the player's window order all refer to the same song.
                    mvSongList.add(Song(song.artist_name,
                        (song.song_duration), "", song.file_type, song.song_id, null, "", "",
                        "", song.title, null, song.song_user_status))

                    playerSongList.add(PlayerSong(song.artist_name,
                        (song.song_duration), song.file_type, song.song_id, song.image_lyrics,
                        song.song_link, null, song.title, song.song_user_status))
                } else {
                    // A row whose file is gone is deleted from the database, so it will not be
                    // offered again.
                    offlineSongsDbHelper.ClearOfflineSong(
                        song.song_id,
                        PrefUtil.getStringWithKey(PrefUtil.USER_ID)
                    )
                }
            }
        }


        // The list frame and the empty message are shown in turn, never both.
        if (mvSongList.isEmpty()) {
            noSongs.visibility = View.VISIBLE
            allOfflineMvFrame.visibility = View.GONE
        } else {
            allOfflineMvFrame.visibility = View.VISIBLE
            noSongs.visibility = View.GONE
        }
        // Runs even when nothing was kept, giving a player with an empty playlist.
        prepareMediaSource(playerSongList)
        songAdapter!!.addSongs(mvSongList)
    }

    private fun prepareMediaSource(mvSongList: List<PlayerSong>) {
        val bandwidthMeter: BandwidthMeter = DefaultBandwidthMeter()
        val videoTrackSelectionFactory: ExoTrackSelection.Factory =
            AdaptiveTrackSelection.Factory()
        // Adaptive selection with a default bandwidth meter; the same meter is passed to the data
        // source factory below.
        val trackSelector: TrackSelector = DefaultTrackSelector(videoTrackSelectionFactory)
        val loadControl: LoadControl = DefaultLoadControl()
        // A recreated view gets a new player; the one of the old view is released first.
        releasePlayer()
        player = ExoPlayerFactory.newSimpleInstance(context, trackSelector, loadControl)
        playerView.player = player

        val extractorsFactory: ExtractorsFactory = DefaultExtractorsFactory()

        // Every read of every file goes through this factory, which receives the shared cipher,
        // key and IV.
        val dataSourceFactory =
            EncryptedFileDataSourceFactory(
                mCipher,
                mSecretKeySpec, mIvParameterSpec, bandwidthMeter)

        val concatenatingMediaSource = ConcatenatingMediaSource()

        for (song in mvSongList) {

            // song_link is treated as a local file path; each source becomes one window in list
            // order.
            val source = ExtractorMediaSource(Uri.fromFile(File(song.song_link)), dataSourceFactory,
                extractorsFactory, null, null)
            concatenatingMediaSource.addMediaSource(source)
        }
        player!!.prepare(concatenatingMediaSource)
        // The first player gets false and starts paused; onResume, which follows view creation,
        // then sets it playing.
        player!!.playWhenReady = playWhenReady
    }

    private fun releasePlayer() {
        if (player != null) {
            // Position, window and play state are saved before release, since the player cannot be
            // read afterwards.
            playbackPosition = player!!.currentPosition
            currentWindow = player!!.currentWindowIndex
            playWhenReady = player!!.playWhenReady
            player!!.release()
            player = null
        }
    }

    /**
     * The player lives until its view is recreated or the fragment is destroyed. Pausing and
     * resuming only toggle playWhenReady.
     */
    override fun onDestroy() {
        super.onDestroy()
        releasePlayer()
    }

    override fun onResume() {
        super.onResume()
        // The player exists only after onCreateView has run, hence the null check.
        if (player != null) {
            player!!.playWhenReady = true
        }
    }

    override fun onPause() {
        super.onPause()
        if (player != null) {
            player!!.playWhenReady = false
        }
    }

    override fun onItemClick(view: View, position: Int) {
        // Tapping the row already loaded shows a toast instead of seeking, so that video does not
        // restart from its default position.
        if (player!!.currentWindowIndex != position) {
            player!!.seekTo(position, C.TIME_UNSET)
            player!!.playWhenReady = true
        } else {
            Toast.makeText(requireActivity(), "Playing", Toast.LENGTH_SHORT).show()
        }

    }
}
