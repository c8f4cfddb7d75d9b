/*
 * Pairs a base URL with a nullable list of pending albums.
 */
package com.tech.mymusicapp.remote_model

data class PendingAlbum(
    val base_url: String,
    val pending_albums: List<Album>?
)
