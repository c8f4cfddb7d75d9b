/*
 * Tests offline downloads end to end. The download service fetches each track, stores it encrypted
 * under a name made from the SHA-1 of its id, writes a row per user into the offline database, and
 * tells the backend. The helpers share main and db: signedIn launches MainActivity and waits for
 * the user id, downloadAlbum taps through the Me tab and the confirm dialog and runs the service
 * AppHost reports started, and back pops the opened screens. The tests then check the decrypted
 * files, the per-user rows, the backend marks, offline playback with the full-screen handoff, and
 * lists rebuilt with their views.
 */
package com.tech.mymusicapp.utils.downloadService

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.tech.mymusicapp.MainActivity
import com.tech.mymusicapp.R
import com.tech.mymusicapp.activity.OfflineExoFullScreenActivity
import com.tech.mymusicapp.databaseSql.OfflineSong
import com.tech.mymusicapp.databaseSql.OfflineSongsDbHelper
import com.tech.mymusicapp.playback.PlayerSong
import com.tech.mymusicapp.service.APIInitiate
import com.tech.mymusicapp.utils.PrefUtil
import com.tech.mymusicapp.utils.encrypt.EncryptDecryptUtil
import com.tech.mymusicapp.utils.encrypt.FileUtils
import com.tech.mymusicapp.utils.encrypt.HashUtils
import host.AppHost
import host.own
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import stub.backend.StubBackend
import java.io.FileInputStream
import java.net.URL
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Opens the same offline database the app writes to. getSongs and getVideos take a user id and
     * return only that user's rows.
     */
    private val db = OfflineSongsDbHelper(app)
    private lateinit var main: MainActivity

    private fun signedIn(mobile: String, password: String, userId: String, backend: StubBackend? = null): StubBackend {
        // By default this starts a backend where user 0 owns albums 2 and 5. Passing the running
        // backend instead lets a second user sign in to the same data.
        val server = backend ?: AppHost.start().own(0, 2, 5)
        AppHost.signIn(mobile, password)
        main = AppHost.launch(MainActivity::class.java)
        // The Me tab's home data names the user the offline rows belong to.
        assertTrue(AppHost.idleUntil { PrefUtil.getStringWithKey(PrefUtil.USER_ID) == userId })
        return server
    }

    /**
     * requireView throws if the top fragment has no view yet.
     */
    private fun top(): View = main.supportFragmentManager.findFragmentById(R.id.fragment_container)!!.requireView()

    /** The screen a tap opened over the tabs, once it shows. */
    private fun opened(): View {
        // A back stack entry shows that a screen was pushed over the tabs, so top is that screen.
        assertTrue(AppHost.idleUntil { main.supportFragmentManager.backStackEntryCount > 0 })
        return top()
    }

    private fun text(id: Int): String = main.findViewById<TextView>(id).text.toString()

    /** Clicks the view of that id in row i of the list, once the row is laid out. */
    private fun clickRow(list: RecyclerView, i: Int, id: Int) {
        // findViewHolderForAdapterPosition stays null until the row is laid out.
        assertTrue(AppHost.idleUntil { list.findViewHolderForAdapterPosition(i) != null })
        list.findViewHolderForAdapterPosition(i)!!.itemView.findViewById<View>(id).performClick()
    }

    /** Answers the dialog shown with the button's text, and runs the download service if it started one. */
    private fun answer(button: String): VideoDownloaderService? {
        // The dialog is taken before the tap, because after it a newer dialog may be the latest.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(AppHost.tap(main, button))
        assertTrue(AppHost.idleUntil { !dialog.isShowing })
        // Returns null when no service start was recorded, as after Cancel or the purchase prompt.
        return AppHost.runStartedService(VideoDownloaderService::class.java)
    }

    /** Back to the tabs: the full player collapses, the opened screens close. */
    private fun back() {
        // The condition is never true, so each wait idles its full time and lets the pop finish
        // before the count is read again.
        while (main.supportFragmentManager.backStackEntryCount > 0) main.onBackPressed().also { AppHost.idleUntil(300) { false } }
    }

    /** Opens the Me tab's first album of the list, taps Download and OK, waits for the rows, goes back. */
    private fun downloadAlbum(listId: Int, downloadId: Int, rows: () -> Int, count: Int) {
        clickRow(main.findViewById(listId), 0, R.id.mainAlbumItem)
        // The album's Download button is found on the opened screen once its details show it.
        assertTrue(AppHost.idleUntil { top().findViewById<View>(downloadId).isShown })
        top().findViewById<View>(downloadId).performClick()
        val service = answer("OK")
        assertNotNull(service)
        // The row is written before the file is closed; the service stops itself after.
        assertTrue(AppHost.idleUntil { rows() == count && shadowOf(service!!).isStoppedBySelf })
        back()
    }

    private fun downloadOwnAlbums() {
        // "1" is the user id that signedIn waited for; album 2 yields three song rows and album 5
        // yields two video rows.
        downloadAlbum(R.id.ownAlbumRecycler, R.id.albumDownload, { db.getSongs("1").size }, 3)
        downloadAlbum(R.id.OwnMVAlbumRecycler, R.id.mvalbumDownload, { db.getVideos("1").size }, 2)
    }

    @Test
    fun ownAudioAndMvAlbumsDownloadEncryptedForTheUser() {
        val backend = signedIn("09420000001", "secret123", "1")
        downloadOwnAlbums()
        assertTrue(AppHost.idleUntil { text(R.id.offlineSongCount) == "3" && text(R.id.allMvSongCount) == "2" })

        // Songs 201 to 203 and videos 501 and 502 all come from the backend's one song or video
        // file, so each is compared with that file.
        for ((id, name) in listOf(201 to "song.mp3", 202 to "song.mp3", 203 to "song.mp3", 501 to "video.mp4", 502 to "video.mp4")) {
            val file = FileUtils.getFilePath(app, HashUtils.sha1(id.toString()))
            // single fails if the id is missing from user 1's rows or appears more than once; the
            // stored link is the encrypted file's path.
            assertEquals(file.path, db.getSongs("1").plus(db.getVideos("1")).single { it.song_id == id }.song_link)
            val served = URL(backend.baseUrl() + "media/" + name).readBytes()
            // Decrypting the stored file gives exactly the bytes the backend serves.
            assertArrayEquals(served, EncryptDecryptUtil.decryptionCipher().doFinal(file.readBytes()))
            // The backend has recorded the offline save for user 1 alone.
            assertTrue(AppHost.idleUntil { backend.marked("offline:song:$id") == setOf(1) })
        }
    }

    @Test
    fun offlineSongsAndMvsPlayWithTheNetworkOff() {
        val backend = signedIn("09420000001", "secret123", "1")
        downloadOwnAlbums()
        // Read before the backend stops, and Base64 encoded to match the form DataSource takes.
        val song = Base64.getEncoder().encodeToString(URL(backend.baseUrl() + "media/song.mp3").readBytes())
        AppHost.network(false)
        backend.stop()
        // The decoder is handed the bytes behind the player's file descriptor.
        DataSource.setFileDescriptorTransform { fd, _ -> Base64.getEncoder().encodeToString(FileInputStream(fd).readBytes()) }

        main.findViewById<View>(R.id.offlineSongsPanel).performClick()
        // Row 1 is the second offline song.
        clickRow(opened().findViewById(R.id.offlineSongRecyclerView), 1, R.id.mainConstraint)
        val player = main.mPlayerAdapter!!
        assertTrue(AppHost.idleUntil { player.isPlaying })
        assertEquals("Last Bus", text(R.id.songTitle))
        assertEquals(DataSource.toDataSource(song), shadowOf(player.mediaPlayer).dataSource)
        back()
        assertTrue(AppHost.idleUntil { main.findViewById<View>(R.id.allMVPanel).isShown })
        main.findViewById<View>(R.id.allMVPanel).performClick()
        val inline = opened().findViewById<PlayerView>(R.id.allMvExoplayer)
        val exo = inline.player!!
        clickRow(top().findViewById(R.id.songsRecyclerView), 1, R.id.mainConstraint)
        // Waits past one second into the second MV, so the position handed to full screen is not
        // zero.
        assertTrue(AppHost.idleUntil { exo.isPlaying && exo.currentWindowIndex == 1 && exo.currentPosition > 1000 })

        inline.findViewById<View>(R.id.exo_fullscreen_button).performClick()
        val at = exo.currentPosition
        // The full-screen button starts an activity for result; Robolectric only records that
        // start, so the intent is launched by hand.
        val request = shadowOf(main).nextStartedActivityForResult.intent
        val full = AppHost.launch(OfflineExoFullScreenActivity::class.java, request)
        val fullExo = full.exoPlayer!!
        assertEquals(1, fullExo.currentWindowIndex)
        // The full-screen player continues the same item and moves on from where the inline player
        // was.
        assertTrue(AppHost.idleUntil { fullExo.isPlaying && fullExo.currentPosition > at + 500 })
        full.onBackPressed()
        val result = shadowOf(full).resultIntent
        // Delivers the result to main as the system would.
        shadowOf(main).receiveResult(request, shadowOf(full).resultCode, result)
        assertEquals(1, exo.currentWindowIndex)
        // The inline player seeks to the position the full-screen player returned and goes on
        // playing.
        assertEquals(result.getLongExtra("PLAYER_POS", 0), exo.currentPosition)
        assertTrue(exo.playWhenReady)
    }

    @Test
    fun aSaveTheBackendRefusesStillLeavesTheFileDownloaded() {
        val backend = AppHost.start()
        // A sign-in the backend no longer accepts: it answers the save with 401.
        app.getSharedPreferences(PrefUtil.PREFS_NAME, 0).edit().putString(PrefUtil.TOKEN_KEY, "expired").commit()
        // The service is started without the app's screens, so the album base URL is pointed at
        // the backend's media here.
        APIInitiate.ALBUM_BASE_URL = backend.baseUrl() + "media/"
        val song = PlayerSong("Bo Bo", "00:30", "mp3", 201, null, "song.mp3", "song.mp3", "Downtown", null)
        // The service reads its track list as JSON from the TRACK_URL extra.
        val start = Intent(app, VideoDownloaderService::class.java).putExtra("TRACK_URL", Gson().toJson(listOf(song)))
        // Creates the service and delivers one start, with flags 0 and start id 1.
        val service = Robolectric.buildService(VideoDownloaderService::class.java, start).create().startCommand(0, 1).get()
        // Even after the refused save, the service still stops itself.
        assertTrue(AppHost.idleUntilAnswered { shadowOf(service).isStoppedBySelf })
        val served = URL(backend.baseUrl() + "media/song.mp3").readBytes()
        assertArrayEquals(served, EncryptDecryptUtil.decryptionCipher().doFinal(FileUtils.getFilePath(app, HashUtils.sha1("201")).readBytes()))
    }

    /** Album tab, the album (scrolled to its row), its song. */
    private fun play(row: Int, album: String, song: String) {
        main.findViewById<TabLayout>(R.id.tab_layout).getTabAt(1)!!.view.performClick()
        // Scrolls so the album's row is laid out and the tap by text can find it.
        main.findViewById<RecyclerView>(R.id.album_recyclerView).scrollToPosition(row)
        assertTrue(AppHost.tap(main, album))
        // The current song object is remembered, so the wait below needs a new selection and not a
        // song a previous user left playing.
        val before = main.mPlayerAdapter?.currentSong
        assertTrue(AppHost.tap(opened(), song))
        // A new selection: the song may already be playing, selected by another user.
        assertTrue(AppHost.idleUntil { main.mPlayerAdapter?.currentSong.let { it !== before && it?.title == song } && main.mPlayerAdapter!!.isPlaying })
    }

    @Test
    fun theCurrentSongDownloadsOncePerUserWhenItHasADownloadLink() {
        // Storage access is granted before the tap, so the tap is answered by the confirm dialog
        // that answer expects.
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
        val backend = signedIn("09420000001", "secret123", "1")
        play(0, "Golden Morning", "Sunrise")
        main.findViewById<View>(R.id.buttonDownload).performClick()
        answer("Ok")
        // checkOfflineSong takes the song id and the user id.
        assertTrue(AppHost.idleUntil { db.checkOfflineSong(101, "1") })
        main.findViewById<View>(R.id.buttonDownload).performClick()
        // For user 1, a second tap finds both the row and the file.
        assertEquals("Already Downloaded", ShadowToast.getTextOfLatestToast())

        // Another user on the same device: user 1's file and row are not theirs.
        signedIn("09420000002", "secret456", "2", backend)
        // The count of 0 shows the offline list is filtered by user.
        assertEquals("0", text(R.id.offlineSongCount))
        play(0, "Golden Morning", "Sunrise")
        main.findViewById<View>(R.id.buttonDownload).performClick()
        answer("Ok")
        assertTrue(AppHost.idleUntil { db.checkOfflineSong(101, "2") && text(R.id.offlineSongCount) == "1" })
        // User 2's download leaves user 1's row in place.
        assertTrue(db.checkOfflineSong(101, "1"))
        assertTrue(AppHost.idleUntil { backend.marked("offline:song:101") == setOf(1, 2) })

        // A row whose file is gone offers the download again.
        FileUtils.getFilePath(app, HashUtils.sha1("101")).delete()
        main.findViewById<View>(R.id.buttonDownload).performClick()
        assertTrue(AppHost.visibleTexts(main).contains("Are you sure want to download!!!"))
        // Cancel starts no service.
        assertNull(answer("Cancel"))

        // A song of an unbought album has no download link.
        back()
        // Row 3 is an album the user does not own.
        play(3, "Quiet Hours", "Rain Window")
        main.findViewById<View>(R.id.buttonDownload).performClick()
        assertTrue(AppHost.visibleTexts(main).contains("If you want to download, you must purchase this album."))
        // The purchase prompt's OK starts no service.
        assertNull(answer("OK"))
    }

    @Test
    fun offlineListsShowEachSongOnceWhenTheirViewIsMadeAgain() {
        val backend = signedIn("09420000001", "secret123", "1")
        // The video is encrypted once and written for both ids. Each list needs only its rows, and
        // the MV player needs a file it can prepare.
        val video = EncryptDecryptUtil.encryptionCipher().doFinal(URL(backend.baseUrl() + "media/video.mp4").readBytes())
        for ((id, type) in listOf(201 to "mp3", 501 to "mp4")) {
            val file = FileUtils.getFilePath(app, HashUtils.sha1(id.toString())).apply { parentFile!!.mkdirs(); writeBytes(video) }
            // Rows are inserted straight for user 1, which skips the download.
            db.insertOfflineSong("1", OfflineSong(id, "Song $id", "Bo Bo", type, null, "00:30", file.path, null))
        }
        for ((panel, list) in listOf(R.id.offlineSongsPanel to R.id.offlineSongRecyclerView, R.id.allMVPanel to R.id.songsRecyclerView)) {
            assertTrue(AppHost.idleUntil { main.findViewById<View>(panel).isShown })
            main.findViewById<View>(panel).performClick()
            opened()
            val fragment = main.supportFragmentManager.findFragmentById(R.id.fragment_container)!!
            // Only the MV list has this player view; for the songs list the safe calls give null.
            val old = top().findViewById<PlayerView?>(R.id.allMvExoplayer)?.player   // the MV list's
            // Waits until the MV player leaves idle, so its later return to idle shows that it was
            // released.
            assertTrue(AppHost.idleUntil { old?.playbackState != Player.STATE_IDLE })
            // Detaching and attaching the same fragment remakes its view without a new fragment,
            // so the list is filled again.
            main.supportFragmentManager.beginTransaction().detach(fragment).commitNow()
            main.supportFragmentManager.beginTransaction().attach(fragment).commitNow()
            // One item shows that the rebuilt view did not append the rows a second time.
            assertEquals(1, top().findViewById<RecyclerView>(list).adapter!!.itemCount)
            assertTrue(old == null || old.playbackState == Player.STATE_IDLE)   // released
            back()
        }
    }
}
