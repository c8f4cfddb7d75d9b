/*
 * Checks OfflineSongsDbHelper on Robolectric's database. Rows are kept per user id, and mp3 rows
 * are read as songs while mp4 rows are read as videos. Clearing removes one user's row. The counts
 * include only rows whose file exists at the path FileUtils builds from the sha1 of the song id.
 */
package com.tech.mymusicapp.databaseSql

import com.tech.mymusicapp.utils.encrypt.FileUtils
import com.tech.mymusicapp.utils.encrypt.HashUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OfflineSongsDbHelperTest {
    private val context = RuntimeEnvironment.getApplication()
    private val db = OfflineSongsDbHelper(context)

    /**
     * Only the id and the type vary between rows; the other fields are fixed.
     */
    private fun row(id: Int, type: String) = OfflineSong(id, "Title $id", "Artist", type, null, "03:10", "/file/$id", "0")

    @Test
    fun songsAndVideosAreKeptPerUserAndCleared() {
        db.insertOfflineSong("7", row(1, "mp3"))
        db.insertOfflineSong("7", row(2, "mp4"))
        db.insertOfflineSong("8", row(3, "mp3"))

        assertEquals(listOf(1), db.getSongs("7").map { it.song_id })
        assertEquals(listOf(2), db.getVideos("7").map { it.song_id })
        assertEquals(listOf(3), db.getSongs("8").map { it.song_id })
        assertTrue(db.checkOfflineSong(1, "7"))
        // The same song id under user 8 is not found, since rows belong to one user.
        assertFalse(db.checkOfflineSong(1, "8"))

        db.ClearOfflineSong(1, "7")
        assertFalse(db.checkOfflineSong(1, "7"))
        // Clearing one id leaves that user's other rows in place.
        assertTrue(db.checkOfflineSong(2, "7"))
    }

    @Test
    fun countsOnlyRowsWhoseEncryptedFileExists() {
        db.insertOfflineSong("7", row(1, "mp3"))
        db.insertOfflineSong("7", row(2, "mp3"))
        db.insertOfflineSong("7", row(3, "mp4"))
        // Files exist only for songs 1 and 3, one mp3 and one mp4. Song 2 has none, so each count
        // is 1.
        for (id in listOf(1, 3)) {
            val file = FileUtils.getFilePath(context, HashUtils.sha1(id.toString()))
            file.parentFile!!.mkdirs()
            file.writeBytes(byteArrayOf(1))
        }

        assertEquals(1, db.getOfflineSongCount(context, "7"))
        assertEquals(1, db.getOfflineMVSongCount(context, "7"))
        // User 8 has no rows, so its count is 0 even though files exist.
        assertEquals(0, db.getOfflineSongCount(context, "8"))
    }
}
