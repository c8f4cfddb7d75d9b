/*
 * Tests MeFragment and the song lists it opens, all through MainActivity against the backend
 * AppHost starts. The tests read the tab's counts and album rows after sign-in, and refresh them
 * with a simulated pull. They also check that the last answer is cached to homeData.json and shown
 * again when offline, next to counts taken from the device's offline song database. Others open
 * the all-songs and favourite lists, check which album sections stay hidden for a user with only a
 * pending album, and make each list's refresh fail, first with a refused token, then with the
 * backend stopped, expecting every spinner to stop. The pull helper is shared by the refresh
 * tests.
 */
package com.tech.mymusicapp.fragment

import android.view.View
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.tech.mymusicapp.MainActivity
import com.tech.mymusicapp.R
import com.tech.mymusicapp.databaseSql.OfflineSong
import com.tech.mymusicapp.databaseSql.OfflineSongsDbHelper
import com.tech.mymusicapp.fragment.Me.AllSongFragment
import com.tech.mymusicapp.fragment.Me.FavSongFragment
import com.tech.mymusicapp.service.APIInitiate
import com.tech.mymusicapp.service.APIService
import com.tech.mymusicapp.utils.PrefUtil
import com.tech.mymusicapp.utils.WriteObjectFile
import com.tech.mymusicapp.utils.encrypt.FileUtils
import com.tech.mymusicapp.utils.encrypt.HashUtils
import host.AppHost
import host.own
import host.shown
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MeFragmentTest {
    /**
     * Reads a TextView under this view as a plain String, so counts compare directly with string
     * literals.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * SwipeRefreshLayout offers no public call that fires its refresh listener, so the spinner is
     * turned on first, as a real pull does, and the listener is taken by reflection from the
     * layout's private mListener field.
     */
    private fun pull(swipe: SwipeRefreshLayout) {
        swipe.isRefreshing = true
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    @Test
    fun theMeTabShowsCountsAndOwnAlbumsRefreshesAndShowsTheCachedCopyOffline() {
        // own(0, 2, 5) changes the backend's data before sign-in; the counts and album rows below
        // depend on it.
        val backend = AppHost.start().own(0, 2, 5)
        RuntimeEnvironment.setQualifiers("h800dp")   // a phone's screen
        AppHost.signIn("09420000001", "secret123")
        val main = AppHost.launch(MainActivity::class.java)
        val me = main.shown<MeFragment>()
        // Both recyclers must show an album before the counts are read, so the tab's answer is
        // bound by then.
        assertTrue(AppHost.idleUntil {
            AppHost.visibleTexts(me.findViewById(R.id.ownAlbumRecycler)).contains("City Lights") &&
                AppHost.visibleTexts(me.findViewById(R.id.OwnMVAlbumRecycler)).contains("Night Drive")
        })
        // The four labels are read into one list so a failure shows them all at once: all songs,
        // favourites, offline songs and karaoke.
        assertEquals(listOf("6", "0", "0", "6"), listOf(R.id.allSongCount, R.id.favCount, R.id.offlineSongCount, R.id.txt_karaok_count).map { me.text(it) })

        val karaoke = backend.data().getAsJsonArray("karaoke")
        // A copy of the first karaoke entry with id 99 raises the server's karaoke count from 6 to
        // 7, which only a refresh that succeeds can show.
        karaoke.add(karaoke[0].asJsonObject.deepCopy().apply { addProperty("id", 99) })
        val swipe = me.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshMe)
        pull(swipe)
        // Waiting for the spinner to stop as well checks that the success path clears it.
        assertTrue(AppHost.idleUntil { me.text(R.id.txt_karaok_count) == "7" && !swipe.isRefreshing })
        // The refreshed answer is written to homeData.json, which the offline launch below reads
        // back.
        assertTrue(WriteObjectFile.readFile(main, "homeData.json").contains("City Lights"))

        // Offline: the copy of the last answer, and the counts of the songs kept on the device.
        OfflineSongsDbHelper(main).insertOfflineSong("1", OfflineSong(201, "Downtown", "Bo Bo", "mp3", null, "00:30", "x", null))
        // A one-byte file is written at the path FileUtils derives from the SHA-1 of "201", the id
        // of the song inserted above; after this the offline count reads 1.
        FileUtils.getFilePath(main, HashUtils.sha1("201")).apply { parentFile!!.mkdirs(); writeBytes(ByteArray(1)) }
        AppHost.network(false)
        val offline = AppHost.launch(MainActivity::class.java).shown<MeFragment>()
        assertTrue(AppHost.idleUntil { AppHost.visibleTexts(offline.findViewById(R.id.ownAlbumRecycler)).contains("City Lights") })
        // Offline, all songs and karaoke (6 and 7) come from the cached answer, while the offline
        // count of 1 comes from the device's database.
        assertEquals(listOf("6", "1", "7"), listOf(R.id.allSongCount, R.id.offlineSongCount, R.id.txt_karaok_count).map { offline.text(it) })
    }

    @Test
    fun offlineBeforeAnyAnswerWasCachedTheMeTabStillOpens() {
        AppHost.start()
        AppHost.signIn("09420000001", "secret123")
        AppHost.network(false)
        val me = AppHost.launch(MainActivity::class.java).shown<MeFragment>()
        // The only requirement is that the tab becomes shown, without a cached answer to draw on.
        assertTrue(AppHost.idleUntil { me.isShown })
    }

    @Test
    fun allSongsAndFavouriteSongsOpenFromTheMeTab() {
        AppHost.start().own(0, 2, 5)
        RuntimeEnvironment.setQualifiers("h800dp")   // a phone's screen
        AppHost.signIn("09420000001", "secret123")
        // The token saved by signIn is read back so a favourite can be added directly through the
        // API, outside the UI.
        val token = RuntimeEnvironment.getApplication().getSharedPreferences(PrefUtil.PREFS_NAME, 0).getString(PrefUtil.TOKEN_KEY, "")
        // Song 202 becomes a favourite before launch, so the tab starts with a favourite count of
        // 1.
        APIInitiate.client.create(APIService::class.java).saveFavSong("Bearer $token", 202).execute()
        val main = AppHost.launch(MainActivity::class.java)
        val me = main.shown<MeFragment>()
        assertTrue(AppHost.idleUntil { me.text(R.id.favCount) == "1" })

        AppHost.tap(me, "All songs")
        // All six songs from the owned albums; "Boatman" is from an album this user has not bought
        // and must not be listed.
        val all = listOf("Sunrise", "Tea Shop", "Old Bridge", "Downtown", "Last Bus", "Rooftop")
        check(AppHost.idleUntil { AppHost.visibleTexts(main).containsAll(all) }) { AppHost.visibleTexts(main).toString() }
        assertFalse(AppHost.visibleTexts(main).contains("Boatman"))

        // Back returns to the Me tab before the favourites panel is tapped.
        main.onBackPressed()
        AppHost.tap(me, "Favourite songs")
        assertTrue(AppHost.idleUntil { AppHost.visibleTexts(main).contains("Last Bus") })
        // Only the favourite is listed; "Downtown", though owned, is not.
        assertFalse(AppHost.visibleTexts(main).contains("Downtown"))
    }

    @Test
    fun emptyAlbumRowsAreHiddenAndARowOpensItsAlbumByType() {
        AppHost.start().own(0, 2, 5)
        RuntimeEnvironment.setQualifiers("h800dp")   // a phone's screen
        AppHost.signIn("09420000002", "secret456")   // one pending audio album, nothing owned
        val main = AppHost.launch(MainActivity::class.java)
        val me = main.shown<MeFragment>()
        assertTrue(AppHost.idleUntil { AppHost.visibleTexts(me).contains("River Songs") })
        // None of the owned or pending MV sections has content for this user, so each title and
        // list is hidden.
        for (id in listOf(R.id.ownTitle, R.id.ownAlbumRecycler, R.id.ownMVTitle, R.id.OwnMVAlbumRecycler, R.id.pendingMVTitle, R.id.pendingMVAlbumRecycler))
            assertFalse(me.findViewById<View>(id).isShown)

        AppHost.tap(me, "River Songs")
        assertTrue(AppHost.idleUntil { AppHost.visibleTexts(main).containsAll(listOf("Boatman", "Far Shore")) })
        val buy = main.shown<AlbumDetailFragment>().findViewById<View>(R.id.album_buyNow)
        // While the album's payment is pending, Buy now stays visible but is greyed to half alpha
        // and cannot be clicked.
        assertTrue(buy.isShown && !buy.isClickable && buy.alpha == 0.5f)

        // Signing in as the owner and launching again gives a Me tab with no pending albums.
        AppHost.signIn("09420000001", "secret123")
        val owner = AppHost.launch(MainActivity::class.java)
        val ownerMe = owner.shown<MeFragment>()
        assertTrue(AppHost.idleUntil { AppHost.visibleTexts(ownerMe).contains("Night Drive") })
        assertFalse(ownerMe.findViewById<View>(R.id.pendingAlbumRecycler).isShown)
        AppHost.tap(ownerMe, "Night Drive")
        check(AppHost.idleUntil { AppHost.visibleTexts(owner).containsAll(listOf("Highway", "Neon")) }) { AppHost.visibleTexts(owner).toString() }
        // Night Drive is an MV album, so its row must open MvAlbumDetailFragment rather than the
        // audio detail.
        assertTrue(owner.supportFragmentManager.fragments.any { it is MvAlbumDetailFragment && it.isVisible })
    }

    @Test
    fun failedRefreshesOfTheMeTabAndItsSongListsStopTheirSpinners() {
        val backend = AppHost.start().own(0, 2, 5)
        RuntimeEnvironment.setQualifiers("h800dp")   // a phone's screen
        AppHost.signIn("09420000001", "secret123")
        val main = AppHost.launch(MainActivity::class.java)
        val me = main.shown<MeFragment>()
        assertTrue(AppHost.idleUntil { me.text(R.id.allSongCount) == "6" })
        // Pulls the given layout and waits until its spinner goes off, whatever the answer was.
        fun stops(swipe: SwipeRefreshLayout) = pull(swipe).also { assertTrue(AppHost.idleUntil { !swipe.isRefreshing }) }

        // A token the server refuses, then no server.
        main.getSharedPreferences(PrefUtil.PREFS_NAME, 0).edit().putString(PrefUtil.TOKEN_KEY, "expired").commit()
        // The refused token is the first failure each refresh meets.
        stops(me.findViewById(R.id.swipeRefreshMe))
        AppHost.tap(me, "All songs")
        stops(main.shown<AllSongFragment>().findViewById(R.id.swipeRefreshAllSong))
        main.onBackPressed()
        AppHost.tap(me, "Favourite songs")
        val favourites = main.shown<FavSongFragment>().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshFavSong)
        stops(favourites)
        // With the backend stopped, the next refreshes fail for lack of a server, the second kind
        // of failure.
        backend.stop()
        stops(favourites)
        stops(me.findViewById(R.id.swipeRefreshMe))
    }
}
