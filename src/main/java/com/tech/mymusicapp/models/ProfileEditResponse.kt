/*
 * Combines a status string with a ProfileEditMessage holding the avator string list.
 */
package com.tech.mymusicapp.models

data class ProfileEditResponse(
    val status: String,
    val messages: ProfileEditMessage
)
