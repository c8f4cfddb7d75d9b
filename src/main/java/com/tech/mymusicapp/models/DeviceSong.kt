/*
 * Describes one song's metadata; path alone is nullable, so check it before use.
 */
package com.tech.mymusicapp.models

data class DeviceSong(
    val title: String,
    val trackNumber: Int,
    val year: Int,
    val duration: Int,
    val path: String?,
    val albumName: String,
    val artistId: Int,
    val artistName: String

)
