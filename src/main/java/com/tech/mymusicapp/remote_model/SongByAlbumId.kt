/*
 * Bundles an album with share and base URLs, a nullable song list and a nullable count.
 */
package com.tech.mymusicapp.remote_model

import java.io.Serializable

data class SongByAlbumId(
    val album: AlbumX,
    val share_url: String,
    val base_url: String,
    val song: List<Song>?,
    val total_songs: Int?
): Serializable
