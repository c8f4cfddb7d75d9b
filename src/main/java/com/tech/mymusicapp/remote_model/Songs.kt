/*
 * Holds a base URL string together with a nullable list of Song entries.
 */
package com.tech.mymusicapp.remote_model

data class Songs(
    val base_url: String,
    val songs: List<Song>?
)
