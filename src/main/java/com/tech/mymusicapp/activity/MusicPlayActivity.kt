/*
 * Shows and controls the song that the bound MyPlayMusicService is playing. onCreate wires the
 * buttons and seek bar, then binds to the service. When the connection arrives, the activity takes
 * the player adapter and notification manager from the service, registers one PlayBack listener
 * and restores the screen. From then on, player callbacks through PlayBack refresh the icons, seek
 * bar and song details, and button clicks go through onClick to adapter calls. The binding is
 * dropped in onPause and made again in onResume, while the cached adapter reference outlives each
 * unbind.
 */
package com.tech.mymusicapp.activity

import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.google.gson.Gson
import com.tech.mymusicapp.R
import com.tech.mymusicapp.playback.MusicNotificationManager
import com.tech.mymusicapp.playback.MyPlayMusicService
import com.tech.mymusicapp.playback.PlaybackInfoListener
import com.tech.mymusicapp.playback.PlayerAdapter
import com.tech.mymusicapp.remote_model.Song
import com.tech.mymusicapp.service.APIInitiate
import com.tech.mymusicapp.utils.downloadService.DownloaderService

import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Implements View.OnClickListener so that one onClick method dispatches every transport, download,
 * repeat and shuffle button by view id.
 */
class MusicPlayActivity : AppCompatActivity(), View.OnClickListener {
    private var playPause: ImageButton? = null
    private var next: ImageButton? = null
    private var previous: ImageButton? = null
    private var seekBar: SeekBar? = null
    private var songTitle: TextView? = null
    private var download: ImageButton? = null
    private var songList: List<Song>? = null
    private var currentTimer: TextView? = null
    private var songDuration: TextView? = null
    private var btnRepeat: ImageButton? = null
    private var btnShuffle: ImageButton? = null
    private var favourite: ImageButton? = null
    private var mMyPlayMusicService: MyPlayMusicService? = null
    /**
     * Caches the service, its player adapter and its notification manager each time the binding is
     * made, then restores the seek bar and song details from the adapter.
     */
    private val mConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(
            componentName: ComponentName,
            iBinder: IBinder,
        ) {
            mMyPlayMusicService = (iBinder as MyPlayMusicService.LocalBinder).instance
            mPlayerAdapter = mMyPlayMusicService!!.mediaPlayerHolder
            mMusicNotificationManager = mMyPlayMusicService!!.musicNotificationManager
            // The listener is created and registered only on the first connection of this activity
            // instance; later reconnects after onResume skip the registration.
            if (mPlaybackListener == null) {
                mPlaybackListener = PlayBack()
                mPlayerAdapter!!.setPlaybackInfoListener(mPlaybackListener!!)
            }
            if (mPlayerAdapter != null) {
                mPlayerAdapter!!.isPlaying
            }
            restorePlayerStatus()
        }

