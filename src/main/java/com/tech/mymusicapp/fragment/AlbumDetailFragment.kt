/*
 * Shows one album from the server: title, cover, price, like count and songs, with buttons to buy,
 * share to Facebook, download every song and like. onViewCreated wires the buttons and calls
 * getSong when online. getSong fills the header and, through checkBuyOwn, builds playerSongList,
 * which onItemClick hands to MusicPlayerRemote and the download button hands to
 * DownloadAlertDialog. The album status in the response decides whether that list holds demo or
 * full tracks. An RxBus subscription keeps the adapter's highlighted row in step with the player
 * until onDestroy disposes it, and MainActivity's connectivity callback reruns getSong when the
 * network comes back.
 */
package com.tech.mymusicapp.fragment

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.share.Sharer
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.ShareDialog
import com.tech.mymusicapp.InterfaceClass.RecyclerItemClick
import com.tech.mymusicapp.MainActivity
import com.tech.mymusicapp.MusicPlayerRemote
import com.tech.mymusicapp.R
import com.tech.mymusicapp.RxBus.RxBus
import com.tech.mymusicapp.RxBus.model.RxBusEvent
import com.tech.mymusicapp.adapter.SongRecyclerAdapter
import com.tech.mymusicapp.models.SaveLikeModel
import com.tech.mymusicapp.playback.PlayerSong
import com.tech.mymusicapp.remote_model.Song
import com.tech.mymusicapp.remote_model.SongByAlbumId
import com.tech.mymusicapp.service.APIInitiate
import com.tech.mymusicapp.service.APIService
import com.tech.mymusicapp.utils.DownloadAlertDialog
import com.tech.mymusicapp.utils.NetworkConnection
import com.tech.mymusicapp.utils.PaymentPopUpDialog
import com.tech.mymusicapp.utils.PrefUtil

import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

import java.util.ArrayList

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Bundle key for the album id. newInstance writes it and onCreate reads it back.
 */
private const val ARG_ALBUM_ID = "param2"

