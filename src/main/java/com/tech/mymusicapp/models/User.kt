/*
 * Immutable record whose eleven fields are all nullable; seven are typed Any, so callers must cast
 * them.
 */
package com.tech.mymusicapp.models

data class User(
    val active: Int?,
    val address: Any?,
    val avator: Any?,
    val city: Any?,
    val country: Any?,
    val dob: Any?,
    val email: Any?,
    val gender: Any?,
    val id: Int?,
    val mobile_no: String?,
    val nick_name: String?
)
