/*
 * Shows one music-video album: its title, song count, price, like state and song list, and plays
 * the album's videos in an ExoPlayer view. onViewCreated wires the buttons and, if online, creates
 * the player; getMVAlbumSongs then fetches the album whose id came through newInstance. The
 * response fills the views, checkBuyOwn turns the songs into PlayerSong entries with paid or demo
 * links depending on album status, and prepareMediaSource queues them as one concatenated source.
 * Row clicks seek the player to that window, the fullscreen button hands the list and position to
 * ExoPlayerFullScreenActivity, and onActivityResult resumes where that activity stopped.
 */
package com.tech.mymusicapp.fragment

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.share.Sharer
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.ShareDialog
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.source.ConcatenatingMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.gson.Gson
import com.tech.mymusicapp.InterfaceClass.RecyclerItemClick
import com.tech.mymusicapp.R
import com.tech.mymusicapp.adapter.SongRecyclerAdapter
import com.tech.mymusicapp.models.SaveLikeModel
import com.tech.mymusicapp.playback.PlayerSong
import com.tech.mymusicapp.remote_model.Song
import com.tech.mymusicapp.remote_model.SongByAlbumId
import com.tech.mymusicapp.sandBox.ExoPlayerFullScreenActivity
import com.tech.mymusicapp.service.APIInitiate
import com.tech.mymusicapp.service.APIService
import com.tech.mymusicapp.utils.DownloadAlertDialog
import com.tech.mymusicapp.utils.NetworkConnection
import com.tech.mymusicapp.utils.PaymentPopUpDialog
import com.tech.mymusicapp.utils.PrefUtil

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The fragment serves as the list's click handler and as the player's event listener; of the
 * player callbacks, only onPlayerError does anything.
 */
class MvAlbumDetailFragment : Fragment(), RecyclerItemClick, Player.EventListener {

    var position = 0

    lateinit var token: String
    var currentSong: Song? = null
    /**
     * The media source is built from this list in order, so the player's window index doubles as
     * an index into it, for example in the fullscreen handler.
     */
    var mvSongList: List<Song>? = null
    private var albumId: Int? = null
    lateinit var btnBuyNow: LinearLayout
    lateinit var songCount: TextView
    lateinit var songsRecycler: RecyclerView
    lateinit var albumTitle: TextView
    lateinit var price: TextView
    lateinit var btnShare: LinearLayout
    /**
     * Found inside the player's controller view, and set only when the device was online at view
     * creation.
     */
    private var mFullScreenButton: FrameLayout? = null
    var songs: SongByAlbumId? = null
    lateinit var btnDownload: LinearLayout
    lateinit var apiService: APIService
    var shareUrl: String? = null
    var callbackManager: CallbackManager? = null
    var shareDialog: ShareDialog? = null
    lateinit var mvAlbumLikeBtn: ImageView
    private var songAdapter: SongRecyclerAdapter? = null
    lateinit var noConnection: LinearLayout
    lateinit var viewDetail: LinearLayout

    // ExoPlayer
    private var playerView: PlayerView? = null
    /**
     * Null until initializePlayer runs, null again after releasePlayer, and never created when the
     * device was offline at view creation.
     */
    private var player: SimpleExoPlayer? = null
    /**
     * Copied into the player by prepareMediaSource and changed only by releasePlayer. As a result,
     * the player is paused after the album loads, even though onResume set it to play earlier.
     */
    private var playWhenReady = false
    private var currentWindow = 0
    private var playbackPosition = 0L
    /**
     * checkBuyOwn appends to this same list and returns it, so the download dialog and the
     * fullscreen intent see the entries built from the last album load.
     */
    private var playerSongList: MutableList<PlayerSong> = mutableListOf()
    /**
     * The fullscreen activity must answer request 101 with result 202 to be handled as a player
     * return; any other pair goes to the Facebook callbackManager.
     */
    var REQUEST_CODE = 101
    var RESULT_CODE = 202
    /**
     * Prefix for every song_link, taken from the album response.
     */
    var albumBaseUrl: String? = null

