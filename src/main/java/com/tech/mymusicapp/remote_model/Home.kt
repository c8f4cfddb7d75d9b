/*
 * Bundles owned and pending audio and video album lists, which may be null, with item counts, a
 * base URL and a user id.
 */
package com.tech.mymusicapp.remote_model

data class Home(
    val base_url: String,
    val own_audio_albums: List<Album>?,
    val own_video_albums: List<Album>?,
    val pending_audio_albums: List<Album>?,
    val pending_video_albums: List<Album>?,
    val total_all_song: Int,
    val total_all_video: Int,
    val total_favourite_song: Int,
    val total_offline_song: Int,
    val total_karaoke_songs:Int,
    val user_id: Int)
