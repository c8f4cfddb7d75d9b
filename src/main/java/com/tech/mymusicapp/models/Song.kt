/*
 * Groups one song's album, artist, karaoke link, duration and lyrics; Serializable lets a Song go
 * through Java object serialization.
 */
package com.tech.mymusicapp.models

import java.io.Serializable

data class Song(
    val album_id: Int,
    val album_title: String,
    val artist_id: Int,
    val artist_name: String,
    val file_type: String,
    val id: Int,
    val image_lyrics: String,
    val karaoke_song_duration: String,
    val karaoke_song_link: String,
    val lyrics: Any,
    val title: String
) : Serializable
