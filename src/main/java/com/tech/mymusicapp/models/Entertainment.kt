/*
 * Immutable value for one content post: its text, type, string timestamps, attached image and
 * video lists, and like data.
 */
package com.tech.mymusicapp.models

/**
 * like_status and videoviewcounter are kept as strings while total_like is an Int, so counting
 * with them needs parsing first.
 */
data class Entertainment(
    val active: Int,
    val content: String,
    val created_at: String,
    val en_type: String,
    val entertainment_images: List<EntertainmentImage>,
    val entertainment_video: List<EntertainmentVideo>,
    val id: Int,
    val like_status: String,
    val publish_date: String,
    val title: String,
    val total_like: Int,
    val updated_at: String,
    val user_id: Int,
    val videoviewcounter: String
)
