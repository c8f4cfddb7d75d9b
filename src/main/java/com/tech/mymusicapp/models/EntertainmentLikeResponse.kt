/*
 * Carries the result of a like action: like_status, status and the total_liked count.
 */
package com.tech.mymusicapp.models

data class EntertainmentLikeResponse(
    val like_status: String,
    val status: String,
    val total_liked: Int
)
