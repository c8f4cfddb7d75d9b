/*
 * Holds one offline table row; song_user_status maps to the fav_song column.
 */
package com.tech.mymusicapp.databaseSql

data class OfflineSong(
    val song_id: Int,
    val title: String,
    val artist_name: String,
    val file_type: String,
    val image_lyrics: String?,
    var song_duration: String,
    val song_link: String,
    val song_user_status: String?
)
