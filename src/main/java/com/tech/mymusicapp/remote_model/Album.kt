/*
 * Holds one album entry: cover image, status, title, type, price, publish date and its nested
 * Artist.
 */
package com.tech.mymusicapp.remote_model

data class Album(
    val album_cover_image: String,
    val album_status: String,
    val album_title: String,
    val album_type: String,
    val artist: Artist,
    val id: Int,
    val price: Int,
    val publish_date: String
)
