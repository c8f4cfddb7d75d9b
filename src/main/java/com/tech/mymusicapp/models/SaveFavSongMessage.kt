/*
 * Pairs the album_id and song_id string lists, and the generated equality compares both.
 */
package com.tech.mymusicapp.models

data class SaveFavSongMessage(
    val album_id: List<String>,
    val song_id: List<String>
)
