/*
 * Exercises the Artists tab of MainActivity and ArtistDetailActivity against the stub backend. It
 * covers the paged list, follow buttons on rows and on the detail, the Facebook page intent, and
 * search with its null state. It also covers answers that arrive after the screen is gone. openTab
 * starts the backend, lets setUp add data, signs in, opens the tab, waits for the expected row
 * count and stores main and list for the helpers. reopen swaps tabs so the fragment's view is
 * rebuilt. The row helpers only see laid-out children, so they read rows on screen rather than the
 * whole adapter.
 */
package com.tech.mymusicapp.activity.artist

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.tech.mymusicapp.MainActivity
import com.tech.mymusicapp.NavigationManager
import com.tech.mymusicapp.R
import com.tech.mymusicapp.activity.artistDetail.ArtistDetailActivity
import com.tech.mymusicapp.utils.PrefUtil
import host.AppHost
import host.fragments
import host.shown
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import stub.backend.StubBackend

@RunWith(RobolectricTestRunner::class)
class ArtistTest {
    private lateinit var main: MainActivity
    private lateinit var list: RecyclerView

    /** A signed-in user on MainActivity opens the Artists tab; the pages that the screen reaches show. */
    private fun openTab(setUp: (StubBackend) -> Unit = {}, shown: Int = 5): StubBackend {
        // shown is the adapter count to wait for. It is 5 with the default data. When setUp adds
        // nine artists it is 6, two pages of 3.
        val backend = AppHost.start().also(setUp)
        AppHost.signIn("09420000001", "secret123")
        main = AppHost.launch(MainActivity::class.java)
        // Tab index 4 is Artists. The wait makes sure the tabs exist before the click.
        assertTrue(AppHost.idleUntil { main.findViewById<TabLayout>(R.id.tab_layout)?.getTabAt(4) != null })
        main.findViewById<TabLayout>(R.id.tab_layout).getTabAt(4)!!.view.performClick()
        // Page 1, then page 2 as the last row of page 1 shows.
        assertTrue(AppHost.idleUntilAnswered { main.findViewById<RecyclerView>(R.id.artist_recyclerView)?.also { list = it }?.adapter?.itemCount == shown })
        return backend
    }

