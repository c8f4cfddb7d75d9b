/*
 * Holds the avator string and name nested inside each Album.
 */
package com.tech.mymusicapp.remote_model

data class Artist(
    val avator: String,
    val name: String
)
