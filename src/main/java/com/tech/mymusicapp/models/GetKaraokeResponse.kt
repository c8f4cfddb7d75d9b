/*
 * Groups a list of Song entries with base_url, and current_page and last_page for paging.
 */
package com.tech.mymusicapp.models

data class GetKaraokeResponse(
    val base_url: String,
    val songs: List<Song>,
    val last_page: Int,
    val current_page: Int,
)
