package com.tech.mymusicapp.models

/**
 * messages uses SaveLikeMessage, a different type from SaveFavSongModel's SaveFavSongMessage.
 */
data class SaveLikeModel(
    val messages: SaveLikeMessage,
    val status: String,
    val total: Int
)