    /**
     * Logs the typed cause for source, renderer and unexpected errors, then the error itself; any
     * other type only gets the final log. error!! assumes the player always passes an error.
     */
    override fun onPlayerError(error: ExoPlaybackException?) {
        when (error!!.type) {
            ExoPlaybackException.TYPE_SOURCE -> Log.e(
                "PlayerError: ",
                "TYPE_SOURCE: " + error.sourceException.message
            )

            ExoPlaybackException.TYPE_RENDERER -> Log.e(
                "PlayerError: ",
                "TYPE_RENDERER: " + error.rendererException.message
            )

            ExoPlaybackException.TYPE_UNEXPECTED -> Log.e(
                "PlayerError: ",
                "TYPE_UNEXPECTED: " + error.unexpectedException.message
            )
        }
        Log.i("PlayerError", error.toString())
    }


    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    /**
     * callbackManager and shareDialog are created here, before any click or activity result can
     * use them with !!. Without arguments albumId stays null, and getMVAlbumSongs dereferences it
     * with !!.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        callbackManager = CallbackManager.Factory.create()
        shareDialog = ShareDialog(this)
        PrefUtil.getSharedPreference(context!!)

        arguments?.let {
            albumId = it.getInt(ARG_ALBUM_ID)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_mvalbum_detail, container, false)

        // Every lateinit view must be assigned here, because onViewCreated uses them directly.
        playerView = view.findViewById(R.id.exoPlayer_mvalbum)
        getViewFindId(view)

        return view
    }

    private fun getViewFindId(view: View?) {
        albumTitle = view!!.findViewById(R.id.mvToolbarTitle)
        songCount = view.findViewById(R.id.songCount)
        songsRecycler = view.findViewById(R.id.songsRecyclerView)
        price = view.findViewById(R.id.amount)
        btnBuyNow = view.findViewById(R.id.album_mv_buyNow)
        btnShare = view.findViewById(R.id.album_mv_btnShare)
        btnDownload = view.findViewById(R.id.mvalbumDownload)
        mvAlbumLikeBtn = view.findViewById(R.id.mvAlbumLikeBtn)
        noConnection = view.findViewById(R.id.noConnection)
        viewDetail = view.findViewById(R.id.viewDetail)
    }

    @SuppressLint("CutPasteId", "ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Used by postLike; getMVAlbumSongs builds its own local instance.
        apiService = APIInitiate.client.create(APIService::class.java)

        val progressBar: ProgressBar =
            requireView().findViewById(R.id.mv_detail_progressbar)


        requireView().findViewById<Toolbar>(R.id.mv_detail_toolbar).apply {
            // The back arrow delegates to the host's back handling; the cast requires an
            // AppCompatActivity host.
            setNavigationOnClickListener { (this@MvAlbumDetailFragment.context as AppCompatActivity).onBackPressed() }
        }
        songAdapter = SongRecyclerAdapter(context!!)
        songAdapter?.setOnRecyclerItemClick(this)

        songsRecycler.adapter = songAdapter
        songsRecycler.layoutManager = LinearLayoutManager(songsRecycler.context)
        songsRecycler.hasFixedSize()

        // This single check decides whether a player exists at all. Offline, only the
        // no-connection panel and progress bar show, and the player stays null for the fragment's
        // lifetime.
        if (NetworkConnection.isOnline(context!!)) {
            viewDetail.visibility = View.VISIBLE
            noConnection.visibility = View.GONE
            initializePlayer()
            mFullScreenButton = playerView!!.findViewById<PlayerControlView>(R.id.exo_controller).findViewById(R.id.exo_fullscreen_button)
            // Pauses playback and passes three things: the position in milliseconds, the JSON of
            // playerSongList, and the current window index. onActivityResult reads back PLAYER_POS
            // and SongPos.
            mFullScreenButton!!.setOnClickListener {
                player!!.playWhenReady = false
                val currentWindowIndex = player!!.currentWindowIndex

                currentSong = mvSongList!![currentWindowIndex]
                val intent = Intent(context, ExoPlayerFullScreenActivity::class.java)
                intent.putExtra("PLAYER_POS", player!!.currentPosition)
                intent.putExtra("SongList", Gson().toJson(playerSongList))
                intent.putExtra("position", currentWindowIndex)

                startActivityForResult(intent, REQUEST_CODE)
            }

        } else {
            viewDetail.visibility = View.GONE
            noConnection.visibility = View.VISIBLE
            progressBar.visibility = View.VISIBLE
        }

        // The dialog receives the album id and whatever price text the amount view currently
        // shows. Playback pauses when a player view exists.
        btnBuyNow.setOnClickListener {
            val purchases = PaymentPopUpDialog(
                albumId,
                requireView().findViewById<TextView>(R.id.amount).text.toString(),
                context!!
            )
            purchases.window!!.attributes.windowAnimations = R.style.DialogAnimation
            purchases.show()

            if (playerView != null) {
                player!!.playWhenReady = false
                player!!.playbackState
            }
        }

        btnShare.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The Facebook callback is registered again on every click, and only success gives
                // feedback, as a toast.
                shareDialog!!.registerCallback(
                    callbackManager,
                    object : FacebookCallback<Sharer.Result> {
                        override fun onSuccess(result: Sharer.Result?) {
                            Toast.makeText(
                                requireActivity(),
                                "Shared to Facebook",
                                Toast.LENGTH_SHORT
                            ).show()
                        }


                        override fun onCancel() {
                        }

                        override fun onError(error: FacebookException) {
                        }

                    })

                // shareUrl is filled by getMVAlbumSongs, so sharing links the album only after a
                // successful load.
                val content = ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(shareUrl))
                    .build()

                if (ShareDialog.canShow(ShareLinkContent::class.java)) {
                    shareDialog!!.show(content)
                }
            }

        })

        btnDownload.setOnClickListener {
            // The dialog gets playerSongList. getMVAlbumSongs shows this button for Free or Own
            // albums, whose entries carry paid links.
            DownloadAlertDialog.createForMvAlbum(
                context!!,
                playerSongList,
                "Download",
                "Are you sure want to download all mv songs?",
                "OK",
                "Cancel"
            )
        }

        // The like request is sent only when online; otherwise a toast explains why.
        mvAlbumLikeBtn.setOnClickListener {
            if (NetworkConnection.isOnline(context!!)) {
                postLike()
            } else {
                Toast.makeText(
                    requireActivity(),
                    "Check Internet Connection",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        // The album request runs after all listeners are in place, whether or not the device is
        // online.
        getMVAlbumSongs()
    }


    /**
     * The server's answer decides the display: status "like" shows the filled icon in
     * button_color, and anything else shows the outline icon in whiteDark. The count always comes
     * from total; for example, total 5 reads "5 Like". A failure toasts its message, and parse
     * errors are swallowed.
     */
    fun postLike() {
        val token = PrefUtil.getToken()

        apiService.saveLike("Bearer $token", albumId.toString())
            .enqueue(object : Callback<SaveLikeModel> {
                override fun onFailure(call: Call<SaveLikeModel>, t: Throwable) {
                    Toast.makeText(requireActivity(), t.message.toString(), Toast.LENGTH_SHORT)
                        .show()
                }

                override fun onResponse(
                    call: Call<SaveLikeModel>,
                    response: Response<SaveLikeModel>
                ) {
                    if (response.isSuccessful) {
                        try {
                            val likeModel = response.body()!!
                            if (likeModel.status == "like") {

                                mvAlbumLikeBtn.setImageResource(R.drawable.like_fill)
                                requireView().findViewById<TextView>(R.id.txt_mv_like).text =
                                    likeModel.total.toString() + " Like"
                                requireView().findViewById<TextView>(R.id.txt_mv_like)
                                    .setTextColor(getResources().getColor(R.color.button_color))

                            } else {
                                mvAlbumLikeBtn.setImageResource(R.drawable.like)
                                requireView().findViewById<TextView>(R.id.txt_mv_like).text =
                                    likeModel.total.toString() + " Like"
                                requireView().findViewById<TextView>(R.id.txt_mv_like)
                                    .setTextColor(getResources().getColor(R.color.whiteDark))

                            }
                        } catch (e: Exception) {
                        }
                    }
                }

            })
    }


