/*
 * Holds a status string and an integer total_view; both are non-null.
 */
package com.tech.mymusicapp.models

data class VideoViewerResponse(
    val status: String,
    val total_view: Int
)
