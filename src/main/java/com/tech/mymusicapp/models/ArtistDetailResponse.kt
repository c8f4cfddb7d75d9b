/*
 * Holds one artist's detail with two album lists, a base_url string, and follow status and count.
 */
package com.tech.mymusicapp.models

import com.tech.mymusicapp.remote_model.Album

data class ArtistDetailResponse(
    val albums: List<Album>,
    val artist: ArtistDetail,
    val base_url: String,
    val follow_status: String,
    val mv_albums: List<Album>,
    val status: String,
    val total_followed: Int
)
