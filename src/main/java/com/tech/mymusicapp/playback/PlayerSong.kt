/*
 * Holds one song's metadata and links; only song_duration can be reassigned.
 */
package com.tech.mymusicapp.playback

data class PlayerSong(
    val artist_name: String,
    var song_duration: String,
    val file_type: String,
    val id: Int,
    val image_lyrics: String?,
    val song_link: String,
    val download_link: String?,
    val title: String,
    val song_user_status: String?
)
