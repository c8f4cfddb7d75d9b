/*
 * Shows a karaoke video or audio track full screen with ExoPlayer and returns where playback stood
 * to the screen that opened it. onCreate reads the base URL, the Song, an optional video path, a
 * start position and a window index from the intent, then builds the player only when the device
 * is online. initializePlayer joins the base URL to the chosen path, prepares an extractor source
 * and seeks to the saved window and offset. The on-screen back image and the system back button
 * both stop the player, put its position and window index into a result intent and finish;
 * onDestroy releases the player.
 */
package com.tech.mymusicapp.activity.karaOke

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.tech.mymusicapp.R
import com.tech.mymusicapp.models.Song
import com.tech.mymusicapp.utils.NetworkConnection

class ExoplayerKaraokeFullScreen : AppCompatActivity() {
    /**
     * Prefix joined to the relative media path by plain concatenation, with no separator added.
     */
    var BASE_URL: String = ""
    val trackSelector = DefaultTrackSelector()
    var exoPlayer: SimpleExoPlayer? = null
    var karaokeModel: Song? = null
    /**
     * Window index to start in; also returned unchanged as SongPos when no player exists.
     */
    var pos: Int = 0
    /**
     * Start offset in milliseconds; also the PLAYER_POS fallback when no player exists.
     */
    var playerPos: Long = 0
    var videoUrl: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // The title feature and fullscreen flags are set before setContentView, because requesting
        // a window feature after content is added throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_exoplayer_karaoke_full_screen)
        val intent: Intent = intent
        // The caller must supply base_url; a missing extra throws NullPointerException here.
        BASE_URL = intent.getStringExtra("base_url")!!
        val extras = intent.extras
        // The extras bundle must exist, but the Song itself may be null, which is fine only when
        // videoUrl is given.
        karaokeModel = extras!!.get("karaokeList") as Song?
        videoUrl = intent.getStringExtra("videoUrl")
        playerPos = intent.getLongExtra("PLAYER_POS", 0)
        pos = intent.getIntExtra("position", 0)
        Log.i("@data", videoUrl.toString())

        // Offline, exoPlayer stays null, so the back handlers fall back to the incoming playerPos
        // and pos.
        if (NetworkConnection.isOnline(this)) {
            initializePlayer()
        } else {
            Toast.makeText(
                this,
                "Check Your Internet Connection.",
                Toast.LENGTH_SHORT
            ).show()
        }
        findViewById<ImageView>(R.id.img_back).setOnClickListener {
                exoPlayer?.playWhenReady
                exoPlayer?.stop()
                exoPlayer?.currentWindowIndex

                val data = Intent()
                // The position is read after stop(), so the result carries wherever playback stood
                // when stopped; offline, without a player, the place this screen was given.
                data.putExtra("PLAYER_POS", exoPlayer?.currentPosition ?: playerPos)
                data.putExtra("SongPos", exoPlayer?.currentWindowIndex ?: pos)

                setResult(KaraokeDetailActivity().RESULT_CODE, data)
                finish()

        }


    }

    fun initializePlayer() {
        exoPlayer = ExoPlayerFactory.newSimpleInstance(
            applicationContext,
            trackSelector
        )
        val exoPlayerView = findViewById<PlayerView>(R.id.exoPlayer_koaraoke)
        exoPlayerView?.player = exoPlayer
        // videoUrl wins over the Song's link; for example, base "media/" plus "clip.mp4" parses as
        // "media/clip.mp4".
        val uri: Uri = if (videoUrl == null) {
            // This branch needs a non-null karaokeModel.
            Uri.parse(BASE_URL + karaokeModel!!.karaoke_song_link)
        } else {
            Uri.parse(BASE_URL + videoUrl)
        }
        val dataSourceFactory: DataSource.Factory = DefaultDataSourceFactory(
            applicationContext,
            Util.getUserAgent(applicationContext, "ExoPlayer")
        )
        val extractorSource: MediaSource = ExtractorMediaSource(
            uri,
            dataSourceFactory,
            DefaultExtractorsFactory(),
            null,
            null
        )
        // Set before prepare so playback starts as soon as the source is buffered.
        exoPlayer?.playWhenReady = true
        exoPlayer?.prepare(extractorSource)
        exoPlayer!!.playbackState
        // First moves to window pos at its default position, then the next seek moves within that
        // window; pos 0 with playerPos 45000 starts window 0 at 45 s.
        exoPlayer!!.seekTo(pos, C.TIME_UNSET)
        exoPlayer!!.seekTo(playerPos)
    }

    override fun onBackPressed() {

        exoPlayer?.playWhenReady
        exoPlayer?.stop()
        exoPlayer?.currentWindowIndex

        val data = Intent()
        // Same result contract as the back image: PLAYER_POS in milliseconds and SongPos as the
        // window index.
        data.putExtra("PLAYER_POS", exoPlayer?.currentPosition ?: playerPos)
        data.putExtra("SongPos", exoPlayer?.currentWindowIndex ?: pos)

        setResult(KaraokeDetailActivity().RESULT_CODE, data)
        finish()

        super.onBackPressed()
    }

    override fun onDestroy() {
        exoPlayer?.playWhenReady
        // Frees the player's decoders and network resources; the reference is not cleared
        // afterwards.
        exoPlayer?.release()
        super.onDestroy()
    }
}
