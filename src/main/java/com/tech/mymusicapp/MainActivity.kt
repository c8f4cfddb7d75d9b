/*
 * Hosts the main screen, which has a fragment container and a sliding-up player panel. The
 * collapsed strip of the panel is a mini controller, and the expanded panel holds the full
 * playback controls. onCreate binds to the music service through MusicPlayerRemote. When
 * onServiceConnected returns the service's PlayerAdapter and notification manager, every button,
 * the seek bar and the inner PlaybackListener act on that adapter and redraw the views from its
 * current song and state. The activity also fetches an advertisement and shows it once per new
 * image name, opens an album from an incoming link after a delay, and passes connectivity
 * broadcasts to fragments held in the companion list. The player controls dereference
 * mPlayerAdapter with !!, so they rely on onServiceConnected having already run.
 */
package com.tech.mymusicapp

import android.Manifest
import android.accounts.NetworkErrorException
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.google.gson.Gson
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelSlideListener
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState
import com.tech.mymusicapp.RxBus.RxBus
import com.tech.mymusicapp.RxBus.model.RxBusEvent
import com.tech.mymusicapp.databaseSql.OfflineSongsDbHelper
import com.tech.mymusicapp.fragment.AlbumDetailFragment
import com.tech.mymusicapp.fragment.AlbumFragment
import com.tech.mymusicapp.fragment.MainFragment
import com.tech.mymusicapp.fragment.MvAlbumsFragment
import com.tech.mymusicapp.models.AdsResponse
import com.tech.mymusicapp.models.SaveFavSongModel
import com.tech.mymusicapp.playback.MusicNotificationManager
import com.tech.mymusicapp.playback.MyPlayMusicService
import com.tech.mymusicapp.playback.PlaybackInfoListener
import com.tech.mymusicapp.playback.PlayerAdapter
import com.tech.mymusicapp.playback.PlayerSong
import com.tech.mymusicapp.service.APIInitiate
import com.tech.mymusicapp.service.APIService
import com.tech.mymusicapp.utils.AdsFragmentDialog
import com.tech.mymusicapp.utils.NetworkConnection
import com.tech.mymusicapp.utils.PrefUtil
import com.tech.mymusicapp.utils.downloadService.DownloaderService
import com.tech.mymusicapp.utils.encrypt.EncryptDecryptUtil
import com.tech.mymusicapp.utils.encrypt.FileUtils
import com.tech.mymusicapp.utils.encrypt.HashUtils

import java.util.ArrayList
import java.util.Locale
import java.util.concurrent.TimeUnit

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The activity is its own click listener for all control buttons and its own panel slide listener.
 * It is also the ServiceConnection passed to MusicPlayerRemote.bindToService.
 */
