/*
 * Lists the device's audio files from the external media store as DeviceSong objects.
 * getAllDeviceSongs asks makeSongCursor for a cursor, and getSongs walks it row by row, converting
 * each row with getSongFromCursorImpl and keeping only tracks of at least 30 seconds. Rows are
 * read by column position, so BASE_PROJECTION and the index constants must stay in the same order.
 */
package com.tech.mymusicapp.utils

import android.content.Context
import android.database.Cursor
import android.provider.MediaStore

import com.tech.mymusicapp.models.DeviceSong

object SongProvider {
    /**
     * Each column's position here is the index its constant below reads, so reordering or
     * inserting a column means updating those constants too.
     */
    private val BASE_PROJECTION = arrayOf(
        MediaStore.Audio.AudioColumns.TITLE, // 0
        MediaStore.Audio.AudioColumns.TRACK, // 1
        MediaStore.Audio.AudioColumns.YEAR, // 2
        MediaStore.Audio.AudioColumns.DURATION, // 3
        MediaStore.Audio.AudioColumns.DATA, // 4
        MediaStore.Audio.AudioColumns.ALBUM, // 5
        MediaStore.Audio.AudioColumns.ARTIST_ID, // 6
        MediaStore.Audio.AudioColumns.ARTIST // 7
    )
    private const val TITLE = 0
    private var TRACK = 1
    private var YEAR = 2
    private var DURATION = 3
    private var PATH = 4
    private var ALBUM = 5
    private var ARTIST_ID = 6
    private var ARTIST = 7

    private val mAllDeviceSongs = ArrayList<DeviceSong>()

    fun getAllDeviceSongs(
        context: Context
    ): List<DeviceSong> {
        return getSongs(makeSongCursor(context))
    }

    private fun getSongs(
        cursor: Cursor?
    ): List<DeviceSong> {
        val songs = ArrayList<DeviceSong>()

        // moveToFirst returns false for an empty result, so both a null cursor and an empty one
        // give an empty list.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                // Duration is in milliseconds, so a 29,999 ms clip is dropped and a 30,000 ms
                // track is kept.
                val song = getSongFromCursorImpl(cursor)
                // Songs shorter than 30 seconds are skipped
                if (song.duration >= 30000) {
                    songs.add(song)
                    mAllDeviceSongs.add(song)
                }
            } while (cursor.moveToNext())
        }
        cursor?.close()

        return songs
    }

    private fun getSongFromCursorImpl(
        cursor: Cursor
    ): DeviceSong {

        val title = cursor.getString(TITLE)
        val trackNumber = cursor.getInt(TRACK)
        val year = cursor.getInt(YEAR)
        val duration = cursor.getInt(DURATION)
        val uri = cursor.getString(PATH)
        val albumName = cursor.getString(ALBUM)
        val artistID = cursor.getInt(ARTIST_ID)
        val artistName = cursor.getString(ARTIST)
        return DeviceSong(
            title,
            trackNumber,
            year,
            duration,
            uri,
            albumName,
            artistID,
            artistName
        )
    }

    internal fun makeSongCursor(
        context: Context
    ): Cursor? {
        return try {
            // With no selection, arguments or sort order, every audio row comes back in the
            // provider's default order. A denied read permission surfaces as a SecurityException,
            // which is turned into null below.
            context.contentResolver.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                BASE_PROJECTION, null, null, null
            )
        } catch (e: SecurityException) {
            null
        }
    }
}
