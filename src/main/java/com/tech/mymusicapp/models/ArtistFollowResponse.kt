/*
 * Pairs follow_status with total_followed; unlike the other models here, both fields are var.
 */
package com.tech.mymusicapp.models

data class ArtistFollowResponse(
    var follow_status: String,
    var total_followed: Int,
)
