package com.tech.mymusicapp.models

/**
 * messages is a MessagesXXXXXXX object here, not a plain String field.
 */
data class SaveFavSongModel(
    val messages: MessagesXXXXXXX,
    val status: String
)
