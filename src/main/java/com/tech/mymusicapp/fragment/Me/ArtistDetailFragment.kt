/*
 * Shows one artist's detail screen: it reads the artist id and stored token when created, then
 * asks the server for the artist's details. The reply fills the avatar, follower count, follow
 * button label, album rows and the link behind the Facebook button. The follow button sends a
 * second request and shows the count and label the server sends back. Both album lists are
 * attached to their RecyclerViews before any reply arrives, so later data only has to be added to
 * the adapters.
 */
package com.tech.mymusicapp.fragment.Me

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.tech.mymusicapp.R
import com.tech.mymusicapp.adapter.HorizontalAlbumRecyclerAdapter
import com.tech.mymusicapp.models.ArtistDetailResponse
import com.tech.mymusicapp.models.ArtistFollowResponse
import com.tech.mymusicapp.service.APIInitiate
import com.tech.mymusicapp.service.APIService
import com.tech.mymusicapp.utils.PrefUtil
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

private const val ARG_ARTIST_ID = "param1"

/**
 * A simple [Fragment] subclass.
 * Use the [ArtistDetailFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class ArtistDetailFragment : Fragment() {
    /**
     * Null until onCreate reads the arguments; a fragment built without newInstance keeps it null
     * and the later artist_id!! calls throw.
     */
    private var artist_id: Int? = null
    lateinit var apiService : APIService
    var token = ""

    /**
     * Both adapters are created in onViewCreated, attached by setAdapterToRecycler and only
     * receive items in setUpAlbumAndMvAlbum.
     */
    private var ownAlbumAdapter: HorizontalAlbumRecyclerAdapter? = null
    private var ownMVAlbumAdapter: HorizontalAlbumRecyclerAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs before the token is read; the token is copied once here, so every request this
        // fragment sends uses this value.
        PrefUtil.getSharedPreference(context!!)
        token = PrefUtil.token
        apiService = APIInitiate.client.create(APIService::class.java)

        arguments?.let {
            // getInt gives 0 when the key is absent, so an empty Bundle yields id 0 rather than
            // null.
            artist_id = it.getInt(ARG_ARTIST_ID)
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view =  inflater.inflate(R.layout.fragment_artist_detail, container, false)
        getViewFindId(view)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<Toolbar>(R.id.artist_detail_toolbar).setNavigationOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                (context as AppCompatActivity).onBackPressed()
            }

        })
        ownAlbumAdapter = HorizontalAlbumRecyclerAdapter(
            context!!
        )
        ownMVAlbumAdapter = HorizontalAlbumRecyclerAdapter(
            context!!
        )

         
        // Retrofit delivers this reply later, after setAdapterToRecycler at the end of this method
        // has already run.
        apiService.getArtistDetail("Bearer $token",artist_id!!).enqueue(object :Callback<ArtistDetailResponse>{
            override fun onFailure(call: Call<ArtistDetailResponse>, t: Throwable) {
                // If the fragment is no longer attached, the error toast is skipped instead of
                // crashing on a null activity.
                Toast.makeText(activity ?: return,t.message.toString(),Toast.LENGTH_SHORT).show()
            }

            override fun onResponse(
                call: Call<ArtistDetailResponse>,
                response: Response<ArtistDetailResponse>
            ) {
                // The user may have left the screen before the answer came: nothing to show it on.
                if (this@ArtistDetailFragment.view == null) return
                if(response.isSuccessful){
                    // A successful response is assumed to carry a body; a null one throws here.
                    var artistDetailResponse =  response.body()!!
                    // Base URL and avatar path are joined with no separator, so a base ending in
                    // "/" plus "a.png" gives "…/a.png".
                    Glide.with(context!!).load("${artistDetailResponse.base_url}${artistDetailResponse.artist.avator}")
                        .listener(object : RequestListener<Drawable> {
                            // Both callbacks return false so Glide still handles the result
                            // itself; they only hide the progress bar, whether the load fails or
                            // succeeds.
                            override fun onLoadFailed(
                                e: GlideException?,
                                model: Any?,
                                target: com.bumptech.glide.request.target.Target<Drawable>,
                                isFirstResource: Boolean
                            ): Boolean {
                                view.findViewById<ProgressBar>(R.id.artistDetailProgress).visibility = View.GONE
                                return false;
                            }

                            override fun onResourceReady(
                                resource: Drawable,
                                model: Any?,
                                target: com.bumptech.glide.request.target.Target<Drawable>,
                                dataSource: DataSource,
                                isFirstResource: Boolean
                            ): Boolean {
                                view.findViewById<ProgressBar>(R.id.artistDetailProgress).visibility = View.GONE
                                return false
                            }
                        }).into(view.findViewById<ImageView>(R.id.artistDetailImage))

                        // This reply always uses the plural form, unlike the follow reply below.
                        view.findViewById<TextView>(R.id.artistDetaiTxtLike).text  = "${artistDetailResponse.total_followed} Followers"
                        view.findViewById<Button>(R.id.artistDetialBtnFollow).text = artistDetailResponse.follow_status
                        if(artistDetailResponse.artist.fb_url != null ){
                            // The URL is only set here, so the Facebook button, whose listener is
                            // set below, never runs before FACEBOOK_URL has a value.
                            FACEBOOK_URL = artistDetailResponse.artist.fb_url!!
                        }else{
                            FACEBOOK_URL = "https://web.facebook.com/ExampleArtistPage/"
                        }

                    view.findViewById<Button>(R.id.artistDetailLikeFB).setOnClickListener(object :View.OnClickListener{

                        override fun onClick(v: View?) {
                            // With the app found, a deep link from getFacebookPageURL is opened;
                            // otherwise the plain web URL goes to whatever handles ACTION_VIEW.
                            if(isAppInstalled()){
                                val facebookIntent = Intent(Intent.ACTION_VIEW)
                                val facebookUrl = getFacebookPageURL(context!!)
                                facebookIntent.data = Uri.parse(facebookUrl)
                                startActivity(facebookIntent)
                            }else{
                                var uri = Uri.parse(FACEBOOK_URL);
                                Intent(Intent.ACTION_VIEW,uri).also {
                                    startActivity(it)
                                }
                            }
                        }
                    })
                    setUpAlbumAndMvAlbum(artistDetailResponse)
                    
                }else{
                    // Any non-2xx status, not only a timeout, shows this message.
                    Toast.makeText(requireActivity(),"Connection Time Out",Toast.LENGTH_SHORT).show()
                }
            }

        })
          
        view.findViewById<Button>(R.id.artistDetialBtnFollow).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                // The server's reply decides the new count and label; nothing is changed locally
                // before it arrives.
                apiService.postArtistFollow("Bearer $token",artist_id!!).enqueue(object : Callback<ArtistFollowResponse>{
                    override fun onFailure(call: Call<ArtistFollowResponse>, t: Throwable) {
                        Toast.makeText(activity ?: return,t.message.toString(),Toast.LENGTH_SHORT).show()
                    }

                    override fun onResponse(
                        call: Call<ArtistFollowResponse>,
                        response: Response<ArtistFollowResponse>
                    ) {
                        if(response.isSuccessful){
                            var artistFollowRes = response.body()!!
                            // Exactly one gives the singular, so 1 shows "1 Follower" while 0 or 5
                            // show "0 Followers" or "5 Followers".
                            if(artistFollowRes.total_followed == 1){
                                view.findViewById<TextView>(R.id.artistDetaiTxtLike).text  = "${artistFollowRes.total_followed} Follower"
                            }else{
                                view.findViewById<TextView>(R.id.artistDetaiTxtLike).text  = "${artistFollowRes.total_followed} Followers"
                            }
                            view.findViewById<Button>(R.id.artistDetialBtnFollow).text = artistFollowRes.follow_status
                        }
                    }
                })
            }
        })


        setAdapterToRecycler()
    }

    /**
     * Each section's title and list are hidden when its list is empty and shown otherwise; items
     * are added only to non-empty sections. Null album lists throw at the !! below.
     */
    internal fun setUpAlbumAndMvAlbum(artistDetailResponse: ArtistDetailResponse){
        var albums = artistDetailResponse.albums!!
        var mv_albums  = artistDetailResponse.mv_albums!!

        var isOAlbumEmpty = albums.isEmpty()
        var isMVAlbumEmpty = mv_albums.isEmpty()
        

        view!!.findViewById<TextView>(R.id.ownTitle).visibility = if (isOAlbumEmpty) View.GONE else View.VISIBLE
        view!!.findViewById<RecyclerView>(R.id.ownAlbumRecycler).visibility =  if (isOAlbumEmpty) View.GONE else View.VISIBLE
 
        if(!isOAlbumEmpty) {
            // Items are appended to what the adapter already holds, so a second call adds the same
            // albums again.
            ownAlbumAdapter?.addAlbums(albums = albums)
        }

        view!!.findViewById<TextView>(R.id.ownMVTitle).visibility = 	if (isMVAlbumEmpty) View.GONE else View.VISIBLE
        view!!.findViewById<RecyclerView>(R.id.OwnArtistMVAlbumRecycler).visibility =  if (isMVAlbumEmpty) View.GONE else View.VISIBLE

        if(!isMVAlbumEmpty) {
            ownMVAlbumAdapter?.addAlbums(albums = mv_albums)
        }


    }
 

    /**
     * Must run while the view exists; onViewCreated calls it after both adapters are built so
     * neither RecyclerView gets a null adapter.
     */
    private fun setAdapterToRecycler() {
        view!!.findViewById<RecyclerView>(R.id.ownAlbumRecycler).apply {
            adapter = ownAlbumAdapter
            // Horizontal, non-reversed rows, so albums scroll sideways in list order.
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            hasFixedSize()
            view!!.findViewById<RecyclerView>(R.id.ownAlbumRecycler).apply {
                 // Scrollbar size 0 keeps the horizontal scrollbar from taking space.
                 setScrollBarSize(0)
            }
        }

        view!!.findViewById<RecyclerView>(R.id.OwnArtistMVAlbumRecycler).apply {
            adapter = ownMVAlbumAdapter
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            hasFixedSize()
            view!!.findViewById<RecyclerView>(R.id.OwnArtistMVAlbumRecycler).apply {
                 setScrollBarSize(0)
            }
        }
    }


      /**
       * Empty until a successful detail reply fills it with the artist's page or the fallback
       * page.
       */
      var FACEBOOK_URL = ""
    var FACEBOOK_PAGE_ID = "YourPageName"

    /**
     * Picks the link form from the installed package's version code: at or above the threshold it
     * wraps FACEBOOK_URL in a facewebmodal link, below it uses the page id; if that package is
     * missing, the plain FACEBOOK_URL is returned.
     */
    fun getFacebookPageURL(context: Context): String {
        val packageManager = context.packageManager
        return try {
            val versionCode = packageManager.getPackageInfo("com.facebook.orca", 0).versionCode
            if (versionCode >= 3002850) {
                "fb://facewebmodal/f?href=$FACEBOOK_URL"
            } else {
                "fb://page/$FACEBOOK_PAGE_ID"
            }
        } catch (e: PackageManager.NameNotFoundException) {
            FACEBOOK_URL
        }
    }
    // Checks whether the Facebook app is installed
    fun isAppInstalled(): Boolean {
        return try {
            // Only the exception matters; the returned info is discarded and reaching the next
            // line means the package exists.
            context!!.packageManager.getApplicationInfo("com.facebook.katana", 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }


    /**
     * Called from onCreateView with the freshly inflated view; its body does nothing, so all
     * lookups happen in onViewCreated.
     */
    private fun getViewFindId(view: View?) {

    }


    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param artistId Id of the artist to show.
         * @return A new instance of fragment ArtistDetailFragment.
         */
        @JvmStatic
        fun newInstance(artistId: Int) =
            ArtistDetailFragment().apply {
                // The id is stored under ARG_ARTIST_ID and read back in onCreate.
                arguments = Bundle().apply {
                    putInt(ARG_ARTIST_ID, artistId)
                }
            }
    }
}
