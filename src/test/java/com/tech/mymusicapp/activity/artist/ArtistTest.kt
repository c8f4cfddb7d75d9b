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
import com.tech.mymusicapp.R
import com.tech.mymusicapp.activity.artistDetail.ArtistDetailActivity
import host.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stub.backend.StubBackend

@RunWith(RobolectricTestRunner::class)
class ArtistTest {
    private lateinit var main: MainActivity
    private lateinit var list: RecyclerView

    /** A signed-in user on MainActivity opens the Artists tab; both pages show. */
    private fun openTab(): StubBackend {
        val backend = AppHost.start()
        AppHost.signIn("09420000001", "secret123")
        main = AppHost.launch(MainActivity::class.java)
        assertTrue(AppHost.idleUntil { main.findViewById<TabLayout>(R.id.tab_layout)?.getTabAt(4) != null })
        main.findViewById<TabLayout>(R.id.tab_layout).getTabAt(4)!!.view.performClick()
        // Page 1, then page 2 as the last row of page 1 shows.
        assertTrue(AppHost.idleUntil { main.findViewById<RecyclerView>(R.id.artist_recyclerView)?.also { list = it }?.adapter?.itemCount == 5 })
        return backend
    }

    private fun names(): List<String> = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.artistItemName).text.toString() }

    private fun rowOf(name: String) = (0 until list.childCount).map { list.getChildAt(it) as ViewGroup }
        .first { it.findViewById<TextView>(R.id.artistItemName).text == name }

    private fun shows(screen: android.app.Activity, vararg texts: String) =
        assertTrue(texts.toList().toString(), AppHost.idleUntil { AppHost.visibleTexts(screen).containsAll(texts.toList()) })

    @Test
    fun artistsListFollowAndDetailWithAlbumsAndFacebookPage() {
        val backend = openTab()
        shows(main, "Aye Chan", "2 Albums", "Chit Thu", "1 Album")
        val follow = rowOf("Bo Bo").findViewById<Button>(R.id.btnArtistFollow)
        follow.performClick()
        assertTrue(AppHost.idleUntil { follow.text == "Following" })
        assertEquals(setOf(1), backend.marked("follow:artist:2"))

        rowOf("Bo Bo").findViewById<View>(R.id.artistHolderLayout).performClick()
        shows(main, "1 Followers", "Following", "City Lights", "Night Drive")
        main.findViewById<Button>(R.id.artistDetialBtnFollow).performClick()
        shows(main, "0 Followers", "Follow")
        assertEquals(emptySet<Int>(), backend.marked("follow:artist:2"))
        main.findViewById<Button>(R.id.artistDetailLikeFB).performClick()
        val page = AppHost.startedBy(main)!!
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertEquals("https://www.facebook.com/stub.bobo", page.dataString)

        val detail = AppHost.launch(ArtistDetailActivity::class.java, Intent().putExtra("artist_id", 1))
        shows(detail, "0 Followers", "Follow", "Golden Morning", "Live at the Park")
        detail.findViewById<Button>(R.id.artistDetialBtnFollow).performClick()
        shows(detail, "1 Followers", "Following")
        detail.findViewById<Button>(R.id.artistDetailLikeFB).performClick()
        assertEquals("https://www.facebook.com/stub.ayechan", AppHost.startedBy(detail)!!.dataString)
    }

    @Test
    fun pagingStopsAtTheLastPageAndSearchShowsMatchesOrItsNullState() {
        val backend = openTab()
        list.scrollToPosition(4)
        AppHost.idleUntil(1_000) { false }
        val search = main.findViewById<SearchView>(R.id.artistSearchView)
        val nullState = main.findViewById<View>(R.id.artistSearchNullState)
        search.setQuery("bo", false)
        main.findViewById<View>(R.id.artistBtnSearch).performClick()
        assertTrue(AppHost.idleUntil { names() == listOf("Bo Bo") })
        search.setQuery("zz", true)
        assertTrue(AppHost.idleUntil { nullState.isShown && !list.isShown })
        // An emptied box lists the pages again, without the null state.
        search.setQuery("", false)
        assertTrue(AppHost.idleUntil { list.adapter!!.itemCount == 5 && list.isShown })
        assertTrue(!nullState.isShown)
        AppHost.idleUntil(1_000) { false }
        assertEquals(listOf("page=1&artist=", "page=2&artist=", "artist=bo", "artist=zz", "page=1&artist=", "page=2&artist="),
            backend.requests().filter { it.startsWith("GET /api/artists/list?") }.map { it.substringAfter('?') })
    }
}
