/*
 * Non-null artist record; follow_status alone can be reassigned.
 */
package com.tech.mymusicapp.models

data class Artist(
    val avator: String,
    val created_at: String,
    val fb_url: String,
    var follow_status: String,
    val id: Int,
    val name: String,
    val phone_no: Any,
    val status: Int,
    val total_albums: Int,
    val updated_at: String,
    val user_id: Int
)
