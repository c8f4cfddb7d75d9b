/*
 * Keeps downloaded songs and videos for each user in one SQLite table and turns its rows back into
 * OfflineSong objects. Rows are written by insertOfflineSong or insertSongList. getSongs and
 * getVideos list them by user and file type, checkOfflineSong tests for one, and ClearOfflineSong
 * removes it. The two count methods also check FileUtils for each row, so they report only entries
 * whose file is present. Most methods close the database when done, so the next call has the
 * helper open it again.
 */
package com.tech.mymusicapp.databaseSql

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.tech.mymusicapp.utils.encrypt.FileUtils
import com.tech.mymusicapp.utils.encrypt.HashUtils

import java.io.IOException

/**
 * The schema is fixed at version 1, and onCreate runs only when the database file does not yet
 * exist.
 */
class OfflineSongsDbHelper(context: Context?) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(CREATE_TABLE_OFFLINE)
    }

    /**
     * Any version change drops the table and rebuilds it empty, so every stored offline entry is
     * lost on upgrade.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS $DB_TABLE")
        onCreate(db)
    }

    /*===================================================*/
    /*========== Insert all song list details ===========*/
    /*===================================================*/
    @Throws(IOException::class)
    fun insertSongList(offlineSongList: ArrayList<OfflineSong>) {
        val db = this.writableDatabase
        // Rows written here get no fav_song or user_id value, so the user-filtered queries below
        // never return them.
        for (i in offlineSongList.indices) {
            val values = ContentValues()
            values.put(KEY_SONG_ID, offlineSongList[i].song_id)
            values.put(KEY_TITLE, offlineSongList[i].title)
            values.put(KEY_ARTIST_NAME, offlineSongList[i].artist_name)
            values.put(KEY_SONG_DURATION, offlineSongList[i].song_duration)
            values.put(KEY_FILE_TYPE, offlineSongList[i].file_type)
            values.put(KEY_SONG_LINK, offlineSongList[i].song_link)
            values.put(KEY_LYRIC_IMAGE, offlineSongList[i].image_lyrics)
            db.insert(DB_TABLE, null, values)
        }
    }


    /**
     * Inserts one entry tagged with userId and returns the new row id, or -1 if SQLite rejects the
     * insert. Nothing checks for an existing row, so calling it twice for the same song and user
     * stores two rows.
     */
    @Throws(IOException::class)
    fun insertOfflineSong(userId: String?, offlineSong: OfflineSong): Long {
        val db = this.writableDatabase

        val values = ContentValues()
        values.put(KEY_SONG_ID, offlineSong.song_id)
        values.put(KEY_LYRIC_IMAGE, offlineSong.image_lyrics)
        values.put(KEY_SONG_DURATION, offlineSong.song_duration)
        values.put(KEY_ARTIST_NAME, offlineSong.artist_name)
        values.put(KEY_FILE_TYPE, offlineSong.file_type)
        values.put(KEY_SONG_LINK, offlineSong.song_link)
        values.put(KEY_TITLE, offlineSong.title)
        values.put(KEY_FAV_SONG, offlineSong.song_user_status)
        // A null userId is stored as SQL NULL, which the reading queries cannot match because they
        // bind the text of the id.
        values.put(KEY_USER_ID, userId)

        // Inserting Row
        val id = db.insert(DB_TABLE, null, values)
        db.close() // Closing database connection
        return id
    }


    //==============OffLine Songs get=====================
    fun getSongs(userId: String?): List<OfflineSong> {
        val db = this.readableDatabase
        val songs: MutableList<OfflineSong> = ArrayList()
        // 'mp3' selects audio, and getVideos runs the same loop with 'mp4'. A null userId is bound
        // as the text "null" through toString().
        val selectQuery = "SELECT * FROM " + DB_TABLE + " WHERE " + KEY_FILE_TYPE + "=='mp3' AND user_id==?"

        val cursor = db.rawQuery(selectQuery, arrayOf(userId.toString()))
        val size = cursor.count
        // On an empty result moveToFirst leaves the cursor after the last row, so the loop body is
        // skipped and an empty list is returned.
        cursor.moveToFirst()
        while (!cursor.isAfterLast) {
            // Each key names a column of CREATE_TABLE_OFFLINE, so getColumnIndex finds it in the
            // SELECT * result.
            val song_id = cursor.getInt(cursor.getColumnIndex(KEY_SONG_ID))
            val title = cursor.getString(cursor.getColumnIndex(KEY_TITLE))
            val image_lyrics = cursor.getString(cursor.getColumnIndex(KEY_LYRIC_IMAGE))
            val link = cursor.getString(cursor.getColumnIndex(KEY_SONG_LINK))
            val file_type = cursor.getString(cursor.getColumnIndex(KEY_FILE_TYPE))
            val artist_name = cursor.getString(cursor.getColumnIndex(KEY_ARTIST_NAME))
            val song_duration = cursor.getString(cursor.getColumnIndex(KEY_SONG_DURATION))
            // fav_song fills song_user_status and is null for rows from insertSongList.
            val song_fav_status = cursor.getString(cursor.getColumnIndex(KEY_FAV_SONG))
            songs.add(OfflineSong(song_id, title, artist_name, file_type, image_lyrics, song_duration, link, song_fav_status))
            cursor.moveToNext()
        }
        cursor.close()
        db.close()
        return songs
    }

    //==============OffLine videos get=====================
    fun getVideos(userId: String?): List<OfflineSong> {
        val db = this.readableDatabase
        val videos: MutableList<OfflineSong> = ArrayList()
        val selectQuery = "SELECT * FROM " + DB_TABLE + " WHERE " + KEY_FILE_TYPE + "=='mp4' AND user_id==?"

        val cursor = db.rawQuery(selectQuery, arrayOf(userId.toString()))
        val size = cursor.count
        cursor.moveToFirst()
        while (!cursor.isAfterLast) {
            val song_id = cursor.getInt(cursor.getColumnIndex(KEY_SONG_ID))
            val title = cursor.getString(cursor.getColumnIndex(KEY_TITLE))
            val image_lyrics = cursor.getString(cursor.getColumnIndex(KEY_LYRIC_IMAGE))
            val link = cursor.getString(cursor.getColumnIndex(KEY_SONG_LINK))
            val file_type = cursor.getString(cursor.getColumnIndex(KEY_FILE_TYPE))
            val artist_name = cursor.getString(cursor.getColumnIndex(KEY_ARTIST_NAME))
            val song_duration = cursor.getString(cursor.getColumnIndex(KEY_SONG_DURATION))
            val song_fav_status = cursor.getString(cursor.getColumnIndex(KEY_FAV_SONG))
            videos.add(OfflineSong(song_id, title, artist_name, file_type, image_lyrics, song_duration, link, song_fav_status))
            cursor.moveToNext()
        }
        cursor.close()
        db.close()
        return videos
    }


    /**
     * Counts the user's mp3 rows whose downloaded file is found, so a row whose file was deleted
     * is not counted.
     */
    fun getOfflineSongCount(context: Context?, userId: String?): Int {
        val db = this.readableDatabase
        val selectQuery = "SELECT " + KEY_SONG_ID + " FROM " + DB_TABLE+ " WHERE " + KEY_FILE_TYPE + "=='mp3' AND user_id==?"
        val cursor = db.rawQuery(selectQuery, arrayOf(userId.toString()))
        var count = 0
        cursor.moveToFirst()
        while (!cursor.isAfterLast) {
            val song_id = cursor.getInt(cursor.getColumnIndex(KEY_SONG_ID))
            // The file name comes from the decimal text of the song id; for example, id 42 is
            // checked as HashUtils.sha1("42"). context is dereferenced only here, so a null
            // context throws only when at least one row matches.
            val isExist: Boolean = FileUtils.CheckFileExist(context!!, HashUtils.sha1(song_id.toString()))
            if (isExist) {
                ++count
            }
            cursor.moveToNext()
        }
        cursor.close()
        db.close()
        return count
    }

    //===========OffLine Song Available or Not Checking===============
    fun checkOfflineSong(id: Int, userId: String?): Boolean {
        val db = this.readableDatabase
        // The Int id is inlined into the SQL, and the INTEGER affinity of song_id turns the quoted
        // '42' into 42 for the comparison. Returns true when at least one row exists for this song
        // and user.
        val selectQuery = "SELECT * FROM " + DB_TABLE + " WHERE " + KEY_SONG_ID + "=='" + id + "' AND user_id==?"
        val cursor1 = db.rawQuery(selectQuery, arrayOf(userId.toString()))
        return cursor1.count > 0
    }

    //================OffLine MV Count Get==================
    fun getOfflineMVSongCount(context: Context?, userId: String?): Int {
        val db = this.readableDatabase
        // Same as getOfflineSongCount but over 'mp4' rows, so it counts only videos whose files
        // are present.
        val selectQuery = "SELECT " + KEY_SONG_ID + " FROM " + DB_TABLE+ " WHERE " + KEY_FILE_TYPE + "=='mp4' AND user_id==?"
        val cursor = db.rawQuery(selectQuery, arrayOf(userId.toString()))
        var count = 0
        cursor.moveToFirst()
        while (!cursor.isAfterLast) {
            val song_id = cursor.getInt(cursor.getColumnIndex(KEY_SONG_ID))
            val isExist: Boolean = FileUtils.CheckFileExist(context!!, HashUtils.sha1(song_id.toString()))
            if (isExist) {
                ++count
            }
            cursor.moveToNext()
        }
        cursor.close()
        db.close()
        return count
    }

    /**
     * Deletes every row for this song and user, including duplicates left by repeated inserts,
     * while other users' rows for the same song remain.
     */
    fun ClearOfflineSong(songId: Int, userId: String?) {
        val db = this.writableDatabase
        db.execSQL("DELETE FROM " + DB_TABLE + " WHERE " + KEY_SONG_ID + "='" + songId + "' AND user_id=?", arrayOf<Any>(userId.toString()))
        db.close()
    }

    companion object {
        private val DATABASE_NAME = "music_offline_db"
        private val DB_TABLE = "offline_db"
        private const val DATABASE_VERSION = 1
        /**
         * id is an INTEGER PRIMARY KEY, so SQLite fills it with the rowid on each insert, and no
         * method writes it.
         */
        private val KEY_ID = "id"
        private val KEY_SONG_ID = "song_id"
        private val KEY_TITLE = "title"
        private val KEY_ARTIST_NAME = "artist_name"
        private val KEY_SONG_DURATION = "song_duration"
        private val KEY_FILE_TYPE = "file_type"
        private val KEY_LYRIC_IMAGE = "image_lyrics"
        private val KEY_SONG_LINK = "song_link"
        private val KEY_FAV_SONG = "fav_song"
        private val KEY_USER_ID = "user_id"

        //OffLine
        private val CREATE_TABLE_OFFLINE = "CREATE TABLE " + DB_TABLE + "(" +
                KEY_ID + " INTEGER PRIMARY KEY," +
                KEY_SONG_ID + " INTEGER," +
                KEY_TITLE + " TEXT," +
                KEY_ARTIST_NAME + " TEXT," +
                KEY_SONG_DURATION + " TEXT," +
                KEY_FILE_TYPE + " TEXT," +
                KEY_LYRIC_IMAGE + " TEXT," +
                KEY_SONG_LINK + " TEXT," +
                KEY_FAV_SONG + " TEXT," +
                KEY_USER_ID + " TEXT)"
    }
}
