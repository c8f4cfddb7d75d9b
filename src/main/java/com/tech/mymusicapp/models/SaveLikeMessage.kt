/*
 * Holds only an album_id string list, so copy() can only replace that whole list.
 */
package com.tech.mymusicapp.models

data class SaveLikeMessage(
    val album_id: List<String>
)
