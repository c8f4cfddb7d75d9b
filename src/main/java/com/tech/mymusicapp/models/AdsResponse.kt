/*
 * Holds one Advertisement together with a base_url string, both non-null.
 */
package com.tech.mymusicapp.models

data class AdsResponse(
    val advertisement: Advertisement,
    val base_url: String
)
