/*
 * Exercises the karaoke screens against the stub backend. Songs are listed in KaraokeMoodActivity
 * and open in KaraokeDetailActivity or KaraokeVideoActivity. Both of those can hand playback to
 * ExoplayerKaraokeFullScreen. The tests cover paging and unpaged search, a page that fails and is
 * asked again, players released on destroy, the full screen's result when closed offline, and the
 * two row holders binding their item. rowWithText and tap find a row by its shown text and click
 * it. plays checks that a player is playing the expected backend media file.
 */
package com.tech.mymusicapp.activity.karaOke

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SearchView
import android.widget.TextView
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.gson.Gson
import com.tech.mymusicapp.MainActivity
import com.tech.mymusicapp.R
import com.tech.mymusicapp.models.Artist
import com.tech.mymusicapp.models.Song
import host.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class KaraokeTest {
    /**
     * Depth-first search for a shown TextView with exactly this text. It then climbs parents to
     * the first view with a click listener, which is the row to tap. If no ancestor is clickable,
     * the climb fails once it reaches a parent that is not a View.
     */
    private fun rowWithText(root: View, text: String): View? {
        if (root is TextView && root.text.toString() == text && root.isShown) {
            var v: View = root
            while (!v.hasOnClickListeners()) v = v.parent as View
            return v
        }
        if (root is ViewGroup) for (i in 0 until root.childCount) rowWithText(root.getChildAt(i), text)?.let { return it }
        return null
    }

    private fun tap(root: View, text: String) {
        var row: View? = null
        // The search is retried while idling, because rows appear only as answers come in.
        assertTrue(text, AppHost.idleUntil { rowWithText(root, text)?.also { row = it } != null })
        row!!.performClick()
    }

    /** Presses the player's play button; the player plays that media file of the backend. */
    private fun plays(screen: android.app.Activity, player: () -> SimpleExoPlayer?, file: String) {
        // Play is pressed only when its button is shown. Otherwise the player is expected to be
        // playing already, and the wait checks it.
        screen.findViewById<View>(R.id.exo_play).takeIf { it.isShown }?.performClick()
        assertTrue(file, AppHost.idleUntil { player()!!.isPlaying })
        assertTrue(player()!!.currentMediaItem!!.playbackProperties!!.uri.toString().endsWith("/media/$file"))
    }

    @Test
    fun karaokeFromTheMeTabPlaysSongsWithLyricsAndVideos() {
        AppHost.start()
        AppHost.signIn("09420000001", "secret123")
        val main = AppHost.launch(MainActivity::class.java)
        // Karaoke is a clickable row on the Me tab, which is the tab MainActivity shows first.
        tap(main.window.decorView, "Karaoke")
        val mood = AppHost.follow(main) as KaraokeMoodActivity
        // Page 1, then page 2 as the last row of page 1 shows.
        assertTrue(AppHost.idleUntil { mood.karaokeAdapter.itemCount == 6 })

        tap(mood.karaokeRecyclerView, "Tea Shop (karaoke)")
        val song = AppHost.follow(mood) as KaraokeDetailActivity
        // A song with a lyrics image opens the detail screen with that image shown.
        assertTrue(song.findViewById<View>(R.id.karaokeImageLyric).isShown)
        assertTrue(AppHost.visibleTexts(song).containsAll(listOf("Tea Shop (karaoke)", "Golden Morning", "Aye Chan")))
        plays(song, { song.exoPlayer }, "song.mp3")
        song.findViewById<View>(R.id.exo_fullscreen_button).performClick()
        val songFull = AppHost.follow(song) as ExoplayerKaraokeFullScreen
        // Going full screen stops the small player, so only the full-screen one plays.
        assertFalse(song.exoPlayer!!.playWhenReady)
        plays(songFull, { songFull.exoPlayer }, "song.mp3")

        // mood is still the activity that starts screens, so tapping it again opens the video
        // screen.
        tap(mood.karaokeRecyclerView, "Highway (karaoke)")
        val video = AppHost.follow(mood) as KaraokeVideoActivity
        assertTrue(AppHost.visibleTexts(video).containsAll(listOf("Highway (karaoke)", "Night Drive", "Bo Bo")))
        plays(video, { video.exoPlayer }, "video.mp4")
        video.findViewById<View>(R.id.exo_fullscreen_button).performClick()
        val videoFull = AppHost.follow(video) as ExoplayerKaraokeFullScreen
        plays(videoFull, { videoFull.exoPlayer }, "video.mp4")
    }

    @Test
    fun pagingStopsAtTheLastPageAndSearchShowsAllMatchesUnpagedOrItsNullState() {
        val backend = AppHost.start()
        // Three more songs: a third page, below the rows that the first screen shows.
        val songs = backend.data()["karaoke"].asJsonArray
        for (title in listOf("Moon River", "Moonlight", "Blue Moon"))
            songs.add(songs[0].deepCopy().asJsonObject.apply { addProperty("id", songs.size() + 1); addProperty("title", title) })
        AppHost.signIn("09420000001", "secret123")
        val mood = AppHost.launch(KaraokeMoodActivity::class.java)
        val titles = { mood.karaokeList.map { it.title } }
        assertTrue(AppHost.idleUntilAnswered { titles().size == 6 })

        // Searched before the last page: only the matches, all of them, and no page is asked below them.
        val search = mood.findViewById<SearchView>(R.id.karaokeSearch)
        val nullState = mood.findViewById<View>(R.id.txtKaraokeNullState)
        // Sunx matches nothing, so the null state shows over an empty list.
        search.setQuery("Sunx", false)
        assertTrue(AppHost.idleUntil { nullState.isShown && titles().isEmpty() })
        search.setQuery("Sun", false)
        assertTrue(AppHost.idleUntilAnswered { !nullState.isShown && titles() == listOf("Sunrise (karaoke)") })
        // karaoke matches the 6 default titles, but none of the Moon ones, and all come in one
        // answer.
        search.setQuery("karaoke", false)
        assertTrue(AppHost.idleUntilAnswered { titles().size == 6 })
        assertTrue(titles().all { it.endsWith("(karaoke)") })
        // An emptied box lists the pages again, once each, up to the last.
        search.setQuery("", false)
        assertTrue(AppHost.idleUntil { titles().size == 6 })
        mood.karaokeRecyclerView.scrollToPosition(5)
        // Scrolling to row 5 asks page 3, taking the list from 6 to 9 songs.
        assertTrue(AppHost.idleUntil { titles().size == 9 })
        mood.karaokeRecyclerView.scrollToPosition(8)
        // A final bottom and a wait that runs its full time; asking a page 4 would break the
        // request list below.
        AppHost.idleUntil(1_000) { false }
        assertEquals(9, titles().distinct().size)
        assertEquals(listOf("page=1", "page=2", "song_name=Sunx", "song_name=Sun", "song_name=karaoke", "page=1", "page=2", "page=3"),
            backend.requests().filter { it.startsWith("GET /api/all_karaoke?") }.map { it.substringAfter('?') })
    }

    @Test
    fun aFailedPageHidesItsProgressAndIsAskedAgain() {
        val backend = AppHost.start()
        val songs = backend.data()["karaoke"].asJsonArray
        repeat(3) { songs.add(songs[0].deepCopy().asJsonObject.apply { addProperty("id", songs.size() + 1); addProperty("title", "Moon $it") }) }
        AppHost.signIn("09420000001", "secret123")
        val mood = AppHost.launch(KaraokeMoodActivity::class.java)
        assertTrue(AppHost.idleUntilAnswered { mood.karaokeList.size == 6 })
        // The network goes: page 3 fails.
        backend.stop()
        mood.karaokeRecyclerView.scrollToPosition(5)
        assertTrue(AppHost.idleUntilAnswered { mood.karaokeRecyclerView.findViewHolderForAdapterPosition(5) != null })
        assertFalse(mood.findViewById<View>(R.id.karaokeProgress).isShown)
        // The next bottom asks page 3 again.
        mood.karaokeAdapter.onBottomReachedListener.onBottomReached(5)
        assertTrue(mood.findViewById<View>(R.id.karaokeProgress).isShown)
    }

    @Test
    fun closedScreensReleaseTheirPlayersAndFullScreenOpenedOfflineClosesWithTheGivenPlace() {
        AppHost.start()
        AppHost.signIn("09420000001", "secret123")
        val mood = AppHost.launch(KaraokeMoodActivity::class.java)
        assertTrue(AppHost.idleUntil { mood.karaokeAdapter.itemCount == 6 })
        tap(mood.karaokeRecyclerView, "Tea Shop (karaoke)")
        // Built by hand from the intents that were started, so the test can destroy each screen.
        val song = Robolectric.buildActivity(KaraokeDetailActivity::class.java, AppHost.startedBy(mood)).setup()
        tap(mood.karaokeRecyclerView, "Highway (karaoke)")
        val video = Robolectric.buildActivity(KaraokeVideoActivity::class.java, AppHost.startedBy(mood)).setup()
        video.get().findViewById<View>(R.id.exo_fullscreen_button).performClick()
        val request = AppHost.startedBy(video.get())!!
        val full = Robolectric.buildActivity(ExoplayerKaraokeFullScreen::class.java, request).setup()
        val players = listOf(song.get().exoPlayer!!, video.get().exoPlayer!!, full.get().exoPlayer!!)
        // Destroyed in the reverse of the order they were opened.
        for (screen in listOf(full, video, song)) screen.pause().stop().destroy()
        // A released player has ended its playback thread.
        players.forEach { assertTrue(AppHost.idleUntil { !it.playbackLooper.thread.isAlive }) }

        AppHost.network(false)
        // The full screen is given a start position of 4000, which it must hand back whichever way
        // it is closed.
        request.putExtra("PLAYER_POS", 4_000L).putExtra("position", 0)
        // Both the back image and system back must finish the screen with PLAYER_POS in its
        // result, even offline.
        for (back in listOf<(Activity) -> Unit>({ it.findViewById<View>(R.id.img_back).performClick() }, { it.onBackPressed() })) {
            val offline = Robolectric.buildActivity(ExoplayerKaraokeFullScreen::class.java, request).setup()
            back(offline.get())
            assertTrue(offline.get().isFinishing)
            assertEquals(4_000L, shadowOf(offline.get()).resultIntent.getLongExtra("PLAYER_POS", -1))
            offline.pause().stop().destroy()
        }
    }

    @Test
    fun rowHoldersBindTheirItem() {
        val context = RuntimeEnvironment.getApplication()
        // Gson fills only the image field, which is enough for bind; each holder must keep the
        // very item it bound.
        val song = Gson().fromJson("{\"image_lyrics\":\"lyrics.png\"}", Song::class.java)
        val one = ViewHolderOne(LayoutInflater.from(context).inflate(R.layout.karaoke_view1, null))
        one.bind(song, "media/")
        assertSame(song, one.response)
        val artist = Gson().fromJson("{\"avator\":\"artist.png\"}", Artist::class.java)
        // ViewHolderTwo gets a bare layout holding just the three image views it looks up.
        val images = FrameLayout(context).apply { for (id in listOf(R.id.img_karaoke_img1, R.id.img_karaoke_img2, R.id.img_karaoke_img3)) addView(ImageView(context).also { it.id = id }) }
        val two = ViewHolderTwo(images)
        two.bind(artist)
        assertSame(artist, two.response)
    }
}
