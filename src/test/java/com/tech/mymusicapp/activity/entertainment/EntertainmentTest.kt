package com.tech.mymusicapp.activity.entertainment

import android.view.View
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.tech.mymusicapp.MainActivity
import com.tech.mymusicapp.R
import com.tech.mymusicapp.utils.LinePagerIndicatorDecoration
import host.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stub.backend.StubBackend

@RunWith(RobolectricTestRunner::class)
class EntertainmentTest {
    private lateinit var main: MainActivity
    private lateinit var list: RecyclerView

    /** A signed-in user on MainActivity opens the Entertainment tab; its first page shows. */
    private fun openTab(setUp: (StubBackend) -> Unit = {}): StubBackend {
        val backend = AppHost.start().also(setUp)
        AppHost.signIn("09420000001", "secret123")
        main = AppHost.launch(MainActivity::class.java)
        assertTrue(AppHost.idleUntil { main.findViewById<TabLayout>(R.id.tab_layout)?.getTabAt(3) != null })
        main.findViewById<TabLayout>(R.id.tab_layout).getTabAt(3)!!.view.performClick()
        assertTrue(AppHost.idleUntil { main.findViewById<RecyclerView>(R.id.entertainmentRecyclerView)?.also { list = it }?.adapter?.itemCount == 3 && list.findViewHolderForAdapterPosition(2) != null })
        return backend
    }

    private fun scrollToBottom() {
        val scroll = main.findViewById<NestedScrollView>(R.id.nestScrollView)
        scroll.scrollTo(0, scroll.getChildAt(0).measuredHeight - scroll.measuredHeight)
    }

    private fun row(position: Int) = list.findViewHolderForAdapterPosition(position)!!.itemView

    private fun text(position: Int, id: Int) = row(position).findViewById<TextView>(id).text.toString()

    @Test
    fun postsByPageWithImagePagerDatesLikesAndCountedVideoViews() {
        val backend = openTab()
        assertTrue(AppHost.visibleTexts(main).map { it.trim() }.containsAll(listOf("New album from Bo Bo", "April, 18 2021", "City Lights is out now.")))
        val images = row(0).findViewById<RecyclerView>(R.id.rvEtnImage)
        assertEquals(2, images.adapter!!.itemCount)
        assertTrue(images.getItemDecorationAt(0) is LinePagerIndicatorDecoration)
        scrollToBottom()
        assertTrue(AppHost.idleUntil { list.adapter!!.itemCount == 4 && list.findViewHolderForAdapterPosition(3) != null })
        assertEquals("March, 06 2021", text(3, R.id.tv_etm_date))

        row(0).findViewById<View>(R.id.ll_etm_like).performClick()
        assertTrue(AppHost.idleUntil { text(0, R.id.tv_etm_like_count) == "1 ဦးကြိုက်သည်" })
        assertEquals(setOf(1), backend.marked("like:etm:1"))
        row(0).findViewById<View>(R.id.ll_etm_like).performClick()
        assertTrue(AppHost.idleUntil { text(0, R.id.tv_etm_like_count) == "0 ဦးကြိုက်သည်" })

        row(1).findViewById<View>(R.id.exo_play).performClick()
        val video = AppHost.follow(main) as EntertainmentVideoActivity
        assertTrue(AppHost.visibleTexts(video).contains("Park concert video"))
        assertTrue(AppHost.idleUntil { video.exoPlayer!!.isPlaying })
        assertTrue(video.exoPlayer!!.currentMediaItem!!.playbackProperties!!.uri.toString().endsWith("/media/video.mp4"))
        assertTrue(AppHost.idleUntil { text(1, R.id.tvVdViewCount) == "13 ဦးကြည့်ပြီး" })
        assertEquals(13, backend.data()["entertainment"].asJsonArray[1].asJsonObject["videoviewcounter"].asInt)
    }

    @Test
    fun pagingStopsAtTheLastPageAndDatesShowInTheirFormat() {
        val backend = openTab { it.data()["entertainment"].asJsonArray[0].asJsonObject.addProperty("created_at", "soon") }
        scrollToBottom()
        assertTrue(AppHost.idleUntil { list.adapter!!.itemCount == 4 })
        scrollToBottom()
        AppHost.idleUntil(1_000) { false }
        assertEquals(listOf("page=1", "page=2"),
            backend.requests().filter { it.startsWith("GET /api/entertainment/list?") }.map { it.substringAfter('?') })
        assertEquals(listOf("", "April, 10 2021", "March, 28 2021", "March, 06 2021"), (0..3).map { text(it, R.id.tv_etm_date) })
    }
}
