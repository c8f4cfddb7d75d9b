/*
 * Plays a song list through one reused MediaPlayer for MyPlayMusicService and reports state and
 * position to a single PlaybackInfoListener. setCurrentSong must come first. initMediaPlayer then
 * resets or creates the player, loads the current song and prepares it asynchronously, and
 * onPrepared starts playback. onCompletion and skip choose the next song from the repeat and
 * shuffle states and go back through initMediaPlayer. A main-looper Handler drives the position
 * reports. A broadcast receiver turns the notification's buttons into instantReset, resumeOrPause
 * and skip. Pausing and resuming move the service out of and back into the foreground.
 */
package com.tech.mymusicapp.playback

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.tech.mymusicapp.RxBus.RxBus
import com.tech.mymusicapp.RxBus.model.RxBusEvent
import com.tech.mymusicapp.service.APIInitiate
import com.tech.mymusicapp.utils.encrypt.EncryptDecryptUtil
import com.tech.mymusicapp.utils.encrypt.FileUtils
import java.io.File
import java.io.FileInputStream
import kotlin.random.Random

/**
 * The PlayerAdapter MyPlayMusicService hands out. Plays a PlayerSong list with MediaPlayer: a
 * song_link naming an existing file is a downloaded AES/CTR file, decrypted to a temporary file;
 * any other song_link is fetched from APIInitiate.ALBUM_BASE_URL. MediaPlayer is created on the
 * main thread, so its callbacks, and every report to the listener, arrive there.
 */