class MainActivity : AppCompatActivity(), View.OnClickListener,
    PanelSlideListener, ServiceConnection {
    /**
     * Holds the service's mediaPlayerHolder. It is assigned in onServiceConnected and is null
     * until then.
     */
    var mPlayerAdapter: PlayerAdapter? = null
    /**
     * Is true from the moment the user touches the seek bar until they release it. While it is
     * set, PlaybackListener stops writing playback progress, so the thumb stays where the user is
     * dragging it.
     */
    private var mUserIsSeeking = false
    /**
     * Created only on the first connection. The null check in onServiceConnected stops a second
     * listener from being registered on the adapter if the service reconnects.
     */
    var mPlaybackListener: PlaybackListener? = null
    lateinit var apiService: APIService
    var selectedSong: PlayerSong? = null
    var slidingUpPanelLayout: SlidingUpPanelLayout? = null
    /**
     * These mini controller views are bound in setViews.
     */
    var playPause: ImageButton? = null
    var next: ImageButton? = null
    var previous: ImageButton? = null
    var miniController: CardView? = null
    var songTitle: TextView? = null
    var songArtist: TextView? = null
    /**
     * These expanded-panel views are bound in setSliderView.
     */
    private var sliderPlayPause: ImageButton? = null
    private var sliderNext: ImageButton? = null
    private var sliderPrevious: ImageButton? = null
    private var sliderSongTitle: TextView? = null
    private var sliderSeekBar: SeekBar? = null
    private var sliderCurrentTimer: TextView? = null
    private var sliderSongDuration: TextView? = null
    private var sliderSongLyricImage: ImageView? = null
    private var sliderBtnShuffle: ImageButton? = null
    private var sliderBtnRepeat: ImageButton? = null
    private var sliderDownload: ImageButton? = null
    private var sliderFavourite: ImageButton? = null
    var offlineSongsDbHelper: OfflineSongsDbHelper? = null
    var encryptDecryptUtil: EncryptDecryptUtil? = null
    /**
     * Returned by bindToService in onCreate and released in onDestroy.
     */
    private var mToken: MusicPlayerRemote.ServiceToken? = null
    var mMusicNotificationManager: MusicNotificationManager? = null
    var mMyPlayMusicService: MyPlayMusicService? = null
    var mIsBound: Boolean? = null

    /**
     * The extra is inverted: an intent with no EXTRA_NO_CONNECTIVITY defaults to false, so
     * listeners are told they are connected. Listeners get notified only between onStart and
     * onStop, because that is when the receiver is registered.
     */
    private var connectivityReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            // Get extra data included in the Intent
            val noConnectivity =
                intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)
            if (connectivityListenerList.isEmpty()) return
            for (connectivityReceiverListener in connectivityListenerList) {
                connectivityReceiverListener.onNetworkConnectionChanged(noConnectivity.not())
            }
        }
    }

    private fun isOnline(): Boolean {
        val connectivityManager =
            getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        return activeNetworkInfo != null && activeNetworkInfo.isConnected
    }

    /**
     * Registration here is paired with unregistration in onStop. This keeps the two calls
     * balanced, since unregistering a receiver that isn't registered throws
     * IllegalArgumentException.
     */
    override fun onStart() {
        super.onStart()
        registerReceiver(connectivityReceiver, IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"))
    }

    override fun onStop() {
        super.onStop()
        unregisterReceiver(connectivityReceiver)
    }

    /**
     * Implemented by fragments that want connectivity changes. The argument is true when
     * connected.
     */
    interface ConnectivityReceiverListener {
        fun onNetworkConnectionChanged(isConnected: Boolean)
    }

    /**
     * Sets the panel height to 0 and collapses the panel (see hideBottomBar).
     */
    fun hideMini() {
        hideBottomBar(true)
    }

    /**
     * Restores the collapsed strip to the miniSize dimension.
     */
    fun showMini() {
        hideBottomBar(false)
    }

    /**
     * The adapter is told about the pause only when it reports a media player.
     */
    override fun onPause() {
        super.onPause()
        if (mPlayerAdapter != null) {
            if (mPlayerAdapter!!.isMediaPlayer) {
                mPlayerAdapter!!.onPauseActivity()
            }
        }
    }

    /**
     * Views are refreshed here only while audio is playing. A paused track is not redrawn on
     * resume.
     */
    override fun onResume() {
        super.onResume()
        if (mPlayerAdapter != null) {
            if (mPlayerAdapter!!.isPlaying) {
                restorePlayerStatus()
            }
        }
    }

    /**
     * The token is cleared after unbinding so it cannot be passed to unbindFromService a second
     * time.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (mToken != null) {
            MusicPlayerRemote.unbindFromService(mToken!!)
            mToken = null
        }
    }

    /**
     * Only the service reference is cleared. mPlayerAdapter and the notification manager keep
     * whatever they were set to.
     */
    override fun onServiceDisconnected(name: ComponentName?) {
        mMyPlayMusicService = null
    }

    /**
     * Casting to LocalBinder means the service must be running in this process. If playback is
     * already running when the binding completes, for example after the activity was recreated,
     * the views are restored and the mini controller is shown.
     */
    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        val binder = service as MyPlayMusicService.LocalBinder
        mMyPlayMusicService = binder.getInstance()
        mPlayerAdapter = mMyPlayMusicService!!.mediaPlayerHolder
        mMusicNotificationManager = mMyPlayMusicService!!.musicNotificationManager
        if (mPlaybackListener == null) {
            mPlaybackListener = PlaybackListener()
            mPlayerAdapter!!.setPlaybackInfoListener(mPlaybackListener!!)
        }
        if (mPlayerAdapter != null) {
            if (mPlayerAdapter!!.isPlaying) {
                restorePlayerStatus()
                showMini()
            }
        }
    }

    /**
     * onServiceConnected is dispatched on the main thread, so it cannot run before this method
     * returns. That means the views bound by setViews and setSliderView exist by the time it uses
     * them, even though binding starts first.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        apiService = APIInitiate.client.create(APIService::class.java)
        // Called with this context before the PrefUtil reads that follow, starting with getToken.
        PrefUtil.getSharedPreference(this@MainActivity)
        mToken = MusicPlayerRemote.bindToService(this@MainActivity, this@MainActivity)
        val token = PrefUtil.getToken()
        // A failed ad request is only logged and the screen loads normally.
        apiService.getAds(("Bearer ${token}")).enqueue(object : Callback<AdsResponse> {
            override fun onFailure(call: Call<AdsResponse>, t: Throwable) {
                Log.i("Home", t.toString())
            }

            override fun onResponse(call: Call<AdsResponse>, response: Response<AdsResponse>) {
                if (response.isSuccessful) {
                    try {
                        // A null body throws here, and the catch below logs it.
                        val adsResponse = response.body()!!
                        // The dialog appears only when the image name is non-empty and differs
                        // from the saved one. The name is saved after showing, so each image is
                        // shown once until the server sends a different name.
                        if (adsResponse.advertisement.image_name != "") {
                            if (PrefUtil.getImageName(applicationContext) !=
                                adsResponse.advertisement.image_name
                            ) {
                                var ads = AdsFragmentDialog(
                                    this@MainActivity,
                                    adsResponse.base_url.plus(adsResponse.advertisement.image_name)
                                )
                                ads.window!!.attributes.windowAnimations = R.style.DialogAnimation

                                ads.show()
                                PrefUtil.saveImageName(adsResponse.advertisement.image_name)
                            }
                        }
                    } catch (exception: Exception) {
                        Log.i("@2data", exception.message.toString())
                    }

                } else {
                    Log.i("Response", "not Success")
                }
            }
        })
        setViews()
        setSliderView()
        EncryptDecryptUtil.getInstance(this@MainActivity)
        // Runs on every onCreate, including recreation, so the container always starts on
        // MainFragment.
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, MainFragment()).commit()
        // The link is handled 400 ms after onCreate. By then the service may have connected, which
        // the non-audio branch checks before pausing.
        Handler().postDelayed({
            val data = intent.data

            // A link is handled only when it has at least two path segments and the last one
            // parses as an Int. That makes the id.toInt() calls below safe from
            // NumberFormatException.
            if (data != null && data.pathSegments.size >= 2 && data.lastPathSegment!!.toIntOrNull() != null) {
                val pathSegments = data.pathSegments
                // The last two path segments are read as type and id, so a link path like
                // /audio/42 opens album 42. A path with fewer than two segments, or a non-numeric
                // id, opens no album.
                val type = pathSegments[pathSegments.size - 2]
                val id = pathSegments[pathSegments.size - 1]
                // Only the exact type "audio" opens an audio album. Any other type opens an MV
                // album, after pausing audio and hiding the mini controller if a player is bound
                // and playing.
                if (type == "audio") {
                    NavigationManager.navigateToAlbum(
                        this@MainActivity,
                        id.toInt()
                    )
                } else {
                    if (mPlayerAdapter != null) {
                        if (mPlayerAdapter!!.isPlaying) {
                            mPlayerAdapter!!.forcePause()
                            hideMini()
                        }
                    }
                    NavigationManager.navigateToMVAlbum(
                        this@MainActivity,
                        id.toInt()
                    )
                }
            }

        }, 400)

    }

    /**
     * Binds the expanded panel's views and routes all seven of its buttons to onClick. The
     * toolbar's navigation icon goes through onBackPressed, so an expanded panel collapses before
     * the activity goes back.
     */
    private fun setSliderView() {

        sliderPlayPause = findViewById(R.id.buttonPlayPause)
        sliderNext = findViewById(R.id.buttonNext)
        sliderPrevious = findViewById(R.id.buttonPrevious)
        sliderSeekBar = findViewById(R.id.seekBar)
        sliderSongTitle = findViewById(R.id.sliderSongTitle)
        sliderDownload = findViewById(R.id.buttonDownload)
        sliderBtnRepeat = findViewById(R.id.buttonRepeat)
        sliderBtnShuffle = findViewById(R.id.buttonSuffle)
        sliderFavourite = findViewById(R.id.buttonFav)
        sliderCurrentTimer = findViewById(R.id.currentTime)
        sliderSongDuration = findViewById(R.id.songDuration)
        sliderSongLyricImage = findViewById(R.id.songLyricImage)

        sliderDownload!!.setOnClickListener(this)
        sliderFavourite!!.setOnClickListener(this)
        sliderBtnRepeat!!.setOnClickListener(this)
        sliderBtnShuffle!!.setOnClickListener(this)
        sliderPlayPause!!.setOnClickListener(this)
        sliderNext!!.setOnClickListener(this)
        sliderPrevious!!.setOnClickListener(this)

        initializeSeekBar()
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationOnClickListener { onBackPressed() }
    }


    /**
     * The listener is attached to the same R.id.seekBar view held in sliderSeekBar.
     */
    private fun initializeSeekBar() {
        findViewById<SeekBar>(R.id.seekBar)!!.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Remembers the last position the user dragged to. The seek is applied once, on
            // release, rather than on every drag step.
            var userSelectedPosition = 0

            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    userSelectedPosition = progress
                }
                // The elapsed-time label follows every progress change, whether it comes from
                // dragging or from playback updates.
                sliderCurrentTimer!!.text = formatDuration(progress)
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
     * Splits milliseconds into whole minutes and the leftover seconds. For example, 125000 ms
     * gives 2 minutes and 125 − 120 = 5 seconds, so "02:05". Minutes are not capped at 59: 3725000
     * ms gives "62:05".
     */
    fun formatDuration(duration: Int): String {
        return String.format(
            Locale.getDefault(),
            "%02d:%02d",
            TimeUnit.MILLISECONDS.toMinutes(duration.toLong()),
            TimeUnit.MILLISECONDS.toSeconds(duration.toLong()) -
                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration.toLong()))
        )
    }

    /**
     * Binds the mini controller and registers its buttons. The close button pauses playback and
     * hides the strip, and tapping the strip expands the panel.
     */
    private fun setViews() {
        slidingUpPanelLayout = findViewById(R.id.sliding_layout)
        playPause = findViewById(R.id.btnPlayPause)
        next = findViewById(R.id.btnNext)
        previous = findViewById(R.id.btnPrevious)
        miniController = findViewById(R.id.miniController)
        songTitle = findViewById(R.id.songTitle)
        songArtist = findViewById(R.id.songArtist)
        playPause!!.setOnClickListener(this)
        next!!.setOnClickListener(this)
        previous!!.setOnClickListener(this)
        findViewById<ImageButton>(R.id.close).run {
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    forcePause()
                    hideMini()
                }
            })
        }
        miniController!!.setOnClickListener(View.OnClickListener { expandPanel() })
        slidingUpPanelLayout!!.getViewTreeObserver().addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // The inner listener is only created here, it is never registered
                object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        slidingUpPanelLayout!!.getViewTreeObserver()
                            .removeOnGlobalLayoutListener(this)
                        when (getPanelState()) {
                            PanelState.EXPANDED -> {
                                onPanelSlide(slidingUpPanelLayout!!, 1.0f)
                                onPanelExpanded(slidingUpPanelLayout!!)
                            }
                            PanelState.COLLAPSED -> onPanelCollapsed(slidingUpPanelLayout!!)

                            else -> findViewById<ConstraintLayout>(R.id.player_container).visibility =
                                View.GONE
                        }
                    }
                }
            }
        })
        // Registers this activity so onPanelSlide and onPanelStateChanged receive the panel's
        // events.
        slidingUpPanelLayout!!.addPanelSlideListener(this)
    }

    /**
     * A height of 0 removes the collapsed strip. The panel is also collapsed so an expanded player
     * isn't left open with no strip to return to.
     */
    fun hideBottomBar(hide: Boolean) {
        if (hide) {
            slidingUpPanelLayout!!.panelHeight = 0
            collapsePanel()
        } else {
            slidingUpPanelLayout!!.panelHeight = resources.getDimensionPixelSize(R.dimen.miniSize)
        }
    }

    /**
     * Returns true when the mini controller is hidden, meaning the panel height is 0.
     */
    fun getMiniControllerState(): Boolean {
        return slidingUpPanelLayout!!.panelHeight == 0
    }

    /**
     * Returns null when called before setViews has found the layout.
     */
    fun getPanelState(): PanelState? {
        return if (slidingUpPanelLayout == null) null else slidingUpPanelLayout!!.panelState
    }

    /**
     * When startPlay is true, the media player starts at once. After 200 ms the mini controller is
     * shown and the service is promoted to foreground with a freshly created notification. When
     * restore is true, the buttons are redrawn, and after 200 ms a service that was restored from
     * pause leaves foreground, reposts its notification and clears the flag.
     */
    private fun updatePlayingInfo(restore: Boolean, startPlay: Boolean) {
        if (startPlay) {
            mPlayerAdapter!!.mediaPlayer?.start()
            Handler().postDelayed(Runnable {
                showMini()
                mMyPlayMusicService!!.startForeground(
                    MusicNotificationManager.NOTIFICATION_ID,
                    mMusicNotificationManager!!.createNotification()
                )
            }, 200)
        }
        val currentSong = mPlayerAdapter!!.currentSong
        songTitle?.text = currentSong?.title
        songArtist?.text = currentSong?.artist_name
        sliderSongTitle?.text = currentSong?.title
        // The seek bar's max is set in milliseconds so it matches the playback positions written
        // to its progress. For example, "03:25" gives 205000.
        sliderSeekBar?.max = toChangeMillisecond(
            currentSong?.song_duration!!
        )
        sliderSongDuration!!.text = currentSong!!.song_duration
        sliderFavourite!!.setImageResource(if (currentSong.song_user_status == "favourite") R.drawable.ic_favorite_fill else R.drawable.fav_border)
        // The download button is dimmed to 0.5 only when the SHA-1-named file exists and the
        // database records the song for this user. If either is missing it stays fully opaque.
        // onClick uses the same pair of checks.
        sliderDownload!!.alpha =
            if (FileUtils.CheckFileExist(
                    this@MainActivity,
                    HashUtils.sha1(currentSong.id.toString())
                ) && OfflineSongsDbHelper(this@MainActivity).checkOfflineSong(
                    currentSong.id,
                    PrefUtil.getStringWithKey(PrefUtil.USER_ID)
                )
            ) 0.5f else 1f

        // Any exception from Glide is ignored, so the lyric image keeps whatever it showed before.
        try {
            Glide.with(this)
                .load(APIInitiate.ALBUM_BASE_URL + currentSong.image_lyrics)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(sliderSongLyricImage!!)
        } catch (e: Exception) {
        }

        if (restore) {
            updatePlayingStatus()
            Handler().postDelayed(Runnable {
                if (mMyPlayMusicService!!.isRestoredFromPause()) {
                    // Passing false leaves the notification in place while the service stops being
                    // foreground. The notify call then reposts the built notification under the
                    // same id.
                    mMyPlayMusicService!!.stopForeground(false)
                    mMyPlayMusicService!!.musicNotificationManager!!
                        .getNotificationManager()
                        .notify(
                            MusicNotificationManager.NOTIFICATION_ID,
                            mMyPlayMusicService!!.musicNotificationManager!!
                                .getNotificationBuilder()!!
                                .build()
                        )
                    mMyPlayMusicService!!.setRestoredFromPause(false)
                }
            }, 200)
        }
    }

    // Converts a "mm:ss" duration to milliseconds
    private fun toChangeMillisecond(duration: String): Int {
        // Reads only the first two colon-separated parts as minutes and seconds. For example,
        // "4:07" gives 4·60000 + 7·1000 = 247000. A string with fewer than two parts, or
        // non-numeric parts, throws.
        var secMin = duration.split(":")
        return (secMin[0].toInt() * 60000) + (secMin[1].toInt() * 1000)
    }

    /**
     * Sets the pause icon for every adapter state except PAUSED, which gets the play icon. Repeat
     * NONE and THIS have their own icons, and any other repeat value shows the repeat-all icon.
     */
    private fun updatePlayingStatus() {
        val drawable: Int =
            if (mPlayerAdapter!!.state != PlaybackInfoListener.State.PAUSED) R.drawable.ic_pause else R.drawable.ic_play
        val shuffleResource: Int =
            if (mPlayerAdapter!!.shuffleState == PlaybackInfoListener.State.SHUFFLE_MODE_OFF) R.drawable.ic_shuffle_none else R.drawable.ic_shuffle
        var iconRes: Int
        iconRes =
            if (mPlayerAdapter!!.repeatState == PlaybackInfoListener.State.REPEAT_MODE_NONE) {
                R.drawable.ic_repeat_none
            } else if (mPlayerAdapter!!.repeatState == PlaybackInfoListener.State.REPEAT_MODE_THIS) {
                R.drawable.ic_repeat_one
            } else {
                R.drawable.ic_repeat_all
            }
        sliderBtnRepeat!!.setImageResource(iconRes)
        sliderBtnShuffle!!.setImageResource(shuffleResource)
        playPause!!.setImageResource(drawable)
        sliderPlayPause!!.setImageResource(drawable)
    }

    /**
     * Enables seeking only when a media player exists. With restore set to true, updatePlayingInfo
     * also redraws the buttons and may repost the notification.
     */
    private fun restorePlayerStatus() {
        sliderSeekBar!!.isEnabled = mPlayerAdapter!!.isMediaPlayer

        // if we are playing and the activity was restarted
        // update the controls panel
        if (mPlayerAdapter != null) {
            if (mPlayerAdapter!!.isMediaPlayer) {
                mPlayerAdapter!!.onResumeActivity()
                updatePlayingInfo(true, false)
            }
        }
    }

    /**
     * Sets the song and its list, then initialises the player. Exceptions are only printed. The
     * views are updated through PlaybackListener, not here.
     */
    fun onSongSelected(deviceSong: PlayerSong, deviceSongs: List<PlayerSong>) {
        try {
            mPlayerAdapter!!.setCurrentSong(deviceSong, deviceSongs)
            mPlayerAdapter!!.initMediaPlayer()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The previous button calls instantReset on the adapter.
     */
    private fun skipPrev() {
        if (checkIsPlayer()) {
            mPlayerAdapter!!.instantReset()
        }
    }

    private fun forcePause() {
        if (checkIsPlayer()) {
            mPlayerAdapter!!.forcePause()
        }
    }

    private fun resumeOrPause() {
        if (checkIsPlayer()) {
            mPlayerAdapter!!.resumeOrPause()
        }
    }

    /**
     * Skips forward by passing true to skip.
     */
    private fun skipNext() {
        if (checkIsPlayer()) {
            mPlayerAdapter!!.skip(true)
        }
    }

    /**
     * Each transport control acts only when this returns true.
     */
    private fun checkIsPlayer(): Boolean {
        return mPlayerAdapter!!.isMediaPlayer
    }

    /**
     * The mini controller and the expanded panel use separate ids but share the same handlers.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.btnNext -> skipNext()
            R.id.btnPrevious -> skipPrev()
            R.id.btnPlayPause -> resumeOrPause()
            R.id.buttonNext -> skipNext()
            R.id.buttonPrevious -> skipPrev()
            R.id.buttonPlayPause -> resumeOrPause()
            // A download is offered unless the file exists and the song is also recorded for this
            // user. This is the same condition that dims the button.
            R.id.buttonDownload -> {
                if (FileUtils.CheckFileExist(
                        this@MainActivity,
                        HashUtils.sha1(mPlayerAdapter!!.currentSong!!.id.toString())
                    )
                ) {
                    if (OfflineSongsDbHelper(this@MainActivity).checkOfflineSong(
                            mPlayerAdapter!!.currentSong!!.id,
                            PrefUtil.getStringWithKey(PrefUtil.USER_ID)
                        )
                    ) {
                        val toast =
                            Toast.makeText(this@MainActivity, "Already Downloaded", Toast.LENGTH_SHORT)
                        toast.show()
                    } else {
                        downloadSong()
                    }
                } else {
                    downloadSong()
                }

            }
            // Favouriting needs a network connection. Offline taps only show a toast.
            R.id.buttonFav -> if (NetworkConnection.isOnline(this)) {
                saveFavSong()
            } else {
                val toast =
                    Toast.makeText(
                        this@MainActivity,
                        "Check Your Internet Connection",
                        Toast.LENGTH_SHORT
                    )
                toast.show()
            }
            R.id.buttonSuffle -> setShuffle()
            R.id.buttonRepeat -> repeatSong()
        }
    }

    /**
     * Fades the mini controller as the panel opens. Offset 0 (collapsed) gives alpha 1, 0.25 gives
     * 0.75, and 1 (expanded) gives alpha 0 and hides the view.
     */
    override fun onPanelSlide(panel: View?, slideOffset: Float) {
        setMiniPlayerAlphaProgress(slideOffset)
    }

    private fun setMiniPlayerAlphaProgress(progress: Float) {
        if (miniController == null) return
        var alpha = 1 - progress
        miniController!!.alpha = alpha
        miniController!!.visibility =
            if (alpha == 0f) View.GONE else View.VISIBLE
    }

    /**
     * An ANCHORED panel is collapsed straight away, so the panel settles only in COLLAPSED or
     * EXPANDED.
     */
    override fun onPanelStateChanged(
        panel: View?,
        previousState: PanelState?,
        newState: PanelState?
    ) {
        when (newState) {
            PanelState.COLLAPSED -> onPanelCollapsed(panel!!)
            PanelState.EXPANDED -> onPanelExpanded(panel!!)
            PanelState.ANCHORED -> collapsePanel()
            else -> {
            }
        }
    }

    fun onPanelCollapsed(slidingUpPanelLayout: View) {}
    fun onPanelExpanded(slidingUpPanelLayout: View) {}
    fun expandPanel() {
        slidingUpPanelLayout!!.panelState = PanelState.EXPANDED
    }

    private fun collapsePanel() {
        slidingUpPanelLayout!!.panelState = PanelState.COLLAPSED
    }

    /**
     * The favourite icon follows the status returned by the server, not a local toggle. On
     * success, OnSaveFavourite(true) is published on RxBus so subscribers can refresh.
     */
    private fun saveFavSong() {
        val token = PrefUtil.getToken()
        try {
            apiService.saveFavSong(("Bearer ${token}"), mPlayerAdapter!!.currentSong!!.id)
                .enqueue(object : Callback<SaveFavSongModel> {
                    override fun onFailure(call: Call<SaveFavSongModel>, t: Throwable) {
                        val toast =
                            Toast.makeText(this@MainActivity, t.message.toString(), Toast.LENGTH_SHORT)
                        toast.show()
                    }

                    override fun onResponse(
                        call: Call<SaveFavSongModel>,
                        response: Response<SaveFavSongModel>
                    ) {
                        if (response.isSuccessful) {
                            val favSongResponse = response.body()!!
                            sliderFavourite!!.setImageResource(if (favSongResponse.status == "favourite") R.drawable.ic_favorite_fill else R.drawable.fav_border)
                            RxBus.publish(RxBusEvent.OnSaveFavourite(true))
                        } else {
                            val toast =
                                Toast.makeText(
                                    this@MainActivity,
                                    "Server response Error",
                                    Toast.LENGTH_SHORT
                                )
                            toast.show()
                        }
                    }
                })
        } catch (e: NetworkErrorException) {
            val toast =
                Toast.makeText(this@MainActivity, "Server Error, try again", Toast.LENGTH_SHORT)
            toast.show()
        }
    }

    private fun setShuffle() {
        // Toggles between SHUFFLE_MODE_OFF and SHUFFLE_MODE_ON. Any value other than
        // SHUFFLE_MODE_OFF becomes SHUFFLE_MODE_OFF.
        if (mPlayerAdapter!!.shuffleState
            == PlaybackInfoListener.State.SHUFFLE_MODE_OFF
        ) {
            mPlayerAdapter!!.setShuffle(PlaybackInfoListener.State.SHUFFLE_MODE_ON)
        } else {
            mPlayerAdapter!!.setShuffle(PlaybackInfoListener.State.SHUFFLE_MODE_OFF)
        }
    }

    /**
     * Cycles the adapter's repeat mode. The icon is drawn in updatePlayingStatus.
     */
    private fun repeatSong() {
        mPlayerAdapter!!.repeatToggle()
    }

    /**
     * A song with no download_link gets a purchase notice only. Otherwise a confirmation dialog
     * asks first, then checks the read-storage permission. If it is missing, storage permissions
     * are requested with code 1, and onRequestPermissionsResult handles the answer.
     */
    private fun downloadSong() {
        val alertDialog: AlertDialog.Builder =
            AlertDialog.Builder(this@MainActivity, R.style.CustomDialog)
        if (mPlayerAdapter!!.currentSong!!.download_link == null) {
            alertDialog.setTitle("Purchase")
            alertDialog.setMessage("If you want to download, you must purchase this album.")
            alertDialog.setPositiveButton("OK") { dialog: DialogInterface?, which: Int -> }
        } else {
            alertDialog.setTitle("Download")
            alertDialog.setNeutralButton("Cancel") { dialog: DialogInterface?, which: Int -> }
            alertDialog.setMessage("Are you sure want to download!!!")
            alertDialog.setPositiveButton(
                "Ok",
                object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface, which: Int) {
                        if (ContextCompat.checkSelfPermission(
                                this@MainActivity,
                                Manifest.permission.READ_EXTERNAL_STORAGE
                            ) != PackageManager.PERMISSION_GRANTED
                        ) {
                            ActivityCompat.requestPermissions(
                                this@MainActivity,
                                arrayOf(
                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                                ),
                                1
                            )
                        } else {
                            startDownloadWithService(mPlayerAdapter!!.currentSong)
                        }
                        di.dismiss()
                    }
                }
            )
        }
        val alertDialog1: AlertDialog = alertDialog.create()
        alertDialog1.show()
    }


    /**
     * The single song is wrapped in a list and sent as JSON under the key "TRACK_URL" to
     * DownloaderService.
     */
    private fun startDownloadWithService(currentSong: PlayerSong?) {
        val mediaDownloadList: List<PlayerSong> = listOf(currentSong!!)

        /* start download service */
        startService(
            Intent(
                this@MainActivity,
                DownloaderService::class.java
            ).putExtra("TRACK_URL", Gson().toJson(mediaDownloadList))
        )
    }

    /**
     * With request code 1, a denied first permission finishes the activity. Every other result
     * starts the download for the current song.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 1 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_DENIED) {
            finish()
        } else {
            startDownloadWithService(mPlayerAdapter!!.currentSong)
        }
    }


    /**
     * Collapses an expanded panel first. Only a second back press leaves the activity.
     */
    override fun onBackPressed() {
        if (slidingUpPanelLayout!!.panelState
            == PanelState.EXPANDED
        ) {
            collapsePanel()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * An inner class, so it can update the activity's views directly from adapter callbacks.
     */
    inner class PlaybackListener : PlaybackInfoListener() {
        /**
         * The position is written straight into progress, so it shares the milliseconds that
         * toChangeMillisecond used to set max.
         */
        override fun onPositionChanged(position: Int) {
            if (!mUserIsSeeking) {
                sliderSeekBar!!.progress = position
            }
        }

        /**
         * The buttons are redrawn on every state change before the start check below.
         */
        override fun onStateChanged(state: Int) {
            updatePlayingStatus()
            // For any state other than RESUMED or PAUSED, this starts the media player and posts
            // the foreground notification through updatePlayingInfo.
            if (mPlayerAdapter!!.state != PlaybackInfoListener.State.RESUMED && mPlayerAdapter!!.state != PlaybackInfoListener.State.PAUSED) {
                updatePlayingInfo(false, true)
            }
        }

        override fun onPlaybackCompleted() {}
    }

    /**
     * These members are static, so the list outlives any one activity instance. Each fragment type
     * has its own add overload, and duplicates are kept: a fragment added twice is notified twice.
     */
    companion object {
        var connectivityReceiverListener: ConnectivityReceiverListener? = null
        var connectivityListenerList: MutableList<ConnectivityReceiverListener> = ArrayList()
        fun addConnectivityListener(albumDetailFragment: AlbumDetailFragment) {
            connectivityListenerList.add(albumDetailFragment)
        }

        fun addConnectivityListener(albumFragment: AlbumFragment) {
            connectivityListenerList.add(albumFragment)
        }

        fun addConnectivityListener(mvAlbumsFragment: MvAlbumsFragment) {
            connectivityListenerList.add(mvAlbumsFragment)
        }

        /**
         * ArrayList.remove drops only the first matching entry. The single
         * connectivityReceiverListener field is cleared only when it is the same instance.
         */
        fun removeConnectivityListener(listener: ConnectivityReceiverListener) {
            connectivityListenerList.remove(listener)
            if (connectivityReceiverListener === listener) connectivityReceiverListener = null
        }
    }
}
