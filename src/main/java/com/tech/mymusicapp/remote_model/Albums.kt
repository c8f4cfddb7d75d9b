/*
 * Pairs a list of Album entries with one base_url string.
 */
package com.tech.mymusicapp.remote_model

data class Albums(
    val albums: List<Album>,
    val base_url: String
)
