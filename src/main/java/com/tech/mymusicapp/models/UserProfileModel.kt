/*
 * Pairs a non-null status and User with a nullable base_url string.
 */
package com.tech.mymusicapp.models

data class UserProfileModel(
    val base_url: String?,
    val status: String,
    val user: User
)
