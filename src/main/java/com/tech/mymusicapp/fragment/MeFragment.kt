/*
 * Shows the user's library summary screen: counts for all, favourite, offline, offline-video and
 * karaoke songs, plus four horizontal album rows for own audio, own video, pending audio and
 * pending video. On creation, pull-to-refresh and some RxBus events it checks connectivity. When
 * online it requests the home data, caches it in encrypted preferences and a JSON file, then
 * renders it; when offline it renders the copy kept in encrypted preferences. All rendering goes
 * through setUpHomeResponse, which also reads offline counts from the local database and stops the
 * refresh spinner. Panel taps open the matching list screens.
 */
package com.tech.mymusicapp.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.gson.Gson
import com.tech.mymusicapp.MainActivity
import com.tech.mymusicapp.NavigationManager
import com.tech.mymusicapp.R
import com.tech.mymusicapp.RxBus.RxBus
import com.tech.mymusicapp.RxBus.model.RxBusEvent
import com.tech.mymusicapp.activity.karaOke.KaraokeMoodActivity
import com.tech.mymusicapp.adapter.HorizontalAlbumRecyclerAdapter
import com.tech.mymusicapp.databaseSql.OfflineSongsDbHelper
import com.tech.mymusicapp.remote_model.Album
import com.tech.mymusicapp.remote_model.Home
import com.tech.mymusicapp.service.APIInitiate
import com.tech.mymusicapp.service.APIService
import com.tech.mymusicapp.utils.NetworkConnection
import com.tech.mymusicapp.utils.PrefUtil
import com.tech.mymusicapp.utils.WriteObjectFile
import com.tech.mymusicapp.utils.encrypt.EncryptedPrefUtil

import io.reactivex.disposables.Disposable

import java.util.ArrayList

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Implements View.OnClickListener so the four count panels share one onClick handler that
 * dispatches on view id; the karaoke panel uses its own lambda instead.
 */
class MeFragment : Fragment(), View.OnClickListener {
    private lateinit var ownTitle: TextView
    private lateinit var ownMVTitle: TextView
    private lateinit var pendingTitle: TextView
    private lateinit var pendingMVTitle: TextView

    private lateinit var allSongCount: TextView
    private lateinit var allMVCount: TextView
    private lateinit var offlineSongCount: TextView
    private lateinit var favSongsCount: TextView

    private lateinit var allSongPanel: ConstraintLayout
    private lateinit var allMVPanel: ConstraintLayout
    private lateinit var offlineSongPanel: ConstraintLayout
    private lateinit var favSongsPanel: ConstraintLayout
    private var albumsList: List<Album> = ArrayList()

    private lateinit var ownAudioRecycler: RecyclerView
    private var ownAlbumAdapter: HorizontalAlbumRecyclerAdapter? = null
    private lateinit var pendingAudioRecycler: RecyclerView
    private var pendingAlbumAdapter: HorizontalAlbumRecyclerAdapter? = null


    private lateinit var ownMVRecycler: RecyclerView
    private lateinit var pendingMVRecycler: RecyclerView
    private var ownMVAlbumAdapter: HorizontalAlbumRecyclerAdapter? = null
    private var pendingMVAlbumAdapter: HorizontalAlbumRecyclerAdapter? = null
    /**
     * Created in onCreate, which the fragment lifecycle runs before onCreateView, so it exists
     * when onCreateView first calls checkOnlineAndGetData.
     */
    lateinit var apiService: APIService
    private var imgUrl = ""
    /**
     * Both subscriptions are made in onCreateView and released in onDestroy.
     */
    private lateinit var favouriteDisposable: Disposable
    private lateinit var refreshDisposable: Disposable
    private lateinit var swipeRefreshMe: SwipeRefreshLayout
    private lateinit var karaokeLayout: ConstraintLayout
    private  lateinit var txtKaraokeCount: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        // attachToRoot is false because the fragment host adds the returned view to the container
        // itself.
        val view = inflater.inflate(R.layout.fragment_me, container, false)
        ownTitle = view.findViewById(R.id.ownTitle)
        ownMVTitle = view.findViewById(R.id.ownMVTitle)
        pendingTitle = view.findViewById(R.id.pendingTitle)
        pendingMVTitle = view.findViewById(R.id.pendingMVTitle)

        allSongCount = view.findViewById(R.id.allSongCount)
        allMVCount = view.findViewById(R.id.allMvSongCount)
        offlineSongCount = view.findViewById(R.id.offlineSongCount)
        favSongsCount = view.findViewById(R.id.favCount)

