/*
 * Checks music playback end to end: a song tapped in an album plays through the service that
 * MainActivity holds, shown on the mini bar, full player, notification and MusicPlayActivity. Each
 * test starts with playFromAlbum, which starts the backend, signs in, opens the Album tab and
 * waits until the chosen song plays. Time passes only when the main looper is advanced, so helpers
 * seek, advance the clock and read icons by resource id. The tests then cover the controls,
 * favourites, demo playback and duration display, wrap-around and the 5 s previous rule, repeat
 * modes, and shuffle.
 */
package com.tech.mymusicapp.playback

import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.tech.mymusicapp.MainActivity
import com.tech.mymusicapp.R
import com.tech.mymusicapp.activity.MusicPlayActivity
import com.tech.mymusicapp.service.APIInitiate
import host.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.util.DataSource
import stub.backend.StubBackend
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    private lateinit var backend: StubBackend
    private lateinit var main: MainActivity
    /**
     * Read from main on each access, so it always gives the adapter in use; it throws while the
     * adapter is still null.
     */
    private val player get() = main.mPlayerAdapter!!

    /** Signed-in user on MainActivity: Album tab, the album, its song. */
    private fun playFromAlbum(album: String, song: String, albumRow: Int = 0) {
        backend = AppHost.start()
        AppHost.signIn("09420000001", "secret123")
        main = AppHost.launch(MainActivity::class.java)
        // Tab 1 is the Album tab.
        main.findViewById<TabLayout>(R.id.tab_layout).getTabAt(1)!!.view.performClick()
        val albums = main.findViewById<RecyclerView>(R.id.album_recyclerView)
        // The album list must hold its four albums before it can be scrolled to albumRow and
        // tapped.
        assertTrue(AppHost.idleUntil { albums.adapter!!.itemCount == 4 })
        // albumRow brings an album further down into view before it is tapped by title, as
        // playbackRules does with 3.
        albums.scrollToPosition(albumRow)
        assertTrue(AppHost.tap(main, album))
        assertTrue(AppHost.tap(main, song))
        assertTrue(AppHost.idleUntil { player.isPlaying && player.currentSong!!.title == song })
    }

    private fun click(id: Int) = assertTrue(main.findViewById<android.view.View>(id).performClick())
    private fun icon(id: Int, activity: android.app.Activity = main) =
        shadowOf(activity.findViewById<ImageButton>(id).drawable).createdFromResId
    private fun text(id: Int, activity: android.app.Activity = main) = activity.findViewById<TextView>(id).text.toString()
    private fun playing(title: String) = AppHost.idleUntil { player.isPlaying && player.currentSong!!.title == title }
    /**
     * The data source the MediaPlayer should receive for a link: ALBUM_BASE_URL followed by the
     * link.
     */
    private fun source(link: String) = DataSource.toDataSource(APIInitiate.ALBUM_BASE_URL + link)
    /**
     * Advances the main looper's clock by ms and runs the tasks due in that span; this is how
     * playback time passes here.
     */
    private fun time(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Lets the song play to its end (the host's decoder gives every song 30 s). */
    private fun toEnd() {
        // 29 500 ms leaves half a second of the 30 s song, and the following second carries it
        // past the end.
        seek(main.findViewById(R.id.seekBar), 29_500)
        time(1_000)
    }

    /** Drags the seek bar to the position as a finger would. */
    private fun seek(bar: SeekBar, ms: Int) = shadowOf(bar).onSeekBarChangeListener.run {
        // The listener calls come in the order a touch makes them, with the progress set in
        // between so the bar's value matches.
        onStartTrackingTouch(bar); bar.progress = ms; onProgressChanged(bar, ms, true); onStopTrackingTouch(bar)
    }

    /** Back to the tabs (a first back closes the full player where it is open). */
    private fun backToTabs() {
        main.onBackPressed()
        // A second back is sent only if the back stack is still not empty after one second.
        if (!AppHost.idleUntil(1_000) { main.supportFragmentManager.backStackEntryCount == 0 }) main.onBackPressed()
    }

    private fun markedRow(): Int? {
        val list = main.findViewById<RecyclerView>(R.id.songsRecyclerView)
        // Returns the first row whose mainConstraint background is a ColorDrawable in the playing
        // colour, or null; rows with no bound view holder are skipped.
        return (0 until list.adapter!!.itemCount).firstOrNull { i ->
            (list.findViewHolderForAdapterPosition(i)?.itemView?.findViewById<android.view.View>(R.id.mainConstraint)?.background as? ColorDrawable)
                ?.color == main.getColor(R.color.playing)
        }
    }

    @Test
    fun tappingASongPlaysItWithMiniBarAndNotification() {
        playFromAlbum("Golden Morning", "Tea Shop")
        // The song plays from its full link, song.mp3.
        assertEquals(source("song.mp3"), shadowOf(player.mediaPlayer).dataSource)
        assertTrue(AppHost.idleUntil { shadowOf(main.mMyPlayMusicService).lastForegroundNotification != null })
        assertEquals("Tea Shop", text(R.id.songTitle))
        assertEquals("Aye Chan", text(R.id.songArtist))
        val notification = shadowOf(main.mMyPlayMusicService).lastForegroundNotification
        assertEquals("Tea Shop", shadowOf(notification).contentTitle)
        assertEquals("Aye Chan", shadowOf(notification).contentText)
        // actions[1] pauses and actions[2] moves on to the next song, as the checks after each
        // send show.
        notification.actions[1].actionIntent.send()
        assertTrue(AppHost.idleUntil { !player.isPlaying && icon(R.id.btnPlayPause) == R.drawable.ic_play })
        notification.actions[2].actionIntent.send()
        assertTrue(playing("Old Bridge"))
    }

    @Test
    fun miniAndFullPlayerControlTheSongAndMarkItsRow() {
        playFromAlbum("Golden Morning", "Sunrise")
        assertTrue(AppHost.idleUntil { markedRow() == 0 })
        click(R.id.miniController)
        click(R.id.buttonPlayPause)
        // Pausing from the full player updates both its button and the mini bar's.
        assertTrue(AppHost.idleUntil { !player.isPlaying && icon(R.id.buttonPlayPause) == R.drawable.ic_play && icon(R.id.btnPlayPause) == R.drawable.ic_play })
        click(R.id.btnPlayPause)
        assertTrue(AppHost.idleUntil { player.isPlaying && icon(R.id.buttonPlayPause) == R.drawable.ic_pause })
        click(R.id.buttonNext)
        assertTrue(playing("Tea Shop"))
        assertTrue(AppHost.idleUntil { markedRow() == 1 && text(R.id.sliderSongTitle) == "Tea Shop" })
        click(R.id.btnPrevious)
        assertTrue(playing("Sunrise"))
        seek(main.findViewById(R.id.seekBar), 20_000)
        assertTrue(AppHost.idleUntil { player.playerPosition >= 20_000 })
        assertEquals("00:20", text(R.id.currentTime))
        click(R.id.buttonSuffle)
        assertEquals(PlaybackInfoListener.State.SHUFFLE_MODE_ON to R.drawable.ic_shuffle, player.shuffleState to icon(R.id.buttonSuffle))
        // Three clicks cycle repeat from all to one to none, each with its icon; map clicks before
        // reading, so each pair is the state after that click.
        val repeat = listOf(5 to R.drawable.ic_repeat_all, 6 to R.drawable.ic_repeat_one, 4 to R.drawable.ic_repeat_none)
        assertEquals(repeat, repeat.map { click(R.id.buttonRepeat); player.repeatState to icon(R.id.buttonRepeat) })
    }

    @Test
    fun favouriteButtonSavesTheSongAndTheMeTabFollows() {
        playFromAlbum("Golden Morning", "Tea Shop")
        click(R.id.buttonFav)
        assertTrue(AppHost.idleUntil { icon(R.id.buttonFav) == R.drawable.ic_favorite_fill })
        // A single mark under "fav:song:102" shows the favourite reached the backend.
        assertEquals(setOf(1), backend.marked("fav:song:102"))
        backToTabs()
        main.findViewById<TabLayout>(R.id.tab_layout).getTabAt(0)!!.view.performClick()
        assertTrue(AppHost.idleUntil { text(R.id.favCount) == "1" })
        click(R.id.favSongsPanel)
        // The list's row, not the player's title of the song playing.
        assertTrue(AppHost.tap(main.findViewById<android.view.View>(R.id.fragment_container), "Tea Shop"))
        // Playing from the favourites list starts a list of its own, so the index is 0 and the
        // full song.mp3 plays.
        assertTrue(AppHost.idleUntil { player.isPlaying && player.currentSongIndex == 0 && shadowOf(player.mediaPlayer).dataSource == source("song.mp3") })
        click(R.id.buttonFav)
        // Unfavouriting from the player restores the border icon and removes the backend mark.
        assertTrue(AppHost.idleUntil { icon(R.id.buttonFav) == R.drawable.fav_border && backend.marked("fav:song:102").isEmpty() })
        main.onBackPressed()
        assertTrue(AppHost.idleUntil { text(R.id.favCount) == "0" })
    }

    @Test
    fun musicPlayActivityDrivesTheSameService() {
        playFromAlbum("Golden Morning", "Sunrise")
        val screen = AppHost.launch(MusicPlayActivity::class.java)
        // 03:12 is Sunrise's full length, shown by a second screen bound to the same service.
        assertTrue(AppHost.idleUntil { text(R.id.songTitle, screen) == "Sunrise" && text(R.id.songDuration, screen) == "03:12" })
        screen.findViewById<ImageButton>(R.id.buttonNext).performClick()
        assertTrue(playing("Tea Shop"))
        assertTrue(AppHost.idleUntil { text(R.id.songTitle, screen) == "Tea Shop" })
        screen.findViewById<ImageButton>(R.id.buttonPlayPause).performClick()
        assertTrue(AppHost.idleUntil { !player.isPlaying && icon(R.id.buttonPlayPause, screen) == R.drawable.ic_play })
        // Play and at once pause again: the service stays out of the foreground.
        screen.findViewById<ImageButton>(R.id.buttonPlayPause).performClick()
        screen.findViewById<ImageButton>(R.id.buttonPlayPause).performClick()
        // Half a second lets the posted work run before the foreground state is read.
        time(500)
        assertTrue(!player.isPlaying && shadowOf(main.mMyPlayMusicService!!).isForegroundStopped)
    }

    @Test
    fun playbackRules() {
        // An album neither free nor owned plays the demo, with the demo's length.
        playFromAlbum("Quiet Hours", "Rain Window", 3)
        // An unbought album plays demo.mp3, and the duration label shows the demo's 00:30.
        assertEquals(source("demo.mp3") to "00:30", shadowOf(player.mediaPlayer).dataSource to text(R.id.songDuration))
        backToTabs()
        main.findViewById<RecyclerView>(R.id.album_recyclerView).scrollToPosition(0)
        assertTrue(AppHost.tap(main, "Golden Morning"))
        assertTrue(AppHost.tap(main, "Old Bridge"))
        // Old Bridge is last, so next wraps to Sunrise and previous wraps back; "02:48" is 2 × 60
        // + 48 = 168 s, hence a seek bar max of 168 000 ms.
        assertTrue(playing("Old Bridge"))
        // "mm:ss": the length sets the seek bar in ms, the position shows as mm:ss.
        assertEquals("02:48" to 168_000, text(R.id.songDuration) to main.findViewById<SeekBar>(R.id.seekBar).max)
        // Next after the last song and previous before the first go round; previous after 5 s restarts.
        click(R.id.buttonNext)
        assertTrue(playing("Sunrise"))
        click(R.id.buttonPrevious)
        assertTrue(playing("Old Bridge"))
        // Six seconds in is past the 5 s limit, so the next previous restarts Old Bridge instead
        // of going back.
        time(6_000)
        assertEquals("00:06", text(R.id.currentTime))
        click(R.id.buttonPrevious)
        // A position under 1 s on the same title shows a restart, not a change of song.
        assertTrue(AppHost.idleUntil { player.currentSong!!.title == "Old Bridge" && player.playerPosition < 1_000 })
        // The end of the last song stops there; repeat-one plays it again; repeat-all goes round.
        toEnd()
        assertTrue(AppHost.idleUntil { !player.isPlaying && icon(R.id.buttonPlayPause) == R.drawable.ic_play })
        assertEquals("Old Bridge", player.currentSong!!.title)
        // Two clicks from the starting state reach repeat-one, in the order all, one, none.
        click(R.id.buttonRepeat)
        click(R.id.buttonRepeat)
        click(R.id.buttonPlayPause)
        toEnd()
        // Repeat-one restarts the same song, so it is playing again within its first 5 s.
        assertTrue(playing("Old Bridge") && player.playerPosition < 5_000)
        // Two more clicks: none, then all.
        click(R.id.buttonRepeat)
        click(R.id.buttonRepeat)
        click(R.id.buttonNext)
        assertTrue(playing("Sunrise"))
        click(R.id.buttonPrevious)
        assertTrue(playing("Old Bridge"))
        // Under repeat-all the end of the last song moves on to the first.
        toEnd()
        assertTrue(playing("Sunrise"))
        // Shuffle, without repeat: the end of any song moves on, in an order of its own.
        click(R.id.buttonRepeat)
        click(R.id.buttonRepeat)
        click(R.id.buttonSuffle)
        // Twelve song ends in a row, recording the index each time; every one must stay within the
        // album's three songs.
        val order = (1..12).map { toEnd(); AppHost.idleUntil { player.isPlaying }; player.currentSongIndex }
        assertTrue(order.all { it in 0..2 })
        // One step that is not the next index modulo 3, such as 0 followed by 2, shows the order
        // is not sequential.
        assertTrue(order.zipWithNext().any { (a, b) -> b != (a + 1) % 3 })
    }
}
