/*
 * Immutable value tying one song's title, links, durations and lyrics to its album, artist and
 * user ids, with an optional raw cover image.
 */
package com.tech.mymusicapp.models

/**
 * Generated equals and hashCode compare album_cover_image by array reference, so two copies with
 * equal bytes count as different.
 */
data class DownloadSongsModel(
    val id: Int,
    val album_id: Int,
    val album_title: String,
    val album_type: String,
    val album_cover_image: ByteArray?,
    val publish_date: String,
    val artist_id: Int,
    val user_id: Int,
    val song_id: Int,
    val song_title: String,
    val image_lyrics: String,
    val demo_song_link: String,
    val demo_song_duration: String,
    val paid_song_link: String,
    val paid_song_duration: String,
    val file_type: String,
    val lyrics: String,
    val artist_name: String,
    val fav_song: Int
)