class MediaPlayerHolder(private val mMusicService: MyPlayMusicService) : PlayerAdapter,
    MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    /**
     * Null until the first initMediaPlayer and again after release. isMediaPlayer reports which of
     * the two it is.
     */
    override var mediaPlayer: MediaPlayer? = null
        private set
    private var mPlaybackInfoListener: PlaybackInfoListener? = null
    override var currentSong: PlayerSong? = null
        private set
    /**
     * The list given to setCurrentSong. skip and onCompletion dereference it with !!, so
     * setCurrentSong must run before playback moves between songs.
     */
    private var mSongs: List<PlayerSong?>? = null
    /**
     * Set by setStatus and reset. createNotification reads it to choose between the play and pause
     * icons.
     */
    override var state: Int = PlaybackInfoListener.State.INVALID
        private set
    /**
     * Cycled by repeatToggle and read by onCompletion to choose between replaying, stopping and
     * moving on.
     */
    override var repeatState: Int = PlaybackInfoListener.State.REPEAT_MODE_NONE
        private set
    override var shuffleState: Int = PlaybackInfoListener.State.SHUFFLE_MODE_OFF
        private set
    /**
     * True from reset until the next initMediaPlayer.
     */
    override var isReset: Boolean = false
        private set
    private var mNotificationActionsReceiver: BroadcastReceiver? = null
    /**
     * Bound to the main looper, so the position updater runs on the same thread as the player's
     * callbacks.
     */
    private val mHandler = Handler(Looper.getMainLooper())

    // Reports the position every second while playing.
    private val mPositionUpdater = object : Runnable {
        override fun run() {
            // When playback stops, the runnable does not post itself again, and the loop ends
            // until startUpdatingPosition posts it anew.
            if (isPlaying) {
                mPlaybackInfoListener?.onPositionChanged(mediaPlayer!!.currentPosition)
                mHandler.postDelayed(this, 1000)
            }
        }
    }

    override val isPlaying: Boolean
        get() = mediaPlayer?.isPlaying ?: false

    override val isMediaPlayer: Boolean
        get() = mediaPlayer != null

    override val playerPosition: Int
        get() = mediaPlayer?.currentPosition ?: 0

    /**
     * Gives -1 when there is no list or the current song is not in it. Otherwise it gives the
     * first entry equal to the current song.
     */
    override val currentSongIndex: Int
        get() = mSongs?.indexOf(currentSong) ?: -1

    override val currentSongId: Int
        get() = currentSong?.id ?: -1

    override fun setPlaybackInfoListener(playbackInfoListener: PlaybackInfoListener?) {
        mPlaybackInfoListener = playbackInfoListener
    }

    /**
     * Only stores the song and the list. Nothing plays until initMediaPlayer runs.
     */
    override fun setCurrentSong(deviceSong: PlayerSong?, deviceSongs: List<PlayerSong?>?) {
        currentSong = deviceSong
        mSongs = deviceSongs
    }

    override fun initMediaPlayer() {
        try {
            // The first call creates the player and attaches the listeners. Later calls reuse it
            // after reset, which returns it to the idle state where setDataSource is allowed.
            if (mediaPlayer == null) {
                mediaPlayer = MediaPlayer()
                mediaPlayer!!.setOnPreparedListener(this)
                mediaPlayer!!.setOnCompletionListener(this)
                // Handled here, so a failed song does not count as completed and move on.
                mediaPlayer!!.setOnErrorListener { _, what, extra -> Log.e("MediaPlayerHolder", "error $what $extra"); true }
            } else {
                mediaPlayer!!.reset()
            }
            isReset = false
            // Stops the reports so no position from the previous song is sent while the new one
            // prepares.
            stopUpdatingPosition()
            // Published before loading, so listeners learn the new index even if loading then
            // fails.
            RxBus.publish(RxBusEvent.OnUpdateSongPosition(currentSongIndex, currentSongId))
            val song = currentSong!!
            if (File(song.song_link).exists()) {
                // The whole file is read and decrypted in memory, so memory use grows with the
                // song's size.
                val decrypted = EncryptDecryptUtil.decryptionCipher().doFinal(FileUtils.readFile(song.song_link))
                val tempFile = FileUtils.createTempFile(mMusicService, decrypted)
                // MediaPlayer allows the descriptor to be closed once setDataSource returns, so
                // the stream is closed and the temporary file deleted right away.
                FileInputStream(tempFile).use { mediaPlayer!!.setDataSource(it.fd) }
                tempFile.delete()
            } else {
                mediaPlayer!!.setDataSource(APIInitiate.ALBUM_BASE_URL + song.song_link)
            }
            // Preparation ends later in onPrepared. Any exception above, such as a failed read or
            // decryption, is only printed, and the player is left without a prepared source.
            mediaPlayer!!.prepareAsync()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Starts as soon as preparation ends; setStatus then reports PLAYING and starts the position
     * reports.
     */
    override fun onPrepared(mp: MediaPlayer) {
        mp.start()
        setStatus(PlaybackInfoListener.State.PLAYING)
    }

    /**
     * The listener hears of the completion before the next song is chosen. For example, with
     * repeat none, shuffle off and 3 songs, ending index 2 pauses, while ending index 0 goes on
     * through skip to index 1.
     */
    override fun onCompletion(mp: MediaPlayer) {
        mPlaybackInfoListener?.onPlaybackCompleted()
        if (repeatState == PlaybackInfoListener.State.REPEAT_MODE_THIS) {
            // start() after completion plays the same song from its beginning.
            mp.start()
            startUpdatingPosition()
        } else if (repeatState == PlaybackInfoListener.State.REPEAT_MODE_NONE
            && shuffleState == PlaybackInfoListener.State.SHUFFLE_MODE_OFF
            && currentSongIndex == mSongs!!.size - 1
        ) {
            // The last song of the list ended: stop there, as if paused.
            onPaused()
        } else {
            skip(true)
        }
    }

    /**
     * Every state change restarts the updater. When the new state is not playing, the updater runs
     * once, reports nothing and stops.
     */
    private fun setStatus(state: Int) {
        this.state = state
        mPlaybackInfoListener?.onStateChanged(state)
        startUpdatingPosition()
    }

    // Leaves the foreground but keeps the notification, now offering play.
    private fun onPaused() {
        setStatus(PlaybackInfoListener.State.PAUSED)
        mMusicService.stopForeground(false)
        mMusicService.setRestoredFromPause(true)
        // createNotification reads state, which setStatus above has already set to PAUSED. This
        // order is what makes the reposted notification show the play icon.
        mMusicService.musicNotificationManager.notificationManager.notify(
            MusicNotificationManager.NOTIFICATION_ID,
            mMusicService.musicNotificationManager.createNotification()
        )
    }

    /**
     * Removing first keeps at most one pending updater, so repeated calls do not multiply the
     * reports.
     */
    private fun startUpdatingPosition() {
        mHandler.removeCallbacks(mPositionUpdater)
        mHandler.post(mPositionUpdater)
    }

    private fun stopUpdatingPosition() {
        mHandler.removeCallbacks(mPositionUpdater)
    }

    /**
     * Unregisters the receiver, stops the reports and frees the player. A later initMediaPlayer
     * would create a fresh player.
     */
    override fun release() {
        registerNotificationActionsReceiver(false)
        stopUpdatingPosition()
        mediaPlayer?.release()
        mediaPlayer = null
    }

    /**
     * Needs an existing player, as the !! calls show; the notification receiver checks
     * isMediaPlayer before calling. Resuming reports RESUMED rather than PLAYING and puts the
     * service back in the foreground with a notification offering pause.
     */
    override fun resumeOrPause() {
        if (isPlaying) {
            mediaPlayer!!.pause()
            onPaused()
        } else {
            mediaPlayer!!.start()
            setStatus(PlaybackInfoListener.State.RESUMED)
            mMusicService.startForeground(
                MusicNotificationManager.NOTIFICATION_ID,
                mMusicService.musicNotificationManager.createNotification()
            )
            mMusicService.setRestoredFromPause(false)
        }
    }

    /**
     * Unlike resumeOrPause, this does nothing when playback is already paused or stopped.
     */
    override fun forcePause() {
        if (isPlaying) {
            mediaPlayer!!.pause()
            onPaused()
        }
    }

    /**
     * Only the position reports stop while the screen is away; playback goes on, and
     * onResumeActivity restarts the reports.
     */
    override fun onPauseActivity() {
        stopUpdatingPosition()
    }

    override fun onResumeActivity() {
        startUpdatingPosition()
    }

    // Back to the idle player; the next initMediaPlayer sets it up again.
    override fun reset() {
        stopUpdatingPosition()
        mediaPlayer?.reset()
        // The state is changed here without telling the listener.
        state = PlaybackInfoListener.State.INVALID
        isReset = true
    }

    // Previous: within the first 5 seconds go to the song before, later restart this one.
    override fun instantReset() {
        // At 3200 ms this goes to the previous song; at 7000 ms it restarts the current song from
        // 0.
        if (playerPosition < 5000) skip(false) else seekTo(0)
    }

    override fun seekTo(position: Int) {
        mediaPlayer?.seekTo(position)
    }

    /**
     * Cycles NONE to ALL to THIS and back to NONE. The new mode goes through onStateChanged, the
     * same callback that carries playback states.
     */
    override fun repeatToggle() {
        repeatState = when (repeatState) {
            PlaybackInfoListener.State.REPEAT_MODE_NONE -> PlaybackInfoListener.State.REPEAT_MODE_ALL
            PlaybackInfoListener.State.REPEAT_MODE_ALL -> PlaybackInfoListener.State.REPEAT_MODE_THIS
            else -> PlaybackInfoListener.State.REPEAT_MODE_NONE
        }
        mPlaybackInfoListener?.onStateChanged(repeatState)
    }

    override fun setShuffle(state: Int) {
        shuffleState = state
        mPlaybackInfoListener?.onStateChanged(state)
    }

    // Next and previous wrap round the ends of the list; with shuffle on, next is any song.
    override fun skip(isNext: Boolean) {
        // For example, with 4 songs at index 0, previous gives (0 - 1 + 4) % 4 = 3, and next from
        // index 3 gives 0. If the current song is not in the list, the index is -1, so next gives
        // 0 and previous gives 2. An empty list throws here.
        val size = mSongs!!.size
        val index = if (isNext && shuffleState == PlaybackInfoListener.State.SHUFFLE_MODE_ON) Random.nextInt(size)
        else if (isNext) (currentSongIndex + 1) % size
        else (currentSongIndex - 1 + size) % size
        currentSong = mSongs!![index]
        initMediaPlayer()
    }

    /**
     * The service calls this with true in onCreate, and release calls it with false. The null
     * check makes a second unregistering do nothing.
     */
    override fun registerNotificationActionsReceiver(isRegister: Boolean) {
        if (isRegister) {
            mNotificationActionsReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    // Buttons pressed while there is no player are ignored.
                    if (!isMediaPlayer) return
                    when (intent.action) {
                        MusicNotificationManager.PREV_ACTION -> instantReset()
                        MusicNotificationManager.PLAY_PAUSE_ACTION -> resumeOrPause()
                        MusicNotificationManager.NEXT_ACTION -> skip(true)
                    }
                }
            }
            val filter = IntentFilter()
            filter.addAction(MusicNotificationManager.PREV_ACTION)
            filter.addAction(MusicNotificationManager.PLAY_PAUSE_ACTION)
            filter.addAction(MusicNotificationManager.NEXT_ACTION)
            // On API 33 and later the receiver is registered as not exported, so only broadcasts
            // from this app reach it; the notification's intents name this package.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                mMusicService.registerReceiver(mNotificationActionsReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                mMusicService.registerReceiver(mNotificationActionsReceiver, filter)
            }
        } else if (mNotificationActionsReceiver != null) {
            mMusicService.unregisterReceiver(mNotificationActionsReceiver)
            mNotificationActionsReceiver = null
        }
    }
}
