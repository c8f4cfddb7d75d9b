/*
 * Holds a status and one message string, named message, not messages.
 */
package com.tech.mymusicapp.models

data class UpdateMobileNoResponse(
    val message: String,
    val status: String
)