    /**
     * Registers the fragment as listener and attaches the player to the view; no media is set
     * until prepareMediaSource runs.
     */
    private fun initializePlayer() {
        player = ExoPlayerFactory.newSimpleInstance(context)
        player!!.addListener(this)
        playerView!!.player = player
    }

    /**
     * Builds one progressive source per song, in list order, so window i plays songList[i]. Each
     * URL is albumBaseUrl followed directly by song_link, and each source is tagged with the song
     * id.
     */
    private fun buildMediaSource(songList: List<PlayerSong>): MediaSource {
        val dataSource: DataSource.Factory = DefaultHttpDataSourceFactory("test")
        val mediaSource = ConcatenatingMediaSource()
        for ((i, song) in songList.withIndex()) {
            val mvUrl = this.albumBaseUrl + song.song_link

            val tempMedia = ProgressiveMediaSource.Factory(dataSource)
                .setTag(song.id)
                .createMediaSource(Uri.parse(mvUrl))


            mediaSource.addMediaSource(tempMedia)

        }
        return mediaSource
    }

    /**
     * player!! requires initializePlayer to have run, meaning the device was online at view
     * creation.
     */
    private fun prepareMediaSource(mvSongList: List<PlayerSong>) {
        val mediaSource = buildMediaSource(mvSongList)
        player!!.prepare(mediaSource)
        player!!.playWhenReady = playWhenReady
    }

