/*
 * Exercises the Entertainment tab of MainActivity and EntertainmentVideoActivity against the stub
 * backend. It covers posts paged by scrolling, the image pager, formatted dates, likes and video
 * view counts. It also covers the lifecycle of the video players and answers that arrive after the
 * fragment is gone. openTab signs in, opens the tab and waits until the first three posts are laid
 * out, storing main and list. The row and text helpers read holders by adapter position, so they
 * need that position to be laid out. reopen rebuilds the tab's view by visiting the Me tab and
 * coming back.
 */
package com.tech.mymusicapp.activity.entertainment

import android.view.View
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.material.tabs.TabLayout
import com.tech.mymusicapp.MainActivity
import com.tech.mymusicapp.R
import com.tech.mymusicapp.utils.LinePagerIndicatorDecoration
import com.tech.mymusicapp.utils.PrefUtil
import host.AppHost
import host.fragments
import host.shown
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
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
        // Tab index 3 is Entertainment.
        assertTrue(AppHost.idleUntil { main.findViewById<TabLayout>(R.id.tab_layout)?.getTabAt(3) != null })
        main.findViewById<TabLayout>(R.id.tab_layout).getTabAt(3)!!.view.performClick()
        // Row 2 must also be laid out, so that row() finds holders for all three posts of page 1.
        assertTrue(AppHost.idleUntil { main.findViewById<RecyclerView>(R.id.entertainmentRecyclerView)?.also { list = it }?.adapter?.itemCount == 3 && list.findViewHolderForAdapterPosition(2) != null })
        return backend
    }

    private fun scrollToBottom() {
        val scroll = main.findViewById<NestedScrollView>(R.id.nestScrollView)
        // The list sits inside a NestedScrollView, so its end is reached by scrolling that view by
        // content height minus viewport height.
        scroll.scrollTo(0, scroll.getChildAt(0).measuredHeight - scroll.measuredHeight)
    }

    /** The user goes to the Me tab and back: the Entertainment tab's view is made anew. */
    private fun reopen() {
        val old = list
        main.findViewById<TabLayout>(R.id.tab_layout).getTabAt(0)!!.view.performClick()
        assertTrue(AppHost.idleUntil { main.findViewById<View>(R.id.entertainmentRecyclerView) == null })
        main.findViewById<TabLayout>(R.id.tab_layout).getTabAt(3)!!.view.performClick()
        assertTrue(AppHost.idleUntil { main.findViewById<RecyclerView>(R.id.entertainmentRecyclerView)?.takeIf { it !== old }?.also { list = it } != null })
    }

    /**
     * Throws on null when the position is not laid out.
     */
    private fun row(position: Int) = list.findViewHolderForAdapterPosition(position)!!.itemView

    private fun text(position: Int, id: Int) = row(position).findViewById<TextView>(id).text.toString()

    @Test
    fun postsByPageWithImagePagerDatesLikesAndCountedVideoViews() {
        val backend = openTab()
        // Texts are trimmed before matching, so surrounding spaces in the views do not count.
        assertTrue(AppHost.visibleTexts(main).map { it.trim() }.containsAll(listOf("New album from Bo Bo", "April, 18 2021", "City Lights is out now.")))
        val images = row(0).findViewById<RecyclerView>(R.id.rvEtnImage)
        assertEquals(2, images.adapter!!.itemCount)
        // A post's images page sideways with a line pager indicator drawn as the first decoration.
        assertTrue(images.getItemDecorationAt(0) is LinePagerIndicatorDecoration)
        scrollToBottom()
        // Reaching the bottom asks page 2, which adds one post, for 4 in all.
        assertTrue(AppHost.idleUntil { list.adapter!!.itemCount == 4 && list.findViewHolderForAdapterPosition(3) != null })
        assertEquals("March, 06 2021", text(3, R.id.tv_etm_date))

        row(0).findViewById<View>(R.id.ll_etm_like).performClick()
        // Each tap toggles the like: the count label reads 1, then 0 again. While liked, the
        // stub's like:etm:1 key holds 1.
        assertTrue(AppHost.idleUntil { text(0, R.id.tv_etm_like_count) == "1 ဦးကြိုက်သည်" })
        assertEquals(setOf(1), backend.marked("like:etm:1"))
        row(0).findViewById<View>(R.id.ll_etm_like).performClick()
        assertTrue(AppHost.idleUntil { text(0, R.id.tv_etm_like_count) == "0 ဦးကြိုက်သည်" })

        // Play on the video post opens EntertainmentVideoActivity, which plays the backend's video
        // file.
        row(1).findViewById<View>(R.id.exo_play).performClick()
        val video = AppHost.follow(main) as EntertainmentVideoActivity
        assertTrue(AppHost.visibleTexts(video).contains("Park concert video"))
        assertTrue(AppHost.idleUntil { video.exoPlayer!!.isPlaying })
        assertTrue(video.exoPlayer!!.currentMediaItem!!.playbackProperties!!.uri.toString().endsWith("/media/video.mp4"))
        // The row shows 13 views, and the stub stores 13 for that post, so the view was counted on
        // the server.
        assertTrue(AppHost.idleUntil { text(1, R.id.tvVdViewCount) == "13 ဦးကြည့်ပြီး" })
        assertEquals(13, backend.data()["entertainment"].asJsonArray[1].asJsonObject["videoviewcounter"].asInt)
    }

    @Test
    fun pagingStopsAtTheLastPageAndDatesShowInTheirFormat() {
        // The first post gets a created_at the date format cannot read; its date must then show
        // empty.
        val backend = openTab { it.data()["entertainment"].asJsonArray[0].asJsonObject.addProperty("created_at", "soon") }
        scrollToBottom()
        assertTrue(AppHost.idleUntil { list.adapter!!.itemCount == 4 })
        // A second bottom after the last page must not ask for a page 3.
        scrollToBottom()
        AppHost.idleUntil(1_000) { false }
        assertEquals(listOf("page=1", "page=2"),
            backend.requests().filter { it.startsWith("GET /api/entertainment/list?") }.map { it.substringAfter('?') })
        // The dates of all four posts in list order, with the unreadable one empty.
        assertEquals(listOf("", "April, 10 2021", "March, 28 2021", "March, 06 2021"), (0..3).map { text(it, R.id.tv_etm_date) })
    }

    @Test
    fun aVideoPausesWhileHiddenARedrawnRowReleasesItsPlayerAndALikeAnsweredAfterLeavingIsSafe() {
        openTab()
        row(1).findViewById<View>(R.id.exo_play).performClick()
        // Built by hand from the intent the row started, so the test can step the lifecycle.
        val screen = Robolectric.buildActivity(EntertainmentVideoActivity::class.java, AppHost.startedBy(main)).setup()
        val video = screen.get().exoPlayer!!
        assertTrue(AppHost.idleUntil { video.isPlaying })
        // Leaving the screen must stop playback, and coming back must play again.
        screen.pause().stop()
        assertFalse(video.playWhenReady)
        screen.restart().start().resume()
        assertTrue(AppHost.idleUntil { video.isPlaying })

        val holder = list.findViewHolderForAdapterPosition(1) as EntertainmentAdapter.MyViewHolder
        val first = holder.player.player as SimpleExoPlayer
        // The row is bound again, as a redraw does.
        (list.adapter as EntertainmentAdapter).onBindViewHolder(holder, 1)
        assertTrue(AppHost.idleUntil { !first.playbackLooper.thread.isAlive })

        val fragment = main.fragments().filterIsInstance<EntertainmentFragment>().single()
        // The like is sent and the fragment removed before its answer; nothing must throw when it
        // arrives.
        row(0).findViewById<View>(R.id.ll_etm_like).performClick()
        fragment.parentFragmentManager.beginTransaction().remove(fragment).commitNow()
        assertTrue(AppHost.idleUntilAnswered { true })
    }

    @Test
    fun aReopenedTabListsEachPostOnceAndARefusedAnswerHidesTheSpinnerWithItsMessage() {
        openTab()
        scrollToBottom()
        assertTrue(AppHost.idleUntil { list.adapter!!.itemCount == 4 })
        reopen()
        // After the reopen at least page 1 is listed, and no post id may appear twice.
        assertTrue(AppHost.idleUntilAnswered { list.adapter?.itemCount ?: 0 >= 3 })
        val ids = (list.adapter as EntertainmentAdapter).entertainmentList.map { it.id }
        assertEquals(ids.distinct(), ids)
        // A token the server refuses, as an expired one.
        main.getSharedPreferences(PrefUtil.PREFS_NAME, 0).edit().putString(PrefUtil.TOKEN_KEY, "expired").commit()
        reopen()
        // The refused answer must show its message as a toast and hide the spinner of the shown
        // fragment.
        assertTrue(AppHost.idleUntilAnswered { ShadowToast.getTextOfLatestToast() == "Unauthorized" })
        assertEquals(View.GONE, main.shown<EntertainmentFragment>().findViewById<View>(R.id.progress_bar).visibility)
    }
}