        allSongPanel = view.findViewById(R.id.allSongPanel)
        allMVPanel = view.findViewById(R.id.allMVPanel)
        offlineSongPanel = view.findViewById(R.id.offlineSongsPanel)
        favSongsPanel = view.findViewById(R.id.favSongsPanel)
        swipeRefreshMe = view.findViewById(R.id.swipeRefreshMe)
        txtKaraokeCount = view.findViewById(R.id.txt_karaok_count)
        karaokeLayout = view.findViewById(R.id.karaokeLayout)

        /////////// DropDown Audio//////////////////////////////
        ownAudioRecycler = view.findViewById(R.id.ownAlbumRecycler)
        pendingAudioRecycler = view.findViewById(R.id.pendingAlbumRecycler)
        // The four adapters are created fresh for each inflated view; context is non-null here
        // because the fragment is attached while its view is created.
        ownAlbumAdapter = HorizontalAlbumRecyclerAdapter(context!!)
        pendingAlbumAdapter = HorizontalAlbumRecyclerAdapter(context!!)

        ///////////////DropDown Video////////////////////////////
        ownMVRecycler = view.findViewById(R.id.OwnMVAlbumRecycler)
        pendingMVRecycler = view.findViewById(R.id.pendingMVAlbumRecycler)
        ownMVAlbumAdapter = HorizontalAlbumRecyclerAdapter(context!!)
        pendingMVAlbumAdapter = HorizontalAlbumRecyclerAdapter(context!!)

        // Must run after the recycler and adapter fields above are assigned, since it reads all
        // eight of them.
        setAdapterToRecycler()
        allSongPanel.setOnClickListener(this)
        allMVPanel.setOnClickListener(this)
        favSongsPanel.setOnClickListener(this)
        offlineSongPanel.setOnClickListener(this)
        // Runs only after every view and adapter is bound, because setUpHomeResponse writes into
        // them, possibly at once on the offline path.
        checkOnlineAndGetData()

        karaokeLayout.setOnClickListener {
            startActivity(Intent(context,KaraokeMoodActivity::class.java))

        }


