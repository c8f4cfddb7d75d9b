/*
 * Tests the inline ExoPlayer of MvAlbumDetailFragment and AllMvSongFragment, and the
 * ExoPlayerFullScreenActivity both open. The inline player gets one window per song, and tapping a
 * row moves to that song's window. The full-screen button starts the activity with the list and
 * the current place, and its result sends back a window and position the inline player must resume
 * at. Other tests cover a fragment whose view is destroyed and rebuilt before its songs arrive,
 * the activity closing while answers are still pending, and the full-screen activity opened
 * offline with an empty list, closed by either back.
 */
package com.tech.mymusicapp.fragment

import android.app.Activity
import android.content.Intent
import android.view.View
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import com.google.gson.Gson
import com.tech.mymusicapp.MainActivity
import com.tech.mymusicapp.NavigationManager
import com.tech.mymusicapp.R
import com.tech.mymusicapp.fragment.Me.AllMvSongFragment
import com.tech.mymusicapp.playback.PlayerSong
import com.tech.mymusicapp.sandBox.ExoPlayerFullScreenActivity
import com.tech.mymusicapp.utils.downloadService.VideoDownloaderService
import host.AppHost
import host.own
import host.shown
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MvAlbumDetailFragmentTest {
    /**
     * Lists the URI of each window in the player's current timeline, in order, so a whole playlist
     * compares in one assertion.
     */
    private fun Player.links() = (0 until currentTimeline.windowCount).map { getMediaItemAt(it).playbackProperties!!.uri.toString() }

    @Test
    fun anMvAlbumPlaysInlineGoesFullScreenAndComesBackAtTheSamePlace() {
        val backend = AppHost.start()
        RuntimeEnvironment.setQualifiers("h800dp")   // a phone's screen
        AppHost.signIn("09420000001", "secret123")
        val main = AppHost.launch(MainActivity::class.java)
        AppHost.tap(main, "Mv Album")
        AppHost.tap(main.shown<MvAlbumsFragment>(), "Live at the Park")
        check(AppHost.idleUntil { AppHost.visibleTexts(main).containsAll(listOf("Live at the Park", "Opening", "Encore", "0 Like")) }) { AppHost.visibleTexts(main).toString() }
        val detail = main.shown<MvAlbumDetailFragment>()
        val player = detail.findViewById<PlayerView>(R.id.exoPlayer_mvalbum).player!!
        // Two windows, one for each song; both point to the same video file on the backend.
        assertTrue(AppHost.idleUntil { player.currentTimeline.windowCount == 2 })
        assertEquals(List(2) { backend.baseUrl() + "media/video.mp4" }, player.links())

        AppHost.tap(detail, "Encore")
        assertTrue(AppHost.idleUntil { player.currentWindowIndex == 1 && player.playWhenReady })
        // The click only records the started intent; startedBy returns it and launch runs the
        // activity with it.
        detail.findViewById<View>(R.id.exo_fullscreen_button).performClick()
        val request = AppHost.startedBy(main)!!
        val full = AppHost.launch(ExoPlayerFullScreenActivity::class.java, request)
        // The full-screen player starts at the window the inline one was on, 1 for "Encore".
        assertEquals(1, full.exoPlayer!!.currentWindowIndex)
        // The spinner hides once the player reports it is ready: its listener is on the player.
        assertTrue(AppHost.idleUntil { full.findViewById<View>(R.id.progressBar).visibility == View.INVISIBLE })
        // Window 1 at 3 000 ms is the place the inline player must take up once the result comes
        // back.
        full.exoPlayer!!.seekTo(1, 3_000)
        full.findViewById<View>(R.id.img_back).performClick()
        // Robolectric does not deliver activity results by itself; receiveResult hands the
        // finished activity's code and intent to main, after which the inline player is at window
        // 1, 3 000 ms.
        shadowOf(main).receiveResult(request, shadowOf(full).resultCode, shadowOf(full).resultIntent)
        assertEquals(1, player.currentWindowIndex)
        assertEquals(3_000L, player.currentPosition)

        detail.findViewById<View>(R.id.mvAlbumLikeBtn).performClick()
        assertTrue(AppHost.idleUntil { AppHost.visibleTexts(detail).contains("1 Like") })
        AppHost.tap(detail, "Share")
        assertEquals("com.facebook.FacebookActivity", AppHost.startedBy(main)!!.component!!.className)
        AppHost.tap(detail, "Download")
        assertTrue(AppHost.visibleTexts(main).contains("Are you sure want to download all mv songs?"))
        AppHost.tap(main, "OK")
        // VideoDownloaderService receives the MV songs as a JSON array under the same "TRACK_URL"
        // key as audio downloads.
        val started = AppHost.startedService(VideoDownloaderService::class.java)!!
        val songs = Gson().fromJson(started.getStringExtra("TRACK_URL"), Array<PlayerSong>::class.java)
        assertEquals(listOf("Opening", "Encore"), songs.map { it.title })
    }

    @Test
    fun allMvsPlayInlineAndGoFullScreenWithTheirList() {
        val backend = AppHost.start().own(0, 5)
        RuntimeEnvironment.setQualifiers("h800dp")   // a phone's screen
        AppHost.signIn("09420000001", "secret123")
        val main = AppHost.launch(MainActivity::class.java)
        // Opens the list of all MVs directly, without a tab tap.
        NavigationManager.navigateToAllMVSongs(main)
        val titles = listOf("Highway", "Neon", "Opening", "Encore")
        check(AppHost.idleUntil { AppHost.visibleTexts(main).containsAll(titles) }) { AppHost.visibleTexts(main).toString() }
        val view = main.shown<AllMvSongFragment>()
        val player = view.findViewById<PlayerView>(R.id.allMvExoplayer).player!!
        AppHost.tap(view, "Opening")
        // "Opening" is third in the list, so its window index is 2.
        assertTrue(AppHost.idleUntil { player.currentWindowIndex == 2 })

        view.findViewById<View>(R.id.exo_fullscreen_button).performClick()
        // follow launches the activity main has just started, here the full-screen player.
        val full = AppHost.follow(main) as ExoPlayerFullScreenActivity
        assertEquals(titles, full.songs!!.map { it.title })
        assertEquals(2, full.exoPlayer!!.currentWindowIndex)
        // The full-screen activity gets all four songs and builds one window for each.
        assertTrue(AppHost.idleUntil { full.exoPlayer!!.currentTimeline.windowCount == 4 })
        assertEquals(List(4) { backend.baseUrl() + "media/video.mp4" }, full.exoPlayer!!.links())
    }

    @Test
    fun allMvsBeforeTheirSongsComeAndWhenTheirViewIsMadeAgain() {
        AppHost.start().own(0, 5)
        RuntimeEnvironment.setQualifiers("h800dp")   // a phone's screen
        AppHost.signIn("09420000001", "secret123")
        // Built directly with Robolectric so the test drives the lifecycle itself.
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val manager = screen.get().supportFragmentManager
        NavigationManager.navigateToAllMVSongs(screen.get())
        // Runs the navigation's transaction now so the fragment exists for the next line.
        manager.executePendingTransactions()
        val fragment = manager.fragments.filterIsInstance<AllMvSongFragment>().single()
        fragment.requireView().findViewById<View>(R.id.exo_fullscreen_button).performClick()   // no songs yet

        val old = fragment.requireView().findViewById<PlayerView>(R.id.allMvExoplayer).player!!
        // Leaving the idle state first means the idle state after reattaching shows a release, not
        // a player that never started.
        assertTrue(AppHost.idleUntil { old.playbackState != Player.STATE_IDLE })
        // Detaching and attaching again destroys and recreates the fragment's view, which must
        // release the old player.
        manager.beginTransaction().detach(fragment).commitNow()
        manager.beginTransaction().attach(fragment).commitNow()
        assertEquals(Player.STATE_IDLE, old.playbackState)   // released
        // The user leaves before the songs come.
        screen.pause().stop().destroy()
        // Pending answers are let in after the activity is destroyed; handling them then must not
        // fail the test.
        assertTrue(AppHost.idleUntilAnswered { true })
    }

    @Test
    fun fullScreenOpenedOfflineClosesByEitherBackWithThePlaceItWasGiven() {
        AppHost.start()
        AppHost.network(false)
        // An empty list and a place, window 1 at 3 000 ms, that nothing can play offline.
        val request = Intent().putExtra("SongList", "[]").putExtra("position", 1).putExtra("PLAYER_POS", 3_000L)
        // The on-screen back button and the system back go through the same checks.
        for (back in listOf<(Activity) -> Unit>({ it.findViewById<View>(R.id.img_back).performClick() }, { it.onBackPressed() })) {
            val full = AppHost.launch(ExoPlayerFullScreenActivity::class.java, request)
            back(full)
            assertTrue(full.isFinishing)
            // Either way the activity hands back the place it was given under SongPos and
            // PLAYER_POS; the -1 defaults would show a missing extra.
            assertEquals(1, shadowOf(full).resultIntent.getIntExtra("SongPos", -1))
            assertEquals(3_000L, shadowOf(full).resultIntent.getLongExtra("PLAYER_POS", -1))
        }
    }
}
