package com.tech.mymusicapp.playback

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.tech.mymusicapp.MainActivity
import com.tech.mymusicapp.R
import host.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    private lateinit var main: MainActivity

    /** Signed-in user on MainActivity: Album tab, the album, its song. */
    private fun playFromAlbum(album: String, song: String) {
        AppHost.start()
        AppHost.signIn("09420000001", "secret123")
        main = AppHost.launch(MainActivity::class.java)
        assertTrue(AppHost.idleUntil { main.mPlayerAdapter != null })
        main.findViewById<TabLayout>(R.id.tab_layout).getTabAt(1)!!.view.performClick()
        assertTrue(AppHost.tap(main, album))
        assertTrue(AppHost.tap(main, song))
        assertTrue(AppHost.idleUntil { main.mPlayerAdapter!!.isPlaying })
    }

    @Test
    fun tappingASongPlaysItWithMiniBarAndNotification() {
        playFromAlbum("Golden Morning", "Tea Shop")
        val player = main.mPlayerAdapter!!
        assertTrue(shadowOf(player.mediaPlayer).dataSource.toString().endsWith("song.mp3"))
        AppHost.idleUntil(1_000) { false }
        assertEquals("Tea Shop", main.findViewById<TextView>(R.id.songTitle).text)
        assertEquals("Aye Chan", main.findViewById<TextView>(R.id.songArtist).text)
        val service = main.mMyPlayMusicService!!
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Tea Shop", shadowOf(notification).contentTitle)
        notification.actions[1].actionIntent.send()
        assertTrue(AppHost.idleUntil { !player.isPlaying })
        notification.actions[2].actionIntent.send()
        assertTrue(AppHost.idleUntil { player.currentSong!!.title == "Old Bridge" && player.isPlaying })
    }
}
