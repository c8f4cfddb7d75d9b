/*
 * Describes one song: artist, title, lyrics, demo and paid links with durations, and status
 * strings.
 */
package com.tech.mymusicapp.remote_model

import java.io.Serializable

/**
 * Only the demo link and the demo duration can be reassigned after creation.
 */
data class Song(
    val artist_name: String,
    var demo_song_duration: String,
    var demo_song_link:String,
    val file_type: String,
    val id: Int,
    val image_lyrics: String?,
    val lyrics: String,
    val paid_song_duration: String,
    val paid_song_link: String,
    val title: String,
    val album_status: String?,
    val song_user_status: String?
    ): Serializable
