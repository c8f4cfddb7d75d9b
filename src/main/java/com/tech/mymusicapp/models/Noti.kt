/*
 * Holds one notification record: title, description, status, owner user id, an integer seen flag
 * and timestamps.
 */
package com.tech.mymusicapp.models

data class Noti(
    val created_at: String,
    val created_date: String,
    val description: String,
    val id: Int,
    val seen_status: Int,
    val status: String,
    val title: String,
    val updated_at: String,
    val user_id: Int
)
