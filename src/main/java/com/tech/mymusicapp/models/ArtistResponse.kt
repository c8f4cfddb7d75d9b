/*
 * Holds one list of artists plus a base_url and a last_page number.
 */
package com.tech.mymusicapp.models

data class ArtistResponse(
    val artists: List<Artist>,
    val base_url: String,
    val last_page: Int
)
