/*
 * Shows karaoke songs in a two-column grid, loading them page by page from the API and letting the
 * user search them by name. onCreate reads the saved token, builds the API service and adapter,
 * wires the back buttons, bottom-reached paging and the search listener, then asks for page 1 if
 * the device is online. getKaraokeList appends each page to the shared karaokeList and records
 * last_page, which limits further paging, while searchKaraoke replaces that list with the search
 * results. The callbacks share currentPage, lastpage, query and karaokeList, and both requests
 * hand the same list to the adapter.
 */
package com.tech.mymusicapp.activity.karaOke

import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.SearchView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.tech.mymusicapp.InterfaceClass.OnBottomReachedListener
import com.tech.mymusicapp.R
import com.tech.mymusicapp.models.GetKaraokeResponse
import com.tech.mymusicapp.models.Song
import com.tech.mymusicapp.service.APIInitiate
import com.tech.mymusicapp.service.APIService
import com.tech.mymusicapp.utils.NetworkConnection
import com.tech.mymusicapp.utils.PrefUtil
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class KaraokeMoodActivity:AppCompatActivity() {

    lateinit var karaokeAdapter: KaraokeAdapter
    lateinit var karaokeRecyclerView: RecyclerView
    lateinit var apiService: APIService
    /**
     * Filled from PrefUtil in onCreate; each request sends it as "Bearer <token>".
     */
    var token:String=""
    lateinit var karaokeResponse: GetKaraokeResponse
    /**
     * Number of the newest page asked for: starts at 1, rises by one per bottom hit, falls by one
     * when that page fails, and returns to 1 when the search box is cleared.
     */
    private var currentPage:Int=1
    /**
     * Mirrors the search box text; an empty value means the screen is in paging mode rather than
     * search mode.
     */
    var query:String=""
    /**
     * The single list the adapter is given on every response: pages are appended to it, and a
     * search result replaces its contents.
     */
    var karaokeList=ArrayList<Song>()
    /**
     * Copied from last_page of each page response and compared with currentPage before another
     * page is asked for.
     */
    private var lastpage=0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_karaoke_mood2)

        findViewById<Toolbar>(R.id.toolbar_karaoke).setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onBackPressed()
            }

        })
        findViewById<ImageButton>(R.id.btnBack).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                onBackPressed()
            }

        })
        setSupportActionBar(findViewById(R.id.toolbar_karaoke))
        findViewById<CollapsingToolbarLayout>(R.id.toolbar_layout).title=title
        PrefUtil.getSharedPreference(applicationContext)
        token=PrefUtil.token
        apiService=APIInitiate.client.create(APIService::class.java)
        karaokeRecyclerView = findViewById(R.id.karaokeRecyclerView)

        // The adapter is given the application context rather than the activity.
        karaokeAdapter= KaraokeAdapter(applicationContext)
        // Load the next page when the list is scrolled to the bottom
        karaokeAdapter.setOnBottomReachListener(object :OnBottomReachedListener{
            override fun onBottomReached(position: Int) {
                // lastpage stays 0 until the first page response arrives, so reaching the bottom
                // before then only hides the progress bar. Once a response reports last_page, each
                // bottom hit below it raises currentPage by one and requests it. With last_page 3,
                // a first hit asks for page 2, and none is asked after page 3. Search results are
                // not paged, so none is asked while a search text stands.
                if(query=="" && currentPage<lastpage){
                    currentPage=currentPage+1
                    var karaokeProgress:LinearLayout=findViewById(R.id.karaokeProgress)
                    karaokeProgress.visibility= View.VISIBLE
                    getKaraokeList(currentPage)}
                else{
                    var karaokeProgress:LinearLayout=findViewById(R.id.karaokeProgress)
                    karaokeProgress.visibility= View.GONE
                }
            }

        })

        // Html.fromHtml turns the font tag into styled text, so the hint shows in the colour named
        // in the tag.
        findViewById<SearchView>(R.id.karaokeSearch).queryHint=(Html.fromHtml("<font color = #BEBBBB>"
                + resources.getString(R.string.search_song) + "</font>"));
        findViewById<SearchView>(R.id.karaokeSearch).setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Returning false leaves submit to SearchView's default handling; searching is driven
            // by onQueryTextChange instead.
            override fun onQueryTextSubmit(query: String?): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                query = newText.toString()

                // Clearing the search box resets paging to page 1 on an empty list and hides the
                // empty-result message; other text is searched.
                if(query==""){
                    karaokeList.clear()
                    currentPage=1
                    findViewById<TextView>(R.id.txtKaraokeNullState).visibility=View.GONE
                    // The request is asynchronous, so the notify on the next line first shows the
                    // emptied list, and page 1 refills it later through setDataList.
                    getKaraokeList(currentPage)
                    karaokeAdapter.notifyDataSetChanged()
                }else searchKaraoke(query)

                return false
            }
        });


        // Only when online is page 1 requested and the grid given its adapter and layout; offline,
        // just the toast shows.
        if (NetworkConnection.isOnline(applicationContext)) {
            getKaraokeList(currentPage)


            karaokeRecyclerView.adapter=karaokeAdapter
            karaokeRecyclerView.layoutManager=GridLayoutManager(karaokeRecyclerView.context,2)
            karaokeRecyclerView.hasFixedSize()
        } else {
            var toast =
                Toast.makeText(this, "Check Your Netork Connection.", Toast.LENGTH_SHORT)
            toast.show()
        }

    }

    /**
     * Asks for one page of songs; the result arrives later on a callback and is appended to
     * karaokeList.
     */
    private fun getKaraokeList(page:Int){


        apiService.getKaraokeList("Bearer $token",page).enqueue(object :Callback<GetKaraokeResponse>{
            override fun onFailure(call: Call<GetKaraokeResponse>, t: Throwable) {
                // A failed page hides its progress bar and is asked again at the next bottom.
                findViewById<LinearLayout>(R.id.karaokeProgress).visibility=View.GONE
                // The check keeps a failure of an older page from lowering a newer counter. If
                // page 3 fails while currentPage is 3, it drops to 2, so the next bottom hit asks
                // for 3 again.
                if (page == currentPage) currentPage -= 1
                var toast = Toast.makeText(
                    this@KaraokeMoodActivity,
                    t.message.toString(),
                    Toast.LENGTH_SHORT
                )
                toast.show()
            }

            override fun onResponse(
                call: Call<GetKaraokeResponse>,
                response: Response<GetKaraokeResponse>
            ) {
              // Only a successful response hides the progress bar and adds songs; other responses
              // leave the list and counters as they are.
              if (response.isSuccessful) {
                  findViewById<LinearLayout>(R.id.karaokeProgress).visibility=View.GONE
                    karaokeResponse = response.body()!!
                  karaokeList.addAll(karaokeResponse.songs)

                    karaokeAdapter.setDataList(karaokeList,karaokeResponse.base_url)
                    // Set after every page, so the bottom-reached check always compares with the
                    // last count the server sent.
                    lastpage=karaokeResponse.last_page
                  Log.i("@@karaokeList",karaokeResponse.songs.size.toString())
                }
            }

        })


    }

    /**
     * Called on every text change, so each edit to the search box sends its own request with the
     * full current text.
     */
    private fun searchKaraoke(song_name:String){
        apiService.searchKaraoke("Bearer $token",song_name).enqueue(object :Callback<GetKaraokeResponse>{
            override fun onFailure(call: Call<GetKaraokeResponse>, t: Throwable) {
                var toast = Toast.makeText(
                    this@KaraokeMoodActivity,
                    t.message.toString(),
                    Toast.LENGTH_SHORT
                )
                toast.show()
            }

            override fun onResponse(
                call: Call<GetKaraokeResponse>,
                response: Response<GetKaraokeResponse>
            ) {
                if (response.isSuccessful) {
                    findViewById<LinearLayout>(R.id.karaokeProgress).visibility=View.GONE
                    karaokeResponse = response.body()!!
                    // A search result replaces the list, discarding any pages loaded so far.
                    karaokeList.clear()
                    karaokeList.addAll(karaokeResponse.songs)
                    // The empty-result message shows while a search finds nothing.
                    if(karaokeList.isEmpty()){
                        findViewById<TextView>(R.id.txtKaraokeNullState).visibility=View.VISIBLE
                    }else findViewById<TextView>(R.id.txtKaraokeNullState).visibility=View.GONE

                    karaokeAdapter.setDataList(karaokeList,karaokeResponse.base_url)
                    Log.i("@@karaokeList",karaokeResponse.songs.size.toString())
                }else{
                    var toast = Toast.makeText(
                        this@KaraokeMoodActivity,
                        "time out",
                        Toast.LENGTH_SHORT
                    )
                    toast.show()
                }
            }

        })

    }

    /**
     * Only defers to the default behaviour; the toolbar navigation icon and btnBack both route
     * here.
     */
    override fun onBackPressed() {
        super.onBackPressed()

    }

}
