/*
 * Holds an album record that points to its artist by numeric id instead of nesting it, and adds
 * timestamps, like count, user status and user id.
 */
package com.tech.mymusicapp.remote_model

import java.io.Serializable

/**
 * Implements java.io.Serializable, so instances can go where Java serialization is expected.
 */
data class AlbumX(
    val album_cover_image: String,
    val album_status: String,
    val album_title: String,
    val album_type: String,
    val artist_id: Int,
    val created_at: String,
    val for_sale: Any,
    val id: Int,
    val price: Int,
    val publish_date: String,
    val updated_at: String,
    val like_count:Int,
    val user_status:String,
    val user_id: Int
):Serializable
