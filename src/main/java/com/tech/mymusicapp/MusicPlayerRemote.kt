/*
 * Gives screens static access to the playback service and its player. bindToService starts and
 * binds the service. When the connection arrives, ServiceBinder fills the shared fields
 * musicService, mPlayerAdapter and mMusicNotificationManager, and only then calls the caller's
 * callback. The playback calls that follow dereference mPlayerAdapter with !!, so they must not
 * run before that first connection. unbindFromService drops one binding through its token.
 */
package com.tech.mymusicapp

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.util.Log

import com.tech.mymusicapp.playback.MusicNotificationManager
import com.tech.mymusicapp.playback.MyPlayMusicService
import com.tech.mymusicapp.playback.PlaybackInfoListener
import com.tech.mymusicapp.playback.PlayerAdapter
import com.tech.mymusicapp.playback.PlayerSong

import java.util.WeakHashMap

class MusicPlayerRemote {

    companion object {
        var musicService: MyPlayMusicService? = null
        /**
         * Keys are the same ContextWrapper that each ServiceToken holds, so an entry stays
         * findable while its token is reachable; weak keys let unreferenced wrappers drop out.
         */
        private val mConnectionMap = WeakHashMap<Context, ServiceBinder>()
        private val sEmptyList = LongArray(0)
        var mPlayerAdapter: PlayerAdapter? = null
        var mPlaybackListener: PlaybackInfoListener? = null
        var mMusicNotificationManager: MusicNotificationManager? = null

        fun bindToService(context: Context, callback: ServiceConnection?): ServiceToken? {

            // The cast requires an Activity; an activity embedded in a parent binds through that
            // parent instead.
            var realActivity = (context as Activity).getParent()
            if (realActivity == null)
                realActivity = context
            val contextWrapper = ContextWrapper(realActivity)
            // The bind below passes flags 0, which does not create the service, so starting it
            // here is what makes it exist and outlive the binding.
            contextWrapper.startService(Intent(contextWrapper, MyPlayMusicService::class.java))

            val binder = ServiceBinder(callback!!, contextWrapper.getApplicationContext())
            if (contextWrapper.bindService(
                    Intent().setClass(contextWrapper, MyPlayMusicService::class.java),
                    binder,
                    0
                )
            ) {
                mConnectionMap.put(contextWrapper, binder)

                Log.i("PlayerRemote", "bindServce")
                return ServiceToken(contextWrapper)
            }
            return null
        }

        fun unbindFromService(token: ServiceToken?) {
            if (token == null) {
                return
            }
            val contextWrapper = token.mWrappedContext
            val binder = mConnectionMap.remove(contextWrapper)
            if (binder == null) {
                return
            }
            Log.i("PlayerRemote", "unbindServce")
            contextWrapper.unbindService(binder)
            // musicService is shared by all bindings, so it is cleared only after the last one is
            // removed; mPlayerAdapter keeps its value.
            if (mConnectionMap.isEmpty()) {
                musicService = null
            }
        }

        fun setPlayBackListener(playbackListener: PlaybackInfoListener) {
            Log.i("Service", musicService.toString())
            mPlayerAdapter!!.setPlaybackInfoListener(playbackListener)
        }

        fun skipNext() {
            if (checkIsPlayer()) {
                Log.i("SkipInRemote", mPlayerAdapter.toString())
                mPlayerAdapter!!.skip(true)
            }
        }

        /**
         * Calls instantReset rather than a backward skip; what that does is decided by the
         * adapter.
         */
        fun skipPrev() {
            if (checkIsPlayer()) {
                mPlayerAdapter!!.instantReset()
            }
        }

        fun resumeOrPause() {
            if (checkIsPlayer()) {
                mPlayerAdapter!!.resumeOrPause()
            }
        }

        private fun forcePause() {
            if (checkIsPlayer()) {
                mPlayerAdapter!!.forcePause()
            }
        }


        /**
         * Throws if called before the first service connection, since mPlayerAdapter is still null
         * then.
         */
        fun checkIsPlayer(): Boolean {
            return mPlayerAdapter!!.isMediaPlayer
        }

        /**
         * The song and queue are set before initMediaPlayer runs; an exception from either step is
         * printed and swallowed.
         */
        fun onSongSelected(deviceSong: PlayerSong, deviceSongs: List<PlayerSong>) {
            try {
                mPlayerAdapter!!.setCurrentSong(deviceSong, deviceSongs)
                // Start media player
                mPlayerAdapter!!.initMediaPlayer()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        fun getCurrentSong(): PlayerSong? {
            return mPlayerAdapter!!.currentSong
        }

        fun getCurrentSongId(): Int {
            return mPlayerAdapter!!.currentSongId
        }

        fun getCurrentSongIndex(): Int {
            return mPlayerAdapter!!.currentSongIndex
        }

        /**
         * After 200 ms, if the service was restored from pause, it leaves foreground but keeps its
         * notification (false), reposts it under the same ID, then clears the flag.
         */
        fun stopForegroundFromPause() {

            val handler = Handler()
            handler.postDelayed({
                if (musicService!!.isRestoredFromPause) {
                    musicService!!.stopForeground(false)
                    musicService!!.getMusicNotificationManager()!!.notificationManager.notify(
                        MusicNotificationManager.NOTIFICATION_ID,
                        musicService!!.getMusicNotificationManager()!!.notificationBuilder!!.build()
                    )
                    musicService!!.isRestoredFromPause = false
                }

            }, 200)

        }

        /**
         * The player starts at once; the service goes foreground with a freshly built notification
         * 200 ms later, on the calling thread's looper.
         */
        fun startPlay() {

            mPlayerAdapter!!.mediaPlayer?.start()
            val handler = Handler()
            handler.postDelayed({
                musicService!!.startForeground(
                    MusicNotificationManager.NOTIFICATION_ID,
                    mMusicNotificationManager!!.createNotification()
                )

            }, 200)

        }

        fun getState(): Int {
            return mPlayerAdapter!!.state
        }

    }

    class ServiceBinder(
        val mCallback: ServiceConnection,
        val applicationContext: Context?

    ) :
        ServiceConnection {

        override fun onServiceDisconnected(className: ComponentName?) {
            mCallback.onServiceDisconnected(className)
            musicService = null
        }

        /**
         * Fills the shared fields before forwarding, so the caller's callback can already use
         * mPlayerAdapter and the notification manager.
         */
        override fun onServiceConnected(className: ComponentName?, service: IBinder?) {
            musicService = (service as MyPlayMusicService.LocalBinder).getInstance()
            mPlayerAdapter = musicService!!.getMediaPlayerHolder()
            mMusicNotificationManager = musicService!!.getMusicNotificationManager()
            mCallback.onServiceConnected(className, service)
        }
    }

    /**
     * Returned by bindToService and handed back to unbindFromService to find the binding.
     */
    class ServiceToken(var mWrappedContext: ContextWrapper)
}
