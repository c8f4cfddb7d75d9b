package com.tech.mymusicapp.models

/**
 * messages is a SaveFavSongMessage object here, not a plain String field.
 */
data class SaveFavSongModel(
    val messages: SaveFavSongMessage,
    val status: String
)
