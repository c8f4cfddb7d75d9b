/*
 * Pairs a status string and a message string with the nested ProfileUpdateMessage lists.
 */
package com.tech.mymusicapp.models

data class ProfileUpdateResponse(
    val messages: ProfileUpdateMessage,
    val status: String,
    val message: String
)
