/*
 * Album record whose five properties are all nullable, so readers must null-check.
 */
package com.tech.mymusicapp.models

data class Albums(
    val albumsId: Int?,
    val albumsName: String?,
    val albumCover: String?,
    val albumsArtists: String?,
    val albumsReleaseDate: String?,
)
