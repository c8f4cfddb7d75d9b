/*
 * Shows one artist's detail screen. It fetches the artist by the id passed in the intent, using a
 * Retrofit call authorized with the bearer token from PrefUtil, then fills in the image, follower
 * count, follow button label and two horizontal album lists. onCreate creates both adapters and
 * attaches them to their recyclers right away, and the asynchronous detail callback later fills
 * them through setUpAlbumAndMvAlbum. The follow button posts a follow request and redraws the
 * count and label from each reply, and the Facebook link opens either an app URI or the plain web
 * URL.
 */
package com.tech.mymusicapp.activity.artistDetail

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.tech.mymusicapp.R
import com.tech.mymusicapp.adapter.HorizontalAlbumRecyclerAdapter
import com.tech.mymusicapp.models.ArtistDetailResponse
import com.tech.mymusicapp.models.ArtistFollowResponse
import com.tech.mymusicapp.service.APIInitiate
import com.tech.mymusicapp.service.APIService
import com.tech.mymusicapp.utils.PrefUtil
import kotlinx.android.synthetic.main.activity_artist_detail.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ArtistDetailActivity : AppCompatActivity() {

    /**
     * Created in onCreate before any request is made; as a lateinit, reading it earlier throws.
     */
    lateinit var apiService:APIService
    /**
     * Both adapters are nullable, so the ?. calls in setUpAlbumAndMvAlbum skip the append if an
     * adapter was never created.
     */
    private var ownAlbumAdapter:HorizontalAlbumRecyclerAdapter?=null
    private  var ownMVAlbumAdapter:HorizontalAlbumRecyclerAdapter?=null
    /**
     * Sent as "Bearer $token" on both the detail request and the follow request.
     */
    var token=""
    /**
     * Stays empty until a successful detail response sets it from artist.fb_url, and
     * getFacebookPageURL reads it.
     */
    var FACEBOOK_URL=""
    var FACEBOOK_PAGE_ID="YourPageName"
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_artist_detail)
        PrefUtil.getSharedPreference(applicationContext)
        token=PrefUtil.token
        apiService= APIInitiate.client.create(APIService::class.java)
        // A missing extra yields 0, and that 0 is still sent to getArtistDetail.
        val artistId=intent.getIntExtra("artist_id",0)
        artist_detail_toolbar.setNavigationOnClickListener {
            onBackPressed()
        }

        // Created before the request, so setAdapterToRecycler can attach them synchronously and
        // the later response only has to append data.
        ownAlbumAdapter= HorizontalAlbumRecyclerAdapter(applicationContext)
        ownMVAlbumAdapter= HorizontalAlbumRecyclerAdapter(applicationContext)


            // Enqueued asynchronously, so onCreate finishes, including setAdapterToRecycler,
            // before either callback runs.
            apiService.getArtistDetail("Bearer $token",artistId).enqueue(object :
                Callback<ArtistDetailResponse> {
                override fun onResponse(
                    call: Call<ArtistDetailResponse>,
                    r: Response<ArtistDetailResponse>
                ) {
                    if (r.isSuccessful) {
                        val response = r.body()!!

                        // The image URL is base_url and artist.avator joined directly with no
                        // separator, so base_url must end where the path begins.
                        Glide.with(applicationContext).load(response.base_url+response.artist.avator).listener(object : RequestListener<Drawable>{
                            override fun onResourceReady(
                                resource: Drawable?,
                                model: Any?,
                                target: Target<Drawable>?,
                                dataSource: DataSource?,
                                isFirstResource: Boolean
                            ): Boolean {
                                artistDetailProgress.visibility=View.GONE
                                // Returning false lets Glide continue and set the drawable into
                                // artistDetailImage. The progress view is hidden both here and on
                                // failure, so it never stays visible after a load finishes.
                                return false
                            }

                            override fun onLoadFailed(
                                e: GlideException?,
                                model: Any?,
                                target: Target<Drawable>?,
                                isFirstResource: Boolean
                            ): Boolean {
                                artistDetailProgress.visibility=View.GONE
                                return false
                            }


                        }).into(artistDetailImage)
                        artistDetaiTxtLike.setText("${response.total_followed} Followers")
                        artistDetialBtnFollow.setText(response.follow_status)
                        // Kept so getFacebookPageURL can build its URIs after this callback has
                        // returned.
                        FACEBOOK_URL=response.artist.fb_url
                        // The click handler is only attached after a successful response, so
                        // tapping before then does nothing from this code.
                        artistDetailLikeFB.setOnClickListener {
                            // If the com.facebook.katana package exists, the URI comes from
                            // getFacebookPageURL; otherwise fb_url opens through a generic
                            // ACTION_VIEW, normally in a browser.
                            if (isAppInstalled()) {

                                val facebookIntent =  Intent(Intent.ACTION_VIEW);
                                val facebookUrl = getFacebookPageURL(applicationContext);
                                facebookIntent.data = Uri.parse(facebookUrl);
                                startActivity(facebookIntent);
                            }
                            else
                            {
                                val uri = Uri.parse(response.artist.fb_url)
                                val browserIntent = Intent(Intent.ACTION_VIEW, uri)
                                startActivity(browserIntent)
                            }
                        }
                        setUpAlbumAndMvAlbum(response)
                    }
                    else {
                        // Every non-2xx response shows the same message, whatever the status code.
                        val toast= Toast.makeText(this@ArtistDetailActivity,
                            "Connection Time Out", Toast.LENGTH_SHORT)
                        toast.show()
                    }
                }

                // Transport-level errors, such as no network, show the Throwable's message.
                override fun onFailure(call: Call<ArtistDetailResponse>, t: Throwable) {
                    val toast= Toast.makeText(this@ArtistDetailActivity,
                        "${t.message}", Toast.LENGTH_SHORT)
                    toast.show()
                }


            })




        // Each tap sends a request and trusts the server's total_followed and follow_status, so
        // nothing is toggled locally. Unsuccessful responses are ignored without any message.
        artistDetialBtnFollow.setOnClickListener {
            apiService.postArtistFollow("Bearer $token",artistId).enqueue(object :
                Callback<ArtistFollowResponse> {
                override fun onResponse(
                    call: Call<ArtistFollowResponse>,
                    r: Response<ArtistFollowResponse>
                ) {
                    if (r.isSuccessful) {
                        val res=r.body()!!
                        artistDetaiTxtLike.setText("${res.total_followed} Followers")
                        artistDetialBtnFollow.setText(res.follow_status)
                    }
                }

                override fun onFailure(call: Call<ArtistFollowResponse>, t: Throwable) {
                    val toast= Toast.makeText(this@ArtistDetailActivity,
                        "${t.message}", Toast.LENGTH_SHORT)
                    toast.show()

                }

            })
        }

        // Runs before the detail response can arrive, so the recyclers start with empty adapters.
        setAdapterToRecycler()




    }
    /**
     * Each list is handled on its own: an empty list hides its title and recycler, and a non-empty
     * one shows them and appends its items. For example, three albums and no MV albums leave
     * ownTitle and ownAlbumRecycler visible with three items, while ownMVTitle and
     * OwnArtistMVAlbumRecycler are gone.
     */
    internal fun setUpAlbumAndMvAlbum(artistDetailResponse: ArtistDetailResponse) {
        val ownAlbumList = artistDetailResponse.albums
        val ownMvAlbumList = artistDetailResponse.mv_albums
        var isOwnAlbumEmpty = ownAlbumList!!.isEmpty()
        var isOwnMvAlbumEmpty = ownMvAlbumList!!.isEmpty()
        ownTitle.visibility = if(isOwnAlbumEmpty) View.GONE else View.VISIBLE
        ownAlbumRecycler.visibility = if(isOwnAlbumEmpty) View.GONE else View.VISIBLE
        if(!isOwnAlbumEmpty)
        {
            ownAlbumAdapter?.addAlbums(ownAlbumList)

        }
        ownMVTitle.visibility = if(isOwnMvAlbumEmpty) View.GONE else View.VISIBLE
        OwnArtistMVAlbumRecycler.visibility = if(isOwnMvAlbumEmpty) View.GONE else View.VISIBLE
        if(!isOwnMvAlbumEmpty)
        {
            ownMVAlbumAdapter?.addAlbums(ownMvAlbumList)

        }
    }
    private fun setAdapterToRecycler() {
        ownAlbumRecycler.run {
            adapter = ownAlbumAdapter
            // Horizontal and not reversed, so items scroll left to right in list order.
            layoutManager = LinearLayoutManager(this.context, LinearLayoutManager.HORIZONTAL,false)
            hasFixedSize()
            setScrollBarSize(0)
        }
        OwnArtistMVAlbumRecycler.run {
            adapter = ownMVAlbumAdapter
            layoutManager = LinearLayoutManager(this.context, LinearLayoutManager.HORIZONTAL,false)
            hasFixedSize()
            setScrollBarSize(0)
        }
    }
    fun getFacebookPageURL(context: Context): String {
        val packageManager = context.getPackageManager()
        try {
            val versionCode = packageManager.getPackageInfo("com.facebook.orca", 0).versionCode
            return if (versionCode >= 3002850) { //newer versions of fb app
                "fb://facewebmodal/f?href=$FACEBOOK_URL"
            } else { //older versions of fb app
                "fb://page/$FACEBOOK_PAGE_ID"
            }
        } catch (e: PackageManager. NameNotFoundException) {
            return  FACEBOOK_URL //normal web url
        }
    }
    /**
     * Reports whether com.facebook.katana is installed, turning NameNotFoundException into false.
     */
    fun isAppInstalled():Boolean {

        return try {
            applicationContext.packageManager.getApplicationInfo("com.facebook.katana", 0);
            true
    } catch (e:PackageManager.NameNotFoundException ) {
        false
    }
}
}
