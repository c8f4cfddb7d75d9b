/*
 * Artist fields without follow_status or total_albums, all read-only; phone_no is Any.
 */
package com.tech.mymusicapp.models

data class ArtistDetail(
    val avator: String,
    val created_at: String,
    val fb_url: String,
    val id: Int,
    val name: String,
    val phone_no: Any,
    val status: Int,
    val updated_at: String,
    val user_id: Int
)