        // Online, the spinner is later stopped by fetchHomeData's callbacks, and OnRefresh(true)
        // is published for other RxBus listeners. Offline, the spinner is stopped here as well,
        // because a null cached home makes setUpHomeResponse return before it reaches its own
        // reset.
        swipeRefreshMe.setOnRefreshListener {
            if (NetworkConnection.isOnline(context!!)) {
                fetchHomeData()
                RxBus.publish(RxBusEvent.OnRefresh(true))
            } else {
                setUpHomeResponse(EncryptedPrefUtil.getHomeList())
                if (swipeRefreshMe.isRefreshing)
                    swipeRefreshMe.isRefreshing = false
            }
        }
        // A download refresh event with status true reloads through the same online/offline
        // choice, which also re-reads the offline counts from the database.
        refreshDisposable = RxBus.listen(RxBusEvent.OnDownloadRefresh::class.java).subscribe { refresh ->
            if (refresh.status) {
                checkOnlineAndGetData()
            }
        }
        // A saved-favourite event with status true asks the server again so the favourite count
        // updates; unlike the refresh paths, it has no offline fallback.
        favouriteDisposable= RxBus.listen(RxBusEvent.OnSaveFavourite::class.java)
                .subscribe { it: RxBusEvent.OnSaveFavourite ->
                    if (it.status) fetchHomeData()

                }
        return view
    }

    override fun onDestroy() {
        super.onDestroy()
        // The isDisposed checks keep dispose from running twice on a subscription that is already
        // released.
        if (!refreshDisposable.isDisposed)
            refreshDisposable.dispose()
        if (!favouriteDisposable.isDisposed)
            favouriteDisposable.dispose()
    }





    /**
     * Offline, this shows whatever fetchHomeData last saved through
     * EncryptedPrefUtil.saveHomeList.
     */
    private fun checkOnlineAndGetData() {
        if (NetworkConnection.isOnline(context!!)) {
            fetchHomeData()
        } else {
            setUpHomeResponse(EncryptedPrefUtil.getHomeList())
        }
    }

    /**
     * The offline audio count goes to offlineSongCount and the offline video count goes to
     * allMVCount, so the video panel shows the number of downloaded videos for userId. Because
     * setUpHomeResponse calls this first, the spinner can stop before the album rows are filled.
     */
    private fun getOfflineSongCount(userId: String) {
        val count: Int = OfflineSongsDbHelper(context).getOfflineSongCount(context, userId)
        val mvCount: Int = OfflineSongsDbHelper(context).getOfflineMVSongCount(context, userId)
        offlineSongCount.text = count.toString()
        allMVCount.text = mvCount.toString()
        if (swipeRefreshMe.isRefreshing)
            swipeRefreshMe.isRefreshing = false
    }

    /**
     * Sends the stored token as a Bearer header. Only successful responses are shown; a failure
     * stops the refresh spinner and shows its message, leaving the screen and cache unchanged.
     */
    private fun fetchHomeData() {
        // For example, a stored token abc is sent as the header value "Bearer abc".
        val token = PrefUtil.getToken()
        apiService.getHomeData("Bearer $token")
                .enqueue(object : Callback<Home> {
                    override fun onFailure(call: Call<Home>, t: Throwable) {
                        swipeRefreshMe.isRefreshing = false
                        // The callback can arrive after the user has left the screen, so the toast
                        // is shown only while a host activity exists and is not finishing.
                        activity?.takeIf { !it.isFinishing }?.let { Toast.makeText(it, t.message.toString(), Toast.LENGTH_SHORT).show() }
                    }

                    override fun onResponse(call: Call<Home>, response: Response<Home>) {

                        // Only 2xx responses count as successful; any other status is passed to
                        // onFailure with the response's status message as the toast text.
                        if (response.isSuccessful) {
                            try {
                                val home: Home? = response.body()
                                //Write list to pref
                                EncryptedPrefUtil.saveHomeList(home)

                                //Check File
                                if (WriteObjectFile.isFilePresent(context!!, "homeData.json")) {
                                    WriteObjectFile.readFile(context!!, "homeData.json").toString()
                                }
                                // Stores the response's user id under the key USER_ID.
                                PrefUtil.saveWithKey(PrefUtil.USER_ID, home!!.user_id.toString())

                                //Write file data
                                val json = Gson().toJson(home)
                                WriteObjectFile.writeFile(context!!, "homeData.json", json)
                                // Both caches are written before rendering, so if rendering
                                // throws, the saved copies are still the new response.
                                setUpHomeResponse(home)
                            } catch (e: Exception) {
                                // Any exception from caching or rendering is logged at info level
                                // under the tag @getHome and is not shown to the user.
                                Log.i("@getHome", e.message.toString())
                            }

                        } else onFailure(call, Exception(response.message()))
                    }
                })
    }

    /**
     * A null home (offline, before any copy was kept) shows nothing. Expects the four album lists
     * to be non-null; otherwise the !! checks throw. Inside fetchHomeData's try the error is only
     * logged, but from the offline and refresh paths nothing catches it.
     */
    private fun setUpHomeResponse(home: Home?) {
        // The elvis return exits on null, so home is smart-cast to non-null for the rest of the
        // method.
        val userId=(home ?: return).user_id
        getOfflineSongCount(userId.toString())

        // Sets a shared value on APIInitiate, so any code that reads ALBUM_BASE_URL later sees the
        // base URL from the most recently rendered home.
        APIInitiate.ALBUM_BASE_URL = home.base_url

        allSongCount.text = home.total_all_song.toString()
        favSongsCount.text = home.total_favourite_song.toString()

        val own_audio_albums = home.own_audio_albums
        val own_video_albums = home.own_video_albums
        val pending_audio_albums = home.pending_audio_albums
        val pending_video_albums = home.pending_video_albums

        // Each flag controls its own title and row. For example, an empty own_audio_albums hides
        // ownTitle and ownAudioRecycler and leaves ownAlbumAdapter untouched, so whatever it held
        // before stays hidden.
        val isOwnAudioEmpty = own_audio_albums!!.isEmpty()
        val isOwnVideoEmpty = own_video_albums!!.isEmpty()
        val isPendingAudioEmpty = pending_audio_albums!!.isEmpty()
        val isPendingVideoEmpty = pending_video_albums!!.isEmpty()


        txtKaraokeCount.text=home.total_karaoke_songs.toString()

        ownTitle.visibility = if (isOwnAudioEmpty) View.GONE else View.VISIBLE
        ownAudioRecycler.visibility = if (isOwnAudioEmpty) View.GONE else View.VISIBLE
        if (!isOwnAudioEmpty) {
            // The list is passed through addAlbums on each render, both from fetches and from
            // cached data.
            ownAlbumAdapter?.addAlbums(own_audio_albums)
        }
        ownMVTitle.visibility = if (isOwnVideoEmpty) View.GONE else View.VISIBLE
        ownMVRecycler.visibility = if (isOwnVideoEmpty) View.GONE else View.VISIBLE
        if (!isOwnVideoEmpty) {
            ownMVAlbumAdapter?.addAlbums(own_video_albums)
        }

        pendingTitle.visibility = if (isPendingAudioEmpty) View.GONE else View.VISIBLE
        pendingAudioRecycler.visibility = if (isPendingAudioEmpty) View.GONE else View.VISIBLE
        if (!isPendingAudioEmpty) {
            pendingAlbumAdapter?.addAlbums(pending_audio_albums)
        }
        pendingMVTitle.visibility = if (isPendingVideoEmpty) View.GONE else View.VISIBLE
        pendingMVRecycler.visibility = if (isPendingVideoEmpty) View.GONE else View.VISIBLE
        if (!isPendingVideoEmpty) {
            pendingMVAlbumAdapter?.addAlbums(pending_video_albums)
        }


        val isRefreshing = swipeRefreshMe.isRefreshing
        // Setting the value to !isRefreshing, which is false here, stops the spinner only if it
        // was running.
        if (isRefreshing) swipeRefreshMe.isRefreshing = !isRefreshing
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Done here rather than in onCreateView so the service and both preference stores are set
        // up once per fragment instance, before any view code reads them.
        apiService = APIInitiate.client.create(APIService::class.java)
        // Both preference helpers are given a context before onCreateView uses PrefUtil.getToken
        // or EncryptedPrefUtil.getHomeList.
        PrefUtil.getSharedPreference(context!!)
        EncryptedPrefUtil.getSharedPreference(context!!)
    }


    private fun setAdapterToRecycler() {
        ownAudioRecycler.adapter = ownAlbumAdapter
        // Each row uses a horizontal, non-reversed LinearLayoutManager, so albums scroll sideways
        // in list order.
        ownAudioRecycler.layoutManager = LinearLayoutManager(ownAudioRecycler.context, LinearLayoutManager.HORIZONTAL, false)
        ownAudioRecycler.hasFixedSize()
        // A scrollbar size of 0 keeps the scrollbar from taking up any space in the row.
        ownAudioRecycler.setScrollBarSize(0)

        pendingAudioRecycler.adapter = pendingAlbumAdapter
        pendingAudioRecycler.layoutManager = LinearLayoutManager(pendingAudioRecycler.context, LinearLayoutManager.HORIZONTAL, false)
        pendingAudioRecycler.hasFixedSize()
        pendingAudioRecycler.setScrollBarSize(0)

        ownMVRecycler.adapter = ownMVAlbumAdapter
        ownMVRecycler.layoutManager = LinearLayoutManager(ownMVRecycler.context, LinearLayoutManager.HORIZONTAL, false)
        ownMVRecycler.hasFixedSize()
        ownMVRecycler.setScrollBarSize(0)
        pendingMVRecycler.adapter = pendingMVAlbumAdapter
        pendingMVRecycler.layoutManager = LinearLayoutManager(pendingMVRecycler.context, LinearLayoutManager.HORIZONTAL, false)
        pendingMVRecycler.hasFixedSize()
        pendingMVRecycler.setScrollBarSize(0)

    }

    override fun getUserVisibleHint(): Boolean {
        return super.getUserVisibleHint()
    }


    override fun onClick(v: View) {
        when (v.id) {
            R.id.allSongPanel -> {
                // Every branch casts context to an activity, so the fragment must be hosted by an
                // AppCompatActivity.
                NavigationManager.navigateToAllSongs(context as AppCompatActivity)
            }
            R.id.allMVPanel -> {
                // This branch needs a MainActivity host. It pauses any current playback and hides
                // the mini player before opening the offline video list.
                val activity = context as MainActivity
                if (activity.mPlayerAdapter != null) {
                    if (activity.mPlayerAdapter!!.isPlaying) {
                        activity.mPlayerAdapter!!.forcePause()
                    }
                }
                activity.hideMini()
                NavigationManager.navigateToOfflineMVSongs(context as AppCompatActivity)
            }
            R.id.favSongsPanel -> NavigationManager.navigateToFavSongs(context as AppCompatActivity)
            R.id.offlineSongsPanel -> NavigationManager.navigateToOfflineSongs(context as AppCompatActivity)
        }
    }

    companion object {
        /**
         * Takes no arguments and sets no bundle, so all data is loaded by the fragment itself
         * after its view is created.
         */
        fun create(): MeFragment {
            return MeFragment()
        }
    }

}
