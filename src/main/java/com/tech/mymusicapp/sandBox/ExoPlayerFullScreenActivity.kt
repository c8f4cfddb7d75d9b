/*
 * Plays a list of songs full screen with ExoPlayer, starting at a chosen song and millisecond
 * offset, and hands the song index and offset back to the caller on exit. onCreate reads the
 * intent extras, then, only when online, creates the player and prepares one concatenated HTTP
 * source from all songs; offline it just shows the progress bar and no player exists. The activity
 * listens to its own player and uses buffering and playing changes to show or hide the progress
 * bar. The back button and the img_back view both stop playback and return PLAYER_POS and SongPos,
 * and onDestroy releases the player.
 */
package com.tech.mymusicapp.sandBox

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.source.ConcatenatingMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.tech.mymusicapp.R
import com.tech.mymusicapp.fragment.MvAlbumDetailFragment
import com.tech.mymusicapp.playback.PlayerSong
import com.tech.mymusicapp.service.APIInitiate
import com.tech.mymusicapp.utils.NetworkConnection
import java.lang.reflect.Type

class ExoPlayerFullScreenActivity() : AppCompatActivity(),
    Player.EventListener {
    /**
     * Decoded from the "SongList" JSON extra; its order defines the player's window indexes, so
     * window i is songs[i].
     */
    var songs: List<PlayerSong>? = null
    var exoPlayer: SimpleExoPlayer? = null
    val trackSelector = DefaultTrackSelector()
    var currentUrl: String = ""
    /**
     * Index of the song to start with, from the "position" extra (default 0); also returned as
     * SongPos when no player exists.
     */
    var pos = 0
    /**
     * Offset in milliseconds inside the starting song, from the "PLAYER_POS" extra (default 0).
     */
    var playerPos: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before setContentView, so this and the fullscreen
        // flags come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_exo_player_test)
        val intent = intent
        playerPos = intent.getLongExtra("PLAYER_POS", 0)
        // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
        // PlayerSong objects rather than generic maps.
        val songListType: Type = object : TypeToken<List<PlayerSong>>() {}.type
        songs = Gson().fromJson(
            intent.getStringExtra("SongList"),
            songListType
        )
        pos = intent.getIntExtra("position", 0)
        val context: Context = applicationContext
        // Offline, exoPlayer stays null, so the exit handlers fall back to the received playerPos
        // and pos; for example, given 30000 and 2, they return 30000 and 2 unchanged.
        if (NetworkConnection.isOnline(context)) {
            initializePlayer()
            exoplayerPlay(playerPos)
        } else {
            val progress_loader = findViewById<ProgressBar>(R.id.progressBar)
            progress_loader.visibility = View.VISIBLE
        }
        findViewById<ImageView>(R.id.img_back).setOnClickListener {
            exoPlayer?.playWhenReady
            exoPlayer?.stop()
            exoPlayer?.currentWindowIndex
            // Hand the playback position back to the caller (offline: the one it was given)
            val returnIntent = Intent()
            // currentPosition is read after stop() and before release in onDestroy, so the player
            // still reports where playback stood.
            returnIntent.putExtra("PLAYER_POS", exoPlayer?.currentPosition ?: playerPos)
            returnIntent.putExtra("SongPos", exoPlayer?.currentWindowIndex ?: pos)
            setResult(MvAlbumDetailFragment().RESULT_CODE, returnIntent)
            finish()
        }
    }

    private fun exoplayerPlay(playerPos: Long) {
        prepareMediaSource(songs, playerPos)
    }

    override fun onBackPressed() {

        exoPlayer?.playWhenReady
        exoPlayer?.stop()
        exoPlayer?.currentWindowIndex
        val returnIntent = Intent()
        // Same result as the img_back handler, so either way out gives the caller the same two
        // extras.
        returnIntent.putExtra("PLAYER_POS", exoPlayer?.currentPosition ?: playerPos)
        returnIntent.putExtra("SongPos", exoPlayer?.currentWindowIndex ?: pos)
        setResult(MvAlbumDetailFragment().RESULT_CODE, returnIntent)
        finish()

        super.onBackPressed()
    }

    /**
     * This and the listener callbacks below, down to onShuffleModeEnabledChanged, take no action;
     * only playing and playback-state changes touch the UI.
     */
    override fun onTimelineChanged(timeline: Timeline, manifest: Any?, reason: Int) {

    }

    override fun onTracksChanged(
        trackGroups: TrackGroupArray?,
        trackSelections: TrackSelectionArray
    ) {
    }

    override fun onLoadingChanged(isLoading: Boolean) {
    }

    override fun onPlayerError(error: ExoPlaybackException) {
    }

    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters?) {
    }

    override fun onSeekProcessed() {
    }

    override fun onPositionDiscontinuity(reason: Int) {
    }

    override fun onRepeatModeChanged(repeatMode: Int) {
    }

    override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        if(isPlaying) findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
    }

    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        // The second check runs afterwards and sets the final visibility: BUFFERING shows the bar,
        // and IDLE, READY or ENDED hide it.
        if (playbackState == Player.STATE_READY)
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
        if (playbackState == Player.STATE_BUFFERING) findViewById<ProgressBar>(R.id.progressBar).visibility =
            View.VISIBLE else findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
    }

    /**
     * Must run before prepareMediaSource, which dereferences exoPlayer with !!; registering this
     * activity as listener drives the progress bar.
     */
    private fun initializePlayer() {
        exoPlayer =
            ExoPlayerFactory.newSimpleInstance(applicationContext)
        exoPlayer!!.addListener(this)
        val playerView = findViewById<PlayerView>(R.id.exoplayer_view)
        playerView!!.player = exoPlayer
    }

    /**
     * Each song becomes a progressive source whose URL is APIInitiate.ALBUM_BASE_URL plus its
     * song_link, tagged with its id and appended in list order; "test" is passed as the HTTP user
     * agent.
     */
    private fun buildMediaSource(songList: List<PlayerSong>?): MediaSource {
        val dataSourceFactory = DefaultHttpDataSourceFactory("test")
        val mediaSource = ConcatenatingMediaSource()
        for ((index, song) in songList!!.withIndex()) {
            val uri = Uri.parse(APIInitiate.ALBUM_BASE_URL + song.song_link)
            Log.i("url", uri.toString())
            var sample = ProgressiveMediaSource.Factory(dataSourceFactory)
                .setTag(song.id).createMediaSource(uri)
            mediaSource.addMediaSource(sample)
        }
        return mediaSource
    }

    private fun prepareMediaSource(mvSongList: List<PlayerSong>?, playerPos: Long) {
        Log.i("list size prepared", mvSongList!!.size.toString())
        val mediaSource = buildMediaSource(mvSongList)
        Log.i("Media prepare", mediaSource.toString())
        // Preparing and then setting playWhenReady makes playback begin on its own once enough
        // data has buffered.
        exoPlayer!!.prepare(mediaSource);
        exoPlayer!!.setPlayWhenReady(true);
        // Jump to the selected song first, then to the saved position within it
        exoPlayer!!.seekTo(pos, C.TIME_UNSET)
        // This seek stays inside the window chosen above; for example, pos 2 and playerPos 45000
        // start the third song at 45 seconds.
        exoPlayer!!.seekTo(playerPos)


    }

    private fun releasePlayer() {
        // Clearing the field after release makes a second call a no-op.
        if (exoPlayer != null) {
            exoPlayer!!.playWhenReady = false
            exoPlayer!!.release()
            exoPlayer = null
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        releasePlayer()
    }
}
