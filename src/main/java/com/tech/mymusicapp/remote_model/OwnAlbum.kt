/*
 * Pairs a base URL with a nullable list of owned albums.
 */
package com.tech.mymusicapp.remote_model

data class OwnAlbum(
    val base_url: String ,
    val own_albums: List<Album>?
)
