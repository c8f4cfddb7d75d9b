/*
 * Holds one image record, linked to its entertainment item through entertainment_id.
 */
package com.tech.mymusicapp.models

data class EntertainmentImage(
    val created_at: String,
    val entertainment_id: Int,
    val id: Int,
    val image_name: String,
    val updated_at: String
)