class AlbumDetailFragment : Fragment(), RecyclerItemClick,
    MainActivity.ConnectivityReceiverListener {

    private var albumId: Int? = null
    private var songAdapter: SongRecyclerAdapter? = null
    /**
     * Assigned in onViewCreated. onDestroy reads it without a check, so the view must have been
     * created before the fragment is destroyed.
     */
    private lateinit var refreshDisposable: Disposable
    lateinit var apiService: APIService
    lateinit var title: TextView
    lateinit var songCount: TextView
    lateinit var albumCover: ImageView
    lateinit var songsRecycler: RecyclerView
    lateinit var price: TextView
    lateinit var btnBuyNow: LinearLayout
    lateinit var btnShare: LinearLayout
    lateinit var btnDownload: LinearLayout
    lateinit var songLikeBtn: ImageView
    var shareDialog: ShareDialog? = null
    /**
     * Receives Facebook's activity results in onActivityResult and routes them to the
     * FacebookCallback that the share button registers on shareDialog.
     */
    var callbackManager: CallbackManager? = null
    var sharedPref: SharedPreferences? = null
    /**
     * Songs from the latest successful getSong, in server order.
     */
    var songList: List<Song>? = null
    lateinit var token: String
    lateinit var noSong: TextView
    lateinit var noconnection: LinearLayout
    lateinit var viewDetail: NestedScrollView
    lateinit var albumLoadingBar: ProgressBar

    /**
     * Cleared and rebuilt by checkBuyOwn on each successful fetch. Index i is the PlayerSong for
     * adapter row i.
     */
    var playerSongList: MutableList<PlayerSong> = ArrayList()
    /**
     * share_url from the latest getSong response. It stays null until a response arrives.
     */
    var shareUrl: String? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // The fragment joins MainActivity's listener list and also becomes its single
            // connectivityReceiverListener. onDestroy removes it only from the list.
            MainActivity.addConnectivityListener(this)
            MainActivity.connectivityReceiverListener = this
        } catch (e: ClassCastException) {
            e.printStackTrace()
        }
    }

    override fun onDetach() {
        super.onDetach()
    }

    companion object {

        /**
         * albumId is kept in the albumId field, the id sent to getSongByAlbumId and saveLike.
         */
        fun newInstance(albumId: Int): AlbumDetailFragment {
            val fragment = AlbumDetailFragment()
            val args = Bundle()

            args.putInt(ARG_ALBUM_ID, albumId)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        MainActivity.removeConnectivityListener(this)
        if (!refreshDisposable.isDisposed) {
            refreshDisposable.dispose()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        callbackManager = CallbackManager.Factory.create()
        shareDialog = ShareDialog(this)
        apiService =
            APIInitiate.client.create(
                APIService::class.java
            )

        PrefUtil.getSharedPreference(
            context!!
        )
        // albumId is only set from the "param2" argument. getSong dereferences it with !!, so the
        // fragment must be built through newInstance.
        arguments?.let {
            // getInt returns 0 when the key is absent, so a bundle without it yields album id 0.
            albumId = it.getInt(ARG_ALBUM_ID)
        }
    }

    /**
     * position is the adapter row and indexes playerSongList directly. Offline, nothing plays and
     * a toast is shown.
     */
    override fun onItemClick(view: View, position: Int) {
        if (isOnline()) {
            // When getMiniControllerState is true, expandPanel runs first and the song is selected
            // 400 ms later on this thread's Handler. Otherwise the song is selected at once.
            // Either way the whole list goes along as the queue.
            if ((activity as MainActivity).getMiniControllerState()) {
                (activity as MainActivity).expandPanel()

                Handler().postDelayed(Runnable {
                    MusicPlayerRemote.onSongSelected(
                        playerSongList.get(position),
                        playerSongList
                    )
                }, 400)

            } else {
                MusicPlayerRemote.onSongSelected(playerSongList.get(position), playerSongList)
            }
        } else {
            Toast.makeText(requireActivity(), "Check Internet Connection", Toast.LENGTH_SHORT)
                .show()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwards activity results from the Facebook share dialog to callbackManager, which calls
        // the FacebookCallback registered in the share click handler.
        callbackManager!!.onActivityResult(requestCode, resultCode, data)

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view =
            inflater.inflate(R.layout.fragment_album_detail, container, false)
        // Binds every lateinit view. The later callbacks read these fields, so this binding has to
        // run before them.
        getViewFindId(view)
        return view
    }

    private fun getViewFindId(view: View) {
        title = view.findViewById(R.id.toolbar_Title)
        songCount = view.findViewById(R.id.songCount)
        albumCover = view.findViewById(R.id.albumCover)
        songsRecycler = view.findViewById(R.id.songsRecyclerView)
        price = view.findViewById(R.id.amount)
        btnBuyNow = view.findViewById(R.id.album_buyNow)
        btnShare = view.findViewById(R.id.album_share)
        btnDownload = view.findViewById(R.id.albumDownload)
        noSong = view.findViewById(R.id.noSongsAlbum)
        noconnection = view.findViewById(R.id.noconnection)
        viewDetail = view.findViewById(R.id.viewDetail)
        albumLoadingBar = view.findViewById(R.id.albumLoadingBar)
        songLikeBtn = view.findViewById(R.id.SonglikeButton)
    }

    /**
     * True only when an active network exists and reports itself connected.
     */
    private fun isOnline(): Boolean {
        val cm =
            context!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val netInfo = cm.activeNetworkInfo
        return netInfo != null && netInfo.isConnected
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Toolbar>(R.id.toolbar)
            .setNavigationOnClickListener { (context as AppCompatActivity).onBackPressed() }

        songAdapter = SongRecyclerAdapter(context!!)
        songAdapter!!.setOnRecyclerItemClick(this)

        val recyclerView = requireView().findViewById<RecyclerView>(R.id.songsRecyclerView)
        if (recyclerView != null) {
            recyclerView.adapter = songAdapter
            recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
            recyclerView.hasFixedSize()
        }
        // Each OnUpdateSongPosition event from the player moves the adapter's highlighted row to
        // the given position and song id.
        refreshDisposable = RxBus.listen(RxBusEvent.OnUpdateSongPosition::class.java).subscribe(Consumer {
            songAdapter!!.updateSongPosition(it.position, it.id)
        })
        //buy now click action
        btnBuyNow.setOnClickListener {

            // The dialog gets the album id and the price text as currently displayed, which
            // getSong sets from data.price.
            val paymentPopUpDialog = PaymentPopUpDialog(albumId, price.text.toString(), context!!)

            paymentPopUpDialog.window!!.attributes.windowAnimations = R.style.DialogAnimation
            paymentPopUpDialog.show()


        }
        btnShare.setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View?) {
                // The callback is registered before the dialog is shown, so callbackManager can
                // route that share's result to it. Only success gives the user feedback.
                shareDialog!!.registerCallback(
                    callbackManager,
                    object : FacebookCallback<Sharer.Result?> {

                        override fun onSuccess(result: Sharer.Result?) {

                            Toast.makeText(requireActivity(), "Shared to Facebook", Toast.LENGTH_SHORT)
                                .show()
                        }

                        override fun onCancel() {

                        }

                        override fun onError(error: FacebookException) {

                        }
                    })
                val shareLinkContent =
                    ShareLinkContent.Builder().setContentUrl(Uri.parse(shareUrl)).build()
                // The dialog opens only when canShow reports that link content can be shared on
                // this device.
                if (ShareDialog.canShow(ShareLinkContent::class.java)) {
                    shareDialog!!.show(shareLinkContent)
                }
            }
        })
        btnDownload.setOnClickListener {
            // Offers the whole playerSongList for download, with the demo or full links that
            // checkBuyOwn chose.
            DownloadAlertDialog.createForAudio(
                context!!,
                playerSongList,
                "Download",
                "Are you sure want to download all songs?",
                "OK",
                "Cancel"
            )
        }
        songLikeBtn.setOnClickListener {
            if (isOnline()) {
                postLike()
            } else {
                Toast.makeText(requireActivity(), "Check Internet Connection", Toast.LENGTH_SHORT)
                    .show();
            }

        }
        // On first load, songs are fetched only when online. Otherwise the no-connection panel
        // stays up until onNetworkConnectionChanged reports a connection and fetches.
        if (NetworkConnection.isOnline(context!!)) {
            viewDetail.visibility = View.VISIBLE
            noconnection.visibility = View.GONE
            getSong()
        } else {
            viewDetail.visibility = View.GONE
            noconnection.visibility = View.VISIBLE
        }
        // If a song is already playing, its row is highlighted now instead of waiting for the next
        // RxBus event.
        if (MusicPlayerRemote.mPlayerAdapter!!.isPlaying) {

            if (songAdapter != null) {
                songAdapter!!.updateSongPosition(
                    MusicPlayerRemote.getCurrentSongIndex(),
                    MusicPlayerRemote.getCurrentSongId()
                )
            }
        }

    }

    /**
     * Requests the album's songs with the saved bearer token. A successful response fills the
     * header, like state, buttons, cover and list. A transport failure shows a toast. A
     * non-success status, or any exception while filling the view, leaves the screen as it was.
     */
    private fun getSong() {
        token = PrefUtil.token
        val apiService =
            APIInitiate.client.create(
                APIService::class.java
            )
        val call = apiService.getSongByAlbumId("Bearer $token", albumId!!)
        call.enqueue(object : Callback<SongByAlbumId> {
            override fun onResponse(
                call: Call<SongByAlbumId>,
                response: Response<SongByAlbumId>
            ) {
                if (response.isSuccessful) {
                    try {

                        albumLoadingBar.visibility = View.GONE
                        val resource = response.body()

                        // The response's base_url becomes the shared ALBUM_BASE_URL. A missing
                        // body or URL stores the text "null".
                        APIInitiate.ALBUM_BASE_URL = resource?.base_url.toString()
                        shareUrl = resource?.share_url
                        val data = resource?.album


                        requireView().findViewById<TextView>(R.id.toolbar_Title).text =
                            data?.album_title
                        var buyflag = false
                        // Free and Own both count as playable in full. buyflag true hides Buy now,
                        // shows Download and makes checkBuyOwn use paid links. With status
                        // Pending, for example, buyflag stays false, and Buy now stays visible but
                        // is dimmed to alpha 0.5 and made unclickable.
                        if (data?.album_status == "Free" || data?.album_status == "Own") {
                            buyflag = true
                        }
                        requireView().findViewById<TextView>(R.id.txt_song_like).text =
                            resource!!.album.like_count.toString() + " Like"

                        // user_status "like" means this user already liked the album, shown by the
                        // filled icon and accent colour. Any other value shows the outline icon in
                        // whiteDark.
                        if (resource.album.user_status.equals("like")) {
                            requireView().findViewById<ImageView>(R.id.SonglikeButton)
                                .setImageResource(R.drawable.like_fill)
                            requireView().findViewById<TextView>(R.id.txt_song_like).setTextColor(
                                resources.getColor(
                                    R.color.button_color
                                )
                            )
                        } else {
                            requireView().findViewById<ImageView>(R.id.SonglikeButton)
                                .setImageResource(R.drawable.like)
                            requireView().findViewById<TextView>(R.id.txt_song_like).setTextColor(
                                resources.getColor(
                                    R.color.whiteDark
                                )
                            )
                        }
                        if (buyflag) {
                            btnBuyNow.visibility = View.GONE
                            btnDownload.visibility = View.VISIBLE
                        }

                        if (data!!.album_status == "Pending") {
                            btnBuyNow.isClickable = false
                            btnBuyNow.alpha = 0.5f
                        }

                        // The cover URL is the response's base_url followed by the album's cover
                        // path, loaded with a cross-fade.
                        Glide.with(context!!)
                            .load(resource.base_url + data.album_cover_image)
                            .transition(
                                DrawableTransitionOptions.withCrossFade()
                            )
                            .into(albumCover)

                        songCount.text = resource.total_songs.toString()
                        price.text = data.price.toString()

                        songList = resource.song

                        // checkBuyOwn fills playerSongList before the adapter gets the songs. Both
                        // come from the same songList in the same order, so the adapter position
                        // passed to onItemClick indexes the matching PlayerSong.
                        if (!songList!!.isEmpty()) {
                            checkBuyOwn(buyflag, songList!!)
                            songsRecycler.visibility = View.VISIBLE
                            noSong.visibility = View.GONE
                            songAdapter!!.addSongs(songList!!)
                        } else {
                            songsRecycler.visibility = View.GONE
                            noSong.visibility = View.VISIBLE
                        }
                    } catch (e: Exception) {
                    }
                }
            }

            // Only transport errors reach this point. An HTTP error status goes to onResponse and
            // changes nothing.
            override fun onFailure(call: Call<SongByAlbumId>, t: Throwable) {
                Toast.makeText(requireActivity(), "Check Internet Connection", Toast.LENGTH_SHORT)
                    .show()
            }
        })
    }

    /**
     * Maps each Song to a PlayerSong in list order, clearing the list first so a refetch does not
     * duplicate entries. With buyflag false the player gets the demo link and demo duration, and
     * paidSongLink stays null. With buyflag true, both songLink and paidSongLink hold the paid
     * link and the paid duration is used.
     */
    private fun checkBuyOwn(buyflag: Boolean, songList: List<Song>) {

        playerSongList.clear()
        for ((position, value) in songList.withIndex()) {
            val artistName = value.artist_name
            var songDuration = value.demo_song_duration
            var songLink = value.demo_song_link
            val songTitle = value.title
            val fileType = value.file_type
            val songId = value.id
            val imageLyrics = value.image_lyrics
            var paidSongLink: String? = null

            // owned or free albums play the full paid track instead of the demo
            if (buyflag) {
                songDuration = value.paid_song_duration
                songLink = value.paid_song_link
                paidSongLink = value.paid_song_link
            }
            val songUserStatus = value.song_user_status
            val songPlayer = PlayerSong(
                artistName,
                songDuration,
                fileType,
                songId,
                imageLyrics,
                songLink,
                paidSongLink,
                songTitle,
                songUserStatus
            )
            playerSongList.add(songPlayer)
        }
    }

    /**
     * Called by MainActivity when connectivity changes. A reconnect refetches the album, which
     * also rebuilds playerSongList. A disconnect only swaps in the no-connection panel.
     */
    override fun onNetworkConnectionChanged(isConnected: Boolean) {
        if (isConnected) {
            viewDetail.visibility = View.VISIBLE
            noconnection.visibility = View.GONE
            getSong()
        } else {
            viewDetail.visibility = View.GONE
            noconnection.visibility = View.VISIBLE
        }
    }

    /**
     * Sends the album id as text to saveLike, and the server's reply sets the state. Status "like"
     * shows the filled icon and accent colour, and any other status shows the outline. Both show
     * the returned total, so total 12 gives "12 Like".
     */
    fun postLike() {
        val token = PrefUtil.token
        apiService.saveLike("Bearer $token", albumId.toString()).enqueue(object : Callback<SaveLikeModel> {
            override fun onResponse(
                call: Call<SaveLikeModel>,
                response: Response<SaveLikeModel>
            ) {
                if (response.isSuccessful) {
                    try {
                        val apiResponse = response.body()!!
                        if (apiResponse.status == "like") {

                            songLikeBtn.setImageResource(R.drawable.like_fill)
                            requireView().findViewById<TextView>(R.id.txt_song_like).text =
                                apiResponse.total.toString() + " Like"
                            requireView().findViewById<TextView>(R.id.txt_song_like).setTextColor(
                                resources.getColor(
                                    R.color.button_color
                                )
                            )
                        } else {

                            songLikeBtn.setImageResource(R.drawable.like)
                            requireView().findViewById<TextView>(R.id.txt_song_like).text =
                                apiResponse.total.toString() + " Like"
                            requireView().findViewById<TextView>(R.id.txt_song_like).setTextColor(
                                resources.getColor(
                                    R.color.whiteDark
                                )
                            )
                        }
                    } catch (e: Exception) {
                    }
                }

            }

            override fun onFailure(call: Call<SaveLikeModel>, t: Throwable) {
                // Shows the failure's message, or the text "null" when it has none.
                Toast.makeText(requireActivity(), t.message.toString(), Toast.LENGTH_SHORT).show()
            }


        })
    }

}