    /**
     * Names of the rows laid out now, in screen order; rows scrolled out of view are missing.
     */
    private fun names(): List<String> = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.artistItemName).text.toString() }

    private fun artistList() = (list.adapter as ArtistAdapter).artistList

    /**
     * first throws NoSuchElementException when no laid-out row shows that name.
     */
    private fun rowOf(name: String) = (0 until list.childCount).map { list.getChildAt(it) as ViewGroup }
        .first { it.findViewById<TextView>(R.id.artistItemName).text == name }

    /**
     * single fails when the tab's fragment is absent or present twice.
     */
    private fun fragment() = main.fragments().filterIsInstance<ArtistFragment>().single()

    /** The user goes to the Me tab and back: the Artists tab's view is made anew. */
    private fun reopen() {
        val old = list
        main.findViewById<TabLayout>(R.id.tab_layout).getTabAt(0)!!.view.performClick()
        assertTrue(AppHost.idleUntil { main.findViewById<View>(R.id.artist_recyclerView) == null })
        main.findViewById<TabLayout>(R.id.tab_layout).getTabAt(4)!!.view.performClick()
        // takeIf makes the wait hold until a new RecyclerView replaces the old one, rather than
        // accepting the list that is already there.
        assertTrue(AppHost.idleUntil { main.findViewById<RecyclerView>(R.id.artist_recyclerView)?.takeIf { it !== old }?.also { list = it } != null })
    }

    /**
     * The expected texts are the failure message, so a failed wait names what was looked for.
     */
    private fun shows(screen: android.app.Activity, vararg texts: String) =
        assertTrue(texts.toList().toString(), AppHost.idleUntil { AppHost.visibleTexts(screen).containsAll(texts.toList()) })

    @Test
    fun artistsListFollowAndDetailWithAlbumsAndFacebookPage() {
        val backend = openTab()
        shows(main, "Aye Chan", "2 Albums", "Chit Thu", "1 Album")
        val follow = rowOf("Bo Bo").findViewById<Button>(R.id.btnArtistFollow)
        // Following turns the button to Following and leaves the stub key follow:artist:2 holding
        // 1.
        follow.performClick()
        assertTrue(AppHost.idleUntil { follow.text == "Following" })
        assertEquals(setOf(1), backend.marked("follow:artist:2"))

        // Tapping the row opens the detail inside main, which is why its texts are read from main.
        rowOf("Bo Bo").findViewById<View>(R.id.artistHolderLayout).performClick()
        shows(main, "1 Followers", "Following", "City Lights", "Night Drive")
        // Unfollowing from the detail drops the count from 1 to 0 and empties the stub's set for
        // that artist.
        main.findViewById<Button>(R.id.artistDetialBtnFollow).performClick()
        shows(main, "0 Followers", "Follow")
        assertEquals(emptySet<Int>(), backend.marked("follow:artist:2"))
        main.findViewById<Button>(R.id.artistDetailLikeFB).performClick()
        val page = AppHost.startedBy(main)!!
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertEquals("https://www.facebook.com/stub.bobo", page.dataString)

        // The same detail as its own activity, for the artist given by the artist_id extra.
        val detail = AppHost.launch(ArtistDetailActivity::class.java, Intent().putExtra("artist_id", 1))
        shows(detail, "0 Followers", "Follow", "Golden Morning", "Live at the Park")
        detail.findViewById<Button>(R.id.artistDetialBtnFollow).performClick()
        shows(detail, "1 Followers", "Following")
        detail.findViewById<Button>(R.id.artistDetailLikeFB).performClick()
        assertEquals("https://www.facebook.com/stub.ayechan", AppHost.startedBy(detail)!!.dataString)
    }

    @Test
    fun pagingStopsAtTheLastPageAndSearchShowsAllMatchesUnpagedOrItsNullState() {
        // Nine more artists: pages below the rows that the first screen shows.
        val zaw = listOf("Min", "Lin", "Htet", "Oo", "Naing", "Win", "Tun", "Myo", "Ko").map { "Zaw $it" }
        // Default 5 plus these 9 gives 14 artists. With pages of 3, the first screen holds pages 1
        // and 2, so 6 rows.
        val backend = openTab({ b ->
            val artists = b.data()["artists"].asJsonArray
            for (name in zaw) artists.add(artists[0].deepCopy().asJsonObject.apply { addProperty("id", artists.size() + 1); addProperty("name", name) })
        }, shown = 6)
        val search = main.findViewById<SearchView>(R.id.artistSearchView)
        val nullState = main.findViewById<View>(R.id.artistSearchNullState)
        // Searched before the last page: only the matches, all of them, and no page is asked below them.
        search.setQuery("bo", false)
        main.findViewById<View>(R.id.artistBtnSearch).performClick()
        assertTrue(AppHost.idleUntilAnswered { names() == listOf("Bo Bo") })
        search.setQuery("zaw", true)
        // All 9 matches come in one answer, more than a page of 3, because search is not paged.
        assertTrue(AppHost.idleUntilAnswered { list.adapter!!.itemCount == 9 })
        assertEquals(zaw, artistList().map { it.name })
        // Nothing matches zz, so the list hides and the null state shows.
        search.setQuery("zz", true)
        assertTrue(AppHost.idleUntil { nullState.isShown && !list.isShown })
        // An emptied box lists the pages again, without the null state, up to the last.
        search.setQuery("", false)
        // The emptied box asks pages 1 and 2 again, back to 6 rows.
        assertTrue(AppHost.idleUntil { list.adapter!!.itemCount == 6 && list.isShown })
        assertTrue(!nullState.isShown)
        // Each scroll to the last row asks the next page: 9 rows, then 12, then 14, since page 5
        // holds only the last 2.
        for (page in 3..5) {
            list.scrollToPosition(list.adapter!!.itemCount - 1)
            assertTrue(AppHost.idleUntil { list.adapter!!.itemCount == minOf(14, 3 * page) })
        }
        // A last scroll to the bottom, then a wait that runs its full time; any request past page
        // 5 would show in the list below.
        list.scrollToPosition(13)
        AppHost.idleUntil(1_000) { false }
        // No artist may be listed twice, whatever order the answers came in.
        assertEquals(14, artistList().distinctBy { it.id }.size)
        // After the search the pages start again from 1, and nothing past page 5 is ever asked.
        assertEquals(listOf("page=1&artist=", "page=2&artist=", "artist=bo", "artist=zaw", "artist=zz", "page=1&artist=", "page=2&artist=",
            "page=3&artist=", "page=4&artist=", "page=5&artist="),
            backend.requests().filter { it.startsWith("GET /api/artists/list?") }.map { it.substringAfter('?') })
    }

    @Test
    fun leavingAnArtistBeforeItsDetailCameIsSafe() {
        AppHost.start()
        AppHost.signIn("09420000001", "secret123")
        // Built by hand instead of through AppHost.launch, so the test can drive the lifecycle
        // through to destroy.
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        NavigationManager.navigateToArtistDetail(screen.get(), 2)
        screen.get().supportFragmentManager.executePendingTransactions()
        screen.pause().stop().destroy()
        // Lets the detail's pending request answer after the activity is destroyed; the test
        // passes if nothing throws.
        assertTrue(AppHost.idleUntilAnswered { true })
    }

    @Test
    fun aFollowStaysOnItsRowAndAFailedPageOrAnAnswerAfterLeavingBreaksNothing() {
        val backend = openTab({ b ->
            val artists = b.data()["artists"].asJsonArray
            // The same 14 artists as the paging test, named Zaw 0 to Zaw 8, since repeat counts
            // from 0.
            repeat(9) { artists.add(artists[0].deepCopy().asJsonObject.apply { addProperty("id", artists.size() + 1); addProperty("name", "Zaw $it") }) }
        }, shown = 6)
        val fragment = fragment()
        val follow = rowOf("Bo Bo").findViewById<Button>(R.id.btnArtistFollow)
        follow.performClick()
        assertTrue(AppHost.idleUntil { follow.text == "Following" })
        // Page 3 redraws the rows from the list; the followed row is drawn again as it scrolls back.
        list.scrollToPosition(5)
        assertTrue(AppHost.idleUntilAnswered { list.adapter!!.itemCount == 9 })
        list.scrollToPosition(0)
        assertTrue(AppHost.idleUntil { "Bo Bo" in names() && rowOf("Bo Bo").findViewById<Button>(R.id.btnArtistFollow).text == "Following" })

        // The network goes: page 4 fails, its footer hides and page 4 stays the next one to ask.
        backend.stop()
        list.scrollToPosition(8)
        assertTrue(AppHost.idleUntilAnswered { list.findViewHolderForAdapterPosition(8) != null })
        assertEquals(View.GONE, main.findViewById<View>(R.id.artist_progress_bar).visibility)
        // currentPage stays at 3, the last page that loaded, so page 4 is asked again at the next
        // bottom.
        assertEquals(3, fragment.currentPage)
        // The emptied box asks page 1 again; the user leaves before it fails.
        val search = main.findViewById<SearchView>(R.id.artistSearchView)
        // Typing and then clearing starts a reload of page 1, which fails while the backend is
        // down. The fragment is removed before that failure comes back.
        search.setQuery("a", false)
        search.setQuery("", false)
        fragment.parentFragmentManager.beginTransaction().remove(fragment).commitNow()
        assertTrue(AppHost.idleUntilAnswered { true })
    }

    @Test
    fun aReopenedTabListsEachArtistOnceAndARefusedAnswerHidesTheSpinnerWithItsMessage() {
        openTab()
        // After the view is rebuilt, the adapter must hold the 5 artists once each, not the old
        // rows plus a reload.
        reopen()
        assertTrue(AppHost.idleUntilAnswered { list.adapter!!.itemCount >= 5 })
        assertEquals(5, artistList().size)
        assertEquals(5, artistList().distinctBy { it.id }.size)
        // A token the server refuses, as an expired one.
        main.getSharedPreferences(PrefUtil.PREFS_NAME, 0).edit().putString(PrefUtil.TOKEN_KEY, "expired").commit()
        reopen()
        // The refused answer must show its message as a toast and hide the spinner of the shown
        // fragment.
        assertTrue(AppHost.idleUntilAnswered { ShadowToast.getTextOfLatestToast() == "Unauthorized" })
        assertEquals(View.GONE, main.shown<ArtistFragment>().findViewById<View>(R.id.progress_bar).visibility)
    }
}
