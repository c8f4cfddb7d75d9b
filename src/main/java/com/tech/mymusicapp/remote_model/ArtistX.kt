/*
 * Holds an artist name and an avator typed Any, unlike the String in Artist.
 */
package com.tech.mymusicapp.remote_model

data class ArtistX(
    val avator: Any,
    val name: String
)
