/*
 * Declares a playback-control contract around an Android MediaPlayer: callers set a song and its
 * list, control playback, toggle repeat and shuffle, read state back, and may attach a
 * PlaybackInfoListener.
 */
package com.tech.mymusicapp.playback

import android.media.MediaPlayer

interface PlayerAdapter {
    val mediaPlayer: MediaPlayer?
    fun setPlaybackInfoListener(playbackInfoListener: PlaybackInfoListener?)
    /**
     * Both parameters are nullable, so implementations must cope with a missing song or list.
     */
    fun setCurrentSong(deviceSong: PlayerSong?, deviceSongs: List<PlayerSong?>?)
    fun initMediaPlayer()
    fun release()
    fun resumeOrPause()
    fun onPauseActivity()
    fun onResumeActivity()
    fun reset()
    fun instantReset()
    fun seekTo(position: Int)
    val isPlaying: Boolean
    val isReset: Boolean
    val isMediaPlayer: Boolean
    fun repeatToggle()
    /**
     * Lint checks the argument against the State constants.
     */
    fun setShuffle(@PlaybackInfoListener.State state: Int)
    fun skip(isNext: Boolean)
    val state: Int

    @PlaybackInfoListener.State
    val repeatState: Int

    @PlaybackInfoListener.State
    val shuffleState: Int
    val playerPosition: Int
    val currentSong: PlayerSong?
    val currentSongIndex: Int
    val currentSongId: Int
    fun registerNotificationActionsReceiver(isRegister: Boolean)
    fun forcePause()
}
