/*
 * Plays one video whose address is the "baseUrl" extra joined to the "videoUrl" extra, and shows
 * the "title" extra and an HTML-rendered "des" extra above it. onCreate fills the texts, then
 * initializePlayer builds the player and media source, and only then is the fullscreen button
 * wired, so exoPlayer is set before any tap. A tap pauses playback and starts the fullscreen
 * activity for a result with the current window and millisecond position. When that activity
 * returns, onActivityResult seeks back to the returned place and resumes. onStop and onStart pause
 * and resume, and onDestroy releases the player.
 */
package com.tech.mymusicapp.activity.entertainment

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.tech.mymusicapp.R
import com.tech.mymusicapp.activity.karaOke.ExoplayerKaraokeFullScreen

class EntertainmentVideoActivity : AppCompatActivity() {
    lateinit var videoPlayer: PlayerView
    var exoPlayer: SimpleExoPlayer? = null
    val trackSelector = DefaultTrackSelector()
    private var mFullScreenButton: FrameLayout? = null
    var BASE_URL: String? = null
    /**
     * Results are only handled when they answer this request code and carry the matching
     * RESULT_CODE.
     */
    var REQUEST_CODE = 101
    var RESULT_CODE = 202
    var videoUrl: String? = null
    var title: String? = null
    var des: String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_entertainment_video)
        videoPlayer = findViewById(R.id.videoPlayer)
        val intent = intent
        BASE_URL = intent.getStringExtra("baseUrl")
        videoUrl = intent.getStringExtra("videoUrl")
        title = intent.getStringExtra("title")
        des = intent.getStringExtra("des")
        val tvTitle = findViewById<TextView>(R.id.tvTitle)
        tvTitle.text = title
        // The flag-taking fromHtml overload exists from API 24 (N); older devices use the
        // one-argument form. Two tab characters are put before the text, and a null "des" turns
        // into the literal text "null".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            var tvDes = findViewById<TextView>(R.id.tvDes)
            tvDes.text = Html.fromHtml("\t\t$des", Html.FROM_HTML_MODE_COMPACT)
        } else {
            var tvDes = findViewById<TextView>(R.id.tvDes)
            tvDes.text = Html.fromHtml("\t\t$des")
        }
        initializePlayer()
        val mPlayerControlView: PlayerControlView =
            videoPlayer.findViewById(R.id.exo_controller)
        mFullScreenButton = mPlayerControlView.findViewById(R.id.exo_fullscreen_button)
        mFullScreenButton!!.setOnClickListener {
            // Pausing here keeps this player silent while the fullscreen activity plays.
            exoPlayer!!.playWhenReady = false
            // The player is only given one media source, so this index is 0 here.
            val videoPos = exoPlayer!!.currentWindowIndex
            val intent1 = Intent(applicationContext, ExoplayerKaraokeFullScreen::class.java)
            // Position in milliseconds, for the fullscreen player to resume from.
            intent1.putExtra("PLAYER_POS", exoPlayer!!.currentPosition)
            intent1.putExtra("videoUrl", videoUrl)
            intent1.putExtra("base_url", BASE_URL)
            intent1.putExtra("position", videoPos)
            startActivityForResult(intent1, REQUEST_CODE)
        }
    }

    fun initializePlayer() {
        exoPlayer = ExoPlayerFactory.newSimpleInstance(
            applicationContext, trackSelector
        )
        videoPlayer.setPlayer(exoPlayer)
        // The two parts are joined with no separator, so "a/" plus "b.mp4" gives "a/b.mp4", and a
        // null part becomes the text "null".
        val uri = Uri.parse(BASE_URL + videoUrl)
        val mediaSource = buildMediaSource(uri)
        // Setting this before prepare makes playback start as soon as enough media has buffered.
        exoPlayer?.playWhenReady = true
        exoPlayer?.prepare(mediaSource)
        exoPlayer!!.playbackState
    }

    private fun buildMediaSource(uri: Uri): MediaSource {
        val userAgent = Util.getUserAgent(applicationContext, "ExoPlayer")
        // The default extractors detect the container format from the stream; the two nulls mean
        // no event handler or listener is attached.
        return ExtractorMediaSource(
            uri,
            DefaultDataSourceFactory(applicationContext, userAgent),
            DefaultExtractorsFactory(),
            null,
            null
        )
    }

    // Playback stops while the screen is hidden and goes on when it shows again, if it was on.
    private var playOnStart = false

    override fun onStop() {
        super.onStop()
        // The flag is read before being cleared; reading it afterwards would always give false.
        playOnStart = exoPlayer?.playWhenReady == true
        exoPlayer?.playWhenReady = false
    }

    override fun onStart() {
        super.onStart()
        // On the first start playOnStart is still false, so the autoplay set in initializePlayer
        // is left alone.
        if (playOnStart) exoPlayer?.playWhenReady = true
    }

    override fun onDestroy() {
        super.onDestroy()
        releasePlayer()
    }

    private fun releasePlayer() {
        if (exoPlayer != null) {
            exoPlayer!!.playWhenReady = false
            exoPlayer!!.release()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE) {
            if (resultCode == RESULT_CODE) {
                // Both extras fall back to 0 when absent, meaning the first window and its start.
                val playerPos = data!!.getLongExtra("PLAYER_POS", 0L)
                val playingSongPos = data.getIntExtra("SongPos", 0)

                // Restore the window and position returned from the fullscreen player
                exoPlayer!!.seekTo(playingSongPos, C.TIME_UNSET)
                // The first seek moves to the returned window at its default start, and this one
                // then sets the exact millisecond position inside it.
                exoPlayer!!.seekTo(playerPos)
                exoPlayer!!.playWhenReady = true
            }
        }
    }
}
