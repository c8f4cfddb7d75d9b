/*
 * Plays a karaoke song's video in an inline ExoPlayer and hands playback to a full-screen activity
 * and back. onCreate reads the Song and base URL from the launching intent. When online, it builds
 * the player, fills the text views and wires the full-screen button; offline, it only shows a
 * toast and exoPlayer stays null. The full-screen button passes the current window and position to
 * ExoplayerKaraokeFullScreen, and onActivityResult seeks back to the returned spot and resumes.
 */
package com.tech.mymusicapp.activity.karaOke

import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.tech.mymusicapp.R
import com.tech.mymusicapp.models.Song
import com.tech.mymusicapp.utils.NetworkConnection

class KaraokeVideoActivity : AppCompatActivity() {

    lateinit var karaokeModel: Song
    var exoPlayer: SimpleExoPlayer? = null
    var BASE_URL = ""
    /**
     * Created with the activity and passed to the player in initializePlayer.
     */
    val trackSelector = DefaultTrackSelector()
    /**
     * Sent with the full-screen request and checked again in onActivityResult, so both must match
     * for the result to be handled.
     */
    var REQUEST_CODE = 101
    /**
     * Only a result with this code is applied, so the full-screen activity must finish with the
     * same value.
     */
    var RESULT_CODE = 202

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_karaoke_video)
        val toolbar = findViewById<androidx.appcompat.widget.Toolbar>(R.id.karaoke_detail_toolbar)
        toolbar.setNavigationOnClickListener { onBackPressed() }
        BASE_URL = intent.getStringExtra("base_url").toString()
        // The launching intent must carry a Song under "karaokeList"; both this and BASE_URL must
        // be set before initializePlayer, which builds the media URI from them.
        karaokeModel = intent.extras!!.get("karaokeList") as Song
        if (NetworkConnection.isOnline(this)) {
            initializePlayer()
            findViewById<androidx.appcompat.widget.Toolbar>(R.id.karaoke_detail_toolbar).title =
                karaokeModel.title
            findViewById<TextView>(R.id.txtKaraokeDetailTitle).text = karaokeModel.album_title
            findViewById<TextView>(R.id.txtKaraokeDetailAlbumTitle).text =
                karaokeModel.artist_name
            // One Typeface is loaded from assets and shared by the four text views below.
            val face: Typeface =
                Typeface.createFromAsset(getAssets(), "fonts/timenewroman.ttf")
            findViewById<TextView>(R.id.txtKaraokeDetailTitle).typeface = face
            findViewById<TextView>(R.id.txtKaraokeDetailAlbumTitle).typeface = face
            findViewById<TextView>(R.id.txt1).typeface = face
            findViewById<TextView>(R.id.txt2).typeface = face
            // The button is found inside the PlayerView's control layout, so its id must exist in
            // that layout.
            findViewById<PlayerView>(R.id.exoPlayer_koaraoke)!!.findViewById<com.google.android.exoplayer2.ui.PlayerControlView>(
                R.id.exo_controller
            ).findViewById<FrameLayout>(R.id.exo_fullscreen_button)
                .also { mFullScreenButton = it }.setOnClickListener {
                    // Pauses this player, then sends its window index and position in milliseconds
                    // to the full-screen activity.
                    exoPlayer!!.playWhenReady = false
                    var pos = exoPlayer!!.currentWindowIndex
                    var intent =
                        Intent(applicationContext, ExoplayerKaraokeFullScreen::class.java)
                    intent.putExtra("PLAYER_POS", exoPlayer!!.currentPosition)
                    intent.putExtra("karaokeList", karaokeModel)
                    intent.putExtra("base_url", BASE_URL)
                    intent.putExtra("position", pos)
                    startActivityForResult(intent, REQUEST_CODE)
                }

        }else{
            var toast: Toast = Toast.makeText(
                this@KaraokeVideoActivity,
                "Check Your Internet Connection.",
                Toast.LENGTH_SHORT
            )
            toast.show()
        }
    }

    private var mFullScreenButton: FrameLayout? = null

    /**
     * Creates the player, attaches it to the PlayerView if present, and prepares the song without
     * starting it.
     */
    fun initializePlayer(){
        exoPlayer =
            ExoPlayerFactory.newSimpleInstance(applicationContext, trackSelector)

        var karaoke_view = findViewById<PlayerView>(R.id.exoPlayer_koaraoke)
        if (karaoke_view != null) {
            karaoke_view.player = exoPlayer
        }

        var uri: Uri = Uri.parse(BASE_URL+karaokeModel.karaoke_song_link)
        var videoSource = ExtractorMediaSource(
            uri,
            DefaultDataSourceFactory(
                applicationContext,
                Util.getUserAgent(applicationContext, "ExoPlayer")
            ),
            DefaultExtractorsFactory(),
            null,
            null
        )
        // The source is prepared paused, so playback waits for the user or for onActivityResult.
        exoPlayer?.playWhenReady=false
        exoPlayer?.prepare(videoSource)
        exoPlayer!!.playbackState
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // The player is only created when the device was online
        exoPlayer?.playWhenReady
        exoPlayer?.stop()

    }

    override fun onDestroy() {
        super.onDestroy()
        // Safe-call, because the player is null when the screen opened offline.
        exoPlayer?.release()
    }

    protected override fun onActivityResult(requestCode:Int, resultCode:Int, data:Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE) {
            if (resultCode == RESULT_CODE) {
                // data is required when the result code matches; both extras default to 0 when
                // absent.
                var playPos = data!!.getLongExtra("PLAYER_POS", 0)
                var currentWindow = data.getIntExtra("SongPos", 0)
                // First moves to the start of the returned window, then seeks within it; for
                // example PLAYER_POS 45000 with SongPos 0 resumes window 0 at 45 seconds.
                exoPlayer!!.seekTo(currentWindow,C.TIME_UNSET)
                exoPlayer!!.seekTo(playPos)
                exoPlayer!!.playWhenReady = true
            }
        }
    }
}
