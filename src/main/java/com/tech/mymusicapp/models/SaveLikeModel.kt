package com.tech.mymusicapp.models

/**
 * messages uses MessagesXXXXXX, a different type from SaveFavSongModel's MessagesXXXXXXX.
 */
data class SaveLikeModel(
    val messages: MessagesXXXXXX,
    val status: String,
    val total: Int
)
