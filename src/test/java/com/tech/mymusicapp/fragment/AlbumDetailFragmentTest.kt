package com.tech.mymusicapp.fragment

import android.content.Intent
import android.view.View
import androidx.fragment.app.Fragment
import com.google.android.exoplayer2.ui.PlayerView
import com.google.gson.Gson
import com.tech.mymusicapp.MainActivity
import com.tech.mymusicapp.MusicPlayerRemote
import com.tech.mymusicapp.R
import com.tech.mymusicapp.playback.PlayerSong
import com.tech.mymusicapp.utils.PaymentPopUpDialog
import com.tech.mymusicapp.utils.downloadService.DownloaderService
import host.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AlbumDetailFragmentTest {
    private inline fun <reified T : Fragment> MainActivity.shown(): View {
        var view: View? = null
        AppHost.idleUntil { supportFragmentManager.fragments.filterIsInstance<T>().lastOrNull()?.view?.also { view = it } != null }
        return view!!
    }

    private fun startedService(type: Class<*>): Intent? {
        var intent: Intent?
        do intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        while (intent != null && intent.component?.className != type.name)
        return intent
    }

    @Test
    fun anAlbumFromTheAlbumTabListsItsSongsAndTakesLikeShareAndDownloadAll() {
        val backend = AppHost.start()
        AppHost.signIn("09420000001", "secret123")
        val main = AppHost.launch(MainActivity::class.java)
        AppHost.tap(main, "Album")
        AppHost.tap(main.shown<AlbumFragment>(), "Golden Morning")
        assertTrue(AppHost.idleUntil { AppHost.visibleTexts(main).containsAll(listOf("Golden Morning", "3", "Sunrise", "Tea Shop", "Old Bridge", "0 Like")) })
        val detail = main.shown<AlbumDetailFragment>()
        assertFalse(detail.findViewById<View>(R.id.album_buyNow).isShown)

        detail.findViewById<View>(R.id.SonglikeButton).performClick()
        assertTrue(AppHost.idleUntil { AppHost.visibleTexts(detail).contains("1 Like") })
        assertEquals(setOf(1), backend.marked("like:album:1"))

        AppHost.tap(detail, "Share")
        val share = AppHost.startedBy(main)!!
        println("SHARE " + share + " " + share.extras?.keySet()?.associateWith { share.extras!!.get(it) })
        assertTrue(share.component!!.className.startsWith("com.facebook."))

        AppHost.tap(detail, "Download")
        assertTrue(AppHost.visibleTexts(main).contains("Are you sure want to download all songs?"))
        AppHost.tap(main, "OK")
        val songs = Gson().fromJson(startedService(DownloaderService::class.java)!!.getStringExtra("TRACK_URL"), Array<PlayerSong>::class.java)
        assertEquals(listOf("Sunrise", "Tea Shop", "Old Bridge"), songs.map { it.title })
        assertEquals(listOf("song.mp3"), songs.map { it.download_link }.distinct())
    }

    @Test
    fun unboughtAlbumsGiveTheDemosAndBuyNowOpensThePayment() {
        AppHost.start()
        AppHost.signIn("09420000001", "secret123")
        val main = AppHost.launch(MainActivity::class.java)
        AppHost.tap(main, "Album")
        AppHost.tap(main.shown<AlbumFragment>(), "Quiet Hours")
        assertTrue(AppHost.idleUntil { AppHost.visibleTexts(main).contains("Rain Window") })
        val detail = main.shown<AlbumDetailFragment>()
        assertFalse(detail.findViewById<View>(R.id.albumDownload).isShown)
        AppHost.tap(detail, "Rain Window")
        assertTrue(AppHost.idleUntil { MusicPlayerRemote.mPlayerAdapter?.currentSong?.id == 401 })
        assertEquals("demo.mp3", MusicPlayerRemote.mPlayerAdapter!!.currentSong!!.song_link)
        assertNull(MusicPlayerRemote.mPlayerAdapter!!.currentSong!!.download_link)
        AppHost.tap(detail, "Buy now")
        assertTrue(AppHost.idleUntil { (ShadowDialog.getLatestDialog() as? PaymentPopUpDialog)?.isShowing == true })

        val again = AppHost.launch(MainActivity::class.java)
        AppHost.tap(again, "Mv Album")
        AppHost.tap(again.shown<MvAlbumsFragment>(), "Monsoon Tales")
        assertTrue(AppHost.idleUntil { AppHost.visibleTexts(again).contains("First Rain") })
        val mv = again.shown<MvAlbumDetailFragment>()
        val player = mv.findViewById<PlayerView>(R.id.exoPlayer_mvalbum).player!!
        assertTrue(AppHost.idleUntil { player.mediaItemCount > 0 && player.currentTimeline.windowCount == 1 })
        assertTrue(player.getMediaItemAt(0).playbackProperties!!.uri.toString().endsWith("/media/demo.mp4"))
        assertFalse(mv.findViewById<View>(R.id.mvalbumDownload).isShown)
        AppHost.tap(mv, "Buy now")
        assertTrue(AppHost.idleUntil { (ShadowDialog.getLatestDialog() as? PaymentPopUpDialog)?.isShowing == true })
        assertFalse(player.playWhenReady)
    }
}
