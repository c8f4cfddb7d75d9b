/*
 * Shows one karaoke song passed in the launching intent, with its titles, an optional lyrics image
 * and an inline ExoPlayer that streams the track from a base URL plus the song's link. onCreate
 * reads the extras and, only when the device is online, builds the player through initializePlayer
 * and wires the full-screen button. That button pauses playback and hands the position to
 * ExoplayerKaraokeFullScreen, and onActivityResult takes the returned window and position and
 * resumes here. Back stops the player and onDestroy releases it, both through safe calls.
 */
package com.tech.mymusicapp.activity.karaOke

import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.bumptech.glide.Glide
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.tech.mymusicapp.R
import com.tech.mymusicapp.models.Song
import com.tech.mymusicapp.utils.NetworkConnection

class KaraokeDetailActivity : AppCompatActivity() {

    lateinit var karaokeModel: Song
    var exoPlayer: SimpleExoPlayer? = null
    private var mFullScreenButton: FrameLayout? = null
    /**
     * Prefix joined in front of the song's relative image_lyrics and karaoke_song_link paths to
     * form full URLs.
     */
    var BASE_URL:String = ""
    val trackSelector = DefaultTrackSelector()
    /**
     * Request code 101 tags the full-screen launch; onActivityResult acts only when that request
     * comes back with result code 202 (RESULT_CODE).
     */
    var REQUEST_CODE = 101
    var RESULT_CODE = 202
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_karaoke_detail)
        findViewById<Toolbar>(R.id.karaoke_detail_toolbar).setNavigationOnClickListener {
            this.onBackPressed()
        }

        val intent = intent
        BASE_URL = intent.getStringExtra("base_url").toString()
        val bundle = intent.extras
        // bundle!! throws if the launching intent carried no extras, and the cast fails unless the
        // karaokeList extra holds a Song.
        karaokeModel = bundle!!.get("karaokeList") as Song

        // The lyrics image is shown only for mp3 entries, loaded by Glide from BASE_URL plus
        // image_lyrics; any other file_type hides it.
        if (karaokeModel.file_type .equals("mp3")){
            findViewById<ImageView>(R.id.karaokeImageLyric).visibility= View.VISIBLE
            Glide.with(this).load(BASE_URL + karaokeModel.image_lyrics)
                .into(findViewById<ImageView>(R.id.karaokeImageLyric))
        }else{
            findViewById<ImageView>(R.id.karaokeImageLyric).visibility= View.GONE
        }
        if (NetworkConnection.isOnline(this)) {

            initializePlayer()


            findViewById<Toolbar>(R.id.karaoke_detail_toolbar).title = karaokeModel.title
            findViewById<TextView>(R.id.txtKaraokeDetailTitle).text = karaokeModel.album_title
            findViewById<TextView>(R.id.txtKaraokeDetailAlbumTitle).text = karaokeModel.artist_name

            val tf = Typeface.createFromAsset(assets, "fonts/timenewroman.ttf")
            findViewById<TextView>(R.id.txtKaraokeDetailTitle).setTypeface(tf)
            findViewById<TextView>(R.id.txtKaraokeDetailAlbumTitle).setTypeface(tf)
            findViewById<TextView>(R.id.txt1).setTypeface(tf)
            findViewById<TextView>(R.id.txt2).setTypeface(tf)


            // The full-screen button is found inside the player's controller view, and its
            // listener is set only on this online path, after initializePlayer has assigned
            // exoPlayer.
            findViewById<PlayerView>(R.id.exoPlayer_koaraoke).findViewById<PlayerControlView>(R.id.exo_controller).findViewById<FrameLayout>(R.id.exo_fullscreen_button).also { mFullScreenButton = it }
            //Set listeners for full screen
            mFullScreenButton!!.setOnClickListener {

                exoPlayer!!.playWhenReady = false
                // Both the current window index and the playback position are sent, so the
                // full-screen screen can resume at the same spot and return them in its result.
                var position = exoPlayer!!.currentWindowIndex
                var intent = Intent(applicationContext, ExoplayerKaraokeFullScreen::class.java)
                intent.putExtra("PLAYER_POS", exoPlayer!!.currentPosition)
                    intent.putExtra("karaokeList", karaokeModel)
                    intent.putExtra("videoUrl",karaokeModel.karaoke_song_link)
                    intent.putExtra("base_url", BASE_URL)
                intent.putExtra("position",position)
                startActivityForResult(intent, REQUEST_CODE)

            }


        } else {
            Toast.makeText(this, "Check Your Internet Connection.", Toast.LENGTH_SHORT).show()
        }
    }


    fun initializePlayer() {


        exoPlayer = ExoPlayerFactory.newSimpleInstance(applicationContext, trackSelector)

        val playerView = findViewById<PlayerView>(R.id.exoPlayer_koaraoke)
        playerView?.player = exoPlayer
        val uri = Uri.parse(BASE_URL+karaokeModel.karaoke_song_link)


        val dataSourceFactory =
            DefaultDataSourceFactory(applicationContext, Util.getUserAgent(applicationContext, "ExoPlayer"))
        val extractorsFactory = DefaultExtractorsFactory()
        val mediaSource = ExtractorMediaSource(uri, dataSourceFactory, extractorsFactory, null, null)
        // The media is prepared paused: it loads but does not play until the user presses play or
        // a full-screen result resumes it.
        exoPlayer?.playWhenReady = false
        exoPlayer?.prepare(mediaSource)

        exoPlayer!!.playbackState

    }

    override fun onBackPressed() {
        super.onBackPressed()
        // The player only exists when the screen was opened online
        exoPlayer?.playWhenReady
        exoPlayer?.stop()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Frees the player's resources; when the screen opened offline the player is null and the
        // call is skipped.
        exoPlayer?.release()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE && resultCode == RESULT_CODE) {
            // Missing extras default to 0. The code seeks to the returned window first with
            // TIME_UNSET, then to playerPos within it; e.g. SongPos 0 and PLAYER_POS 45000 resume
            // 45 seconds into the first item.
            val playerPos: Long = data!!.getLongExtra("PLAYER_POS", 0)
            val lastPosition: Int = data.getIntExtra("SongPos", 0)
            exoPlayer!!.seekTo(lastPosition,C.TIME_UNSET)
            exoPlayer!!.seekTo(playerPos)
            exoPlayer!!.playWhenReady = true
        }
    }

}