        // Only the service reference is cleared; mPlayerAdapter and mMusicNotificationManager keep
        // their last values.
        override fun onServiceDisconnected(componentName: ComponentName) {
            mMyPlayMusicService = null
        }
    }
    /**
     * True while the user's finger is on the seek bar, so onPositionChanged stops moving the thumb
     * and does not fight the drag.
     */
    private var mUserIsSeeking = false
    private var mPlayerAdapter: PlayerAdapter? = null
    private var mMusicNotificationManager: MusicNotificationManager? = null
    /**
     * Null until doBindService first runs; doUnbindService dereferences it with !!, and onCreate
     * always binds before onPause can run.
     */
    private var mIsBound: Boolean? = null
    private var mPlaybackListener: PlayBack? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_music_play)
        playPause = findViewById(R.id.buttonPlayPause)
        next = findViewById(R.id.buttonNext)
        previous = findViewById(R.id.buttonPrevious)
        seekBar = findViewById(R.id.seekBar)
        songTitle = findViewById(R.id.songTitle)
        download = findViewById(R.id.buttonDownload)
        btnRepeat = findViewById(R.id.buttonRepeat)
        btnShuffle = findViewById(R.id.buttonSuffle)
        favourite = findViewById(R.id.buttonFav)
        currentTimer = findViewById(R.id.currentTime)
        songDuration = findViewById(R.id.songDuration)
        download!!.setOnClickListener(this)
        favourite!!.setOnClickListener(this)
        btnRepeat!!.setOnClickListener(this)
        btnShuffle!!.setOnClickListener(this)
        playPause!!.setOnClickListener(this)
        next!!.setOnClickListener(this)
        previous!!.setOnClickListener(this)
        // The connection callback arrives later on the main thread, so mPlayerAdapter is still
        // null here; the seek listener only touches the adapter when a drag ends.
        doBindService()
        initializeSeekBar()
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                onBackPressed()
            }
        })
    }

    override fun onStop() {
        super.onStop()
        Log.i("onStop", "in play")
    }

    override fun onPause() {
        super.onPause()
        // Unbinds first, then tells the cached adapter that the screen paused, but only when it
        // holds a media player.
        doUnbindService()
        Log.i("onPause", "in play")
        if (mPlayerAdapter != null) {
            if (mPlayerAdapter!!.isMediaPlayer) {
                mPlayerAdapter!!.onPauseActivity()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        Log.i("onResume", "in play")
        // Rebinds, and uses the adapter cached from the previous connection to restore the screen
        // at once when something is playing; the connection callback restores again when it fires.
        doBindService()
        if (mPlayerAdapter != null) {
            if (mPlayerAdapter!!.isPlaying) {
                restorePlayerStatus()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.i("Destroy", "in play")
    }

    /**
     * Splits milliseconds into whole minutes and leftover seconds, e.g. 125000 gives 2 minutes and
     * 125 - 120 = 5 seconds, so "02:05"; minutes are not wrapped into hours, so 3725000 gives
     * "62:05".
     */
    fun formatDuration(duration: Int): String {
        return String.format(
            Locale.getDefault(), "%02d:%02d",
            TimeUnit.MILLISECONDS.toMinutes(duration.toLong()),
            TimeUnit.MILLISECONDS.toSeconds(duration.toLong()) -
                    TimeUnit.MINUTES.toSeconds(
                        TimeUnit.MILLISECONDS.toMinutes(
                            duration.toLong()
                        )
                    )
        )
    }

    private fun initializeSeekBar() {
        // Every progress change, whether it comes from the player or the user, updates the
        // elapsed-time label; only user changes are remembered, and the seek is sent once, when
        // the finger lifts.
        seekBar!!.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            var userSelectedPosition = 0
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    userSelectedPosition = progress
                }
                currentTimer!!.text = formatDuration(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                mUserIsSeeking = true
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                mUserIsSeeking = false
                mPlayerAdapter!!.seekTo(userSelectedPosition)
            }
        })
    }

    /**
     * Enables the seek bar only when the adapter has a media player, then lets the adapter resume
     * and refreshes the song details without starting playback.
     */
    private fun restorePlayerStatus() {
        seekBar!!.isEnabled = mPlayerAdapter!!.isMediaPlayer
        if (mPlayerAdapter != null) {
            if (mPlayerAdapter!!.isMediaPlayer) {
                mPlayerAdapter!!.onResumeActivity()
                updatePlayingInfo(true, false)
            }
        }
    }

    /**
     * onStateChanged always refreshes the icons, and for any state other than RESUMED or PAUSED it
     * also reloads the song details and starts the player.
     */
    inner class PlayBack : PlaybackInfoListener() {
        override fun onPlaybackCompleted() {}
        override fun onStateChanged(state: Int) {
            updatePlayingStatus()
            if (mPlayerAdapter!!.state != PlaybackInfoListener.State.RESUMED && mPlayerAdapter!!.state != PlaybackInfoListener.State.PAUSED) {
                updatePlayingInfo(false, true)
            }
        }

        override fun onPositionChanged(position: Int) {
            if (!mUserIsSeeking) {
                // Positions are in milliseconds, which matches the seek bar maximum set from the
                // song duration in updatePlayingInfo.
                seekBar!!.setProgress(position);
                Log.i("UserNotSeeker", position.toString())
            }
        }
    }

    /**
     * With startPlay, this starts the player and after 200 ms puts the service in the foreground
     * with a new notification. With restore, it syncs the seek bar and icons and after 200 ms, if
     * the service reports a restore from pause, leaves the foreground state but keeps and reposts
     * the notification, then clears that flag.
     */
    private fun updatePlayingInfo(
        restore: Boolean, startPlay: Boolean
    ) {
        if (startPlay) {
            mPlayerAdapter!!.mediaPlayer?.start()
            Handler().postDelayed({
                mMyPlayMusicService!!.startForeground(
                    MusicNotificationManager.NOTIFICATION_ID,
                    mMusicNotificationManager!!.createNotification()
                )
            }, 200)
        }

        val song = mPlayerAdapter!!.currentSong
        if (songTitle != null) {
            songTitle!!.text = song?.title
        }
        songTitle?.isSelected = true
        // The "mm:ss" duration string becomes the seek bar range, e.g. "03:30" gives 210000 ms; a
        // null song or duration throws here.
        seekBar?.max = toChangeMillisecond(song?.song_duration!!)
        songDuration!!.text = song?.song_duration
        // Any failure while loading the image is ignored, so the title and duration already set
        // stay on screen.
        try {
            Glide.with(this)
                .load(APIInitiate.ALBUM_BASE_URL + song!!.image_lyrics)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(findViewById<AppCompatImageView>(R.id.songLyricImage))
        } catch (e: Exception) {
        }
        if (restore) {
            seekBar!!.progress = mPlayerAdapter!!.playerPosition
            updatePlayingStatus()
            Handler().postDelayed({
                if (mMyPlayMusicService!!.isRestoredFromPause()) {
                    mMyPlayMusicService!!.stopForeground(false)
                    mMyPlayMusicService!!.musicNotificationManager!!.notificationManager.notify(
                        MusicNotificationManager.NOTIFICATION_ID,
                        mMyPlayMusicService!!.musicNotificationManager!!.notificationBuilder!!.build()
                    )
                    mMyPlayMusicService!!.setRestoredFromPause(false)
                }
            }, 200)
        }
    }

    // Converts an "mm:ss" duration to milliseconds
    private fun toChangeMillisecond(duration: String): Int {
        // Only the first two ":" parts are read; a value without ":" throws an index exception,
        // non-digit parts throw NumberFormatException, and "1:02:03" yields 62000.
        val strings = duration.split(":").toTypedArray()
        return strings[0].toInt() * 60000 + strings[1].toInt() * 1000
    }

    private fun doBindService() {
        // Logs the boolean that bindService returns, but mIsBound becomes true whatever that
        // result is.
        Log.i(
            "doBindService in play",
            "" + bindService(
                Intent(this, MyPlayMusicService::class.java),
                mConnection,
                BIND_AUTO_CREATE
            )
        )
        mIsBound = true
    }

    private fun doUnbindService() {
        // The flag check makes a second call without a bind in between a no-op instead of a second
        // unbindService.
        if (mIsBound!!) {
            Log.i("doUnBindService in play", "" + mIsBound)
            unbindService(mConnection)
            mIsBound = false
        }
    }

    private fun updatePlayingStatus() {
        // Any state other than PAUSED shows the pause icon; PAUSED shows play.
        val drawable = if (mPlayerAdapter!!.state != PlaybackInfoListener.State.PAUSED) R.drawable.ic_pause else R.drawable.ic_play
        val shuffleDraw = if (mPlayerAdapter!!.shuffleState == PlaybackInfoListener.State.SHUFFLE_MODE_OFF) R.drawable.ic_shuffle_none else R.drawable.ic_shuffle
        var repeatDrawable = 0
        // REPEAT_MODE_NONE maps to the none icon, REPEAT_MODE_THIS to the one icon, and any other
        // value to the all icon.
        if (mPlayerAdapter!!.repeatState == PlaybackInfoListener.State.REPEAT_MODE_NONE) {
            repeatDrawable = R.drawable.ic_repeat_none
        } else if (mPlayerAdapter!!.repeatState == PlaybackInfoListener.State.REPEAT_MODE_THIS) {
            repeatDrawable = R.drawable.ic_repeat_one
        } else {
            repeatDrawable = R.drawable.ic_repeat_all
        }
        // Each icon change is posted to its view, so it runs on the UI thread whichever thread
        // delivered the listener callback.
        btnRepeat!!.post(object : Runnable {
            override fun run() {
                btnRepeat!!.setImageResource(repeatDrawable)
            }
        })
        btnShuffle!!.post(object : Runnable {
            override fun run() {
                btnShuffle!!.setImageResource(shuffleDraw)
            }
        })
        playPause!!.post(object : Runnable {
            override fun run() {
                playPause!!.setImageResource(drawable)
            }
        })
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.buttonPlayPause -> {
                resumeOrPause()
            }
            R.id.buttonNext -> {
                skipNext()
            }
            R.id.buttonPrevious -> {
                skipPrev()
            }
            R.id.buttonDownload -> {
                downloadSong()
            }
            R.id.buttonRepeat -> repeatSong()
            R.id.buttonSuffle -> setShuffle()
        }
    }

    private fun setShuffle() {
        // Shuffle toggles between SHUFFLE_MODE_ON and SHUFFLE_MODE_OFF. Any value other than
        // SHUFFLE_MODE_OFF becomes SHUFFLE_MODE_OFF.
        if (mPlayerAdapter!!.shuffleState == PlaybackInfoListener.State.SHUFFLE_MODE_OFF) {
            mPlayerAdapter!!.setShuffle(PlaybackInfoListener.State.SHUFFLE_MODE_ON)
        } else {
            mPlayerAdapter!!.setShuffle(PlaybackInfoListener.State.SHUFFLE_MODE_OFF)
        }
    }

    private fun repeatSong() {
        mPlayerAdapter!!.repeatToggle()
    }

    private fun downloadSong() {
        // Cancel only logs the app data directory. Ok passes the current song's title and a
        // one-element JSON list of that song to DownloaderService, so the song is read at the
        // moment Ok is pressed.
        val dialog = AlertDialog.Builder(this, R.style.CustomDialog)
            .setTitle("Download")
            .setNeutralButton("Cancel", DialogInterface.OnClickListener { di, i ->
                Log.i("data", applicationInfo.dataDir)
            })
            .setMessage("Are u sure want to download!!!")
            .setPositiveButton("Ok", DialogInterface.OnClickListener { dialog, which ->
                Log.i(
                    "DownloadSong",
                    mPlayerAdapter!!.currentSong!!.title + ":" + mPlayerAdapter!!.currentSong!!.song_link
                )
                // DownloaderService reads TRACK_URL: a JSON list of the current song when Ok is
                // pressed.
                val i = Intent(this, DownloaderService::class.java)
                i.putExtra("TRACK_NAME", mPlayerAdapter!!.currentSong!!.title)
                i.putExtra("TRACK_URL", Gson().toJson(listOf(mPlayerAdapter!!.currentSong!!)))
                startService(i)
                dialog.dismiss()
            }).create()
        dialog.show()
    }

    private fun skipPrev() {
        // Previous, play/pause and next all act only when the adapter holds a media player.
        if (checkIsPlayer()) {
            mPlayerAdapter!!.instantReset()
        }
    }

    private fun resumeOrPause() {
        if (checkIsPlayer()) {
            mPlayerAdapter!!.resumeOrPause()
        }
    }

    private fun skipNext() {
        if (checkIsPlayer()) {
            mPlayerAdapter!!.skip(true)
        }
    }

    /**
     * Requires at least one completed connection, since mPlayerAdapter is dereferenced with !!.
     */
    private fun checkIsPlayer(): Boolean {
        return mPlayerAdapter!!.isMediaPlayer
    }
}
