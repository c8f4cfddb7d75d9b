/*
 * Drives AlbumDetailFragment through MainActivity against the stub backend that AppHost starts,
 * one signed-in user per test. The first test opens an album whose Buy now stays hidden and checks
 * its header, rows and like label. It then likes, shares and downloads the whole album, checking
 * the backend's mark, the share intent's link and the song list handed to DownloaderService. The
 * second test opens an unbought audio album and an unbought MV album, expecting demo media, hidden
 * download buttons and a payment dialog from Buy now. Backend answers arrive asynchronously, so
 * every check that depends on one waits through AppHost.idleUntil.
 */
package com.tech.mymusicapp.fragment

import android.view.View
import com.google.android.exoplayer2.ui.PlayerView
import com.google.gson.Gson
import com.tech.mymusicapp.MainActivity
import com.tech.mymusicapp.MusicPlayerRemote
import com.tech.mymusicapp.R
import com.tech.mymusicapp.playback.PlayerSong
import com.tech.mymusicapp.utils.PaymentPopUpDialog
import com.tech.mymusicapp.utils.downloadService.DownloaderService
import host.AppHost
import host.shown
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AlbumDetailFragmentTest {
    @Test
    fun anAlbumFromTheAlbumTabListsItsSongsAndTakesLikeShareAndDownloadAll() {
        val backend = AppHost.start()
        RuntimeEnvironment.setQualifiers("h800dp")   // a phone's screen
        AppHost.signIn("09420000001", "secret123")
        val main = AppHost.launch(MainActivity::class.java)
        AppHost.tap(main, "Album")
        AppHost.tap(main.shown<AlbumFragment>(), "Golden Morning")
        // The wait covers the title, the three song rows and the like label together, so later
        // steps act on a fully bound fragment.
        assertTrue(AppHost.idleUntil { AppHost.visibleTexts(main).containsAll(listOf("Golden Morning", "3", "Sunrise", "Tea Shop", "Old Bridge", "0 Like")) })
        val detail = main.shown<AlbumDetailFragment>()
        // A hidden Buy now is what sets this album apart from the unbought ones in the next test.
        assertFalse(detail.findViewById<View>(R.id.album_buyNow).isShown)

        detail.findViewById<View>(R.id.SonglikeButton).performClick()
        assertTrue(AppHost.idleUntil { AppHost.visibleTexts(detail).contains("1 Like") })
        // Exactly one mark under "like:album:1" shows the tap reached the backend once.
        assertEquals(setOf(1), backend.marked("like:album:1"))

        AppHost.tap(detail, "Share")
        val share = AppHost.startedBy(main)!!
        assertEquals("com.facebook.FacebookActivity", share.component!!.className)
        // The share goes out through the Facebook activity, whose arguments sit in a nested
        // "params" bundle; its "link" must be the backend's base URL followed by audio/1.
        val shared = share.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS")!!.getBundle("params")!!
        assertEquals(backend.baseUrl() + "audio/1", shared.getString("link"))

        AppHost.tap(detail, "Download")
        assertTrue(AppHost.visibleTexts(main).contains("Are you sure want to download all songs?"))
        AppHost.tap(main, "OK")
        // DownloaderService gets the album as a JSON array of PlayerSong under "TRACK_URL";
        // decoding it with Gson checks the titles' order and that all songs share one download
        // link.
        val songs = Gson().fromJson(AppHost.startedService(DownloaderService::class.java)!!.getStringExtra("TRACK_URL"), Array<PlayerSong>::class.java)
        assertEquals(listOf("Sunrise", "Tea Shop", "Old Bridge"), songs.map { it.title })
        assertEquals(listOf("song.mp3"), songs.map { it.download_link }.distinct())
    }

    @Test
    fun unboughtAlbumsGiveTheDemosAndBuyNowOpensThePayment() {
        AppHost.start()
        RuntimeEnvironment.setQualifiers("h800dp")   // a phone's screen
        AppHost.signIn("09420000001", "secret123")
        val main = AppHost.launch(MainActivity::class.java)
        AppHost.tap(main, "Album")
        AppHost.tap(main.shown<AlbumFragment>(), "River Songs")
        assertTrue(AppHost.idleUntil { AppHost.visibleTexts(main).containsAll(listOf("Boatman", "Far Shore")) })
        val detail = main.shown<AlbumDetailFragment>()
        // On an unbought album the download button is the one hidden, instead of Buy now.
        assertFalse(detail.findViewById<View>(R.id.albumDownload).isShown)
        AppHost.tap(detail, "Far Shore")
        // A song of an unbought album still plays, but song 302 must carry the demo as its link
        // and no download link.
        assertTrue(AppHost.idleUntil { MusicPlayerRemote.mPlayerAdapter?.currentSong?.id == 302 })
        assertEquals("demo.mp3", MusicPlayerRemote.mPlayerAdapter!!.currentSong!!.song_link)
        assertNull(MusicPlayerRemote.mPlayerAdapter!!.currentSong!!.download_link)
        AppHost.tap(detail, "Buy now")
        assertTrue(AppHost.idleUntil { (ShadowDialog.getLatestDialog() as? PaymentPopUpDialog)?.isShowing == true })
        // Kept so the later wait can tell the MV album's dialog from this one, which
        // getLatestDialog would otherwise still return.
        val audioPayment = ShadowDialog.getLatestDialog()

        val again = AppHost.launch(MainActivity::class.java)
        AppHost.tap(again, "Mv Album")
        AppHost.tap(again.shown<MvAlbumsFragment>(), "Monsoon Tales")
        check(AppHost.idleUntil { AppHost.visibleTexts(again).contains("First Rain") }) { AppHost.visibleTexts(again).toString() }
        val mv = again.shown<MvAlbumDetailFragment>()
        val player = mv.findViewById<PlayerView>(R.id.exoPlayer_mvalbum).player!!
        assertTrue(AppHost.idleUntil { player.mediaItemCount > 0 && player.currentTimeline.windowCount == 1 })
        // The MV player is loaded with the demo video rather than the full one.
        assertTrue(player.getMediaItemAt(0).playbackProperties!!.uri.toString().endsWith("/media/demo.mp4"))
        assertFalse(mv.findViewById<View>(R.id.mvalbumDownload).isShown)
        AppHost.tap(mv, "Buy now")
        assertTrue(AppHost.idleUntil { (ShadowDialog.getLatestDialog() as? PaymentPopUpDialog)?.takeIf { it !== audioPayment }?.isShowing == true })
        // Opening the payment dialog leaves the video player paused.
        assertFalse(player.playWhenReady)
    }
}
