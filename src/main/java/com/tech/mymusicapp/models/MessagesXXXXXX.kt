package com.tech.mymusicapp.models

/**
 * Non-null type forbids null, but an empty album_id list is still allowed.
 */
data class MessagesXXXXXX(
    val album_id: List<String>
)
