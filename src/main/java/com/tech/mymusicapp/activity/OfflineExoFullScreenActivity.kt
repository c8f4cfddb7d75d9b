/*
 * Plays a list of locally stored, encrypted media files full screen with ExoPlayer, starting at
 * the item and offset passed in the intent. onCreate first loads the decryption cipher, key and IV
 * from EncryptDecryptUtil, then calls prepareMediaSource. That method builds one
 * ConcatenatingMediaSource of ExtractorMediaSources read through EncryptedFileDataSourceFactory.
 * Leaving by the back image or by Back stops the player and returns the current offset and item
 * index to the caller under "PLAYER_POS" and "SongPos". Player events only toggle the progress
 * bar, and onDestroy releases the player.
 */
package com.tech.mymusicapp.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.LoadControl
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.source.ConcatenatingMediaSource
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.trackselection.TrackSelector
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.tech.mymusicapp.R
import com.tech.mymusicapp.fragment.MvAlbumDetailFragment
import com.tech.mymusicapp.playback.PlayerSong
import com.tech.mymusicapp.utils.PrefUtil
import com.tech.mymusicapp.utils.encrypt.EncryptDecryptUtil
import com.tech.mymusicapp.utils.videoDownload.EncryptedFileDataSourceFactory

import java.io.File

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class OfflineExoFullScreenActivity : AppCompatActivity(), Player.EventListener {


    var exoPlayer: SimpleExoPlayer? = null
    val trackSelector = DefaultTrackSelector()
    /**
     * Start offset in milliseconds, taken from the "PLAYER_POS" extra and applied after the seek
     * to item pos.
     */
    var playerPos: Long = 0
    var currentUrl = ""
    /**
     * Index of the item to start on, from the "position" extra; it is 0 when the extra is absent.
     */
    var pos = 0
    /**
     * Deserialized from the JSON "SongList" extra; each song_link is treated as a local file path.
     */
    var songs: List<PlayerSong>? = null
    private var mSecretKeySpec: SecretKeySpec? = null
    private var mIvParameterSpec: IvParameterSpec? = null
    private var mCipher: Cipher? = null
    val AES_ALGORITHM: String? = "AES"

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_exo_player_test)

        PrefUtil.getSharedPreference(this)
        EncryptDecryptUtil.getInstance(this)

        // A failure here is only logged, which leaves mCipher null when it is passed to the data
        // source factory.
        try {
            mCipher = EncryptDecryptUtil.decryptionCipher()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // The key's raw bytes are wrapped again as an AES key spec; the !! throws if no key is
        // returned.
        mSecretKeySpec = SecretKeySpec(EncryptDecryptUtil.getSecretKey()!!.encoded, AES_ALGORITHM)

        mIvParameterSpec = EncryptDecryptUtil.IvParameter

        playerPos = intent.getLongExtra("PLAYER_POS", 0)

        val gson: Gson = Gson()
        // The anonymous TypeToken keeps the generic List<PlayerSong> type, so Gson builds
        // PlayerSong objects rather than maps.
        songs = gson.fromJson(
            intent.getStringExtra("SongList"),
            object : TypeToken<List<PlayerSong>>() {

            }.type
        )

        pos = intent.getIntExtra("position", 0)

        // This runs after the cipher, key and IV fields are set, because the data source factory
        // takes them when it is built.
        prepareMediaSource(songs)

        // Does the same as onBackPressed: it stops playback and returns the offset and item index
        // to the caller.
        findViewById<ImageView>(R.id.img_back).setOnClickListener {
            exoPlayer!!.playWhenReady
            exoPlayer!!.stop()
            exoPlayer!!.currentWindowIndex
            var intent = Intent()
            intent.putExtra("PLAYER_POS", exoPlayer!!.currentPosition)
            intent.putExtra("SongPos", exoPlayer!!.currentWindowIndex)
            // A new MvAlbumDetailFragment is constructed only to read its RESULT_CODE.
            setResult(MvAlbumDetailFragment().RESULT_CODE, intent)
            finish()
        }

    }

    /**
     * Creates the player with an adaptive track selector and the default load control, and
     * attaches it to the PlayerView and to this listener. It then queues every song in list order
     * as one concatenated source.
     */
    private fun prepareMediaSource(mvSongList: List<PlayerSong>?) {

        val bandwidthMeter = DefaultBandwidthMeter()
        val videoTrackSelectionFactory = AdaptiveTrackSelection.Factory()

        val trackSelector: TrackSelector = DefaultTrackSelector(videoTrackSelectionFactory)
        val loadControl: LoadControl = DefaultLoadControl()

        exoPlayer = ExoPlayerFactory.newSimpleInstance(
            applicationContext,
            trackSelector,
            loadControl
        )
        exoPlayer!!.addListener(this)
        findViewById<PlayerView>(R.id.exoplayer_view).player = exoPlayer

        val extractorsFactory = DefaultExtractorsFactory()

        // Every item shares this one factory, so all files are read through the same cipher, key
        // and IV.
        val dataSourceFactory = EncryptedFileDataSourceFactory(
            mCipher,
            mSecretKeySpec,
            mIvParameterSpec,
            bandwidthMeter
        )
        val concatenatingMediaSource = ConcatenatingMediaSource()

        for (item in mvSongList!!.withIndex()) {

            val song = item.value
            val file: File = File(song.song_link)

            concatenatingMediaSource.addMediaSource(
                ExtractorMediaSource(
                    Uri.fromFile(file),
                    dataSourceFactory,
                    extractorsFactory,
                    null,
                    null
                )
            )
        }

        // The seeks run after prepare. The first selects the window at pos with an unset offset,
        // and the second moves to playerPos within that current window. For example, pos 2 and
        // playerPos 45000 start the third item 45 s in.
        exoPlayer!!.prepare(concatenatingMediaSource)
        exoPlayer!!.playWhenReady = true
        exoPlayer!!.seekTo(pos, C.TIME_UNSET)
        exoPlayer!!.seekTo(playerPos)

    }


    /**
     * Returns the same result as the back image. finish runs before super, which would also finish
     * the activity.
     */
    override fun onBackPressed() {
        exoPlayer!!.playWhenReady
        exoPlayer!!.stop()
        exoPlayer!!.currentWindowIndex
        var intent = Intent()
        intent.putExtra("PLAYER_POS", exoPlayer!!.currentPosition)
        intent.putExtra("SongPos", exoPlayer!!.currentWindowIndex)
        setResult(MvAlbumDetailFragment().RESULT_CODE, intent)
        finish()
        super.onBackPressed()
    }


    override fun onLoadingChanged(isLoading: Boolean) {

    }

    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters?) {
    }

    override fun onSeekProcessed() {

    }

    override fun onTracksChanged(
        trackGroups: TrackGroupArray?,
        trackSelections: TrackSelectionArray?
    ) {

    }

    /**
     * The first check hides the bar once the player is ready. The second check leaves the bar
     * visible only for state 6 and hides it for every other state.
     */
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        if (playbackState == Player.STATE_READY) {
            findViewById<ProgressBar>(R.id.progressBar).setVisibility(View.INVISIBLE)
        }
        if (playbackState == 6) {
            findViewById<ProgressBar>(R.id.progressBar).setVisibility(View.VISIBLE)
        } else {
            findViewById<ProgressBar>(R.id.progressBar).setVisibility(View.INVISIBLE)
        }

    }

    override fun onRepeatModeChanged(repeatMode: Int) {

    }

    override fun onPlayerError(error: ExoPlaybackException?) {
    }

    override fun onPositionDiscontinuity(reason: Int) {

    }

    override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {

    }

    override fun onTimelineChanged(timeline: Timeline?, manifest: Any?, reason: Int) {

    }

    /**
     * The bar is also hidden when playback actually starts.
     */
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        if (isPlaying) {
            findViewById<ProgressBar>(R.id.progressBar).setVisibility(View.INVISIBLE)
        }
    }

    /**
     * The null check makes a second call do nothing, and clearing the field marks the player as
     * released.
     */
    private fun releasePlayer() {
        if (exoPlayer != null) {
            exoPlayer!!.setPlayWhenReady(false)
            exoPlayer!!.release()
            exoPlayer = null
        }

    }

    /**
     * The player is released only here, so it keeps its resources while the screen is stopped but
     * not yet destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        releasePlayer()
    }

}
