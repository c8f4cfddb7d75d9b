/*
 * Reads and writes the offline_songs table of the bundled musicapp.db through DBOpenHelper.
 * Callers take the shared object from getInstance, call open to get a writable handle, then query
 * or change rows, and call close when done. Every query and change method uses the database field
 * that open sets, so calling one before open fails with a null reference. Rows become OfflineSong
 * objects: the image_lyrics blob is turned into a String and fav_song into a status string. New
 * rows start unfavourited, and update marks a song as a favourite.
 */
package com.tech.mymusicapp.databaseSql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tech.mymusicapp.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class DBAccessDownloadSongs {
    private static final String COLUMN_ARTIST_NAME = "artist_name";
    private static final String COLUMN_FAV_SONG = "fav_song";
    private static final String COLUMN_FILE_TYPE = "file_type";
    private static final String COLUMN_IMAGE_LYRIC = "image_lyrics";
    private static final String COLUMN_SONG_DURATION = "song_duration";
    private static final String COLUMN_SONG_ID = "song_id";
    private static final String COLUMN_SONG_LINK = "song_link";
    private static final String COLUMN_TITLE = "title";
    private static final String TABLE_DOWNLOAD = "offline_songs";
    /**
     * Created on the first getInstance call and kept in a static field, so later calls get the
     * same object and their context argument is not used.
     */
    private static DBAccessDownloadSongs instance;
    private SQLiteDatabase database;
    private SQLiteOpenHelper openHelper;
    private Context context;

    public DBAccessDownloadSongs(Context context) {
        // The helper only opens the database file when open calls getWritableDatabase.
        this.openHelper = new DBOpenHelper(context);
        this.context = context;
    }

    public static DBAccessDownloadSongs getInstance(Context context) {
        if (instance == null) {
            instance = new DBAccessDownloadSongs(context);
        }
        return instance;
    }

    public void open() {
        // SQLiteAssetHelper copies the database from the app's assets the first time it is opened,
        // so the table exists from the first call.
        this.database = this.openHelper.getWritableDatabase();
    }

    public void close() {
        SQLiteDatabase database = this.database;
        // Skips the call when open has never run.
        if (database != null) {
            database.close();
        }
    }

    // Each row becomes an OfflineSong whose song_user_status is its fav_song value.
    public ArrayList<OfflineSong> getSongs() {
        ArrayList<OfflineSong> songs = new ArrayList<>();
        Cursor cursor = this.database.rawQuery("SELECT * FROM offline_songs", null);
        int count = cursor.getCount();
        // On an empty result moveToFirst fails and isAfterLast is already true, so the loop body
        // never runs and an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            int song_id = cursor.getInt(cursor.getColumnIndex("song_id"));
            String title = cursor.getString(cursor.getColumnIndex("title"));
            byte[] image_lyrics = cursor.getBlob(cursor.getColumnIndex("image_lyrics"));
            String song_link = cursor.getString(cursor.getColumnIndex("song_link"));
            String file_type = cursor.getString(cursor.getColumnIndex("file_type"));
            String artist_name = cursor.getString(cursor.getColumnIndex("artist_name"));
            String song_duration = cursor.getString(cursor.getColumnIndex("song_duration"));
            int favSong = cursor.getInt(cursor.getColumnIndex("fav_song"));
            // The blob bytes are decoded with the platform default charset, and a null blob stays
            // null; a fav_song of 1 becomes the string "1".
            songs.add(new OfflineSong(song_id, title, artist_name, file_type, image_lyrics == null ? null : new String(image_lyrics), song_duration, song_link, String.valueOf(favSong)));
            cursor.moveToNext();
        }
        cursor.close();
        return songs;
    }

    // Only the rows marked fav_song=1, read as in getSongs.
    public ArrayList<OfflineSong> getFavSongs() {
        ArrayList<OfflineSong> songs = new ArrayList<>();
        Cursor cursor = this.database.rawQuery("SELECT * FROM offline_songs WHERE fav_song=1", null);
        int count = cursor.getCount();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            int song_id = cursor.getInt(cursor.getColumnIndex("song_id"));
            String title = cursor.getString(cursor.getColumnIndex("title"));
            byte[] image_lyrics = cursor.getBlob(cursor.getColumnIndex("image_lyrics"));
            String song_link = cursor.getString(cursor.getColumnIndex("song_link"));
            String file_type = cursor.getString(cursor.getColumnIndex("file_type"));
            String artist_name = cursor.getString(cursor.getColumnIndex("artist_name"));
            String song_duration = cursor.getString(cursor.getColumnIndex("song_duration"));
            int favSong = cursor.getInt(cursor.getColumnIndex("fav_song"));
            songs.add(new OfflineSong(song_id, title, artist_name, file_type, image_lyrics == null ? null : new String(image_lyrics), song_duration, song_link, String.valueOf(favSong)));
            cursor.moveToNext();
        }
        cursor.close();
        return songs;
    }

    public void insertSongs(ArrayList<OfflineSong> songs) throws IOException {
        // SQLiteDatabase.insert returns -1 for a rejected row instead of throwing, so one failed
        // row does not stop the rows after it.
        for (int i = 0; i < songs.size(); i++) {
            ContentValues values = new ContentValues();
            values.put(COLUMN_SONG_ID, songs.get(i).getSong_id());
            values.put(COLUMN_TITLE, songs.get(i).getTitle());
            values.put(COLUMN_ARTIST_NAME, songs.get(i).getArtist_name());
            values.put(COLUMN_FILE_TYPE, songs.get(i).getFile_type());
            values.put(COLUMN_IMAGE_LYRIC, songs.get(i).getImage_lyrics());
            values.put(COLUMN_SONG_DURATION, songs.get(i).getSong_duration());
            values.put(COLUMN_SONG_LINK, songs.get(i).getSong_link());
            values.put(COLUMN_SONG_ID, songs.get(i).getSong_id());
            // Every inserted song starts with fav_song 0, so getFavSongs leaves it out until
            // update sets the flag.
            values.put(COLUMN_FAV_SONG, 0);
            this.database.insert(TABLE_DOWNLOAD, null, values);
        }
    }

    public void update(int id, int song_id) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_FAV_SONG, 1);
        // Sets fav_song to 1 on each row with that song_id; no method in this class sets it back
        // to 0, and delete removes the row.
        this.database.update(TABLE_DOWNLOAD, values, "song_id= '" + song_id + "'", null);
    }

    public void delete(int song_id) {
        // Removes every row with that song_id; if none match, nothing changes.
        this.database.delete(TABLE_DOWNLOAD, "song_id=" + song_id, null);
    }

    // Encodes the app logo as PNG bytes; the argument is not used.
    private byte[] getBitmapFromUri(String uri) throws IOException {
        Bitmap bitmap = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.logo);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        return outputStream.toByteArray();
    }
}