    /**
     * Saves position, window and play state before releasing, then clears the field so later
     * null-safe calls do nothing.
     */
    private fun releasePlayer() {
        player?.let { exoPlayer ->
            playbackPosition = exoPlayer.currentPosition
            currentWindow = exoPlayer.currentWindowIndex
            playWhenReady = exoPlayer.playWhenReady
            exoPlayer.release()
            player = null
        }
    }

    /**
     * Null-safe, so it does nothing when there is no player. It does not restore the saved
     * position.
     */
    override fun onResume() {
        super.onResume()
        player?.playWhenReady = true
    }

    override fun onPause() {
        super.onPause()
        player?.playWhenReady = false

    }

    override fun onDestroy() {
        super.onDestroy()
        releasePlayer()
    }

    companion object {

        private const val ARG_ALBUM_ID = "param2"

        /**
         * The only way shown to pass the album id; it is stored under ARG_ALBUM_ID.
         */
        fun newInstance(albumId: Int) =
            MvAlbumDetailFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_ALBUM_ID, albumId)
                }
            }
    }

    /**
     * The row position is used as the window index. A different row seeks to that window's default
     * start (C.TIME_UNSET) and plays, while the current row only toasts "Playing". player!!
     * requires a player created while online.
     */
    override fun onItemClick(view: View, position: Int) {
        if (NetworkConnection.isOnline(context!!)) {
            if (player!!.currentWindowIndex != position) {
                player!!.seekTo(position, C.TIME_UNSET)
                player!!.playWhenReady = true
            } else {
                Toast.makeText(requireActivity(), "Playing", Toast.LENGTH_SHORT).show()
            }
        } else {
            Toast.makeText(requireActivity(), "Check Internet Connection", Toast.LENGTH_SHORT).show()
        }

    }

    /**
     * The views and player are filled only when the response holds a non-empty song list. It also
     * sets the shared APIInitiate.ALBUM_BASE_URL, which other code may read.
     */
    private fun getMVAlbumSongs() {

        token = PrefUtil.getToken()

        val apiService = APIInitiate.client.create(APIService::class.java)

        apiService.getSongByAlbumId("Bearer $token", albumId!!)
            .enqueue(object : Callback<SongByAlbumId> {
                override fun onResponse(
                    call: Call<SongByAlbumId>,
                    response: Response<SongByAlbumId>
                ) {
                    if (response.isSuccessful) {
                        try {
                            songs = response.body()
                            if (!songs?.song.isNullOrEmpty()) {
                                albumBaseUrl = songs!!.base_url
                                APIInitiate.ALBUM_BASE_URL = songs?.base_url.toString()
                                shareUrl = songs?.share_url

                                songCount.text = songs!!.total_songs.toString()

                                val songAlbum = songs?.album

                                albumTitle.text = songAlbum?.album_title
                                requireView().findViewById<TextView>(R.id.txt_mv_like).text =
                                    songs!!.album!!.like_count.toString() + " Like"

                                if (songs!!.album!!.user_status.equals("like")) {
                                    mvAlbumLikeBtn.setImageResource(R.drawable.like_fill)
                                    requireView().findViewById<TextView>(R.id.txt_mv_like)
                                        .setTextColor(getResources().getColor(R.color.button_color))
                                } else {
                                    mvAlbumLikeBtn.setImageResource(R.drawable.like)
                                    requireView().findViewById<TextView>(R.id.txt_mv_like)
                                        .setTextColor(getResources().getColor(R.color.whiteDark))
                                }


                                // Free or Own hides the buy button, shows download, and gives the
                                // player paid links. Pending dims the buy button to alpha 0.5 and
                                // makes it unclickable. Any other status leaves both buttons as
                                // laid out.
                                val isBuyOrFree =
                                    songAlbum?.album_status == "Free" || songAlbum?.album_status == "Own"
                                if (isBuyOrFree) {
                                    btnBuyNow.visibility = View.GONE
                                    btnDownload.visibility = View.VISIBLE
                                }
                                if (songAlbum!!.album_status == "Pending") {
                                    btnBuyNow.isClickable = false
                                    btnBuyNow.alpha = 0.5f
                                }
                                price.text = songAlbum.price.toString()

                                mvSongList = songs!!.song
                                if (mvSongList!!.isNotEmpty()) {
                                    playerSongList =
                                        checkBuyOwn(isBuyOrFree, mvSongList!!)
                                    currentSong = mvSongList!![0]

                                    // Without a player, player!! throws here, the catch swallows
                                    // it, and the adapter below is never filled.
                                    prepareMediaSource(playerSongList)

                                    songAdapter!!.addSongs(mvSongList!!)
                                }
                            }
                        } catch (e: Exception) {
                        }

                    }
                }

                override fun onFailure(call: Call<SongByAlbumId>, t: Throwable) {
                }

            })
    }

    /**
     * Copies each song's fields, in order. When isbuy is true, the duration and link switch to the
     * paid values and pdl gets the paid link; otherwise the demo values stay and pdl is null.
     * Entries are appended to the playerSongList field rather than to a fresh list.
     */
    private fun checkBuyOwn(
        isbuy: Boolean,
        mvSongList: List<Song>
    ): MutableList<PlayerSong> {
        mvSongList.forEach {
            val artist_name = it.artist_name
            var demo_song_duration = it.demo_song_duration
            var demo_song_link = it.demo_song_link
            val title = it.title
            val file_type = it.file_type
            val id = it.id
            val image_lyrics = it.image_lyrics
            var pdl: String? = null
            if (isbuy) {
                demo_song_duration = it.paid_song_duration
                demo_song_link = it.paid_song_link
                pdl = it.paid_song_link
            }
            val song_user_status = it.song_user_status
            playerSongList.add(
                PlayerSong(
                    artist_name,
                    demo_song_duration,
                    file_type,
                    id,
                    image_lyrics,
                    demo_song_link,
                    pdl,
                    title,
                    song_user_status
                )
            )
        }
        return playerSongList
    }

    /**
     * A fullscreen return seeks to the start of window SongPos, then to PLAYER_POS milliseconds
     * within it, and resumes. For example, SongPos 2 and PLAYER_POS 45000 resume the third video
     * at 45 s. Any other result is forwarded to the Facebook callbackManager, which completes the
     * share flow.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE && resultCode == RESULT_CODE) {
            val playerPosition = data!!.getLongExtra("PLAYER_POS", 0)
            val position = data.getIntExtra("SongPos", 0)
            player!!.seekTo(position, C.TIME_UNSET)
            player!!.seekTo(playerPosition)
            player!!.playWhenReady = true
        } else {
            callbackManager!!.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * This and the player callbacks below it are no-ops.
     */
    override fun onIsPlayingChanged(isPlaying: Boolean) {
    }

    override fun onLoadingChanged(isLoading: Boolean) {
    }

    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters?) {
    }

    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
    }

    override fun onPositionDiscontinuity(reason: Int) {
    }

    override fun onSeekProcessed() {
    }

    override fun onTimelineChanged(timeline: Timeline?, manifest: Any?, reason: Int) {
    }

    override fun onTracksChanged(
        trackGroups: TrackGroupArray?,
        trackSelections: TrackSelectionArray?
    ) {
    }

}
