/*
 * Holds one video record, linked to its entertainment item through entertainment_id.
 */
package com.tech.mymusicapp.models

data class EntertainmentVideo(
    val created_at: String,
    val entertainment_id: Int,
    val id: Int,
    val updated_at: String,
    val video_name: String
)
