/*
 * Shows a paged artist list from a Retrofit service, with a search box that swaps the list for
 * search results and a follow button on each row. onCreateView binds the views, wires the
 * adapter's bottom-reached and follow callbacks and the search listeners, and then, when online,
 * loads page 1. getArtistList appends each page to artistList and records the last page;
 * searchArtist replaces artistList with the results. Both hand the same list to the adapter. The
 * query field decides whether reaching the bottom may ask for more pages, so paging and search
 * share currentPage, lastpage and artistList.
 */
package com.tech.mymusicapp.activity.artist

import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.tech.mymusicapp.InterfaceClass.ArtistFollowButtonClickListener
import com.tech.mymusicapp.InterfaceClass.OnBottomReachedListener
import com.tech.mymusicapp.R
import com.tech.mymusicapp.models.Artist
import com.tech.mymusicapp.models.ArtistFollowResponse
import com.tech.mymusicapp.models.ArtistResponse
import com.tech.mymusicapp.service.APIInitiate
import com.tech.mymusicapp.service.APIService
import com.tech.mymusicapp.utils.NetworkConnection
import com.tech.mymusicapp.utils.PrefUtil

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ArtistFragment: Fragment() {

    lateinit var apiService : APIService
    lateinit var artist_recyclerView: RecyclerView
    lateinit var artist_progress_bar : LinearLayout
    lateinit var artistAdapter : ArtistAdapter
    lateinit var artistBtnSearch : ImageButton
    lateinit var progressBar : ProgressBar
    lateinit var searchView : SearchView
    lateinit var artistResponse: ArtistResponse
    /**
     * Last page number reported by the most recent page response; searches leave it unchanged.
     */
    var lastpage = 0
    lateinit var txtNullError : TextView
    /**
     * Single list shared by paging, search and follow updates, and handed as one instance to the
     * adapter; pages are appended to it, so it must be cleared before a fresh load.
     */
    var artistList = arrayListOf<Artist>()
    /**
     * Number of the page most recently asked for; it is raised before a request and lowered back
     * when that request fails.
     */
    var currentPage = 1
    /**
     * Read once in onCreateView and sent as a Bearer header on every request.
     */
    var token = ""
    /**
     * Mirrors the search box text through onQueryTextChange; while it is non-empty, no further
     * pages are asked.
     */
    var query = ""

    companion object {
        fun create() : ArtistFragment {
            return ArtistFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_artist, container, false)

        // The token is read only here, so a token stored later reaches the requests only after the
        // view is created again.
        PrefUtil.getSharedPreference(context!!)
        token = PrefUtil.getToken()
        artist_recyclerView = view.findViewById(R.id.artist_recyclerView)
        artist_progress_bar = view.findViewById(R.id.artist_progress_bar)
        artistBtnSearch = view.findViewById(R.id.artistBtnSearch)
        progressBar = view.findViewById(R.id.progress_bar)
        searchView = view.findViewById(R.id.artistSearchView)
        txtNullError = view.findViewById(R.id.artistSearchNullState)
        // Initiation
        apiService = APIInitiate.client.create(APIService::class.java)
        artistAdapter = ArtistAdapter(context!!)

        // Scrolling Pagination Code
        artistAdapter.setOnBottomReachListener(object: OnBottomReachedListener {
            override fun onBottomReached(position: Int) {
                // lastpage stays 0 until the first page arrives. Before then, 1 < 0 is false, so
                // reaching the bottom only hides the footer progress bar. Search results are not
                // paged, so no page is asked while a search text stands.
                if (query == "" && currentPage < lastpage) {
                    // Raised before the request is sent; getArtistList lowers it back if this page
                    // fails.
                    currentPage += 1
                    artist_progress_bar.visibility = View.VISIBLE
                    getArtistList(currentPage)
                } else {
                    artist_progress_bar.visibility = View.GONE
                }
            }
        })
        // Follow Button
        artistAdapter.setOnFollowButtonListener(object: ArtistFollowButtonClickListener{
            override fun FollowButtonClick(artist_id: Int, btnartistFollow: Button) {
                // Sends the follow request for this row's artist; a failure only shows the error
                // text, and the Toast is skipped once the fragment has no activity.
                apiService.postArtistFollow("Bearer $token",artist_id).enqueue(object : Callback<ArtistFollowResponse> {
                    override fun onFailure(call: Call<ArtistFollowResponse>, t: Throwable) {
                        Toast.makeText(activity ?: return, t.message.toString(), Toast.LENGTH_SHORT).show()
                    }

                    override fun onResponse(call: Call<ArtistFollowResponse>, response: Response<ArtistFollowResponse>) {
                        if (response.isSuccessful) {
                            var res = response.body()
                            // The button shows the follow status returned by the server, not a
                            // locally toggled label; the row's model keeps it for later rebinds.
                            btnartistFollow.text = res!!.follow_status
                            artistList.find { it.id == artist_id }?.follow_status = res.follow_status
                        }
                    }
                })
            }
        })
        // Search View
        searchView.queryHint = Html.fromHtml("<font color = #BEBBBB>" + resources.getString(R.string.search_query) + "</font>")
        searchView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                searchView.setIconified(false)
                searchView.onActionViewExpanded()
            }
        })
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(text: String?): Boolean {
                // A submit runs the search once; returning false leaves the SearchView's own
                // submit handling in place.
                searchArtist(text.toString())
                return false
            }
            override fun onQueryTextChange(newText: String?): Boolean {
                // A box restored empty with a recreated view is no emptied query: onCreateView
                // loads that view's list.
                val emptied = query != "" && newText.toString() == ""
                query = newText.toString()
                // An emptied query drops the search results and their null state and reloads the
                // plain list from page 1. The clear must come before the load because
                // getArtistList appends.
                if (emptied) {
                    txtNullError.visibility = View.GONE
                    artistList.clear()
                    currentPage = 1
                    getArtistList(currentPage)
                    artistAdapter.notifyDataSetChanged()
                }
                return false
            }
        })
        artistBtnSearch.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Uses the stored query, which onQueryTextChange keeps equal to the box text, so
                // the button and a keyboard submit search the same words.
                searchArtist(query)
            }
        })

        // When offline, no adapter is attached and nothing is requested; the list stays empty
        // until the view is created again.
        if (NetworkConnection.isOnline(context!!)){
            // Get Artist List. A recreated view (back from another tab) lists afresh from page 1.
            artistList.clear()
            currentPage = 1
            getArtistList(currentPage)
            artist_recyclerView.adapter = artistAdapter
            artist_recyclerView.layoutManager = LinearLayoutManager(artist_recyclerView.context)
            artist_recyclerView.hasFixedSize()
        } else {
            Toast.makeText(requireActivity(), "Check Your Netork Connection.", Toast.LENGTH_SHORT).show()
        }

        return view
    }

    fun getArtistList(currentPage: Int) {

        apiService.getArtistList("Bearer $token",currentPage,"").enqueue(object : Callback<ArtistResponse> {
            override fun onFailure(call: Call<ArtistResponse>, t: Throwable) {
                // A failed page hides its footer loader and is asked again at the next bottom.
                artist_progress_bar.visibility = View.GONE
                // Rolls back only if no later page has been asked for since. Example: page 3 is
                // asked and the field is 3; the call fails, the field drops to 2, and the next
                // bottom event asks for page 3 again.
                if (currentPage == this@ArtistFragment.currentPage) this@ArtistFragment.currentPage -= 1
                Toast.makeText(activity ?: return, t.message.toString(), Toast.LENGTH_SHORT).show()
            }

            override fun onResponse(call: Call<ArtistResponse>, response: Response<ArtistResponse>) {
                artist_progress_bar.visibility = View.GONE
                progressBar.visibility = View.VISIBLE
                if (response.isSuccessful) {
                    artistResponse = response.body()!!
                    artist_recyclerView.visibility = View.VISIBLE
                    progressBar.visibility = View.GONE
                    Log.i("##dataArtist",artistResponse.artists.size.toString())
                    // Pages are appended, so callers reset artistList and currentPage before
                    // reloading from page 1; the whole list, not just the new page, goes to the
                    // adapter.
                    artistList.addAll(artistResponse.artists)
                    artistAdapter.setDataList(artistList,artistResponse.base_url)
                    // Keeps the server's page count current; onBottomReached compares currentPage
                    // with it.
                    lastpage = artistResponse.last_page
                } else {
                    progressBar.visibility = View.GONE
                    Toast.makeText(activity ?: return, response.message(), Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    /**
     * Replaces the shown list with the server's matches for the given text in one request; the
     * parameter shadows the query field. lastpage and currentPage stay as they were.
     */
    fun searchArtist(query : String) {

        apiService.searchArtist("Bearer $token", query).enqueue(object : Callback<ArtistResponse> {
            override fun onFailure(call: Call<ArtistResponse>, t: Throwable) {
                Toast.makeText(activity ?: return, t.message.toString(), Toast.LENGTH_SHORT).show()
            }

            override fun onResponse(call: Call<ArtistResponse>, response: Response<ArtistResponse>) {
                artist_progress_bar.visibility = View.GONE
                if (response.isSuccessful) {
                    artistResponse = response.body()!!
                    // The clear comes before addAll, so the results replace both the plain pages
                    // and any earlier results.
                    artistList.clear()
                    Log.i("##data",artistResponse.artists.size.toString())
                    artistList.addAll(artistResponse.artists)
                    // An empty result hides the list and shows the null state text;
                    // onQueryTextChange hides that text again when the box is emptied.
                    if (artistList.isEmpty()) {
                        txtNullError.visibility = View.VISIBLE
                        artist_recyclerView.visibility = View.GONE
                    } else {
                        txtNullError.visibility = View.GONE
                        artist_recyclerView.visibility = View.VISIBLE
                    }
                    artistAdapter.setDataList(artistList,artistResponse.base_url)
                } else {
                    Toast.makeText(activity ?: return, "time out", Toast.LENGTH_SHORT).show()
                }
            }
        })
    }
}
