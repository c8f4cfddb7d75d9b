/*
 * Shows a paged list of entertainment items fetched from the API, and sends like and video-view
 * calls for single rows. View creation wires up the adapter, reads the auth token and loads page
 * 1. After that, a NestedScrollView listener requests later pages whenever the scroll lands
 * exactly at the bottom. Each page response is appended to entertainmentList, which is handed
 * whole to the adapter along with base_url, and last_page from the response caps further paging.
 * Like and viewer clicks come back from the adapter with that row's views, so each API response
 * updates those views directly.
 */
package com.tech.mymusicapp.activity.entertainment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.tech.mymusicapp.InterfaceClass.OnBottomReachedListener
import com.tech.mymusicapp.R
import com.tech.mymusicapp.models.Entertainment
import com.tech.mymusicapp.models.EntertainmentLikeResponse
import com.tech.mymusicapp.models.EntertainmentResponse
import com.tech.mymusicapp.models.VideoViewerResponse
import com.tech.mymusicapp.service.APIInitiate
import com.tech.mymusicapp.service.APIService
import com.tech.mymusicapp.utils.NetworkConnection
import com.tech.mymusicapp.utils.PrefUtil

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class EntertainmentFragment : Fragment() {
    lateinit var paging_progress_bar: LinearLayout
    /**
     * Page most recently requested; the scroll listener moves it forward and getEntertainmentList
     * steps it back when that page fails.
     */
    var currentPage = 1
    lateinit var entertainmentRecycler: RecyclerView
    var entertainmentAdapter: EntertainmentAdapter? = null
    var entertainmentResponse: EntertainmentResponse? = null
    var token = ""
    /**
     * Copied from last_page of each successful response; while it stays 0, no further page is
     * requested.
     */
    var lastpage = 0
    lateinit var apiService: APIService
    lateinit var progressBar: ProgressBar
     /**
      * Every item received so far, in arrival order; it is cleared when the view is created again
      * and in onDestroy, so two loads never mix.
      */
     var entertainmentList = ArrayList<Entertainment>()
    var query = ""
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_entertainment, container, false)

        entertainmentRecycler = view.findViewById(R.id.entertainmentRecyclerView)
        paging_progress_bar = view.findViewById(R.id.paging_progress_bar)
        progressBar = view.findViewById(R.id.progress_bar)
        entertainmentAdapter = EntertainmentAdapter(context)
        apiService = APIInitiate.client.create(APIService::class.java)

        // The token is read once per view creation and sent as a Bearer header on each of the
        // three API calls in this class.
        PrefUtil.getSharedPreference(context!!)
        token = PrefUtil.token

        entertainmentAdapter!!.setOnBottomReachListener(object : OnBottomReachedListener {
            override fun onBottomReached(position: Int) {

            }
        })

        val nestedScrollView = view.findViewById<View>(R.id.nestScrollView) as NestedScrollView

        nestedScrollView.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { v: NestedScrollView, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int ->
            // on scroll change we are checking when users scroll as bottom.
            val diff = v.getChildAt(0).measuredHeight - v.measuredHeight
            // The bottom is detected only by exact equality: with a 3000 px child in an 1800 px
            // viewport, diff is 1200 and only a scrollY of exactly 1200 counts.
            if (scrollY == diff) {

                // lastpage stays 0 until the first page arrives, so reaching the bottom before
                // then only hides the paging bar. After that, each bottom hit while currentPage is
                // below last_page moves to the next page and fetches it.
                if (currentPage < lastpage) {
                    // Example: with currentPage 2 and lastpage 5, a bottom hit sets currentPage to
                    // 3 and requests page 3; with currentPage 5, it only hides the paging bar.
                    currentPage += 1
                    // in this method we are incrementing page number,
                    // making progress bar visible and calling get data method.
                    paging_progress_bar.visibility = View.VISIBLE
                    getEntertainmentList(currentPage)
                } else {
                    paging_progress_bar.visibility = View.GONE
                }
            }
        })

        // When offline, nothing is fetched and the adapter is not attached to the RecyclerView;
        // only the toast is shown.
        if (NetworkConnection.isOnline(context!!)) {
            // A recreated view (back from another tab) lists afresh from page 1.
            entertainmentList.clear()
            currentPage = 1
            getEntertainmentList(currentPage)
            entertainmentRecycler.adapter = entertainmentAdapter
            entertainmentRecycler.layoutManager = LinearLayoutManager(entertainmentRecycler.context)
            entertainmentRecycler.hasFixedSize()
        } else {
            val checknetwork = "Check Your Netork Connection."
            Toast.makeText(requireActivity(), checknetwork, Toast.LENGTH_SHORT).show()
        }
        entertainmentAdapter!!.setOnLikeButtonClick(object : OnLikeButtonClick {
            override fun onLikeBtnClick(etmId: Int, ivEtmLike: ImageView, tvLikeCount: TextView) {
                postEtmLike(etmId, ivEtmLike, tvLikeCount)
            }
        })

        entertainmentAdapter!!.setOnVideoViewerListener(object : OnViewerListener {
            override fun onViewerListener(videoId: Int, tvViewer: TextView) {
                // Reports one view of the video; on success only the passed tvViewer changes, to
                // the server's total_view count, and a failure shows the error message.
                apiService.entertainmentVideoViewer("Bearer $token", videoId)
                    .enqueue(object : Callback<VideoViewerResponse> {
                        override fun onFailure(call: Call<VideoViewerResponse>, t: Throwable) {
                            // The elvis return skips the toast when the fragment is no longer
                            // attached to an activity; the same guard is used in the other
                            // callbacks.
                            Toast.makeText(activity ?: return, t.message.toString(), Toast.LENGTH_SHORT).show()
                        }

                        override fun onResponse(
                            call: Call<VideoViewerResponse>,
                            response: Response<VideoViewerResponse>
                        ) {
                            if (response.isSuccessful) {
                                val videoViewerResponse = response.body()!!
                                tvViewer.text =
                                    "${videoViewerResponse.total_view} ဦးကြည့်ပြီး"
                            }
                        }
                    })
            }
        })
        return view
    }

    /**
     * The parameter shadows the field of the same name, so the callbacks must use
     * this@EntertainmentFragment to reach the field.
     */
    fun getEntertainmentList(currentPage: Int) {
        apiService.getEntertainmentList("Bearer $token", currentPage)
            .enqueue(object : Callback<EntertainmentResponse> {
                override fun onFailure(call: Call<EntertainmentResponse>, t: Throwable) {
                    // A failed page hides the paging bar and is asked again at the next bottom.
                    paging_progress_bar.visibility = View.GONE
                    // Steps back only if no newer page was requested meanwhile: if page 3 fails
                    // while the field is still 3, it becomes 2 and the next bottom hit asks for 3
                    // again. If page 1 fails, the field becomes 0 and lastpage is still 0, so
                    // scrolling does not ask for it again.
                    if (currentPage == this@EntertainmentFragment.currentPage) this@EntertainmentFragment.currentPage -= 1
                    Toast.makeText(activity ?: return, t.message.toString(), Toast.LENGTH_SHORT)
                        .show()
                }

                override fun onResponse(
                    call: Call<EntertainmentResponse>,
                    response: Response<EntertainmentResponse>
                ) {
                    paging_progress_bar.visibility = View.GONE
                    // The main progress bar is shown on every response and hidden again, on success
                    // and on a non-2xx reply, which shows its message.
                    progressBar.visibility = View.VISIBLE
                    if (response.isSuccessful) {
                        // A successful reply is expected to carry a body; the non-null assertion
                        // throws otherwise.
                        entertainmentResponse = response.body()!!

                        entertainmentRecycler.visibility = View.VISIBLE
                        progressBar.visibility = View.GONE
                        entertainmentList.addAll(entertainmentResponse!!.entertainment)
                        // The whole accumulated list is passed each time, not just the new page,
                        // together with the base_url of the latest response.
                        entertainmentAdapter!!.setDataList(
                            entertainmentList,
                            entertainmentResponse!!.base_url
                        )
                        // Set after the items are added, so it always holds the last_page of the
                        // most recent successful page and gates the next bottom hit.
                        lastpage = entertainmentResponse!!.last_page
                    } else {
                        progressBar.visibility = View.GONE
                        Toast.makeText(activity ?: return, response.message(), Toast.LENGTH_SHORT).show()
                    }
                }
            })
    }

    /**
     * The new like state comes from the server: total_liked sets the count text and like_status
     * picks the colour, so the row shows whatever the server returns rather than toggling locally.
     */
    fun postEtmLike(etm_id: Int, ivEtmLike: ImageView, tvLikeCount: TextView) {
        apiService.postEntertainmentLike("Bearer $token", etm_id).enqueue(object :
            Callback<EntertainmentLikeResponse> {
            override fun onFailure(call: Call<EntertainmentLikeResponse>, t: Throwable) {
                Toast.makeText(activity ?: return, t.message.toString(), Toast.LENGTH_SHORT).show()
            }

            override fun onResponse(
                call: Call<EntertainmentLikeResponse>,
                response: Response<EntertainmentLikeResponse>
            ) {
                if (response.isSuccessful) {
                    val etmLikeResponse = response.body()!!
                    tvLikeCount.text = "${etmLikeResponse.total_liked} ဦးကြိုက်သည်"
                    // Only the exact string "liked" gives the accent colour; any other status,
                    // including null, uses hint_text for both the count and the icon tint.
                    if (etmLikeResponse.like_status == "liked") {
                        tvLikeCount.setTextColor(
                            ContextCompat.getColor(
                                tvLikeCount.context,
                                R.color.colorAccent
                            )
                        )
                        ivEtmLike.setColorFilter(
                            ContextCompat.getColor(
                                ivEtmLike.context,
                                R.color.colorAccent
                            )
                        )
                    } else {
                        tvLikeCount.setTextColor(
                            ContextCompat.getColor(
                                tvLikeCount.context,
                                R.color.hint_text
                            )
                        )
                        ivEtmLike.setColorFilter(
                            ContextCompat.getColor(
                                ivEtmLike.context,
                                R.color.hint_text
                            )
                        )
                    }
                }
            }
        })
    }

    /**
     * Clearing here keeps a later recreation from starting with stale items; onCreateView clears
     * the list as well before loading page 1.
     */
    override fun onDestroy() {
        super.onDestroy()
        entertainmentList.clear()
    }

    companion object {
        /**
         * Plain factory with no arguments; nothing is passed in, and all state is set up in
         * onCreateView.
         */
        fun create(): EntertainmentFragment {
            return EntertainmentFragment()
        }
    }
}
