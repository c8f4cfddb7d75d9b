/*
 * Wraps a single non-null image_name string as an immutable value.
 */
package com.tech.mymusicapp.models

data class Advertisement(
    val image_name: String
)
