package com.tech.mymusicapp.utils.downloadService

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.tech.mymusicapp.MainActivity
import com.tech.mymusicapp.R
import com.tech.mymusicapp.databaseSql.OfflineSongsDbHelper
import com.tech.mymusicapp.utils.encrypt.EncryptDecryptUtil
import com.tech.mymusicapp.utils.encrypt.FileUtils
import com.tech.mymusicapp.utils.encrypt.HashUtils
import host.AppHost
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var main: MainActivity

    private fun top(): View = main.supportFragmentManager.findFragmentById(R.id.fragment_container)!!.requireView()

    /** Clicks the view of that id in row i of the list, once the row is laid out. */
    private fun clickRow(list: RecyclerView, i: Int, id: Int) {
        assertTrue(AppHost.idleUntil { list.findViewHolderForAdapterPosition(i) != null })
        list.findViewHolderForAdapterPosition(i)!!.itemView.findViewById<View>(id).performClick()
    }

    /** Opens the Me tab's album in the list, taps its Download and OK, and runs the service it starts. */
    private fun downloadAlbum(listId: Int, downloadId: Int) {
        clickRow(main.findViewById(listId), 0, R.id.mainAlbumItem)
        assertTrue(AppHost.idleUntil { top().findViewById<View>(downloadId).isShown })
        top().findViewById<View>(downloadId).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppHost.runStartedService(VideoDownloaderService::class.java)!!
    }

    @Test
    fun ownAudioAndMvAlbumsDownloadEncryptedForTheUser() {
        val backend = AppHost.start()
        AppHost.signIn("09420000001", "secret123")
        main = AppHost.launch(MainActivity::class.java)
        val db = OfflineSongsDbHelper(app)

        downloadAlbum(R.id.ownAlbumRecycler, R.id.albumDownload)
        assertTrue(AppHost.idleUntil { db.getSongs("1").size == 3 })
        main.onBackPressed()
        assertTrue(AppHost.idleUntil { main.findViewById<TextView>(R.id.offlineSongCount).text == "3" })

        downloadAlbum(R.id.OwnMVAlbumRecycler, R.id.mvalbumDownload)
        assertTrue(AppHost.idleUntil { db.getVideos("1").size == 2 })
        main.onBackPressed()
        assertTrue(AppHost.idleUntil { main.findViewById<TextView>(R.id.allMvSongCount).text == "2" })

        val served = mapOf(201 to "song.mp3", 202 to "song.mp3", 203 to "song.mp3", 501 to "video.mp4", 502 to "video.mp4")
        for ((id, name) in served) {
            val file = FileUtils.getFilePath(app, HashUtils.sha1(id.toString()))
            val bytes = URL(backend.baseUrl() + "media/" + name).readBytes()
            assertArrayEquals(bytes, EncryptDecryptUtil.decryptionCipher().doFinal(file.readBytes()))
            assertEquals(setOf(1), backend.marked("offline:song:$id"))
        }
    }
}
