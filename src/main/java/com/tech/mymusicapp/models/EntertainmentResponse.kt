/*
 * Groups a list of Entertainment items with base_url, and last_page for paging.
 */
package com.tech.mymusicapp.models

data class EntertainmentResponse(
    val base_url: String,
    val entertainment: List<Entertainment>,
    val last_page: Int
)
